/*
 * Hosts a hidden full-screen WebView over an activity, loads a remote menu page into it and relays
 * events both ways. The constructor derives a per-device id, stores it in a cookie and configures
 * the WebView, attaching a ZeeweAndroidJSInterface that page scripts call. init builds the page
 * URL and loads it after a delay, and gameOver pushes a score into the page as a javascript: URL.
 * Events raised by the page or by init reach the one listener registered under that name through
 * fireEvent. The WebView and the Handler both belong to the constructing thread, which must have a
 * Looper.
 */
package com.drabeza.zeewe.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class used to manage a WebView. (Create WebView, load and hide it )
 *
 */
public class Zeewe {

    /**
     * Class tag used on the log and log tag filter
     */
    private static final String CLASS_TAG = "ZeeweSDK";

    /**
     * One listener per event name; registering again under the same name replaces the previous
     * one.
     */
    private Map<String, ZeeweListener> eventListener = new HashMap<String, ZeeweListener>();

    /**
     * Cookie path of all the cookies of this WebView
     */
    private static final String COOKIE_PATH = "https://partner.zeewe.com/";
    
    /**
     * Cookie domain of all the cookies of this WebView
     */
    private static final String COOKIE_DOMAIN = ".zeewe.com";

    /**
     * URL used on the Zeewe framework
     */
    private static final String WEB_URL = "https://partner.zeewe.com/zeewe-menu-apk.jsp?";

    private Handler handler;

    /**
     * Instance of the android activity which initiated the WebView
     */
    private final Activity activity;

    /**
     * Unique id of the current instance
     */
    private String uuid;

    /**
     * WebView shown in the app
     */
    public WebView webView;

    private String loadURL;

    /**
     * Build web view
     *
     * @param activity - activity who will show WebView
     */
    public Zeewe(Activity activity) {
        this.activity = activity;
        // Binds to the constructing thread's Looper, so the delayed load in init runs on that
        // thread.
        this.handler = new Handler();
        // Computed before createWebView because setCookie reads uuid.
        this.uuid = getUUID();

        // create webview
        this.webView = new WebView(activity);
        createWebView();
    }

    /**
     * Function used to setup the WebView
     */
    private void createWebView() {
        CookieSyncManager.createInstance(activity);
        CookieSyncManager.getInstance().startSync();
        // The cookie is set before any page loads, so the first request already carries the id.
        setCookie();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Enable application cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginsEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String appCachePath = activity.getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(appCachePath);


        webView.setWebViewClient(new WebViewClient() {
            private boolean addToView = true;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(CLASS_TAG, "Zeewe shouldOverrideUrlLoading(): " + url);
                // Returning true stops the WebView from following any navigation the page starts;
                // such URLs are only logged.
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(CLASS_TAG, "Zeewe onPageStarted(): " + url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setMessage(message)
                        .setCancelable(true)
                        .show();
                // Confirmed at once, so the page's alert call returns without waiting for the
                // dialog to be dismissed.
                result.confirm();
                return true;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                // Consuming move events stops drags from scrolling the page; taps and other events
                // still reach the WebView.
                if (m.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        // Page scripts reach message() on this object under the global name ZeeweAndroidJS.
        webView.addJavascriptInterface(new ZeeweAndroidJSInterface(webView, this), "ZeeweAndroidJS");

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        //make background transparent
        webView.setBackgroundColor(Color.TRANSPARENT);


        //hide web view
        webView.setVisibility(View.INVISIBLE);

        // Added over the whole content area while invisible; the JS interface later shrinks it and
        // shows it when the page asks.
        activity.addContentView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    private int getPixels(int dipValue) {
        Resources r = webView.getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
        return px;
    }

    /**
     * Function used to load a zeewe game WebView
     *
     * @param params
     */
    public void init(Map<String, String> params) {
        // A null map is treated as empty, so both defaults below apply.
        if (params == null) {
            params = Collections.emptyMap();
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        String id = params.get("id");
        if (id == null || id.length() == 0) {
            id = "gameName";
        }
        nameValuePairs.add(new BasicNameValuePair("id", id));

        String orientation = params.get("orientation");
        if (orientation == null || orientation.length() == 0) {
            orientation = "portrait";
        }
        nameValuePairs.add(new BasicNameValuePair("orientation", orientation));
        nameValuePairs.add(new BasicNameValuePair("nuuid", uuid));

        // Example: id game1, orientation landscape and uuid 123 give the query
        // id=game1&orientation=landscape&nuuid=123, which is appended to WEB_URL.
        String paramString = URLEncodedUtils.format(nameValuePairs, "UTF-8");

        // load web view URL
        loadURL = WEB_URL + paramString;
        final String finalUrl = loadURL;
        final Zeewe zeewe = this;

        // The load waits 2000 ms. zeeweready fires right after loadUrl is called, not when the
        // page has finished loading.
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl(finalUrl);
                zeewe.fireEvent("zeeweready");
            }
        }, 2000);
    }

    public void gameOver(Map<String, Object> params) {
        Log.d(CLASS_TAG, "gameOver");

        // params must be non-null, and a value that is not a Number throws ClassCastException. A
        // missing score sends nothing; a score of 1500 runs ZeeweAdapter.gameOver(1500); in the
        // page.
        Number number = (Number) params.get("score");
        if (number != null) {
            long score = number.longValue();
            runJS("ZeeweAdapter.gameOver(" + score + ");");
        }
    }

    public void addEventListener(String name, ZeeweListener listener) {
        Log.d(CLASS_TAG, "addEventListener");
        eventListener.put(name, listener);
    }

    public void fireEvent(String name) {
        ZeeweListener listener = eventListener.get(name);

        // Events that nobody registered for are ignored.
        if (listener != null) {
            listener.onActionFired();
        }
    }


    private void runJS(String script) {
        String javascript = "javascript:"+script;
        // Loading a javascript: URL runs the script in the current page instead of navigating
        // away.
        webView.loadUrl(javascript);
    }

    /**
     * Set WebView cookie
     */
    private void setCookie() {
        StringBuilder sbCookie = new StringBuilder();

        sbCookie.append("ZEEWE_UUID=").append(uuid).append("; ");
        sbCookie.append("expires=").append("Fri, 01 Jan 2100 00:00:00 GMT").append("; ");
        sbCookie.append("path=").append("/").append("; ");
        sbCookie.append("domain=").append(COOKIE_DOMAIN).append("; ");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Stored against COOKIE_PATH with the domain attribute COOKIE_DOMAIN; the far expiry keeps
        // it across sessions.
        cookieManager.setCookie(COOKIE_PATH, sbCookie.toString());
    }

    /**
     * Get unique ID using the two most unique identifiers combined with MD5
     *
     * @return the first 20 decimal digits of the digest (of a random UUID on failure)
     */
    private String getUUID() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            String mAndroidId = android.provider.Settings.Secure.getString(activity.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            // The Android ID is read as a hexadecimal number; a null or non-hex value throws and
            // sends control to the random fallback.
            BigInteger mAndroidIdInt = new BigInteger(mAndroidId, 16);
            byte[] mAndroidIdBytes = mAndroidIdInt.toByteArray();
            md.update(mAndroidIdBytes);

            TelephonyManager TelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String mImei = TelephonyMgr.getDeviceId();
            // A null device ID makes getBytes throw, which also ends in the fallback.
            byte[] mImeiIntBytes = mImei.getBytes();
            md.update(mImeiIntBytes);

            byte[] digest = md.digest();
            BigInteger bigInteger = new BigInteger(1,digest);
            // The 128-bit digest, read as unsigned decimal, has up to 39 digits. The first 20 are
            // kept; a value with fewer than 20 digits makes substring throw into the fallback.
            return bigInteger.toString().substring(0, 20);
        } catch (Exception e) {
            Log.e("Zeewe", "Error digesting uuid.", e);
            String uuidHex = UUID.randomUUID().toString().replaceAll("-", "");
            BigInteger bigInteger = new BigInteger(uuidHex, 16);
            // The fallback turns a random UUID's 32 hex digits into decimal the same way, so the
            // id changes on every run when device identifiers are unavailable.
            return bigInteger.toString().substring(0, 20);
        }
    }
}
