/*
 * Downloads a file through the system DownloadManager and, when a finished file is an APK, asks
 * the user whether to open the installer. download first asks DownloadDao for an id stored under
 * the URL. If that download finished and its file still exists, the file is reused. Otherwise
 * download registers a receiver and enqueues a new request whose id is saved to the dao. The
 * receiver handles completion broadcasts for ids the dao knows and shows the same dialog through
 * handleFile. onDestroy unregisters the receiver if the field still holds it.
 */
package com.evnotec.yqbsdk;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.evnotec.util.LogUtils;
import com.evnotec.util.Resources;
import com.evnotec.util.Tools;

import java.io.File;

public class Downloader {

    /**
     * Used to get system services, register the receiver, build dialogs and start the installer
     * activity.
     */
    private Context context;

    /**
     * getSystemService can return null, in which case download does nothing at all.
     */
    private DownloadManager downloadManager;

    private DownloadDao dao;
    /**
     * Set when download registers the receiver and cleared after a handled completion unregisters
     * it; a non-null value stops download from registering a second one.
     */
    private DownloadReceiver downloadReceiver;
    private AlertDialog alertDialog;

    protected Downloader(Context context) {
        this.context = context;
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        dao = new DownloadDao(context);
    }

    protected void download(String url) {
        if (downloadManager == null) {
            return;
        }
        // -1 means "no known download"; none of DownloadManager's status constants equals -1.
        int downloadStatus = -1;
        // Example: a URL enqueued earlier as id 42 returns 42 here, and its status is then
        // queried. An unknown URL returns -1, and the status stays -1.
        long downloadId = dao.getDownloadId(url);
        if (downloadId != -1) {
            downloadStatus = getDownloadStatus(downloadId);
        }
        // 获取文件的MIME类型
        String mime = Tools.getMimeType(url
                .substring(url.lastIndexOf("/") + 1));
        LogUtils.i("mimeType:" + mime);
        // A finished download is reused only if its local file is still present on disk.
        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {// 完成
            Uri downloadUri = downloadManager
                    .getUriForDownloadedFile(downloadId);
            // downloadUri is a content URI; the file's path is in the download's local URI
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            cursor.moveToFirst();
            File downloadFile = new File(Uri.parse(cursor.getString(
                    cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            cursor.close();
            // The file is still there, so the installer prompt is shown at once and no new
            // download starts.
            if (downloadFile.exists()) {
                handleFile(downloadUri, mime);
                return;
            }
            // The file was removed outside the manager, so the stale entry is dropped and the
            // status reset to -1 forces a fresh download below.
            downloadManager.remove(downloadId);
            downloadStatus = -1;
        }

        // Registered at most once while the field is non-null; it listens for both completion
        // broadcasts and notification clicks.
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            context.registerReceiver(downloadReceiver, intentFilter);
        }
        // Pending, running or paused downloads are left alone. Only a failed or unknown one is
        // enqueued again, which overwrites this URL's row in the dao.
        if (downloadStatus == DownloadManager.STATUS_FAILED
                || downloadStatus == -1) {
            downloadWithDownloadManager(url, mime);
        }
    }

    private void downloadWithDownloadManager(String url, String mime) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file name is the same last path segment used for the MIME guess and is also shown as
        // the notification title.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                fileName);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Only Wi-Fi without roaming is allowed, so on other networks the download does not
        // progress until Wi-Fi is available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setMimeType(mime);
        // enqueue returns the id that later arrives in the completion broadcast. It is stored
        // immediately so the receiver can match it against the dao.
        long downloadId = downloadManager.enqueue(request);

        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setDownloadId(downloadId);
        downloadInfo.setDownloadUrl(url);
        dao.saveURL(downloadInfo);
    }


    /**
     * Shows a dialog only for the APK MIME type; any other type, or null, does nothing. Confirm
     * starts an ACTION_VIEW activity for the URI, and cancel only dismisses the dialog.
     */
    private void handleFile(final Uri uri, final String mimeType) {
        LogUtils.e("mimeType:" + mimeType);
        // 仅对 apk 文件弹出安装确认框
        if (mimeType != null && mimeType.equals("application/vnd.android.package-archive")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
            builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_install"));
            builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                            // Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(uri, mimeType);
                            context.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_cancel"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Must be called by the owner when it is done. If a completion already unregistered the
     * receiver, the field is null and this step is skipped.
     */
    protected void onDestroy() {
        if (downloadReceiver != null) {
            LogUtils.i("unregister receiver");
            context.unregisterReceiver(downloadReceiver);
        }
    }


    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Notification clicks are only logged; the method returns before reaching the
            // completion branch.
            if (intent.getAction().equals(
                    DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                long[] references = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                for (long reference : references) {
                    LogUtils.i("onclick:" + reference);
                }
                return;
            }
            if (intent.getAction().equals(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // Falls back to -1 if the extra is missing, and that value is then looked up in
                // the dao like any other id.
                long completeDownloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // 启动安装界面
                if (dao.isSdkDownload(completeDownloadId)) {
                    String mime = downloadManager
                            .getMimeTypeForDownloadedFile(completeDownloadId);
                    Uri uri = downloadManager
                            .getUriForDownloadedFile(completeDownloadId);
                    // getUriForDownloadedFile returns null when the download did not succeed. In
                    // that case the receiver stays registered and the dialog is not shown.
                    if (uri != null) {
                        handleFile(uri, mime);
                        // After the first handled completion the receiver unregisters itself; a
                        // later call to download registers a fresh one.
                        context.unregisterReceiver(downloadReceiver);
                        downloadReceiver = null;
                    }
                }
            }
        }
    }

    /**
     * Reads the current status of one download from DownloadManager, logging the reason code when
     * it is paused or failed. It returns -1 when the manager has no row for the id, for example
     * after remove.
     */
    private int getDownloadStatus(long downloadId) {
        int downloadStatus = -1;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            int statusIndex = cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
            downloadStatus = cursor.getInt(statusIndex);
            // Only paused and failed statuses carry a reason worth logging; every other status is
            // returned unchanged.
            switch (downloadStatus) {
                case DownloadManager.STATUS_PAUSED: {
                    int reasonIndex = cursor
                            .getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reasonCode = cursor.getInt(reasonIndex);
                    switch (reasonCode) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            LogUtils.i("PAUSED_QUEUED_FOR_WIFI");
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                            LogUtils.i("PAUSED_UNKNOWN");
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            LogUtils.i("PAUSED_WAITING_FOR_NETWORK");
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            LogUtils.i("PAUSED_WAITING_TO_RETRY");
                            break;
                    }
                    break;
                }
                case DownloadManager.STATUS_FAILED: {
                    int reasonIndex = cursor
                            .getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reasonCode = cursor.getInt(reasonIndex);
                    switch (reasonCode) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            LogUtils.i("ERROR_CANNOT_RESUME");
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            LogUtils.i("ERROR_DEVICE_NOT_FOUND");
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            LogUtils.i("ERROR_FILE_ALREADY_EXISTS");
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            LogUtils.i("ERROR_FILE_ERROR");
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            LogUtils.i("ERROR_HTTP_DATA_ERROR");
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            LogUtils.i("ERROR_INSUFFICIENT_SPACE");
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            LogUtils.i("ERROR_TOO_MANY_REDIRECTS");
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            LogUtils.i("ERROR_UNHANDLED_HTTP_CODE");
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                            LogUtils.i("ERROR_UNKNOWN");
                            break;
                    }
                    break;
                }
            }

        }
        cursor.close();
        return downloadStatus;
    }
}
