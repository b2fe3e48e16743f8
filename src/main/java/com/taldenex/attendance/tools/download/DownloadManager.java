/*
 * Runs file downloads through the xUtils HTTP client from one shared instance, tracking each
 * download's cancel handle, callback and list entry. Starting a download records all three under
 * its DownloadInfo. Stopping cancels the running request and keeps the records. Removing cancels
 * the request and then drops the records. Because DownloadInfo equality uses only the id, every
 * map and list lookup here matches by id.
 */
package com.taldenex.attendance.tools.download;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 *  下载管理
 */
public final class DownloadManager {

    /**
     * In the code here this is used only as the starting capacity of the two maps below.
     */
    private static final int MAX_DOWNLOAD_THREAD = 5;

    private final ConcurrentHashMap<DownloadInfo, Callback.ProgressCallback<File>> callbackMap = new ConcurrentHashMap<>(MAX_DOWNLOAD_THREAD);
    private final ConcurrentHashMap<DownloadInfo, Callback.Cancelable> cancelableMap = new ConcurrentHashMap<>(MAX_DOWNLOAD_THREAD);
    private final List<DownloadInfo> downloadInfoList = new ArrayList<>();
    /**
     * Every request started here is sent to this single executor through its RequestParams.
     */
    private final Executor executor = new PriorityExecutor(true);

    private static DownloadManager instance;

    private DownloadManager() {
    }

    /**
     * Double-checked locking, so the lock is taken only while the instance has not yet been
     * created.
     */
    static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private void removeCallback(DownloadInfo downloadInfo) {
        // Cancel while the handle is still stored; once it is removed from cancelableMap the
        // running request can no longer be reached.
        stopCallback(downloadInfo);
        cancelableMap.remove(downloadInfo);
        callbackMap.remove(downloadInfo);
        downloadInfoList.remove(downloadInfo);
    }

    private void stopCallback(DownloadInfo downloadInfo) {
        // Does nothing if no handle was stored for this id or if the handle has already been
        // cancelled.
        Callback.Cancelable cancelable = cancelableMap.get(downloadInfo);
        if (cancelable != null && !cancelable.isCancelled()) {
            cancelable.cancel();
        }
    }

    public DownloadInfo getDownloadInfo(long id) {
        // Linear scan that returns the first entry with a matching id, or null when none matches.
        for (int i = 0; i < downloadInfoList.size(); i++) {
            if (id == downloadInfoList.get(i).getId()) {
                return downloadInfoList.get(i);
            }
        }
        return null;
    }

    public int getDownloadListCount() {
        return downloadInfoList.size();
    }

    public void removeDownload(DownloadInfo info) {
        removeCallback(info);
    }

    /**
     * Synchronized so that two starts cannot interleave the cancel, replace and add steps below.
     */
    public synchronized void startDownload(DownloadInfo downloadInfo, Callback.ProgressCallback<File> callback) {
        RequestParams params = new RequestParams(downloadInfo.getUrl());
        params.setSaveFilePath(downloadInfo.getFileSavePath());
        params.setExecutor(executor);
        // Asks the client to stop quickly when the returned handle is cancelled.
        params.setCancelFast(true);

        // A request still running for this id is cancelled before its handle is replaced.
        stopCallback(downloadInfo);
        // The new handle is stored only after the previous one has been cancelled, so the old
        // request is still reachable at that point.
        Callback.Cancelable cancelable = x.http().get(params, callback);

        downloadInfo.setState(DownloadState.STARTED);
        cancelableMap.put(downloadInfo, cancelable);
        callbackMap.put(downloadInfo, callback);

        // A restart keeps a single list entry per id, while the maps above overwrite theirs.
        if (!downloadInfoList.contains(downloadInfo)) {
            downloadInfoList.add(downloadInfo);
        }
    }

    /**
     * Entries stay in the list and maps, so any of them can later be restarted or removed.
     */
    public void stopAllDownload() {
        for (DownloadInfo downloadInfo : downloadInfoList) {
            downloadInfo.setState(DownloadState.STOPPED);
            stopCallback(downloadInfo);
        }
    }

    public void stopDownload(DownloadInfo downloadInfo) {
        // Cancels the request first and then marks it STOPPED; the records are kept, unlike in
        // removeDownload.
        stopCallback(downloadInfo);
        downloadInfo.setState(DownloadState.STOPPED);
    }
}
