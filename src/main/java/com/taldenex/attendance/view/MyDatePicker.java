/*
 * A DatePicker that can hide its day field so only year and month remain selectable. setYearMonth
 * reaches into the picker's own child views, treating the first child's first child as the row of
 * field spinners, and sets the day spinner to GONE. It should be called after the picker has built
 * its children, and the casts assume the spinner layout rather than the calendar one.
 */
package com.taldenex.attendance.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Locale;

public class MyDatePicker extends DatePicker {
    public MyDatePicker(Context context) {
        super(context);
    }

    public MyDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setYearMonth(){
        //获取当前语言环境
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // CN and TW use year-month-day, so day is index 2. Every other locale has the day where its
        // date format order puts it.
        if(country.equals("CN") || country.equals("TW")){
            //年月日顺序,隐藏日控件
            ViewGroup manager = (ViewGroup)((ViewGroup) getChildAt(0)).getChildAt(0);
            // This relies on the spinner row holding year, month and day in that order.
            View day = manager.getChildAt(2);
            day.setVisibility(GONE);
        }else {
            //按本地日期顺序,隐藏日控件
            ViewGroup manager = (ViewGroup)((ViewGroup) getChildAt(0)).getChildAt(0);
            // getDateFormatOrder gives the field order as chars; for a month-day-year order such
            // as {'M','d','y'}, indexOf('d') is 1, so the second spinner is hidden.
            View day = manager.getChildAt(new String(DateFormat.getDateFormatOrder(getContext())).indexOf('d'));
            day.setVisibility(GONE);
        }
    }
}
