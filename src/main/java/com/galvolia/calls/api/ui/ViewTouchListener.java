/*
 * Moves a view with the finger inside its parent while leaving taps to the view's own click
 * handling. Down events and small moves are passed on. Once the finger passes the touch slop, the
 * press is cancelled and the view follows the finger, clamped to the parent's bounds.
 */
package com.galvolia.calls.api.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the picture-in-picture video be dragged inside its parent; a tap still clicks it.
 */
public class ViewTouchListener implements View.OnTouchListener {
    private float mDownX, mDownY, mDx, mDy;
    private boolean mDragging = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // The offset from the finger to the view's corner, so the view keeps its grip
                // point instead of jumping under the finger.
                mDx = v.getX() - mDownX;
                mDy = v.getY() - mDownY;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Below the slop the event is not consumed, so a slightly shaky tap still
                    // reaches the view as a press and click.
                    if (Math.hypot(event.getRawX() - mDownX, event.getRawY() - mDownY) < slop) return false;
                    mDragging = true;
                    // the press becomes a drag, not a click
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                }
                View parent = (View) v.getParent();
                // Clamped to the parent: with a parent width of 1000 and a view width of 200, x
                // stays between 0 and 800.
                v.setX(Math.max(0, Math.min(event.getRawX() + mDx, parent.getWidth() - v.getWidth())));
                v.setY(Math.max(0, Math.min(event.getRawY() + mDy, parent.getHeight() - v.getHeight())));
                return true;

            default:
                // After a drag, the up or cancel event is consumed, so no click fires; after a
                // plain tap it passes through.
                return mDragging;
        }
    }
}
