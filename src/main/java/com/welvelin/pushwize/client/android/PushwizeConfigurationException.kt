/*
 * Exception for configuration errors, carrying a message and optionally its cause.
 */
package com.welvelin.pushwize.client.android

internal class PushwizeConfigurationException : PushwizeException {
    constructor(message: String) : super(message)
    constructor(message: String,
                cause: Throwable) : super(message, cause)
}
