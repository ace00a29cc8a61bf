/*
 * Concrete receiver that uses the inherited boot handling unchanged.
 */
package com.welvelin.pushwize.client.android

class PushwizeBootHandlerReceiver : PushwizeBootCompletedReceiver()
