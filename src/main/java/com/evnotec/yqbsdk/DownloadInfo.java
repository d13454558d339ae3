package com.evnotec.yqbsdk;

/**
 * One download started by the SDK, as DownloadDao records it.
 */
public class DownloadInfo {
    private String downloadUrl;
    private long downloadId;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }
}
