package com.cyveto.pantv.entity;

import com.valvavia.base.entity.InfoBase;

/**
 * A login QR code: url is the text to encode, code is the id the login poll sends.
 */
public class GetQRCodeInfo extends InfoBase {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;
        private long code;

        public String getUrl() {
            return url;
        }

        public long getCode() {
            return code;
        }
    }
}
