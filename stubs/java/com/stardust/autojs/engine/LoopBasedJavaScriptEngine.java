/*
 * Stand-in for the Auto.js engine library's LoopBasedJavaScriptEngine, which no registry serves:
 * runs JavaScript on Rhino (interpreted, as on Android) in the calling thread; destroy() stops a
 * running script at its next instructions.
 */
package com.stardust.autojs.engine;

import android.content.Context;

import com.stardust.autojs.script.ScriptSource;

import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoopBasedJavaScriptEngine {
    public interface ExecuteCallback {
        void onResult(Object result);

        void onException(Throwable e);
    }

    public static class ScriptInterruptedError extends Error {
        ScriptInterruptedError() {
            super("script stopped");
        }
    }

    private final Context mContext;
    private final Map<String, Object> mTags = new ConcurrentHashMap<>();
    private volatile boolean mDestroyed;
    private volatile Thread mThread;
    private final ContextFactory mFactory = new ContextFactory() {
        @Override
        protected void observeInstructionCount(org.mozilla.javascript.Context cx, int count) {
            // an Error, which scripts cannot catch, ends the run
            if (mDestroyed) throw new ScriptInterruptedError();
        }
    };

    public LoopBasedJavaScriptEngine(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void execute(ScriptSource source, ExecuteCallback callback) {
        Object result;
        try {
            result = execute(source);
        } catch (Throwable e) {
            if (callback != null) callback.onException(e);
            return;
        }
        if (callback != null) callback.onResult(result);
    }

    public Object execute(ScriptSource source) {
        if (mDestroyed) throw new IllegalStateException("engine destroyed");
        mThread = Thread.currentThread();
        org.mozilla.javascript.Context cx = mFactory.enterContext();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            cx.setInstructionObserverThreshold(1000);
            // The scope holds only Rhino's standard objects, so the Auto.js runtime globals are
            // undefined for scripts here, and a run ends with its last statement. The library's
            // engine installs its runtime and keeps a loop running for timers and events.
            Scriptable scope = cx.initStandardObjects();
            return cx.evaluateString(scope, source.getScript(), source.getName(), 1, null);
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public void destroy() {
        mDestroyed = true;
        Thread thread = mThread;
        if (thread != null && thread != Thread.currentThread()) thread.interrupt();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void setTag(String key, Object value) {
        mTags.put(key, value);
    }

    public Object getTag(String key) {
        return mTags.get(key);
    }
}
