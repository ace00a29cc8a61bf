package com.welvelin.pushwize.client.android

/**
 * An array list of PushwizeHTTPHeaderCache.
 *
 */
internal class PushwizeHTTPHeaderCacheList : ArrayList<PushwizeHTTPHeaderCache>()
{
    /**
     * A fixed serialVersionUID keeps previously serialized lists readable while the class stays
     * compatible.
     */
    companion object
    {
        //
        // Serial Version UID
        //
        private const val serialVersionUID = -5251845405705240967L
    }
}
