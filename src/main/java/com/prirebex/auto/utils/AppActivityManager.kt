package com.prirebex.auto.utils

import android.app.Activity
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
}
