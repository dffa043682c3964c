/*
 * Stand-in for the Auto.js engine library's accessibility service, which no registry serves: the
 * app's accessibility service; it hands each key event to the key listeners and lets it pass.
 */
package com.stardust.autojs.core.accessibility;

import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    public interface OnKeyListener {
        void onKeyEvent(int keyCode, KeyEvent event);
    }

    private static final Set<OnKeyListener> sKeyListeners = new CopyOnWriteArraySet<>();

    public static void addOnKeyListener(OnKeyListener listener) {
        sKeyListeners.add(listener);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        for (OnKeyListener l : sKeyListeners) l.onKeyEvent(event.getKeyCode(), event);
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
