/*
 * Stand-in for the Auto.js engine library's ExecutionConfig, which no registry serves: the working
 * directory and the intent flags of one execution.
 */
package com.stardust.autojs.execution;

public class ExecutionConfig {
    private final String mWorkingDirectory;
    private int mIntentFlags;

    public ExecutionConfig(String workingDirectory) {
        mWorkingDirectory = workingDirectory;
    }

    public String getWorkingDirectory() {
        return mWorkingDirectory;
    }

    public int getIntentFlags() {
        return mIntentFlags;
    }

    public void setIntentFlags(int intentFlags) {
        mIntentFlags = intentFlags;
    }
}
