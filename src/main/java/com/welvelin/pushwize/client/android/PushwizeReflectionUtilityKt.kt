/*
 * Holds the shared message template for reflection class-loading failures, filled with the class
 * name.
 */
@file:JvmName("PushwizeReflectionUtilityKt")

package com.welvelin.pushwize.client.android

internal const val CLASS_LOAD_ERROR = "Cannot load class with name: %s"
