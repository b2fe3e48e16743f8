/*
 * Event carrier: what holds a TYPE_ code and obj an untyped payload.
 */
package com.taldenex.attendance.bean;

public class MessageEventBus {
    // Message 的类型
    public static final int TYPE_FRACTION = 101;
    public static final int TYPE_FACE_MINI_SCALE = 102;

    public int what;
    public Object obj;
}
