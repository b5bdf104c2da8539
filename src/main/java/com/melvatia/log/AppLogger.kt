/*
 * Routes log messages to android.util.Log and, for debug and error, also to Crashlytics when
 * loggingEnabled is true. Every method is gated by isLoggable, which returns false, so none of
 * them writes anything at present. Crashlytics entries carry AppLogger's own class name as tag
 * instead of the caller's tag.
 */
package com.melvatia.log

import android.text.TextUtils
import android.util.Log

import com.crashlytics.android.Crashlytics

object AppLogger {
    private val tag = AppLogger::class.java.simpleName

    private var loggingEnabled: Boolean = true

    fun setLoggingEnabled(isEnabled: Boolean) {
        loggingEnabled = isEnabled
    }

    /**
     * These priorities are passed to Crashlytics.log by error and debug.
     */
    private const val errorPriority = 0
    private const val verbosePriority = Log.VERBOSE
    private var debugPriority = 1

    private fun isLoggable(): Boolean {
        return false
    }

    fun verbose(Tag: String, message: String) {
        if (isLoggable()) {
            Log.v(Tag, message)
        }

    }

    fun info(Tag: String, message: String) {
        if (isLoggable()) Log.i(Tag, message)
    }

    fun warning(Tag: String, message: String) {
        if (isLoggable()) Log.w(Tag, message)
    }

    fun debug(Tag: String, message: String) {
        if (isLoggable()) {
            Log.d(Tag, message)
            if (loggingEnabled) Crashlytics.log(debugPriority, AppLogger.tag, message)
        }

    }

    fun error(Tag: String, message: String) {
        if (isLoggable()) {
            Log.e(Tag, message)
            if (loggingEnabled) Crashlytics.log(errorPriority, AppLogger.tag, message)
        }
    }

    /**
     * Routes a non-empty message through error and then prints the stack trace to standard error.
     */
    fun logThrowable(Tag: String, message: String, th: Throwable) {
        if (isLoggable()) {
            if (!TextUtils.isEmpty(message)) {
                error(Tag, message)
            }
            th.printStackTrace()
        }
    }

}
