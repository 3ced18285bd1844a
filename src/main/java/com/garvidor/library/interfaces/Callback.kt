package com.garvidor.library.interfaces

/**
 * Interface used to handle the result of an action that may be successful or not.
 *
 * @param <T> the type returned by the [success] method invocation
 */
interface Callback<T> {
    /**
     * Method invoked by the library when the action you requested has been successful.
     *
     * @param response the response of the action
     */
    fun success(response: T)

    /**
     * Method invoked by the library when an irrecoverable error occurred.
     *
     * @param irrecoverableError a [Throwable] reporting the error
     */
    fun failure(irrecoverableError: Throwable)
}
