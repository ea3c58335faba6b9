package com.valvavia.base.view.PhotoView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that remembers the URL of the photo it shows.
 */
public class PhotoView extends ImageView {

    private String mPhotoUrl;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }
}
