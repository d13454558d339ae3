/*
 * Finds the page address for the SDK's current user, game and app and opens it: in YqbActivity
 * when the SDK level is above 10, and in the system browser otherwise. The address comes from the
 * record stored in shared preferences while it is still usable, or else from a POST whose reply
 * reaches ClickHandler or PreloadHandler. Those handlers parse the reply and post a message to
 * handler, which does the dialog, toast, preload and open work on the thread that built this
 * object. Building the object starts a preload, and the shared SDKContainer carries the preloaded
 * info and a loading flag between the preload and open paths.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.evnotec.util.LogUtils;
import com.evnotec.util.Resources;
import com.evnotec.util.Tools;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebManager {

    private static final String NONETWORK = "network errror";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the age limit for reusing a stored "pasv"
     * record.
     */
    private static final long ONEDAY = 86400000L;

    private Context context;

    private YqbSDK yqbSDK;

    private ProgressDialog dialog;

    private AlertDialog alertDialog;

    private ClickHandler clickHandler;

    private PreloadHandler preloadHandler;

    private PreloadManager preloadManager;

    private static final int MSG_DIALOG = 0;

    private static final int MSG_OPEN = 1;

    private static final int MSG_PRELOAD = 2;

    private static final int MSG_ERROR = 3;

    /** Only takes the progress dialog down, as every message does. */
    private static final int MSG_DISMISS = 4;

    /**
     * Set only by onDestroy; once it is true, handler ignores every message.
     */
    private boolean exit;

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            // Replies can arrive after onDestroy, and dropping them keeps dialogs, toasts and
            // activities off a torn-down context.
            if (exit) {
                return;
            }

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // MSG_DISMISS has no case because the dismissal above already did its work. MSG_DIALOG
            // dismisses first, and then showDialog builds a fresh spinner.
            switch (msg.what) {
                case MSG_DIALOG:
                    showDialog();
                    break;
                case MSG_OPEN: {
                    UrlInfo uf = msg.getData().getParcelable("urlInfo");
                    openWebView(uf);
                    break;
                }
                case MSG_PRELOAD: {
                    UrlInfo uf = msg.getData().getParcelable("urlInfo");
                    File cacheDir = context.getExternalCacheDir();
                    // Uses the same gate as preload(): an external cache directory must exist and
                    // the SDK level must be above 10.
                    if (cacheDir != null && Build.VERSION.SDK_INT > 10) {
                        preloadManager.preloadWebView(cacheDir.getPath(), uf);
                    }

                    break;
                }
                case MSG_ERROR: {
                    Toast.makeText(context, Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_nonetwork"), Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Calls preload at once, so the SDK's context and keys must already be set when this object is
     * built.
     */
    protected WebManager(YqbSDK yqbSDK) {

        this.yqbSDK = yqbSDK;
        this.context = yqbSDK.getContext();
        clickHandler = new ClickHandler(this);
        preloadHandler = new PreloadHandler(this);
        preloadManager = new PreloadManager(context);
        preload();
    }

    public void openWeb() {
        // A network type of 2 asks for confirmation first, and confirming runs the same lookup as
        // the last branch. In every branch, preloaded SDKContainer info wins over getUrlInfo. A
        // null from getUrlInfo means either a request is pending, whose reply ClickHandler opens
        // via MSG_OPEN, or the offline failure has already been reported.
        if (Tools.CheckNetwork(context) == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
            builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_network_3g"));
            builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (SDKContainer.getInstance().getCacheInfo() != null) {
                        openWebView(SDKContainer.getInstance().getCacheInfo());
                    } else {
                        UrlInfo uf = getUrlInfo(clickHandler);
                        if (uf != null) {
                            openWebView(uf);
                        }

                    }

                }
            });
            builder.setNegativeButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_cancel"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {}
            });
            alertDialog = builder.create();
            // Kept so that onDestroy can dismiss it.
            alertDialog.show();
        } else if (SDKContainer.getInstance().getCacheInfo() != null) {
            openWebView(SDKContainer.getInstance().getCacheInfo());
        } else {
            UrlInfo uf = getUrlInfo(clickHandler);
            if (uf != null) {
                openWebView(uf);
            }
        }

    }

    protected void preload() {
        // SDKContainer is shared, so only one preload is in flight at a time. openWebView clears
        // the flag, and so does a preload that starts nothing or whose request fails.
        if (SDKContainer.getInstance().isLoading().compareAndSet(false, true)) {
            final int network = Tools.CheckNetwork(context);
            final File cacheDir = context.getExternalCacheDir();
            LogUtils.d("preload network:" + network);
            // Network 1 counts as online in getUrlInfo. It therefore either returns the stored
            // record, preloaded right here, or starts a request whose reply PreloadHandler turns
            // into MSG_PRELOAD.
            if (network == 1) {
                UrlInfo uf = getUrlInfo(preloadHandler);
                if (uf != null) {
                    if (cacheDir != null && Build.VERSION.SDK_INT > 10) {
                        preloadManager.preloadWebView(cacheDir.getPath(), uf);
                    }

                }

            } else {
                SDKContainer.getInstance().isLoading().set(false);
            }

        }
    }

    private void openWebView(UrlInfo uf) {
        // Consumes the preload by releasing the preloaded view and clearing the shared cache info
        // and loading flag, so the next preload can start.
        preloadManager.releaseWebView(true);
        SDKContainer.getInstance().setCacheInfo(null);
        SDKContainer.getInstance().isLoading().set(false);
        final String mode = uf.getMode();
        final int remainAds = uf.getRemainAds();
        // A "proactive" record with no ads left shows a notice and opens nothing. The shared state
        // above is cleared either way.
        if (mode.equals("proactive") && remainAds == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
            builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_timeup"));
            builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {}
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        if (Build.VERSION.SDK_INT > 10) {
            Intent intent = new Intent(context, YqbActivity.class);
            intent.putExtra("urlInfo", uf);
            intent.putExtra("yqbBalance", yqbSDK.getYqbBalance());
            if (yqbSDK.isExchgFail()) {
                intent.putExtra("exchgFail", true);
            }
            intent.putExtra("sdkIndex", yqbSDK.getIndex());
            // The balance goes into the intent and is then reset to -1, so a later open carries -1
            // unless the SDK sets a new value.
            yqbSDK.setYqbBalance(-1);
            // The cast below requires context to be an Activity on this path.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ((Activity) context).startActivity(intent);

        } else {
            // Older SDK levels open the stored address in the browser with two parameters
            // appended. With loadTime 1700, the tail is "&sdk=2&tag=1700".
            String url = uf.getYqbUrl() + "&sdk=2" + "&tag=" + uf.getLoadTime();
            Uri web = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, web);
            // NEW_TASK lets the start work from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the stored record only when it can be used at once; otherwise it starts a request,
     * or reports the offline failure to handler, and returns null. A stored record qualifies when
     * its three keys match the SDK's and it has a URL. It is reused while offline, or when its
     * mode is "pasv" and it is under a day old. For example, a record loaded at 10:00 and checked
     * at 09:00 the next day is 23 hours old and is reused; at 10:01 a request goes out if online.
     */
    private UrlInfo getUrlInfo(AsyncHttpResponseHandler handler) {
        int netWork = Tools.CheckNetwork(context);
        final boolean flag = netWork == 1 || netWork == 2;
        final long now = System.currentTimeMillis();
        UrlInfo uf = null;
        UrlInfo old = new UrlInfo(context);
        String gameid = yqbSDK.getGameid();
        String userkey = yqbSDK.getUserkey();
        String appkey = yqbSDK.getAppkey();
        // The SDK's three keys must be non-null here, since equals is called on them.
        if (gameid.equals(old.getGameid()) && userkey.equals(old.getUserkey()) && appkey.equals(old.getAppkey()) && old.getYqbUrl() != null) {
            if (("pasv".equals(old.getMode()) && now - old.getLoadTime() < ONEDAY) || !flag) {

                uf = new UrlInfo(userkey, gameid, appkey, old.getYqbUrl(), old.getRemainAds(), old.getMode(), old.isAutoPlay(), old.getLoadTime());
                // Only an online reuse stamps the current time and saves it, which restarts the
                // one-day window. An offline reuse keeps the old time.
                if (flag) {
                    uf.setLoadTime(now);
                    uf.saveURLInfo(context);
                }

            } else {
                startUrlTask(handler);
            }
        } else {

            if (flag) {
                startUrlTask(handler);
            } else {
                // With no usable record while offline, the handler's onFailure runs directly with
                // NONETWORK, which ClickHandler turns into a toast.
                handler.onFailure(new Throwable(NONETWORK));
            }
        }

        return uf;
    }

    /**
     * Returns null unless retcode is "1" and every data field parses. A malformed reply also
     * yields null, because JSONException is swallowed. A good reply is saved to preferences with
     * the current time, so the next getUrlInfo can reuse it.
     */
    private UrlInfo parseUrlInfo(String arg) {
        UrlInfo uf = null;
        try {
            JSONObject jsonObject = new JSONObject(arg);
            String retcode = jsonObject.getString("retcode");
            if (retcode.equals("1")) {
                JSONObject data = jsonObject.getJSONObject("data");
                String urlContent = data.getString("yqbURL");
                boolean autoPlay = data.getBoolean("autoPlay");
                int remainAds = data.getInt("remainAds");
                String mode = data.getString("mode");
                uf = new UrlInfo();
                uf.setAppkey(yqbSDK.getAppkey());
                uf.setGameid(yqbSDK.getGameid());
                uf.setUserkey(yqbSDK.getUserkey());
                uf.setYqbUrl(urlContent);
                uf.setAutoPlay(autoPlay);
                uf.setRemainAds(remainAds);
                uf.setMode(mode);
                uf.setLoadTime(System.currentTimeMillis());
                uf.saveURLInfo(context);
            }
        } catch (JSONException e) {}
        return uf;
    }

    private void startUrlTask(AsyncHttpResponseHandler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userkey", yqbSDK.getUserkey());
        params.put("gameid", yqbSDK.getGameid());
        params.put("appkey", yqbSDK.getAppkey());
        // "language" is sent as "en" only when Tools.isZh is false; otherwise the parameter is
        // left out.
        if (!Tools.isZh(context)) {
            params.put("language", "en");
        }
        AsyncHttpClient.getInstance().post(Constants.URL_GETURL, params, handler);
    }

    private void showDialog() {
        // Keeps at most one spinner at a time. The user cannot cancel it, so it stays until a
        // handler message dismisses it.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(context.getResources().getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_watting")));
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);

            dialog.show();
        }
    }

    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Pending requests are not cancelled; exit makes handler ignore whatever they post later.
        preloadManager.releaseWebView(true);
        exit = true;
    }

    /**
     * Holds WebManager weakly so a pending request does not keep it or its context alive. A failure
     * only clears the loading flag; no dialog is shown.
     */
    private static class PreloadHandler implements AsyncHttpResponseHandler {

        private WeakReference<WebManager> webManagerRef;

        private PreloadHandler(WebManager webManager) {
            this.webManagerRef = new WeakReference<WebManager>(webManager);
        }

        @Override
        public void onSuccess(String content) {

            WebManager webManager = webManagerRef.get();
            if (webManager != null) {
                // parseUrlInfo also saves the reply to preferences. The preload itself happens on
                // handler's thread through MSG_PRELOAD.
                UrlInfo uf = webManager.parseUrlInfo(content);
                if (uf != null) {
                    Message msg = webManager.handler.obtainMessage(MSG_PRELOAD);
                    msg.getData().putParcelable("urlInfo", uf);
                    msg.sendToTarget();
                } else {
                    // An unusable reply clears the loading flag so a later preload can start.
                    SDKContainer.getInstance().isLoading().set(false);
                }
            }

        }

        @Override
        public void onStart() {}

        @Override
        public void onFailure(Throwable t) {
            SDKContainer.getInstance().isLoading().set(false);
        }

    }

    /**
     * Shows progress when the request starts and opens the page on success. Any other answer
     * takes the progress down; only the NONETWORK failure also shows a toast.
     */
    private static class ClickHandler implements AsyncHttpResponseHandler {

        private WeakReference<WebManager> webManagerRef;

        private ClickHandler(WebManager webManager) {
            this.webManagerRef = new WeakReference<WebManager>(webManager);
        }

        @Override
        public void onSuccess(String content) {

            WebManager webManager = webManagerRef.get();
            if (webManager != null) {
                UrlInfo uf = webManager.parseUrlInfo(content);
                if (uf != null) {
                    Message msg = webManager.handler.obtainMessage(MSG_OPEN);
                    msg.getData().putParcelable("urlInfo", uf);
                    msg.sendToTarget();
                } else {
                    // An unusable reply only takes the spinner down; no toast is shown.
                    webManager.handler.sendEmptyMessage(MSG_DISMISS);
                }
            }
        }

        @Override
        public void onStart() {
            WebManager webManager = webManagerRef.get();
            if (webManager != null) {
                webManager.handler.sendEmptyMessage(MSG_DIALOG);
            }

        }

        @Override
        public void onFailure(Throwable t) {
            WebManager webManager = webManagerRef.get();
            if (webManager != null) {
                // Matches on the message text. A failure whose message equals NONETWORK, as
                // getUrlInfo raises when offline, shows the toast; any other failure only
                // dismisses the spinner.
                webManager.handler.sendEmptyMessage(NONETWORK.equals(t.getMessage()) ? MSG_ERROR : MSG_DISMISS);
            }

        }

    }

}
