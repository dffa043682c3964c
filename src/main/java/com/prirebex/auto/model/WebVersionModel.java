/*
 * Serializable description of a downloadable web package, bound by fastjson from snake_case JSON
 * keys: version code and name, zip URL, host and entry settings, checksum, file size, release note
 * and publish time.
 */
package com.prirebex.auto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class WebVersionModel implements Serializable {
    @JSONField(name = "version_code")
    public int versionCode;
    @JSONField(name = "version_name")
    public String versionName;
    @JSONField(name = "zip_file_url")
    public String zipFileUrl;
    @JSONField(name = "place_local_host")
    public String placeLocalHost;
    @JSONField(name = "app_name")
    public String appName;
    @JSONField(name = "entry")
    public String entry;
    @JSONField(name = "trust_host")
    public String trustHost;
    @JSONField(name = "check_sum")
    public String checkSum;
    @JSONField(name = "file_size")
    public int fileSize;
    @JSONField(name = "release_note")
    public String releaseNote;
    /**
     * Held as an int, so a publish time must fit in 32 bits.
     */
    @JSONField(name = "publish_time")
    public int publishTime;
}
