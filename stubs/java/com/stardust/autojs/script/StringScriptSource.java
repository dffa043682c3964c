/*
 * Stand-in for the Auto.js engine library's StringScriptSource, which no registry serves: a script
 * given as text.
 */
package com.stardust.autojs.script;

public class StringScriptSource extends ScriptSource {
    private final String mScript;

    public StringScriptSource(String name, String script) {
        super(name);
        mScript = script;
    }

    @Override
    public String getScript() {
        return mScript;
    }
}
