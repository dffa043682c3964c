/*
 * Starts and stops scripts through the shared AutoJs script engine service and remembers the
 * latest execution. The activity-based Run reads the script, name and config from conf, puts the
 * config at the top of the script, and then either sets task-clearing intent flags for UI-mode
 * scripts or finishes the calling activity. The name-and-script Run skips both the config and the
 * still-running check. Stop stops every engine and shows a toast unless nothing was stopped.
 */
package com.prirebex.auto.autojs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.prirebex.auto.conf
import com.stardust.autojs.execution.ExecutionConfig
import com.stardust.autojs.execution.ScriptExecution
import com.stardust.autojs.script.ScriptSource
import com.stardust.autojs.script.StringScriptSource
import java.io.File

class Launcher(private val ctx: Context) {
    /**
     * The app's files directory, used as the working directory for every execution started here.
     */
    private val mProjectDir: String = File(ctx.filesDir, "/").path
    /**
     * Replaced by each Run and never cleared, so the guard below checks the engine's destroyed
     * flag rather than null.
     */
    private var mScriptExecution: ScriptExecution? = null
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    fun Run(activity:Activity?) {
        // Only this overload refuses to start while the previous engine is alive; the other Run
        // does no such check.
        if(mScriptExecution!=null &&
            mScriptExecution?.engine!=null &&
            !mScriptExecution?.engine?.isDestroyed()!!){
            AutoJs.instance.uiHandler.toast("任务运行中："+conf.CurrentName)
            return
        }
        try {
            val script = conf.CurrentScript.trim()
            val name = conf.CurrentName.trim()
            var config = conf.CurrentConfig.trim()  // 获取运行的配置信息

            if (script.isNotEmpty()&&name.isNotEmpty()) {
                var code = script
                if (config.isNotEmpty()) {
                    // The config is pasted in as raw source, so it must be a valid expression; for
                    // example `{"a":1}` makes the first line `const ENV_CONF = {"a":1};`.
                    code = "const ENV_CONF = $config;\r\n$code"
                }
                
                val executionConfig = ExecutionConfig(mProjectDir)

                val source = StringScriptSource(name, code)

                if (source.getExecutionMode() and ScriptSource.EXECUTION_MODE_UI != 0) {
                    executionConfig.intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
                } else {
                    // Non-UI scripts close the calling activity instead; with a null activity
                    // there is nothing to close.
                    activity?.finish()
                }
                mScriptExecution = AutoJs.instance.scriptEngineService.execute(source, executionConfig)
            } else {
                AutoJs.instance.uiHandler.toast("请选择功能模块！")
            }
        } catch (e: Exception) {
        }
    }

    fun Run(name: String, script: String) {
        try {
            if (script.isEmpty()) {
                return
            }

            val executionConfig = ExecutionConfig(mProjectDir)
            val source = StringScriptSource(name, script)
            if (source.executionMode and ScriptSource.EXECUTION_MODE_UI != 0) {
                executionConfig.intentFlags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            }

            mScriptExecution = AutoJs.instance.scriptEngineService.execute(source, executionConfig)
        } catch (e: Exception) {
        }
    }

    fun Stop() {
        // stopAll returning zero means no engine was stopped, so no toast is shown.
        if (AutoJs.instance.scriptEngineService.stopAll() == 0) {
            return
        }

        if (conf.CurrentName != "") {
            AutoJs.instance.uiHandler.toast("停止任务："+conf.CurrentName)
        } else {
            AutoJs.instance.uiHandler.toast("已停止所有任务")
        }
    }
}
