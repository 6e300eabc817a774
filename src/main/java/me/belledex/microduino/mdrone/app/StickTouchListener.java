/*
 * Drags a joystick knob inside its parent and turns its position into two short channel values.
 * The knob, a ConstraintLayout child, is placed by its left and top margins only. ACTION_DOWN
 * records the finger offset and the travel limit maxMargin; ACTION_MOVE clamps the knob and
 * converts margins to values; ACTION_UP or CANCEL recenters it. Values run from valueCenter minus
 * valueVolume to valueCenter plus valueVolume, with right and up positive. setX and setY work the
 * other way, moving the knob to match a given value.
 */
package me.belledex.microduino.mdrone.app;

import android.support.constraint.ConstraintLayout;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class StickTouchListener implements View.OnTouchListener {

    /**
     * Offset between the finger and the knob's top-left corner, kept so the knob does not jump
     * under the finger.
     */
    private float left;
    private float top;
    /**
     * Parent width minus knob width. It limits both axes, so vertical travel equals horizontal
     * travel, and half of it is the center position.
     */
    private int maxMargin;

    public WeakReference<View> ownerView;

    /**
     * Center and half-range of the output. RobotActivity changes valueVolume to set the stick's
     * travel.
     */
    public short valueCenter = 1500;
    public short valueVolume = 300;
    /**
     * When false, release recenters only X, so Y holds its position like a throttle.
     */
    private boolean autoCenter = true;
    private short valueX = valueCenter;
    private short valueY = valueCenter;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = MotionEventCompat.getActionMasked(event);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        // UNSET clears the bottom and right constraints, so the left and top margins alone place
        // the view.
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        final float X = event.getRawX();
        final float Y = event.getRawY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The margins are pinned to where the knob is drawn now, so clearing the
                // constraints above leaves it in place.
                params.leftMargin = view.getLeft();
                params.topMargin = view.getTop();
                ViewGroup parent = (ViewGroup)view.getParent();
                maxMargin = parent.getWidth() - view.getWidth();
                left = X - view.getLeft();
                top = Y - view.getTop();
                view.setLayoutParams(params);
                view.requestLayout();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(autoCenter) {
                    // Values go straight back to valueCenter. With autoCenter off, valueY keeps
                    // the last MOVE value.
                    params.leftMargin = maxMargin / 2;
                    params.topMargin = maxMargin / 2;
                    valueX = valueCenter;
                    valueY = valueCenter;
                }
                else {
                    params.leftMargin = maxMargin / 2;
                    valueX = valueCenter;
                }
                view.setLayoutParams(params);
                view.requestLayout();
                break;
            case MotionEvent.ACTION_MOVE:
                int newLeft = (int)(X - left);
                int newTop = (int)(Y - top);
                if(newLeft < 0) {
                    newLeft = 0;
                }
                if(newLeft > maxMargin) {
                    newLeft = maxMargin;
                }
                if(newTop < 0) {
                    newTop = 0;
                }
                if(newTop > maxMargin) {
                    newTop = maxMargin;
                }
                params.leftMargin = newLeft;
                params.topMargin = newTop;
                // Example with maxMargin 400 (half 200) and valueVolume 300: newLeft 300 gives
                // (100 / 200) * 300 + 1500 = 1650. newTop 0 gives (200 / 200) * 300 + 1500 = 1800,
                // so the top edge is the highest Y value.
                valueX = (short)((newLeft - (maxMargin / 2)) * 1.0 / (maxMargin / 2) * valueVolume + valueCenter);
                valueY = (short)(((maxMargin / 2) - newTop) * 1.0 / (maxMargin / 2) * valueVolume + valueCenter);
                view.setLayoutParams(params);
                view.requestLayout();
                break;
        }
        return true;
    }

    public short getValueX() {
        return valueX;
    }

    public short getValueY() {
        return valueY;
    }

    public boolean getAutoCenter() {
        return autoCenter;
    }

    public void setAutoCenter(boolean center) {
        autoCenter = center;
    }

    /**
     * Clears the constraints, pins the margins at the current position and recomputes maxMargin
     * from the parent, so setX works before any touch.
     */
    private void resetLayout(View view, ConstraintLayout.LayoutParams params) {
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        params.leftMargin = view.getLeft();
        params.topMargin = view.getTop();
        ViewGroup parent = (ViewGroup) view.getParent();
        maxMargin = parent.getWidth() - view.getWidth();
    }

    public void setX(short x) {
        // ownerView must be set and its view still alive. The value maps back through the inverse
        // of onTouch: x 1650 with valueVolume 300 and maxMargin 400 gives ((150 / 300) + 1) * 200
        // = 300.
        View view = ownerView.get();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();

        resetLayout(view, params);
        params.leftMargin = (int)(((x - valueCenter) * 1.0 / valueVolume + 1.0) * maxMargin / 2.0);
        valueX = x;
        view.setLayoutParams(params);
    }

    public void setY(short y) {
        // Does the same layout reset as resetLayout, then the inverse vertical mapping: y 1800
        // with valueVolume 300 and maxMargin 400 gives (1 - 1) * 200 = 0, the top edge.
        View view = ownerView.get();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        params.rightToRight = ConstraintLayout.LayoutParams.UNSET;
        params.leftMargin = view.getLeft();
        params.topMargin = view.getTop();
        ViewGroup parent = (ViewGroup)view.getParent();
        maxMargin = parent.getWidth() - view.getWidth();
        // 纵轴向上为正，与 onTouch 中的换算一致
        params.topMargin = (int)((1.0 - (y - valueCenter) * 1.0 / valueVolume) * maxMargin / 2.0);
        valueY = y;
        view.setLayoutParams(params);
    }
}
