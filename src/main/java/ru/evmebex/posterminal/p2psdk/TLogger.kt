/*
 * Defines the logging calls the SDK makes. Its companion object Default forwards each call to
 * android.util.Log, so TLogger itself can be passed wherever a TLogger is needed.
 */
package ru.evmebex.posterminal.p2psdk

import android.util.Log

/**
 * Логгер для вывода сообщений SDK.
 */
interface TLogger {
    /**
     * См. [Log.d].
     */
    fun logDebug(tag: String?, message: String)

    /**
     * См. [Log.i].
     */
    fun logInfo(tag: String?, message: String)

    /**
     * См. [Log.e].
     */
    fun logError(tag: String?, message: String?, throwable: Throwable?)

    companion object Default : TLogger {
        private const val DEFAULT_TAG = "TLogger"

        override fun logDebug(tag: String?, message: String) {
            Log.d(tag ?: DEFAULT_TAG, message)
        }

        override fun logInfo(tag: String?, message: String) {
            Log.i(tag ?: DEFAULT_TAG, message)
        }

        override fun logError(tag: String?, message: String?, throwable: Throwable?) {
            // A null message is logged as an empty string. As in the other methods, a null tag
            // becomes DEFAULT_TAG.
            Log.e(tag ?: DEFAULT_TAG, message ?: "", throwable)
        }
    }
}
