/*
 * Builds styled text in a chain. Each append first applies the styles queued since the previous
 * append to that earlier text, then records where the new text starts. Styles set after an append
 * stay queued until the next append or create applies them from start to the current end. For
 * example, append("A").setForegroundColor(red).append("BC") colours only index 0 to 1.
 */
package com.taldenex.attendance.tools;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 富文本：append 之后的 set 方法作用于最后追加的文字，create 把结果设置到 TextView
 */
public class SpanUtils {
    private final TextView textView;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private final List<Object> spans = new ArrayList<>();
    /**
     * Index where the most recently appended text begins; styles set before any append cover the
     * empty range at 0.
     */
    private int start;
    private boolean hasClick;

    private SpanUtils(TextView textView) {
        this.textView = textView;
    }

    public static SpanUtils with(TextView textView) {
        return new SpanUtils(textView);
    }

    public SpanUtils append(CharSequence text) {
        applySpans();
        start = builder.length();
        builder.append(text);
        return this;
    }

    public SpanUtils setForegroundColor(int color) {
        spans.add(new ForegroundColorSpan(color));
        return this;
    }

    public SpanUtils setFontSize(int size) {
        spans.add(new AbsoluteSizeSpan(size));
        return this;
    }

    public SpanUtils setClickSpan(ClickableSpan clickSpan) {
        spans.add(clickSpan);
        hasClick = true;
        return this;
    }

    public SpannableStringBuilder create() {
        applySpans();
        // Clickable spans receive taps only when the TextView has a link movement method, so one
        // is installed whenever a click span was queued.
        if (hasClick) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.setText(builder);
        return builder;
    }

    private void applySpans() {
        for (Object span : spans) {
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        spans.clear();
    }
}
