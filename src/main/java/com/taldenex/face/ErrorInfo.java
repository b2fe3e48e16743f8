/*
 * Carries one integer result code, read back through getCode.
 */
package com.taldenex.face;

public class ErrorInfo {
    // Set by every native call: 0 for success, an error code otherwise.
    int code;

    public int getCode() {
        return code;
    }
}
