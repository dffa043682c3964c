/*
 * Stand-in for the Auto.js engine library's ScriptExecutionListener, which no registry serves: told
 * when an execution starts and how it ends.
 */
package com.stardust.autojs.execution;

public interface ScriptExecutionListener {
    void onStart(ScriptExecution execution);

    void onSuccess(ScriptExecution execution, Object result);

    void onException(ScriptExecution execution, Throwable e);
}
