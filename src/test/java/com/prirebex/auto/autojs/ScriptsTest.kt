/*
 * Tests the script engine and its launcher under Robolectric by having scripts show toasts, then
 * watching ShadowToast and the GlobalConsole log. Scripts that must stay alive end in an endless
 * loop, so only a stop can end them. The three tests cover launching with a configuration and
 * stopping, refusing an encrypted file, and the volume-up key observer.
 */
package com.prirebex.auto.autojs

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import com.prirebex.auto.App
import com.prirebex.auto.Pref
import com.prirebex.auto.TestServer.idleUntil
import com.prirebex.auto.conf
import com.stardust.app.GlobalAppContext
import com.stardust.autojs.core.accessibility.AccessibilityService
import com.stardust.autojs.execution.ExecutionConfig
import com.stardust.autojs.execution.ScriptExecution
import com.stardust.autojs.script.JavaScriptFileSource
import com.stardust.autojs.script.StringScriptSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScriptsTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val service get() = AutoJs.instance.scriptEngineService
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * The launcher's finish line, with the run time, is logged under this tag.
     */
    private val finishedLines get() = ShadowLog.getLogsForTag("GlobalConsole").map { it.msg }

    private fun run(name: String, script: String) =
        service.execute(StringScriptSource(name, script), ExecutionConfig(app.filesDir.path))

    /**
     * The toast shows that the script started; the loop keeps it running until it is stopped.
     */
    private fun toastAndLoop(text: String) = "Packages.com.stardust.app.GlobalAppContext.toast($text); while (true) {}"

    @Test
    fun launcherRunsWithEnvConfAndStops() {
        conf.CurrentName = "求积"
        conf.CurrentConfig = "{\"a\": 6, \"b\": 7}"
        // ENV_CONF carries CurrentConfig into the script, so 6 times 7 gives the toast 积=42.
        conf.CurrentScript = toastAndLoop("'积=' + ENV_CONF.a * ENV_CONF.b")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        GlobalLauncher.Run(activity)
        // Run finishes the activity it is given.
        assert(activity.isFinishing)
        idleUntil { toast == "积=42" }
        GlobalLauncher.Run(activity)
        // A second Run while the first script is alive starts nothing and reports the running task
        // by name.
        idleUntil { toast == "任务运行中：求积" }
        GlobalLauncher.Stop()
        idleUntil { toast == "停止任务：求积" }
        // The finish line gives the seconds with three decimals, for example 求积 运行结束，用时 1.234 秒.
        idleUntil { finishedLines.any { it.matches(Regex("求积 运行结束，用时 \\d+\\.\\d{3} 秒")) } }
        // nothing runs: no toast
        ShadowToast.reset()
        GlobalLauncher.Stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(toast)

        conf.ClearCurrentScript()
        GlobalLauncher.Run(activity)
        // With the current script cleared, Run asks the user to choose a module instead of
        // starting anything.
        idleUntil { toast == "请选择功能模块！" }
        GlobalLauncher.Run("直接", toastAndLoop("'直接运行'"))
        idleUntil { toast == "直接运行" }
        GlobalLauncher.Stop()
        // Stopping a script that was run by name, not through the configured task, reports that
        // all tasks stopped.
        idleUntil { toast == "已停止所有任务" }
    }

    @Test
    fun engineRunsPlainFilesButNeverEncryptedOnes() {
        val plain = File(app.filesDir, "plain.js").apply { writeText("Packages.com.stardust.app.GlobalAppContext.toast('文件' + [1, 2].length)") }
        run(JavaScriptFileSource(plain))
        idleUntil { toast == "文件2" }
        val encrypted = File(app.filesDir, "enc.js")
        // A file that starts with this header is refused: its engine is destroyed without running
        // the plain text after the header.
        encrypted.writeBytes(byteArrayOf(0xC3.toByte(), 0x5A, 0x17, 0xE9.toByte(), 0, 0, 0, 1) +
            "Packages.com.stardust.app.GlobalAppContext.toast('明文')".toByteArray())
        val execution = run(JavaScriptFileSource(encrypted))
        idleUntil { execution.engine.isDestroyed }
        shadowOf(Looper.getMainLooper()).idle()
        // The latest toast is still the one from the plain file, so 明文 was never shown.
        assertEquals("文件2", toast)
    }

    private fun run(source: JavaScriptFileSource): ScriptExecution =
        service.execute(source, ExecutionConfig(app.filesDir.path))

    @Test
    fun appStartsAndItsKeyObserverStopsScriptsOnVolumeUpOnlyWhenThePrefSaysSo() {
        assertSame(app, GlobalAppContext.get())
        assertSame(app, App.application)
        val keys = Robolectric.setupService(AccessibilityService::class.java)
        val loop = run("loop", "while (true) {}")
        Pref.setVolumeUpStopAll(false)
        keys.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // With the setting off, the key is given time to act, and the loop must still be running.
        Thread.sleep(200)
        assertFalse(loop.engine.isDestroyed)
        Pref.setVolumeUpStopAll(true)
        keys.onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // With the setting on, the same key destroys the loop's engine.
        idleUntil { loop.engine.isDestroyed }
    }
}
