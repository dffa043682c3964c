package com.prirebex.auto

import android.app.Activity
import android.app.QueuedWork
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import com.prirebex.auto.utils.BaseSharePreference
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part of stubs/start, run by it under Robolectric (which has created App by now): the
 * app's data from the last start comes back, the settings point at the stand-in server, then the
 * launcher activity and each activity it opens start, the clock running, until the screen settles.
 * Prints the activity showing and saves a picture of its windows. No clicks, no assertions.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val dir = File(System.getenv("START_DIR"))
        val data = File(dir, "data")
        if (data.isDirectory) data.copyRecursively(app.dataDir, true)
        BaseSharePreference.getSpObject().putBoolean("key_app_release", false)
        conf.BaseUrl = System.getenv("START_URL")
        conf.WebFileUrl = conf.BaseUrl + "app/debug/resource/resource.zip"

        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var controller: ActivityController<out Activity>? = null
        while (intent != null) {
            controller?.takeIf { it.get().isFinishing }?.pause()?.stop()?.destroy()
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            controller = Robolectric.buildActivity(type, intent).setup()
            intent = settle()
        }
        val activity = controller!!.get()
        println("showing: ${activity.javaClass.name}")
        val picture = File(dir, activity.javaClass.simpleName + ".png")
        picture.outputStream().use { windows(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $picture")

        QueuedWork.waitToFinish()
        data.deleteRecursively()
        app.dataDir.copyRecursively(data, true)
    }

    /**
     * Runs the main looper with the clock until nothing ran for 5 s, or gives the app's activity
     * started meanwhile; what the app asks of the system (no activity here) is printed.
     */
    private fun settle(): Intent? {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 60_000
        var quiet = System.currentTimeMillis()
        while (System.currentTimeMillis() - quiet < 5_000 && System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedActivity?.let {
                if (it.component != null) return it
                println("asks the system: $it")
            }
            if (!looper.isIdle) quiet = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        return null
    }

    /** The activity's window with the windows over it (dialogs centred, the dim behind them). */
    private fun windows(activity: Activity): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val views: List<View> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")
        // the activity's base window first, the dialogs' windows over it
        for (view in listOf(decor) + views.filter { it !== decor && it.isShown && it.width > 0 }) {
            if (view !== decor) canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
