package com.garvidor.library.interfaces

/**
 * Extends Callback with warning() for recoverable errors, alongside success and failure.
 */
interface RecoverableErrorCallback<T> : Callback<T> {

    /**
     * Method invoked by the library when a recoverable error occurred.
     *
     * @param recoverableError a [Throwable] reporting the error
     */
    fun warning(recoverableError: Throwable)
}
