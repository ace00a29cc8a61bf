package com.welvelin.pushwize.client.android

import android.util.Log

/** The log tag, for the files that name it without [PushwizeLog]. */
internal const val LOG_TAG = PushwizeLog.LOG_TAG

/**
 * This class is responsible for defining logging strategies for the Pushwize SDK.
 */
object PushwizeLog {
    const val LOG_TAG = "Pushwize"

    /**
     * Determines if logging shall be performed or not. Logs will be printed to
     * LogCat using the given severity level. If the value is set to `false`
     * then no logs will be printed, including errors.
     */
    @JvmField
    var LOG_ENABLED = true

    /**
     * Initializes the logging functionality of the Pushwize SDK. The value of
     * this property will change the initial value of [.LOG_ENABLED].
     *
     * @param isDebugEnabled Debug mode value from the application. If this is set to
     * `true` then LOG_ENABLED will also have value `true`
     */
    @JvmStatic
    fun initialize(isDebugEnabled: Boolean) {
        // Overwrites the default of true, so a release build that passes false silences errors as
        // well.
        LOG_ENABLED = isDebugEnabled
    }

    /**
     * Prints the given debug message if logging is enabled.
     *
     * @param message Message that needs to be logged on logcat.
     */
    @JvmStatic
    fun debug(message: String) {
        if (LOG_ENABLED) {
            Log.d(LOG_TAG, message)
        }
    }

    /**
     * Prints the given information message if logging is enabled.
     *
     * @param message Message that needs to be logged on logcat.
     */
    @JvmStatic
    fun info(message: String) {
        if (LOG_ENABLED) {
            Log.i(LOG_TAG, message)
        }
    }

    /**
     * Prints the given warning message if logging is enabled.
     *
     * @param message Message that needs to be logged on logcat.
     * @param error   Optional parameter about the exception occurred.
     */
    @JvmStatic
    fun warning(message: String, error: Throwable? = null) {
        if (LOG_ENABLED) {
            // A null error is accepted and prints only the message.
            Log.w(LOG_TAG, message, error)
        }
    }

    /**
     * Prints the given error message if logging is enabled.
     *
     * @param message Message that needs to be logged on logcat.
     * @param error   Exception happened.
     */
    @JvmStatic
    fun error(message: String, error: Throwable? = null) {
        if (LOG_ENABLED) {
            Log.e(LOG_TAG, message, error)
        }
    }

    /* Short forms: verbose, debug (with format arguments), info, warning, error. */
    @JvmStatic
    fun v(message: String) {
        if (LOG_ENABLED) {
            Log.v(LOG_TAG, message)
        }
    }

    @JvmStatic
    fun d(message: String, vararg args: Any?) = debug(message.format(*args))

    @JvmStatic
    fun i(message: String) = info(message)

    @JvmStatic
    fun w(message: String, error: Throwable? = null) = warning(message, error)

    @JvmStatic
    fun e(message: String, error: Throwable? = null) = error(message, error)

    @JvmStatic
    fun e(message: String, vararg args: Any?) = error(message.format(*args))
}
