/*
 * Stand-in for the Auto.js engine library's ScriptRuntime, which no registry serves: only the
 * application context for code without one.
 */
package com.stardust.autojs.runtime;

import android.content.Context;

import com.stardust.app.GlobalAppContext;

public class ScriptRuntime {
    public static Context getApplicationContext() {
        return GlobalAppContext.get();
    }
}
