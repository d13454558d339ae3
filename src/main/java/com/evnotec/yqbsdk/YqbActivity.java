/*
 * Hosts a web page in a WebView and connects it to native code in both directions. onCreate reads
 * the URL, balance and flags from the launching Intent and loads the page. When loading finishes,
 * the WebViewClient calls page-side JavaScript functions, and the page calls back into MyListener,
 * which is registered under the name "webView". While a custom view from the WebChromeClient
 * replaces the WebView, videoShown is true, and the back button, onBackPressed and
 * onConfigurationChanged all check it. Exchange requests from the page go out over HTTP, and
 * ExchangeHandler reports the result to the registered SDK listeners and back to the page.
 */
package com.evnotec.yqbsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.evnotec.util.DisplayUtil;
import com.evnotec.util.LogUtils;
import com.evnotec.util.Resources;
import com.evnotec.util.Tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class YqbActivity extends Activity {

	/**
	 * Loaded when the built URL is empty, and in onDestroy to stop the current page before the
	 * WebView is destroyed.
	 */
	private static final String BLANK_URL = "about:blank";

	WebView webView;
	private RelativeLayout reloadLayout;
	private RelativeLayout webLayout;
	private TextView loadText;
	/**
	 * True while a custom view from onShowCustomView sits in place of the WebView; back handling
	 * hides that view before doing anything else.
	 */
	private boolean videoShown;
	/**
	 * Set by the page through jump(); while it is true, the next back press reloads url and clears
	 * the flag instead of going back.
	 */
	private boolean thirdPart;
	// 广告类型
	private int type;
	private String url;
	private boolean autoPlay;
	private String gameid;
	private String appkey;
	/**
	 * Comes from the Intent and defaults to -1, in which case refreshAmount is not called after
	 * the page loads.
	 */
	private int yqbBalance;
	/**
	 * When true, the page is told about the insufficient balance 2.5 seconds after each load
	 * finishes.
	 */
	private boolean exchgFail;
	/**
	 * Index into SDKContainer's list, used in onDestroy to pick the SDK to preload; it defaults to
	 * 0.
	 */
	private int sdkIndex;
	private Downloader downloader;

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// On any load error the WebView area is hidden and the reload panel is shown; the
			// reload button reverses this.
			LogUtils.e("errorCode:" + errorCode + " description" + description);
			reloadLayout.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadText.setVisibility(View.GONE);
			// Each call is wrapped in try/catch so that a page without the function raises no
			// script error. These calls run after every finished load, including reloads.
			webView.loadUrl("javascript:try{getGeolocation();}catch(e){}");
			if (yqbBalance >= 0) {
				webView.loadUrl("javascript:try{refreshAmount(" + yqbBalance
						+ ");}catch(e){}");
			}
			if (autoPlay) {
				// Posting on handler lets onDestroy cancel these delayed calls with
				// removeCallbacksAndMessages before the WebView is destroyed.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						webView.loadUrl("javascript:try{gotoPlay();}catch(e){}");
					}
				}, 3500);
			}
			if (exchgFail) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						webView.loadUrl("javascript:try{yqbBalanceLackToOpenWebview();}catch(e){}");
					}
				}, 2500);
			}
			super.onPageFinished(view, url);
		}
	};
	private WebChromeClient webChromeClient = new WebChromeClient() {
		private View myView = null;
		private CustomViewCallback myCallback = null;

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// If a custom view is already showing, this branch only signals the stored callback as
			// hidden and clears it, and the new view is not added; a later show request then takes
			// the else branch.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
			} else {
				// The WebView is taken out of its parent and the custom view is centred in its
				// place; onHideCustomView reverses this by clearing the parent and adding the
				// WebView back.
				ViewGroup parent = (ViewGroup) webView.getParent();
				parent.removeView(webView);
				LayoutParams params = new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				view.setBackgroundColor(Color.BLACK);
				parent.addView(view, params);
				// type is set by the page through adType. A value of 1 picks one drawable, any
				// other non-zero value picks the other, and 0 adds no overlay button.
				if (type != 0) {
					ImageButton button = new ImageButton(YqbActivity.this);
					button.setBackgroundColor(Color.TRANSPARENT);
					int imgRid = type == 1 ? Resources.getResourceId(
							YqbActivity.this, "drawable",
							"com_evnotec_yqbsdk_speoffer") : Resources
							.getResourceId(YqbActivity.this,
									"drawable",
									"com_evnotec_yqbsdk_moreinfo");
					button.setImageResource(imgRid);
					int padding = DisplayUtil.dip2px(YqbActivity.this, 10);
					button.setPadding(padding, padding, padding, padding);
					button.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							webView.loadUrl("javascript:try{gotoMoreInfo();}catch(e){}");
						}
					});
					LayoutParams buttonParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					int orientation = getResources().getConfiguration().orientation;
					// In landscape the button sits 20dp from the top (2 × 10dp padding). Otherwise
					// it sits a quarter of the parent's height down, for example 400px in a 1600px
					// parent.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						buttonParams.topMargin = 2 * padding;
					} else
						buttonParams.topMargin = parent.getHeight() / 4;
					// The button is added after the custom view, so it becomes child index 1, and
					// onConfigurationChanged looks it up with getChildAt(1).
					parent.addView(button, buttonParams);
				}
				myView = view;
				myCallback = callback;
				videoShown = true;
			}
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
				ViewGroup parent = (ViewGroup) myView.getParent();
				// removeAllViews also removes the overlay button, so the parent holds only the
				// WebView again.
				parent.removeAllViews();
				parent.addView(webView);
				myView = null;
				videoShown = false;
			}
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the cap is reached, the quota is set to twice the required size; for
			// example, 5 MB required gives a 10 MB quota.
			quotaUpdater.updateQuota(requiredStorage * 2);// 每次增加2倍
		}
	};
	private Handler handler = new Handler();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SDK_INT above 10 means API 11 and later, the versions that have the hardware
		// acceleration window flag.
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int layoutId = Resources.getResourceId(this, "layout",
				"com_evnotec_yqbsdk_activity_webview");
		// Resource IDs are looked up by name at run time, so these layout and id names must exist
		// in the host app's resources.
		setContentView(layoutId);
		Intent intent = getIntent();
		yqbBalance = intent.getIntExtra("yqbBalance", -1);
		exchgFail = intent.getBooleanExtra("exchgFail", false);
		sdkIndex = intent.getIntExtra("sdkIndex", 0);
		// The Intent must carry urlInfo, because its fields are read immediately.
		UrlInfo urlInfo = intent.getParcelableExtra("urlInfo");
		// The suffix starts with "&", so the base URL is expected to already contain a query
		// string.
		url = urlInfo.getYqbUrl() + "&sdk=2&tag=" + urlInfo.getLoadTime();
		autoPlay = urlInfo.isAutoPlay();
		gameid = urlInfo.getGameid();
		appkey = urlInfo.getAppkey();
		if (TextUtils.isEmpty(url))
			url = BLANK_URL;
		LogUtils.i(url);

		downloader = new Downloader(this);

		reloadLayout = (RelativeLayout) findViewById(Resources.getResourceId(
				this, "id", "layout_relaod"));
		webLayout = (RelativeLayout) findViewById(Resources.getResourceId(this,
				"id", "layout_webView"));
		Button reload = (Button) findViewById(Resources.getResourceId(this,
				"id", "btn_reload"));
		reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reloadLayout.setVisibility(View.GONE);
				loadText.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.VISIBLE);
				// Retries the same url that was built in onCreate.
				webView.loadUrl(url);
			}
		});
		ImageButton button_back = (ImageButton) findViewById(Resources
				.getResourceId(this, "id", "btn_back"));
		button_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same order as onBackPressed: leave the third-party page first, then
				// close the custom view. Otherwise the page itself handles back through ios_back,
				// and the activity does not finish.
				if (thirdPart) {
					webView.loadUrl(url);
					thirdPart = false;
					return;
				}
				if (videoShown) {
					webChromeClient.onHideCustomView();
				} else
					webView.loadUrl("javascript:try{ios_back();}catch(e){}");
			}
		});

		ImageButton button_exit = (ImageButton) findViewById(Resources
				.getResourceId(this, "id", "btn_close"));
		button_exit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadText = (TextView) findViewById(Resources.getResourceId(this,
				"id", "text_loading"));
		webView = (WebView) findViewById(Resources.getResourceId(this,
				"id", "webView"));
		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		// App cache, DOM storage and database storage are enabled only when external cache storage
		// is available.
		String appCachePath = null;
		File cacheDir = getExternalCacheDir();
		if (cacheDir != null) {
			appCachePath = cacheDir.getPath();
		}
		if (appCachePath != null) {
			// 是否可以使用缓存
			settings.setAppCacheEnabled(true);
			// 定义缓存大小
			settings.setAppCacheMaxSize(1024 * 1024 * 4);
			// 定义缓存文件存储路径
			settings.setAppCachePath(appCachePath);
			settings.setDomStorageEnabled(true); // 开启 DOM storage API
													// 功能
			settings.setDatabaseEnabled(true); // 开启 database storage API 功能
			settings.setDatabasePath(appCachePath); // 设置 Database 路径
		}
		// LOAD_CACHE_ELSE_NETWORK serves cached content, even when it is stale, before falling
		// back to the network.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		MyListener listener = new MyListener();
		// A single MyListener object serves both as the JavaScript bridge named "webView" and as
		// the download listener.
		webView.addJavascriptInterface(listener, "webView");
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(listener);
		webView.loadUrl(url);

	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void onBackPressed() {
		if (thirdPart) {
			webView.loadUrl(url);
			thirdPart = false;
			return;
		}
		if (videoShown) {
			webChromeClient.onHideCustomView();
		} else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The size check keeps sdkIndex inside the list, and the weak reference may already be
		// cleared, so both are checked before preload is called.
		if (SDKContainer.getInstance().getSDKList().size() > sdkIndex) {
			WeakReference<YqbSDK> weakSDK = SDKContainer.getInstance()
					.getSDKList().get(sdkIndex);
			if (weakSDK.get() != null) {
				weakSDK.get().getWebManager().preload();
			}
		}
		// Pending delayed JavaScript calls are dropped before the WebView is torn down.
		handler.removeCallbacksAndMessages(null);
		webView.loadUrl(BLANK_URL);
		downloader.onDestroy();
		webView.freeMemory();
		webView.destroy();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (videoShown) {
			// Repositions the overlay button for the new orientation. Landscape uses 20dp;
			// otherwise the margin is a quarter of the longer layout side, because width and
			// height may still reflect the old orientation.
			View imageButton = webLayout.getChildAt(1);
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.topMargin = DisplayUtil.dip2px(this, 20);
			} else {
				int width = webLayout.getWidth();
				int height = webLayout.getHeight();
				if (width > height)
					params.topMargin = width / 4;
				else
					params.topMargin = height / 4;
			}
			imageButton.setLayoutParams(params);
		}
		super.onConfigurationChanged(newConfig);
	}

	private class MyListener implements IJSCallback,
			ApplicationCacheListener, DownloadListener {

		@Override
		@JavascriptInterface
		public void back() {
			finish();
		}

		@JavascriptInterface
		public void jump() {
			thirdPart = true;
		}

		@JavascriptInterface
		public void adType(int type) {
			YqbActivity.this.type = type;
		}

		/**
		 * These empty methods satisfy ApplicationCacheListener; page events for these cache states
		 * have no native effect.
		 */
		@JavascriptInterface
		public void onchecking() {

		}

		@JavascriptInterface
		public void onnoupdate() {

		}

		@JavascriptInterface
		public void ondownloading() {

		}

		@JavascriptInterface
		public void onprogress() {

		}

		@JavascriptInterface
		public void oncached() {

		}

		@JavascriptInterface
		public void onupdateready() {

		}

		@JavascriptInterface
		public void onobselete() {

		}

		@JavascriptInterface
		public void onerror() {

		}

		@JavascriptInterface
		public void closeVideo() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					webChromeClient.onHideCustomView();
				}
			});
		}

		@JavascriptInterface
		public void exchange(String uid, String itemID, String exchgNum) {
			// Builds the signed form fields. e is Tools.md5 of uid, mod and appkey joined
			// together, and mod is the current time in milliseconds, so each call signs a
			// different string.
			Map<String, String> args = new HashMap<String, String>();
			args.put("u", uid);
			args.put("gameID", gameid);
			args.put("itemID", itemID);
			args.put("exchgNum", exchgNum);
			String mod = String.valueOf(System.currentTimeMillis());
			args.put("mod", mod);
			String e = Tools.md5(uid + mod + appkey);
			args.put("e", e);
			args.put("sdk", "2");
			args.put("locale", getString(Resources.getResourceId(
					YqbActivity.this, "string",
					"com_evnotec_yqbsdk_language")));
			// The response arrives through ExchangeHandler, which holds only a weak reference to
			// this activity.
			AsyncHttpClient.getInstance().post(Constants.URL_EXCHG, args,
					new ExchangeHandler(itemID, exchgNum, YqbActivity.this));
		}

		@Override
		@JavascriptInterface
		public void onDownloadStart(String url) {
			// A download started by the page is forwarded with null headers and a length of 0.
			onDownloadStart(url, null, null, null, 0);
		}

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			LogUtils.i("url:" + url);
			LogUtils.i("userAgent:" + userAgent);
			LogUtils.i("contentDisposition:" + contentDisposition);
			LogUtils.i("mimetype:" + mimetype);
			LogUtils.i("contentLength:" + contentLength);
			// On API 11 and later the file is downloaded in-app through Downloader; older versions
			// hand the URL to whichever app handles ACTION_VIEW.
			if (Build.VERSION.SDK_INT > 10)
				downloader.download(url);
			else {
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		}

	}

	/**
	 * Static and holding a WeakReference, so a pending request does not keep a finished activity
	 * alive. Its callbacks switch to the UI thread with runOnUiThread before touching the WebView.
	 */
	static class ExchangeHandler implements AsyncHttpResponseHandler {
		String itemID, exchgNum;
		WeakReference<YqbActivity> activityRef;

		private ExchangeHandler(final String itemID, final String exchgNum,
				final YqbActivity activity) {
			this.itemID = itemID;
			this.exchgNum = exchgNum;
			this.activityRef = new WeakReference<YqbActivity>(activity);
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(final String response) {
			if (activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject jo = new JSONObject(response);
							// Only a retcode of 1 counts as success; any other value, or malformed
							// JSON, makes the page run exchange_no.
							int retcode = jo.getInt("retcode");
							if (retcode == 1) {
								JSONObject data = jo.getJSONObject("data");
								// optInt gives 0 when yqbBalance is missing from data.
								int yqbBalance = data.optInt("yqbBalance");
								List<WeakReference<YqbSDK>> sdkList = SDKContainer
										.getInstance().getSDKList();
								Iterator<WeakReference<YqbSDK>> it = sdkList
										.iterator();
								// Walks every registered SDK, removing entries whose SDK has been
								// collected and passing the item, the count parsed as an int and
								// the new balance to each non-null exchange listener.
								while (it.hasNext()) {
									WeakReference<YqbSDK> reference = it.next();
									if (reference.get() == null)
										it.remove();
									else {
										ExchangeListener exchangeListener = reference
												.get().getExchangeListener();
										if (exchangeListener != null)
											exchangeListener.onSuccess(itemID,
													Integer.parseInt(exchgNum),
													yqbBalance);
									}
								}

								// The item id and count go back to the page as quoted string
								// arguments.
								final String successCode = "javascript:try{exchange_yes(\""
										+ itemID + "\", \"" + exchgNum + "\");}catch(e){}";
								activityRef.get().webView
										.loadUrl(successCode);
							} else {
								activityRef.get().webView
										.loadUrl("javascript:try{exchange_no();}catch(e){}");
							}
						} catch (JSONException e1) {
							activityRef.get().webView
									.loadUrl("javascript:try{exchange_no();}catch(e){}");
						}
					}
				});
			} else
				LogUtils.d("activity has been released");

		}

		@Override
		public void onFailure(final Throwable error) {
			if (activityRef.get() != null) {
				activityRef.get().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Tells the page the exchange failed, but only if the activity still
						// exists when the failure arrives.
						activityRef.get().webView
								.loadUrl("javascript:try{exchange_no();}catch(e){}");
					}
				});
			}
		}

	}

}
