/*
 * Lets subclasses handle success while the delivered result is discarded.
 */
package com.welvelin.pushwize.client.android

abstract class PushwizeTaskListener : PushwizeListener<Any?> {
    override fun onSuccess(result: Any?) {
        onSuccess()
    }

    abstract fun onSuccess()
}
