package com.obtelin.photogallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The photo page's image view, which also zooms on a double tap.
 */
public class MainRecyclingImageView extends MainRecyclingImageViewBase {

    public MainRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoubleTapGesture(Activity activity) {
        // Without this call a double tap does nothing.
        doubleTapZoom = true;
    }
}
