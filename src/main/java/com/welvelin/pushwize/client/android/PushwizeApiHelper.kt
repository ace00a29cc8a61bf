/*
 * Builds the server URLs for API requests, picking for each of the client, ping and configuration
 * servers either a custom URL from the preferences or a fixed live URL. One shared instance is
 * created lazily under a class lock.
 */
package com.welvelin.pushwize.client.android

internal class PushwizeApiHelper private constructor(private val preferences: PushwizeGlobalPreferences) {

    companion object {

        private var sInstance: PushwizeApiHelper? = null

        @JvmStatic
        fun getInstance(preferences: PushwizeGlobalPreferences): PushwizeApiHelper {
            synchronized(PushwizeApiHelper::class.java) {
                // The first call fixes the preferences; later calls return that same instance and
                // ignore their argument.
                return sInstance ?: PushwizeApiHelper(preferences).also { sInstance = it }
            }
        }
    }

    val baseUrl: String
        get() = getUrl(null)

    val configurationUrl: String
        get() = getBaseUrlForRequest("https://config.pushwize.com/", preferences.customConfigServer)

    fun getUrl(path: String?): String {
        return getUrl(false, path)
    }

    fun getPingUrl(path: String? = null): String {
        return getUrl(true, path)
    }

    private fun getUrl(usePingApi: Boolean, path: String?): String {
        var url = getUrlForRequest(usePingApi, preferences.customServer, preferences.customPingServer)

        if (!path.isNullOrEmpty()) {
            url += path
        }

        return url
    }

    private fun getUrlForRequest(usePingApi: Boolean, customServer: String?, customPingServer: String?): String {
        return if (usePingApi) {
            getBaseUrlForRequest("https://ping.pushwize.com/api/", customPingServer)
        } else {
            getBaseUrlForRequest("https://client.pushwize.com/api/", customServer)
        }
    }

    private fun getBaseUrlForRequest(liveServer: String, customServer: String?): String {
        // An empty custom value counts as unset, so clearing the preference falls back to the live
        // server.
        return if (customServer.isNullOrEmpty()) liveServer else customServer
    }
}
