/*
 * Serializable app version record that fastjson binds from snake_case JSON keys such as
 * package_url and force_update to camelCase fields. toString writes JSON-like text with the string
 * fields single-quoted and the timestamps printed through their own toString.
 */
package com.prirebex.auto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class VersionModel implements Serializable {
    @JSONField(name = "id")
    public int id;
    @JSONField(name = "number")
    public int number;
    @JSONField(name = "app_type")
    public int appType;
    @JSONField(name = "package_url")
    public String packageUrl;
    @JSONField(name = "description")
    public String description;
    @JSONField(name = "force_update")
    public int forceUpdate;
    @JSONField(name = "status")
    public int status;
    @JSONField(name = "created_at")
    public Object createdAt;
    @JSONField(name = "updated_at")
    public Object updatedAt;

    @Override
    public String toString() {
        return "{" +
                "\"id\":" + id +
                ", \"number\":" + number +
                ", \"appType\":" + appType +
                ", \"packageUrl\":'" + packageUrl + '\'' +
                ", \"description\":'" + description + '\'' +
                ", \"forceUpdate\":" + forceUpdate +
                ", \"status\":" + status +
                ", \"createdAt\":" + createdAt +
                ", \"updatedAt\":" + updatedAt +
                '}';
    }
}
