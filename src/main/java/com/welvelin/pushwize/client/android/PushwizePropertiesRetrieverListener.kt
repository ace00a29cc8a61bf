/*
 * A listener that delivers properties as a map from String to String.
 */
package com.welvelin.pushwize.client.android

interface PushwizePropertiesRetrieverListener : PushwizeListener<Map<String, String>>
