/*
 * Public-field holder for one payment request's parameter set, with every value, timestamp
 * included, kept as a String.
 */
package com.valvavia.base.entity;

public class BhuWxPayInfo {

    public String id;
    public String noncestr;
    public String packageStr;
    public String sign;
    public String partnerid;
    public String prepayid;
    public String type;
    public String timestamp;
    public String appid;

}
