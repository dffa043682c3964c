package com.prirebex.auto.autojs

import android.view.KeyEvent
import com.prirebex.auto.Pref
import com.stardust.autojs.core.accessibility.AccessibilityService

/**
 * Hears the keys the accessibility service sees: volume up stops all scripts when the setting
 * allows it.
 */
object GlobalKeyObserver : AccessibilityService.OnKeyListener {
    fun init() {
        AccessibilityService.addOnKeyListener(this)
    }

    override fun onKeyEvent(keyCode: Int, event: KeyEvent) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && event.action == KeyEvent.ACTION_DOWN && Pref.getVolumeUpStopAll()) {
            AutoJs.instance.scriptEngineService.stopAll()
        }
    }
}
