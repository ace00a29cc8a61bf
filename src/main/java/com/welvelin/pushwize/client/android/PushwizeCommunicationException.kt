package com.welvelin.pushwize.client.android

/**
 * Signals that a problem occurred during communication with Welvelin Pushwize.
 */
class PushwizeCommunicationException : PushwizeException {
    /**
     * Returns the HTTP response code that may have caused this exception.
     *
     * @return the HTTP response code
     */
    var responseCode: Int? = null

    /**
     * Constructs a new PushwizeCommunicationException exception with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a call to
     * @see Throwable.initCause.
     *
     * @param message the detail message (which is saved for later retrieval by the @see Throwable.getMessage method)
     */
    constructor(message: String) : super(message)

    /**
     * Constructs a new PushwizeCommunicationException exception with the specified detail message, HTTP response code
     * The cause is not initialized, and may subsequently be initialized by a call to
     * @see Throwable.initCause.
     *
     * @param message the detail message (which is saved for later retrieval by the @see Throwable.getMessage method)
     * @param responseCode the HTTP response code
     */
    constructor(message: String, responseCode: Int?) : super(message) {
        // May be null when no HTTP response code was available.
        this.responseCode = responseCode
    }

    /**
     * Constructs a new PushwizeCommunicationException exception with the specified detail message and cause.
     *
     * @param message the detail message (which is saved for later retrieval by the @see Throwable.getMessage method)
     * @param cause the cause (which is saved for later retrieval by the @see Throwable.getCause method).
     */
    constructor(message: String, cause: Throwable) : super(message, cause)

    /**
     * Constructs a new PushwizeCommunicationException exception with the specified detail message, HTTP response code and cause.
     *
     * @param message the detail message (which is saved for later retrieval by the @see Throwable.getMessage method)
     * @param responseCode the HTTP response code
     * @param cause the cause (which is saved for later retrieval by the @see Throwable.getCause method).
     */
    constructor(message: String, responseCode: Int?, cause: Throwable) : super(message, cause) {
        // The code is optional here too; null means the failure happened without a known HTTP
        // status.
        this.responseCode = responseCode
    }
}
