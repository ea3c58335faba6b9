package com.valvavia.base.entity;

/**
 * The envelope of every server answer: {"code":int,"message":String,"data":...}. 10200 is success.
 */
public class InfoBase {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
