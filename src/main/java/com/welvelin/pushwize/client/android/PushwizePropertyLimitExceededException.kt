/*
 * Exception for when the per-device property maximum is exceeded; its message includes that
 * maximum.
 */
package com.welvelin.pushwize.client.android

internal class PushwizePropertyLimitExceededException(maximumPropertyCountPerDevice:Long) : PushwizeRegistrationDataException("Maximum property number ($maximumPropertyCountPerDevice) exceeded, properties won't be changed.") {

}
