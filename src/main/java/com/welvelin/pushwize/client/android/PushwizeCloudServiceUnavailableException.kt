/*
 * A cloud messaging exception that carries only a message, without a cause.
 */
package com.welvelin.pushwize.client.android

class PushwizeCloudServiceUnavailableException(errorMessage: String) : PushwizeCloudMessagingException(errorMessage)
