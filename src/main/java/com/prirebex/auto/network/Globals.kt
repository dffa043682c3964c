package com.prirebex.auto.network

import android.util.Log

/**
 * The app's one log line, with or without a tag.
 */
object Globals {
    private const val TAG = "Globals"

    @JvmStatic
    fun log(message: String) {
        log(TAG, message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
