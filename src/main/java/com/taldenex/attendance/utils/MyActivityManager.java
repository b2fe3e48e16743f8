/*
 * Tracks open activities in one process-wide stack guarded by the instance lock, so push, remove
 * and finish-all do not interleave. popOneActivity removes the given activity wherever it sits,
 * not only at the top. finishAllActivity empties the stack from the newest activity down and calls
 * finish on each.
 */
package com.taldenex.attendance.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * BaseActivity 的栈
 */
public class MyActivityManager {
    private static final MyActivityManager instance = new MyActivityManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static MyActivityManager getInstance() {
        return instance;
    }

    public synchronized void pushOneActivity(Activity activity) {
        activityStack.push(activity);
    }

    public synchronized void popOneActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public synchronized void finishAllActivity() {
        while (!activityStack.isEmpty()) {
            activityStack.pop().finish();
        }
    }
}
