/*
 * Converts between formatted date strings and epoch timestamps with SimpleDateFormat, so results
 * follow the default time zone and locale. date2TimeStamp returns seconds as a string, while
 * timeStamp2Date takes milliseconds. Each call builds its own formatter.
 */
package com.taldenex.attendance.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static final String FORMAT_DAY = "yyyy-MM-dd";
    public static final String FORMAT_TIME = "yyyy-MM-dd HH:mm";
    public static String date2TimeStamp(String date, String dateFormat) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            // On parse failure or a null input, the exception is printed and "" is returned.
            return String.valueOf(sdf.parse(date).getTime() / 1000); // 确保返回秒级时间戳

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /*
     * 将时间戳转换为时间
     *
     * timestamp 为毫秒
     * @param dataFormatter 返回的时间格式化，默认为：yyyy-MM-dd HH:mm:ss
     */
    public static String timeStamp2Date(long timestamp, String dataFormatter) {
        // Integer division drops the milliseconds, and appending "000" restores the scale; 12345
        // becomes "12" and then 12000, so the output is always on a whole second.
        String s = String.valueOf(timestamp / 1000);
        if (s == null || s.isEmpty() || s.equals("null")) {
            return "";
        }
        //如果用户传入的dataFormatter 为空，则返回默认的yyyy-MM-dd HH:mm:ss格式转换
        if (null == dataFormatter || dataFormatter.isEmpty()) {
            dataFormatter = "yyyy-MM-dd HH:mm:ss";
        }
        s += "000";
        SimpleDateFormat sdf = new SimpleDateFormat(dataFormatter);
        long ltime = Long.valueOf(s);
        Date date = new Date(ltime);//通过long类型时间戳转换为date类型
        return sdf.format(date);
    }

}
