/*
 * Hands out the shared instance returned by DownloadManager.getInstance.
 */
package com.taldenex.attendance.tools.download;

/**
 * 下载管理器的入口
 */
public class DownloadService {

    public static DownloadManager getDownloadManager() {
        return DownloadManager.getInstance();
    }
}
