/*
 * Serializable holder of a user type and authorization value, bound by fastjson to the keys type
 * and authorization; toString prints both values single-quoted.
 */
package com.prirebex.auto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class UserModel implements Serializable {
    @JSONField(name = "type")
    public String type;
    @JSONField(name = "authorization")
    public String authorization;

    @Override
    public String toString() {
        return "{" +
                "\"type\":'" + type + '\'' +
                ", \"authorization\":'" + authorization + '\'' +
                '}';
    }
}
