package com.welvelin.pushwize.client.android

/**
 * Signals a problem with Google Cloud Messaging or Huawei push kit.
 *
 */
open class PushwizeCloudMessagingException : PushwizeException {
    /**
     * Used when there is no underlying cause.
     */
    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)
}
