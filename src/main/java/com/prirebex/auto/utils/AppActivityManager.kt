package com.prirebex.auto.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.lang.ref.WeakReference

/**
 * The activity on screen, for code that has none at hand.
 */
object AppActivityManager {
    private var currentActivity: WeakReference<Activity>? = null

    fun setCurrentActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    /** Opens the page's link to a short video or a user's home in the app it belongs to. */
    fun JumpDY(activity: Activity, data: String) {
        jump(activity, Intent(Intent.ACTION_VIEW, Uri.parse(data)), "未找到可以打开的应用")
    }

    fun JumpBrowser(activity: Activity, url: String) {
        jump(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), "未找到浏览器")
    }

    /** Opens WeChat. */
    fun JumpWX(activity: Activity?) {
        val intent = activity?.packageManager?.getLaunchIntentForPackage("com.tencent.mm")
        if (activity == null || intent == null) {
            ToastUtils.showShort("未安装微信")
            return
        }
        jump(activity, intent, "未安装微信")
    }

    private fun jump(activity: Activity, intent: Intent, failure: String) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ToastUtils.showShort(failure)
        }
    }
}
