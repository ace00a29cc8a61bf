package com.welvelin.pushwize.client.android

/**
 * A callback that can receive notifications when async method calls in the Pushwize SDK are done.
 * [onSuccess] will be called if the task successfully completed.
 * [onFailure] will be called if the task failed with an exception.
 */
interface PushwizeListener<ResultType> {
    /**
     * Called when the Pushwize SDK task successfully terminated.
     *
     * @param result the actual result object of type [ResultType] (can be null)
     */
    fun onSuccess(result: ResultType?)

    /**
     * Called when the Pushwize SDK task did not successfully terminate.
     *
     * @param cause a [Throwable] describing the reason for failure
     */
    fun onFailure(cause: Throwable)
}
