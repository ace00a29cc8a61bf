/*
 * Serializable record of the header fields and request time last seen for a URL.
 */
package com.welvelin.pushwize.client.android

import java.io.Serializable
import java.util.Date

data class PushwizeHTTPHeaderCache(
    var url: String? = null,
    var headerFields: Map<String, List<String>>? = null,
    var lastRequestTime: Date? = null
) : Serializable {
    /**
     * Equality and hash use only url, so entries for one URL match whatever their headers or time;
     * hashCode gives 0 for a null url.
     */
    override fun equals(other: Any?): Boolean {
        return other is PushwizeHTTPHeaderCache &&
                other.url == this.url
    }

    override fun hashCode(): Int {
        return this.url?.hashCode() ?: 0
    }

    companion object {
        //
        // Serial Version UID
        //
        private const val serialVersionUID = 8677250745296152379L
    }
}
