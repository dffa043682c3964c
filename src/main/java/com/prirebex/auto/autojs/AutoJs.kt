package com.prirebex.auto.autojs

import android.app.Application
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.ScriptEngineService

/**
 * The app's script engine: each execution gets its own XJavaScriptEngine; ScriptExecutionGlobalListener
 * hears every one.
 */
class AutoJs private constructor(app: Application) {
    val uiHandler = UiHandler()
    val scriptEngineService = ScriptEngineService { XJavaScriptEngine(app) }.apply {
        registerGlobalScriptExecutionListener(ScriptExecutionGlobalListener())
    }

    /** Shows toasts on the main thread, from any thread. */
    class UiHandler {
        fun toast(message: String) {
            GlobalAppContext.toast(message)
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
