/*
 * Downloads the ZIP attached to an inbox item and unpacks it, as a background task, into a folder
 * named after the item's request id under the app's files directory. call sets up a GET
 * connection, checks for HTTP 200 and hands the connection to the unpack helper; the result is
 * always null. Failures come out as PushwizeCommunicationException: a missing URL, a failed
 * openConnection, a non-200 code or an I/O error while reading.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

internal class PushwizeInboxMessageFileDownloadApiCall(
    context: Context,
    preferences: PushwizeGlobalPreferences,
    private val inboxItem: PushwizeInboxItem
) : PushwizeBackgroundTask<Void?>(context, preferences) {

    override val name: String get() {
        return "Inbox message file downloader"
    }

    @Throws(PushwizeException::class)
    override fun call(): Void? {
        if (PushwizeLog.LOG_ENABLED) {
            Log.d("Pushwize", String.format("Performing the %s API call", name))
        }

        // A missing URL fails before any connection is made.
        val url: URL = inboxItem.zipUrl ?: throw PushwizeCommunicationException(
            "URL not available for ZIP file."
        )
        var connection: HttpURLConnection
        try {
            connection = setupConnection(url)
        } catch (ce: IOException) {
            throw PushwizeCommunicationException(
                "Failed to initialize HTTP connection for Pushwize API call",
                ce
            )
        }
        // The request is actually sent when responseCode is read, so network I/O errors are
        // wrapped here rather than in the setup step above.
        try {
            validateResponseCode(connection)
            val outDir = inboxItem.requestId.toString()
            // This is the folder the inbox manager deletes when the item is removed or expires.
            val destination = "${context.filesDir}${File.separator}${outDir}"
            PushwizeIOUtil.unpackZip(inboxItem.requestId, connection, destination)
        } catch (ie: IOException) {
            throw PushwizeCommunicationException("Error while performing Pushwize API call.", ie)
        } finally {
            // Disconnect runs whether unpacking succeeded or threw.
            connection.disconnect()
        }
        return null
    }

    @Throws(IOException::class)
    private fun setupConnection(url: URL): HttpURLConnection {
        if (PushwizeLog.LOG_ENABLED) {
            Log.d(
                "Pushwize",
                String.format("Setting up HTTP connection for the Pushwize API request at %s", url)
            )
        }
        val connection: HttpURLConnection
        try {
            connection = url.openConnection() as HttpURLConnection
        } catch (ioe: IOException) {
            if (PushwizeLog.LOG_ENABLED) {
                Log.e("Pushwize", "Failed to open connection for the Pushwize API request", ioe)
            }
            throw ioe
        }
        connection.requestMethod = "GET"
        // Redirects are followed and caching is off, so each call fetches the file afresh.
        connection.instanceFollowRedirects = true
        connection.useCaches = false
        return connection
    }

    @Throws(IOException::class, PushwizeCommunicationException::class)
    private fun validateResponseCode(connection: HttpURLConnection) {
        val responseCode: Int = connection.responseCode
        if (PushwizeLog.LOG_ENABLED) {
            // Locale.ROOT keeps the digits in log and error messages independent of the device
            // locale.
            Log.d("Pushwize", String.format(Locale.ROOT, "The HTTP response code is: %d", responseCode))
        }
        // Any code other than 200, including other 2xx codes, is treated as a failure.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw PushwizeCommunicationException(
                String.format(Locale.ROOT, "Invalid HTTP response code: %d", responseCode)
            )
        }
    }
}
