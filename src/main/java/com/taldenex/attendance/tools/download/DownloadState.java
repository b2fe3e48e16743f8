/*
 * Two download states: stopped and started.
 */
package com.taldenex.attendance.tools.download;

public enum DownloadState {
    STOPPED, STARTED
}
