/*
 * Makes a ClickableSpan draw in the colour given to its constructor, without an underline.
 * Subclasses still supply onClick, and the span can be queued through SpanUtils.setClickSpan.
 */
package com.taldenex.attendance.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import androidx.annotation.NonNull;

/**
 * 可点击文字，颜色由构造参数指定，无下划线
 */
public abstract class ClickableSpanUtils extends ClickableSpan {
    private final int color;

    public ClickableSpanUtils(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
