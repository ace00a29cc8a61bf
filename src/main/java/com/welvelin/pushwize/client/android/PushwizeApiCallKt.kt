/*
 * Shared error messages that PushwizeApiCall uses when wrapping URL and connection setup failures.
 */
@file:JvmName("PushwizeApiCallKt")

package com.welvelin.pushwize.client.android

internal const val CONNECTION_INIT_ERROR =
    "Failed to initialize HTTP connection for Pushwize API call"

internal const val URL_INIT_ERROR = "Failed to initialize URL for HTTP connection"
