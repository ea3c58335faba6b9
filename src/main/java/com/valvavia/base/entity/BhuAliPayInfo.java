/*
 * Public-field holder for a payment entry with an id, url and service type.
 */
package com.valvavia.base.entity;

public class BhuAliPayInfo {

    public String id;
    /**
     * url
     */
    public String url;
    /**
     * 支付服务类型
     */
    public String type;

}
