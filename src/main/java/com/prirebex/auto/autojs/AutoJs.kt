package com.prirebex.auto.autojs

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.stardust.autojs.ScriptEngineService

/**
 * The app's script engine: each execution gets its own XJavaScriptEngine; ScriptExecutionGlobalListener
 * hears every one.
 */
class AutoJs private constructor(app: Application) {
    val uiHandler = UiHandler(app)
    val scriptEngineService = ScriptEngineService { XJavaScriptEngine(app) }.apply {
        registerGlobalScriptExecutionListener(ScriptExecutionGlobalListener())
    }

    /** Shows toasts on the main thread, from any thread. */
    class UiHandler(private val context: Context) : Handler(Looper.getMainLooper()) {
        fun toast(message: String) {
            post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }
    }

    companion object {
        lateinit var instance: AutoJs
            private set

        fun initInstance(app: Application) {
            instance = AutoJs(app)
        }
    }
}
