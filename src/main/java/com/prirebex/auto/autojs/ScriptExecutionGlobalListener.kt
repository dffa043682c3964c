/*
 * Logs how long each script run took. onStart tags the engine with the current time. Both the
 * success and the exception callbacks pass through onFinish, which reads that tag back, works out
 * the elapsed seconds and writes a verbose line to the global console.
 */
package com.prirebex.auto.autojs

import com.prirebex.auto.R
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.execution.ScriptExecution
import com.stardust.autojs.execution.ScriptExecutionListener

class ScriptExecutionGlobalListener : ScriptExecutionListener {

    override fun onStart(execution: ScriptExecution) {
        execution.engine.setTag(ENGINE_TAG_START_TIME, System.currentTimeMillis())
    }

    override fun onSuccess(execution: ScriptExecution, result: Any?) {
        onFinish(execution)
    }

    private fun onFinish(execution: ScriptExecution) {
        // Without a start tag there is nothing to measure, so the run is not logged.
        val startTime = execution.engine.getTag(ENGINE_TAG_START_TIME) as Long? ?: return
        // For example, 2500 ms between start and finish gives 2.5 seconds.
        val seconds = (System.currentTimeMillis() - startTime) / 1000.0
        AutoJs.instance.scriptEngineService.globalConsole
            .verbose(GlobalAppContext.getString(R.string.text_execution_finished)
                , execution.source.toString(), seconds)
    }

    override fun onException(execution: ScriptExecution, e: Throwable) {
        onFinish(execution)
    }

    companion object {
        private const val ENGINE_TAG_START_TIME = "start_time"
    }
}
