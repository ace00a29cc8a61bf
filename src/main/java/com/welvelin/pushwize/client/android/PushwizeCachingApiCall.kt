/*
 * Adds HTTP caching to API calls through stored response headers. After each response,
 * parseHeaders saves its headers with the request time per URL; before a request, getCachedResult
 * returns the subclass's locally kept item while the saved max-age has not run out, and
 * provideAdditionalHeaders sends the saved ETag as If-None-Match so the server can report that
 * nothing changed.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

internal abstract class PushwizeCachingApiCall<T> @Throws(PushwizeConfigurationException::class) constructor(context: Context, preferences: PushwizeGlobalPreferences) : PushwizeApiCall<T>(context, preferences) {

    companion object {
        private const val KEY_HEADER_CACHE_CONTROL = "Cache-Control"
        private const val KEY_HEADER_ETAG = "ETag"
    }

    override fun provideAdditionalHeaders(url: String?): Map<String, String>? {

        var headers: Map<String, String>? = null

        val cache = preferences.getPushwizeHTTPHeaderCache(url)

        // The ETag is only sent when a local item exists, so there is something to use if the
        // server reports no change.
        if (cache != null && getCachedResultItem() != null) {

            val etag = cache.headerFields.getHeader(KEY_HEADER_ETAG)

            if (!etag.isNullOrEmpty()) {

                headers = Collections.singletonMap("If-None-Match", etag)

            }
        }

        return headers
    }

    override fun parseHeaders(url: String?, headerFields: Map<String, List<String>>?) {

        if (!url.isNullOrEmpty() && !headerFields.isNullOrEmpty()) {

            val cache = PushwizeHTTPHeaderCache(url, LinkedHashMap(headerFields)/* Safe copy*/, Date())

            preferences.setPushwizeHTTPHeaderCache(cache)
        }
    }

    private fun findCacheAge(cacheControlHeader: String): String? {

        // E.g. "public, max-age=300" gives "300"; only the first match is used.
        val matcher = Pattern.compile("max-age=(\\d+)").matcher(cacheControlHeader)

        if (matcher.find() && matcher.groupCount() > 0) {

            return matcher.group(1)
        }

        return null
    }

    override fun getCachedResult(url: String?): T? {

        var result: T? = null

        val cache = preferences.getPushwizeHTTPHeaderCache(url)

        if (cache != null) {

            val cacheControl = cache.headerFields.getHeader(KEY_HEADER_CACHE_CONTROL)

            if (!cacheControl.isNullOrEmpty()) {

                val cacheAge = findCacheAge(cacheControl)

                // A missing max-age gives -1, which the check below treats as expired.
                val cacheAgeSeconds = if (!cacheAge.isNullOrEmpty()) cacheAge.toLong() else -1L

                val currentDate = Date()

                val lastRequestTime = cache.lastRequestTime

                // Example: with max-age=300, a request 299 s after the last one returns the cached
                // item, while at 301 s the result stays null.
                if (lastRequestTime != null && cacheAgeSeconds > 0 && currentDate.time - lastRequestTime.time <= TimeUnit.SECONDS.toMillis(cacheAgeSeconds)) {

                    /* Cache is valid. */

                    result = getCachedResultItem()
                }
            }
        }

        return result
    }

    /**
     * Returns the item kept locally from an earlier response, or null if there is none.
     */
    protected abstract fun getCachedResultItem(): T?
}
