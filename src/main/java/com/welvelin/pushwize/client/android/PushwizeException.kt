package com.welvelin.pushwize.client.android

/**
 * Root class for the Pushwize SDK exceptions.
 */
open class PushwizeException : Exception {

    /**
     * Every SDK exception carries a message. The cause is optional.
     */
    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)
}
