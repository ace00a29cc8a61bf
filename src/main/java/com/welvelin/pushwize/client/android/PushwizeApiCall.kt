/*
 * Runs one HTTP request against the Pushwize API as a background task and turns the response into
 * a typed result. call() drives a fixed order: build the URI from baseUri plus the subclass
 * buildUri, return any cached result, mark preferences dirty, check connectivity, open and
 * configure the HttpURLConnection, write the optional body, validate the status, hand headers and
 * body to subclass hooks, then restore or clear the dirty flag. Subclasses customise it only
 * through the open members: method, body, extra headers, authentication, acceptable codes, result
 * parsing and caching. Failures after URI building surface as PushwizeCommunicationException, and
 * a connection that was opened is disconnected in all cases.
 */
package com.welvelin.pushwize.client.android

import android.Manifest.permission
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import com.welvelin.pushwize.client.android.PushwizeLog.LOG_ENABLED
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale

@Suppress("TooManyFunctions")
internal abstract class PushwizeApiCall<ResultType> @Throws(PushwizeConfigurationException::class) constructor(
    context: Context,
    preferences: PushwizeGlobalPreferences
) : PushwizeBackgroundTask<ResultType>(context, preferences) {

    /**
     * Read once at construction, so an instance keeps this value even if the preference changes
     * later; it is used only for the Basic Authorization header.
     */
    private val secret: String = preferences.pushwizeSecret

    @Throws(PushwizeCommunicationException::class)
    override fun call(): ResultType? {
        if (LOG_ENABLED) {
            Log.d("Pushwize", String.format("Performing the %s API call", name))
        }

        // Only PushwizeException and RuntimeException are caught here; both become a communication
        // error with URL_INIT_ERROR, so callers see one exception type.
        val uri: Uri = try {
            getUrl()
        } catch (e: PushwizeException) {
            throw PushwizeCommunicationException(URL_INIT_ERROR, e)
        } catch (e: RuntimeException) {
            throw PushwizeCommunicationException(URL_INIT_ERROR, e)
        }

        // A cache hit returns before the dirty flag, the connectivity check or any network work,
        // so cached calls leave preferences untouched.
        val cachedResult = getCachedResult(uri.toString())
        if (cachedResult != null) {
            return cachedResult
        }

        // Captured before setDirtyDataFlag so it can be restored on success. Example with the
        // default hooks: the stored value is false, it is set to true here, and a successful call
        // writes false back; if any later step throws, resetDirtyDataFlag is never reached and the
        // flag stays true.
        val dirtyDataFlag = preferences.hasDirtyData()
        setDirtyDataFlag()

        // Runs after the dirty flag is set, so a missing network also leaves the flag set.
        checkNetworkConnection()

        val connection: HttpURLConnection
        connection = try {
            setupConnection(uri)
        } catch (e: IOException) {
            throw PushwizeCommunicationException(CONNECTION_INIT_ERROR, e)
        } catch (e: RuntimeException) {
            throw PushwizeCommunicationException(CONNECTION_INIT_ERROR, e)
        }

        var result: ResultType?
        var errorResponse: Int? = null
        try {
            sendRequestBody(connection)
            validateResponseCode(connection)
            parseHeaders(uri.toString(), connection.headerFields)
            result = processResultForSuccess(getResponseBody(connection))
            resetDirtyDataFlag(dirtyDataFlag)
        } catch (e: Exception) {
            if (e is PushwizeCommunicationException) {
                errorResponse = e.responseCode
            }
            throw PushwizeCommunicationException(
                "Error while performing Pushwize API call.",
                errorResponse,
                e
            )
        } finally {
            // Runs on success and failure alike and releases the connection opened above.
            connection.disconnect()
        }
        return result
    }

    // Falls back to the header name in any letter case when the exact name has no value: header
    // names are case-insensitive, and only Android's connection looks them up that way
    protected fun Map<String, List<String>>?.getHeader(header: String): String? {
        return if (this == null || this.isEmpty()) {
            null
        } else {
            var value: String? = this.getHeaderValue(header)
            if (value.isNullOrEmpty()) {
                value = keys.firstOrNull { it != null && it.equals(header, ignoreCase = true) }?.let { this.getHeaderValue(it) }
            }
            value
        }
    }

    /**
     * Returns only the first value of a multi-valued header; an absent key or an empty list gives
     * null.
     */
    private fun Map<String, List<String>>.getHeaderValue(header: String): String? {
        val currentValue = this[header]
        return if (currentValue != null && currentValue.isNotEmpty()) {
            currentValue[0]
        } else {
            null
        }
    }

    abstract override val name: String

    @Throws(PushwizeException::class)
    fun getUrl(): Uri {
        // Subclasses add path segments or query parameters to a builder derived from baseUri;
        // exceptions from buildUri propagate to call().
        val builder: Uri.Builder = baseUri.buildUpon()
        buildUri(builder)
        return builder.build()
    }

    open val baseUri: Uri
        get() = Uri.parse(PushwizeApiHelper.getInstance(preferences).baseUrl)

    @Throws(PushwizeException::class)
    open fun buildUri(uriBuilder: Uri.Builder) {}

    /**
     * The default has no cache; a non-null return from an override short-circuits call() for that
     * URL.
     */
    protected open fun getCachedResult(url: String?): ResultType? {
        return null
    }

    private val registrationId: String
        get() {
            val registrationId = preferences.registrationId
            if (registrationId.isNullOrEmpty()) {
                throw IllegalStateException("The registration ID is not available.")
            }
            return registrationId
        }

    /**
     * A null and an empty stored secret are both reported as null, with a warning when logging is
     * on.
     */
    val deviceSecret: String?
        get() {
            val deviceSecret = preferences.deviceSecret
            return if (deviceSecret.isNullOrEmpty()) {
                if (LOG_ENABLED) {
                    Log.w("Pushwize", "Device secret is not available.")
                }
                null
            } else {
                deviceSecret
            }
        }

    open val requestMethod: String
        get() = "GET"

    private fun checkNetworkConnection() {
        // Without ACCESS_NETWORK_STATE the check is skipped and the request goes ahead; with it, a
        // missing or disconnected active network aborts the call before any connection is opened.
        if (context.checkCallingOrSelfPermission(permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            val connectionManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectionManager.activeNetworkInfo
            if (activeNetwork == null || !activeNetwork.isConnected) {
                throw PushwizeCommunicationException("No active network connection, not performing the API call")
            }
        } else if (LOG_ENABLED) {
            Log.d(
                "Pushwize",
                String.format(
                    "Cannot check network connection, the %s permission is not granted",
                    permission.ACCESS_NETWORK_STATE
                )
            )
        }
    }

    /**
     * Each failing step is logged and rethrown unchanged; call() then wraps it with
     * CONNECTION_INIT_ERROR.
     */
    @Throws(MalformedURLException::class, IOException::class, ProtocolException::class)
    private fun setupConnection(uri: Uri): HttpURLConnection {
        if (LOG_ENABLED) {
            Log.d(
                "Pushwize",
                String.format("Setting up HTTP connection for the Pushwize API request at %s", uri)
            )
        }

        val url: URL
        url = try {
            URL(uri.toString())
        } catch (e: MalformedURLException) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to build Pushwize API URL", e)
            }
            throw e
        }

        val connection: HttpURLConnection
        connection = try {
            url.openConnection() as HttpURLConnection
        } catch (e: IOException) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to open connection for the Pushwize API request", e)
            }
            throw e
        }

        try {
            connection.requestMethod = requestMethod
        } catch (e: ProtocolException) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to set Pushwize API request method", e)
            }
            throw e
        } catch (e: RuntimeException) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to set Pushwize API request method", e)
            }
            throw e
        }

        // Sends HTTP Basic credentials with the fixed user name secret and the stored secret as
        // the password, that is, Base64 of "secret:" followed by the secret.
        if (shouldUseAuthentication()) {
            val base64Secret =
                Base64.encodeToString("secret:$secret".toByteArray(), Base64.NO_WRAP)
                    .replace("\\s".toRegex(), "")
            connection.setRequestProperty("Authorization", "Basic $base64Secret")
        }

        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", generateUserAgent())

        // Applied after the fixed headers, so an extra header with the same name replaces
        // Authorization, Content-Type, Accept or User-Agent, because setRequestProperty
        // overwrites.
        val additionalHeaders = provideAdditionalHeaders(uri.toString())
        if (additionalHeaders != null && !additionalHeaders.isEmpty()) {
            for ((key, value) in additionalHeaders) {
                connection.setRequestProperty(key, value)
            }
        }

        connection.instanceFollowRedirects = true
        // Caching is off so each call reaches the server; doOutput is left to sendRequestBody,
        // which enables it only when a body exists.
        connection.useCaches = false
        connection.doInput = true
        return connection
    }

    protected open fun provideAdditionalHeaders(url: String?): Map<String, String>? {
        return null
    }

    /**
     * Builds "Pushwize/" plus the fixed version string, then the URL-encoded app label,
     * "/versionName (package/versionCode)", then the system http.agent with the manufacturer added
     * inside its closing parenthesis.
     */
    private fun generateUserAgent(): String {
        val existingAgent = System.getProperty("http.agent")
        val stringBuilder = StringBuilder("Pushwize")
        if ("1.9.2".isNotEmpty()) {
            stringBuilder.append("/").append("1.9.2")
        }
        val packageName = context.packageName
        val packageManager = context.packageManager
        val packageInfo = PushwizeCommonUtility.getPackageInfo(context)
        if (packageInfo != null) {
            var label = packageInfo.applicationInfo.loadLabel(packageManager).toString()
            try {
                // URL-encoding keeps spaces out of the product token, so "My App" becomes
                // "My+App"; if encoding fails, the raw label is kept.
                label = URLEncoder.encode(label, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                if (LOG_ENABLED) {
                    Log.w(
                        "Pushwize",
                        String.format("Failed to get application's title for package %s", packageName),
                        e
                    )
                }
            }
            stringBuilder.append(" ")
                .append(label)
                .append("/")
                .append(packageInfo.versionName)
                .append(" (")
                .append(packageInfo.packageName)
                .append("/")
                .append(PushwizeCommonUtility.getAppVersionCode(packageInfo))
                .append(")")
        }
        if (existingAgent != null) {
            // With no manufacturer the system agent is left out entirely rather than appended
            // unchanged.
            if (Build.MANUFACTURER.isNullOrEmpty()) {
                return stringBuilder.toString()
            }
            // Only a trailing ")" is replaced, so "A (B)" becomes "A (B; MANUFACTURER)", while an
            // agent without a trailing parenthesis is appended as it is.
            val rest = Regex("\\)$").replaceFirst(existingAgent, "; ${Build.MANUFACTURER})")
            stringBuilder.append(" ").append(rest)
        }
        return stringBuilder.toString()
    }

    @Throws(Exception::class, IOException::class)
    private fun sendRequestBody(connection: HttpURLConnection) {
        val body: String?
        body = try {
            getPostBody()
        } catch (e: Exception) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to build Pushwize API request body", e)
            }
            throw e
        }
        // A null or empty body means no body: doOutput stays false and nothing is written.
        if (body.isNullOrEmpty()) {
            return
        }
        try {
            if (LOG_ENABLED) {
                Log.d("Pushwize", String.format("Setting the HTTP request body: %s", body))
            }
            connection.doOutput = true
            // use closes the writer and the stream even when writing fails; the body is encoded as
            // UTF-8.
            connection.outputStream.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream, charset), BUFFER_SIZE).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
            }
        } catch (e: IOException) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to send POST data", e)
            }
            throw e
        }
    }

    @Throws(Exception::class)
    open fun getPostBody(): String? {
        return null
    }

    @Throws(IOException::class)
    private fun getResponseBody(connection: HttpURLConnection): String {
        try {
            val inputStream: InputStream =
                if (connection.responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
            BufferedReader(
                InputStreamReader(inputStream, charset),
                BUFFER_SIZE
            ).use { reader ->
                val buffer = CharBuffer.allocate(BUFFER_SIZE)
                val stringBuilder = StringBuilder()
                while (reader.read(buffer) != -1) {
                    // flip limits the buffer to the characters just read so that append copies
                    // only those; clear then makes the whole buffer writable for the next read.
                    buffer.flip()
                    stringBuilder.append(buffer)
                    buffer.clear()
                }
                val response = stringBuilder.toString()
                if (LOG_ENABLED && response.isNotEmpty()) {
                    Log.d("Pushwize", String.format("Received response body: %s", response))
                }
                return response
            }
        } catch (e: IOException) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to read API response", e)
            }
            throw e
        }
    }

    @Throws(IOException::class)
    private fun validateResponseCode(connection: HttpURLConnection) {
        val responseCode = connection.responseCode
        if (LOG_ENABLED) {
            Log.d(
                "Pushwize",
                String.format(Locale.ROOT, "The HTTP response code is: %d", responseCode)
            )
        }
        if (!isResponseCodeAcceptable(responseCode)) {
            val errorMessage =
                String.format(Locale.ROOT, "Invalid HTTP response code: %d", responseCode)
            throw PushwizeCommunicationException(errorMessage, responseCode)
        }
    }

    /**
     * Accepts 200 through 299: 204 passes, while 304 and 404 fail.
     */
    open fun isResponseCodeAcceptable(responseCode: Int): Boolean {
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE
    }

    /**
     * Called with the URL and all response headers after the status check passes and before the
     * body is read.
     */
    protected open fun parseHeaders(url: String?, headerFields: Map<String, List<String>>?) {}

    @Throws(Exception::class)
    open fun getResultForSuccess(responseBody: String): ResultType? {
        return null
    }

    private fun setDirtyDataFlag() {
        if (shouldSetDirtyDataFlag()) {
            if (LOG_ENABLED) {
                Log.d("Pushwize", "Setting the dirty data flag")
            }
            preferences.dirtyData = true
        }
    }

    /**
     * The default of true makes every call mark the data dirty until it succeeds.
     */
    open fun shouldSetDirtyDataFlag(): Boolean {
        return true
    }

    /**
     * On success this either clears the flag or restores the value seen before the call, so a flag
     * that was already true stays true unless the subclass opts in to clearing.
     */
    private fun resetDirtyDataFlag(initialDirtyDataFlag: Boolean) {
        if (shouldClearDirtyDataFlagOnSuccess()) {
            if (LOG_ENABLED) {
                Log.d("Pushwize", "Clearing the dirty data flag")
            }
            preferences.dirtyData = false
        } else {
            if (LOG_ENABLED && shouldSetDirtyDataFlag()) {
                Log.d(
                    "Pushwize",
                    String.format("Resetting the dirty data flag: %b", initialDirtyDataFlag)
                )
            }
            preferences.dirtyData = initialDirtyDataFlag
        }
    }

    open fun shouldClearDirtyDataFlagOnSuccess(): Boolean {
        return false
    }

    private fun processResultForSuccess(responseBody: String): ResultType? {
        return try {
            getResultForSuccess(responseBody)
        } catch (e: Exception) {
            if (LOG_ENABLED) {
                Log.e("Pushwize", "Failed to produce result for successful API call", e)
            }
            throw e
        }
    }

    /**
     * Off by default; only calls that override it send the Authorization header.
     */
    open fun shouldUseAuthentication(): Boolean {
        return false
    }

    companion object {
        private val charset: Charset = StandardCharsets.UTF_8

        /**
         * One size in chars, shared by the writer, the reader and the read buffer.
         */
        private const val BUFFER_SIZE = 8192
    }
}
