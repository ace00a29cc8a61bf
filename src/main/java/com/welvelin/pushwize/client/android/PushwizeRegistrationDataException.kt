/*
 * Open base exception for rejected registration data, such as the property-limit error.
 */
package com.welvelin.pushwize.client.android

open class PushwizeRegistrationDataException(message:String):PushwizeException(message) {
}
