/*
 * Checks passwords: at least six ASCII letters or digits, with at least one of each.
 */
package com.taldenex.attendance.utils;

public class StringUtils {

    /**
     * 密码不低于6位，由字母和数字组成
     */
    public static boolean checkPsString(String ps) {
        return ps != null && ps.matches("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,}$");
    }
}
