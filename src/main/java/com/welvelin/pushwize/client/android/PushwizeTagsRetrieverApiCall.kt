/*
 * Fetches the tags stored on the server for this installation with a GET request and turns the
 * JSON reply into a read-only set. The URI is not built without a device secret. Neither a
 * successful call nor the request itself changes the dirty-data flag, so reading tags never
 * triggers or cancels a later full synchronization.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.util.Collections
import java.util.HashSet
import org.json.JSONException
import org.json.JSONObject

/**
 * This call retrieves the tags stored on the Pushwize server for this installation.
 */
internal class PushwizeTagsRetrieverApiCall @Throws(PushwizeConfigurationException::class) constructor(
        context: Context,
        preferences: PushwizePreferences
) : PushwizeSynchronizationApiCall<Set<String>>(context, preferences) {
    override val name: String
        get() = "Retrieve tags"
    override val requestMethod: String
        get() = "GET"

    @Throws(PushwizeException::class)
    override fun buildUri(builder: Uri.Builder) {
        val deviceSecret = deviceSecret
        // A missing or empty secret aborts with a PushwizeException before the base class adds
        // anything to the URI.
        if (deviceSecret.isNullOrEmpty()) {
            throw PushwizeException("Device secret is not available in Retrieve tags API call.")
        }
        super.buildUri(builder)
    }

    @Throws(JSONException::class)
    override fun getResultForSuccess(responseBody: String): Set<String> {
        val response = JSONObject(responseBody)
        val tags: Set<String>
        // A missing key and an empty array both give an empty set; for example
        // {"tags":["a","a","b"]} yields {a, b}, with duplicates collapsed by the set.
        if (response.has(JSON_KEY_TAGS)) {
            val jsonTags = response.getJSONArray(JSON_KEY_TAGS)
            val tagCount = jsonTags.length()
            if (tagCount > 0) {
                val tagSet = HashSet<String>(tagCount)
                tags = tagSet
                for (i in 0 until tagCount) {
                    tagSet.add(jsonTags.getString(i))
                }
            } else {
                tags = emptySet()
            }
        } else {
            tags = emptySet()
        }

        return Collections.unmodifiableSet(tags)
    }

    override fun shouldClearDirtyDataFlagOnSuccess(): Boolean {
        return false
    }

    /**
     * Only 200 counts as success, so other 2xx codes such as 204 do not.
     */
    override fun isResponseCodeAcceptable(responseCode: Int): Boolean {
        return responseCode == HttpURLConnection.HTTP_OK
    }

    override fun shouldSetDirtyDataFlag(): Boolean {
        return false
    }

    companion object {
        private const val JSON_KEY_TAGS = "tags"
    }
}
