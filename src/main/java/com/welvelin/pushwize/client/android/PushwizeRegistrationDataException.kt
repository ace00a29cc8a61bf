package com.welvelin.pushwize.client.android

/**
 * Base type for errors in registration data such as tags and properties.
 */
internal open class PushwizeRegistrationDataException(message:String):PushwizeException(message) {
}
