/*
 * Base for named tasks run as a Callable that may throw PushwizeException; it keeps only the
 * application context.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import java.util.concurrent.Callable

internal abstract class PushwizeBackgroundTask<ResultType>(
        context: Context, open val preferences: PushwizeGlobalPreferences) : Callable<ResultType> {

    val context: Context = context.applicationContext

    abstract val name: String

    @Throws(PushwizeException::class)
    abstract override fun call(): ResultType?
}
