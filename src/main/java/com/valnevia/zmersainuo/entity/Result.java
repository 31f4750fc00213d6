/*
 * Read-only result and msg pair from the setting calls; both fields stay null unless filled from
 * outside.
 */
package com.valnevia.zmersainuo.entity;

/**
 * 设置类接口的返回值
 */
public class Result {

    private String result;
    private String msg;

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }
}
