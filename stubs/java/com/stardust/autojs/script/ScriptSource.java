/*
 * Stand-in for the Auto.js engine library's ScriptSource, which no registry serves: a named
 * JavaScript text. A script opening with the directive "ui"; runs in execution mode 1 (UI).
 */
package com.stardust.autojs.script;

import java.util.regex.Pattern;

public abstract class ScriptSource {
    public static final int EXECUTION_MODE_UI = 1;
    private static final Pattern UI_DIRECTIVE = Pattern.compile("^\\s*(['\"])ui\\1\\s*;?");
    private final String mName;

    protected ScriptSource(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract String getScript();

    public int getExecutionMode() {
        return UI_DIRECTIVE.matcher(getScript()).find() ? EXECUTION_MODE_UI : 0;
    }

    @Override
    public String toString() {
        return mName;
    }
}
