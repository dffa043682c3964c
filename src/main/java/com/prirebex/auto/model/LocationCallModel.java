/*
 * Serializable holder pairing a string status code with a LocationModel result; toString gives
 * JSON-like text with code single-quoted and result rendered by LocationModel's own toString.
 */
package com.prirebex.auto.model;

import java.io.Serializable;

public class LocationCallModel implements Serializable {

    public String code;
    public LocationModel result;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LocationModel getResult() {
        return result;
    }

    public void setResult(LocationModel result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "{" +
                "\"code\":'" + code + '\'' +
                ", \"result\":" + result +
                '}';
    }
}
