/*
 * Sends every touch through a GestureDetector built in the constructor. Its callbacks flip the
 * detail state and tell ShowDetailListener, or scale the view to zoom, and touches the detector
 * does not consume go on to ImageView.
 */
package com.obtelin.photogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Full-screen image view: a single tap toggles the detail (the action bar) through its
 * ShowDetailListener, a double tap zooms when enabled.
 */
public class MainRecyclingImageViewBase extends ImageView {
    private ShowDetailListener showDetailListener;
    /**
     * Starts false, so the first single tap sends true (hide).
     */
    private boolean hideDetail = false;
    /**
     * Visible to the package so MainRecyclingImageView can switch it on.
     */
    boolean doubleTapZoom = false;
    private final GestureDetector gestureDetector;

    public interface ShowDetailListener {
        boolean onShowDetail(boolean hide);
    }

    public MainRecyclingImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture; without
                // it no tap would be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap has been ruled out, so a double tap never toggles
                // the detail.
                hideDetail = !hideDetail;
                if (showDetailListener != null) showDetailListener.onShowDetail(hideDetail);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With zoom off the double tap is not consumed.
                if (!doubleTapZoom) return false;
                // Doubles the picture around the tapped point, and a second double tap restores it.
                float scale = getScaleX() > 1f ? 1f : 2f;
                setPivotX(e.getX());
                setPivotY(e.getY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    public void setShowDetailListener(ShowDetailListener listener) {
        showDetailListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume still reach the normal ImageView handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
