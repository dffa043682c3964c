/*
 * Serializable pair of a script text and its sign, bound by fastjson to the JSON keys script and
 * sign.
 */
package com.prirebex.auto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ScriptModel implements Serializable {
    @JSONField(name = "script")
    public String script;
    @JSONField(name = "sign")
    public String sign;
}
