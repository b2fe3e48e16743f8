/*
 * Fades a view in from transparent to opaque over the given number of milliseconds; the view
 * animation does not change the view's real alpha property.
 */
package com.taldenex.attendance.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class CommonUtils {

    /**
     * 渐显动画
     */
    public static void setAlphaAnimation(View view, long duration) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(duration);
        view.startAnimation(animation);
    }
}
