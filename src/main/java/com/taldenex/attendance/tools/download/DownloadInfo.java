/*
 * Holds the mutable state of one download: its id, source URL, save path, progress, file length
 * and current state. Identity rests on the id alone, so two instances with the same id are equal
 * and hash alike. DownloadManager uses these instances as map keys and list entries.
 */
package com.taldenex.attendance.tools.download;

/**
 * 下载信息
 */
public class DownloadInfo {

    private long id;
    private String url;
    private String fileSavePath;
    /**
     * New instances start as STOPPED until a download is started.
     */
    private DownloadState state = DownloadState.STOPPED;

    private int progress;
    private long fileLength;

    public DownloadInfo() {
    }

    public DownloadInfo(long id, String url, String fileSavePath) {
        this.id = id;
        this.url = url;
        this.fileSavePath = fileSavePath;
    }

    /**
     * Only the id is compared; URL, path, progress and state are ignored, so a restarted download
     * with the same id replaces the earlier entry in hash-based maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DownloadInfo)) return false;

        DownloadInfo that = (DownloadInfo) obj;
        if (this.id != that.id) return false;
        //noinspection RedundantIfStatement
        return true;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public long getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public DownloadState getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves: id 5 gives 5, while
        // id 2^32+1 gives 0.
        return (int) (id ^ (id >>> 32));
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setState(DownloadState state) {
        this.state = state;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
