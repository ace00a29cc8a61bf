/*
 * Fetches the device's inbox from the server and turns the JSON reply into PushwizeInboxItem
 * objects. The request path is the inbox endpoint plus the device secret, and only HTTP 200 is an
 * acceptable response code. The body is read as an array of objects: known keys fill item fields
 * and unknown keys are skipped. Dates, URLs and the free-form extra object each have their own
 * helper. The call leaves the dirty data flag untouched, both when it starts and when it succeeds.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.io.Serializable
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class PushwizeDownloadInboxApiCall(
    context: Context,
    preferences: PushwizeGlobalPreferences,
): PushwizeApiCall<List<PushwizeInboxItem>?>(context, preferences) {
    override val name: String
        get() = "Download inbox"

    override val baseUri: Uri
        get() = Uri.parse(PushwizeApiHelper.getInstance(preferences).getUrl("inbox/"))

    override fun buildUri(builder: Uri.Builder) {
        // A null or empty secret throws PushwizeException, so no request path is built without it.
        deviceSecret?.takeIf { it.isNotEmpty() }?.let {
            builder.appendPath(it)
        } ?: throw PushwizeException("Device secret is not available. Cannot download inbox messages for User.")
    }

    override fun getResultForSuccess(responseBody: String): List<PushwizeInboxItem>? {
        // An empty body yields null while "[]" yields an empty list; a body that is not a JSON
        // array makes beginArray throw.
        if (responseBody.isEmpty()) {
            return null
        }
        val inboxItems = ArrayList<PushwizeInboxItem>()
        val reader = JsonReader(StringReader(responseBody))
        reader.beginArray()
        while (reader.hasNext()) {
            inboxItems.add(parseInboxItem(reader))
        }
        reader.endArray()
        return inboxItems
    }

    private fun parseInboxItem(jsonReader: JsonReader): PushwizeInboxItem {
        // One formatter per item serves both date fields; the pattern has no zone, so the text is
        // read in the device's default time zone.
        @Suppress("SpellCheckingInspection") val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
        val inboxItem = PushwizeInboxItem()
        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            val nextKey = jsonReader.nextName()
            // Fields absent from the JSON keep the defaults of PushwizeInboxItem; a repeated key
            // overwrites the earlier value.
            when (nextKey) {
                KEY_INBOX_ITEM_REQUEST_ID -> inboxItem.requestId = jsonReader.nextLong()
                // An unparseable timestamp or expiry is logged, and the field keeps its default
                // instead of failing the whole download.
                KEY_INBOX_ITEM_TIMESTAMP -> parseDate(jsonReader, simpleDateFormat)?.let {
                    inboxItem.timestamp = it
                }
                KEY_INBOX_ITEM_EXPIRY -> parseDate(jsonReader, simpleDateFormat)?.let {
                    inboxItem.expiry = it
                }
                KEY_INBOX_ITEM_TITLE -> inboxItem.title = jsonReader.nextString()
                KEY_INBOX_ITEM_TEXT -> inboxItem.text = jsonReader.nextString()
                KEY_INBOX_ITEM_ICON -> parseUrl(jsonReader)?.let {
                    inboxItem.iconUrl = it
                }
                KEY_INBOX_ITEM_FORMAT -> inboxItem.format = PushwizeInboxItemFormat.parse(jsonReader.nextString())
                KEY_INBOX_ITEM_PRIORITY -> inboxItem.priority = PushwizeInboxItemPriority.parse(jsonReader.nextString())
                KEY_INBOX_ITEM_POPUP -> inboxItem.isPopup = jsonReader.nextBoolean()
                KEY_INBOX_ITEM_RETAIN -> inboxItem.isRetain = jsonReader.nextBoolean()
                KEY_INBOX_ITEM_EXTRA -> inboxItem.extra = parseExtraData(jsonReader)
                KEY_INBOX_ITEM_ZIP -> parseUrl(jsonReader)?.let {
                    inboxItem.zipUrl = it
                }
                KEY_INBOX_ITEM_EXTRACTED -> parseUrl(jsonReader)?.let {
                    inboxItem.extractedUrl = it
                }
                else -> {
                    // Read and ignore the entry.
                    jsonReader.skipValue()
                }
            }
        }
        jsonReader.endObject()
        return inboxItem
    }

    private fun parseUrl(jsonReader: JsonReader): URL? {
        val url: String? = jsonReader.nextString()
        // An empty string is logged and gives null; a non-empty malformed value makes the URL
        // constructor throw MalformedURLException, which is not caught here.
        return if (!url.isNullOrEmpty()) {
            URL(url)
        } else {
            Log.e("Pushwize", "Icon url is not available in inbox message.")
            null
        }
    }

    private fun parseDate(jsonReader: JsonReader, dateFormat: SimpleDateFormat): Date? {
        val value = jsonReader.nextString()
        return try {
            dateFormat.parse(value)
        } catch (ex: ParseException) {
            Log.e("Pushwize", "Failed to parse expiry for inbox item.", ex)
            null
        }
    }

    private fun parseExtraData(jsonReader: JsonReader): Map<String, Serializable> {
        val extraObject = HashMap<String, Serializable>()
        jsonReader.beginObject()
        while (jsonReader.hasNext()) {
            val nextKey = jsonReader.nextName()
            var entryValue: Serializable? = null
            // Numbers are tried as Long first and then as Double, so 3 is stored as Long 3 and 1.5
            // as Double 1.5; a number that neither read accepts leaves entryValue null and its key
            // is dropped.
            if (jsonReader.peek() == JsonToken.NUMBER) {
                try {
                    entryValue = jsonReader.nextLong()
                } catch (ex: NumberFormatException) {
                    Log.e("Pushwize", "Got numeric value as extra data, but cannot convert to long value.")
                }

                if (entryValue == null) {
                    try {
                        entryValue = jsonReader.nextDouble()
                    } catch (ex: NumberFormatException) {
                        Log.e("Pushwize", "Got numeric value as extra data, but cannot convert to double value.")
                    }

                }
            } else {
                // Every non-number value is read with nextString.
                entryValue = jsonReader.nextString()
            }
            entryValue?.let {
                extraObject[nextKey] = it
            }
        }
        jsonReader.endObject()
        return extraObject
    }

    /**
     * Any other code, including other 2xx codes, is not acceptable.
     */
    override fun isResponseCodeAcceptable(responseCode: Int) = (responseCode == HttpURLConnection.HTTP_OK)
    /**
     * Downloading the inbox neither marks local data dirty nor clears that mark.
     */
    override fun shouldSetDirtyDataFlag() = false
    override fun shouldClearDirtyDataFlagOnSuccess() = false

    companion object {
        /**
         * JSON field names of one inbox item in the server reply.
         */
        private const val KEY_INBOX_ITEM_REQUEST_ID = "id"
        private const val KEY_INBOX_ITEM_TITLE = "title"
        private const val KEY_INBOX_ITEM_TEXT = "text"
        private const val KEY_INBOX_ITEM_TIMESTAMP = "timestamp"
        private const val KEY_INBOX_ITEM_EXPIRY = "expiry"
        private const val KEY_INBOX_ITEM_ICON = "icon"
        private const val KEY_INBOX_ITEM_FORMAT = "format"
        private const val KEY_INBOX_ITEM_PRIORITY = "priority"
        private const val KEY_INBOX_ITEM_EXTRA = "extra"
        private const val KEY_INBOX_ITEM_POPUP = "popup"
        private const val KEY_INBOX_ITEM_RETAIN = "retain"
        private const val KEY_INBOX_ITEM_EXTRACTED = "extracted"
        private const val KEY_INBOX_ITEM_ZIP = "zip"
    }
}
