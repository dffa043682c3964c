/*
 * Shows toasts from any thread by posting them to a handler on the main looper with the
 * application context, so callers need no activity.
 */
package com.prirebex.auto.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.stardust.app.GlobalAppContext

object ToastUtils {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun showShort(message: String?) {
        show(message, Toast.LENGTH_SHORT)
    }

    @JvmStatic
    fun showLong(message: String?) {
        show(message, Toast.LENGTH_LONG)
    }

    private fun show(message: String?, duration: Int) {
        handler.post { Toast.makeText(GlobalAppContext.get(), message, duration).show() }
    }
}
