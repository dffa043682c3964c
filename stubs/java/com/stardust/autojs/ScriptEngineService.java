/*
 * Stand-in for the Auto.js engine library's ScriptEngineService, which no registry serves: runs each
 * execution on its own thread with its own engine from the factory, tells the global listeners,
 * and stops running ones.
 */
package com.stardust.autojs;

import android.util.Log;

import com.stardust.autojs.engine.LoopBasedJavaScriptEngine;
import com.stardust.autojs.execution.ExecutionConfig;
import com.stardust.autojs.execution.ScriptExecution;
import com.stardust.autojs.execution.ScriptExecutionListener;
import com.stardust.autojs.script.ScriptSource;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScriptEngineService {
    public interface EngineFactory {
        LoopBasedJavaScriptEngine create();
    }

    /** The log every script shares. */
    public static class GlobalConsole {
        /**
         * In this stub, verbose only formats the message and writes it to Logcat under the tag
         * GlobalConsole; the Auto.js global console also keeps each line for its in-app console.
         */
        public void verbose(String format, Object... args) {
            Log.v("GlobalConsole", String.format(format, args));
        }
    }

    private final EngineFactory mEngineFactory;
    private final Set<ScriptExecutionListener> mListeners = new CopyOnWriteArraySet<>();
    private final Set<ScriptExecution> mRunning = new CopyOnWriteArraySet<>();
    private final GlobalConsole mGlobalConsole = new GlobalConsole();

    public ScriptEngineService(EngineFactory engineFactory) {
        mEngineFactory = engineFactory;
    }

    public void registerGlobalScriptExecutionListener(ScriptExecutionListener listener) {
        mListeners.add(listener);
    }

    public GlobalConsole getGlobalConsole() {
        return mGlobalConsole;
    }

    public ScriptExecution execute(ScriptSource source, ExecutionConfig config) {
        LoopBasedJavaScriptEngine engine = mEngineFactory.create();
        ScriptExecution execution = new ScriptExecution(engine, source, config);
        mRunning.add(execution);
        Thread thread = new Thread(() -> {
            try {
                for (ScriptExecutionListener l : mListeners) l.onStart(execution);
                engine.execute(source, new LoopBasedJavaScriptEngine.ExecuteCallback() {
                    @Override
                    public void onResult(Object result) {
                        for (ScriptExecutionListener l : mListeners) l.onSuccess(execution, result);
                    }

                    @Override
                    public void onException(Throwable e) {
                        for (ScriptExecutionListener l : mListeners) l.onException(execution, e);
                    }
                });
            } finally {
                mRunning.remove(execution);
                engine.destroy();
            }
        }, "Script-" + source.getName());
        thread.start();
        return execution;
    }

    /** Stops every running execution and returns how many there were. */
    public int stopAll() {
        int n = 0;
        for (ScriptExecution execution : mRunning) {
            if (mRunning.remove(execution)) {
                execution.getEngine().destroy();
                n++;
            }
        }
        return n;
    }
}
