package com.ralnorex.app.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height: type 0 expands it from 0 to the height given by setHeight, type 1
 * collapses it from that height to 0 and then hides it (GONE).
 */
public class CustomTransformAnimation extends Animation {

    private static final int EXPAND = 0;

    private final View view;
    private final int type;
    private int height;

    public CustomTransformAnimation(View view, int duration, int type) {
        this.view = view;
        this.type = type;
        setDuration(duration);
        if (type == EXPAND) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float shown = type == EXPAND ? interpolatedTime : 1 - interpolatedTime;
        view.getLayoutParams().height = (int) (height * shown);
        if (type != EXPAND && interpolatedTime >= 1) {
            view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
