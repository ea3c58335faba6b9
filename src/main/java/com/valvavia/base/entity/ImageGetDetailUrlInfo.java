package com.valvavia.base.entity;

import java.util.Map;

/**
 * View urls of images, keyed by resourceUid.
 */
public class ImageGetDetailUrlInfo extends InfoBase {
    private Map<String, String> data;

    public Map<String, String> getData() {
        return data;
    }
}
