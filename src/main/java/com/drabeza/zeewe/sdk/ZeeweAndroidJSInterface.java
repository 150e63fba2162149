/*
 * Receives string messages from scripts in the Zeewe WebView and turns them into native actions:
 * resizing and revealing the WebView, opening an installed app or its store listing, or firing the
 * newgame event on the owning Zeewe. message is the single entry point. Because bridge calls
 * arrive on a WebView background thread, resizing is posted to the WebView, while openAppOrMarket
 * and fireEvent run directly on the calling thread.
 */
package com.drabeza.zeewe.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Javascript interface implementation
 *
 */
public class ZeeweAndroidJSInterface {

    /**
     * Class tag used on the log and log tag filter
     */
    private static final String CLASS_TAG = "ZeeweAndroidJSInterface";

    /**
     * WebView used in the init
     */
    private final WebView webView;

    /**
     * Zeewe instance used to fire event
     */
    private final Zeewe zeewe;

    /**
     * Handler used to run on ui thread
     */
    private final Handler handler;

    /**
     * Constructor of the javascript interface
     *
     * @param webView - WebView that is resized and shown on behalf of the javascript
     */
    public ZeeweAndroidJSInterface(WebView webView, Zeewe zeewe) {
        this.webView = webView;
        this.zeewe = zeewe;
        this.handler = new Handler();
    }

    /**
     * Function used to receive the message from the zeewe JS inject
     *
     * @param message - message received
     * @param extras - extras received
     *
     * @return Always an empty string
     *
     * @throws Exception Throws an exception if a "top-resize" height can not be parsed
     */
    @JavascriptInterface
    public String message(String message, String extras) throws Exception {
        Log.i(CLASS_TAG, "Apply: " + message);

        // Unknown messages fall through and still return an empty string.
        if("menu-location".equals(message)) {
           openAppOrMarket("market://details?id=com.drabeza.zeewe.android");

        } else if("top-resize".equals(message)) {
            // A non-numeric extras string throws NumberFormatException out of message to the page.
            int height = Integer.parseInt(extras);

            Log.i(CLASS_TAG, "top-resize "+height);

            // FILL_PARENT is negative, so resize passes it through as a layout constant and
            // converts only the height from dp.
            resize(FrameLayout.LayoutParams.FILL_PARENT, height);

        } else if("menu-close".equals(message)) {
            Log.i(CLASS_TAG, "menu-close ");

            // Example: 49 by 36 dp on a display of density 2.0 becomes 98 by 72 pixels.
            resize(49, 36);

        } else if("menu-open".equals(message)) {
            Log.i(CLASS_TAG, "menu-open ");

            resize(FrameLayout.LayoutParams.FILL_PARENT, 67);

        } else if("api-content".equals(message)) {
            Log.i(CLASS_TAG, "api-content ");

            resize(49, 36);

        } else if("bind-newgame".equals(message)) {
            Log.i(CLASS_TAG, "bind-newgame ");

            // The listener runs on this bridge thread, not on the UI thread.
            zeewe.fireEvent("newgame");

        }

        return "";
    }

    private void openAppOrMarket(String applicationLink) {
        Context context = webView.getContext();
        boolean installed = false;

        try {
            Uri uri = Uri.parse(applicationLink);
            // The package to check is the link's id query parameter.
            String packageId = uri.getQueryParameter("id");

            PackageManager packageManager = context.getPackageManager();
            // throws NameNotFoundException when the package is not installed
            packageManager.getApplicationIcon(packageId);

            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageId);
            context.startActivity(launchIntent);
            installed = true;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.i(CLASS_TAG, "Package not found, redir to install.");
        } catch (ActivityNotFoundException ex) {
            Toast t = Toast.makeText(context, "Error Launching Game", Toast.LENGTH_LONG);
            t.show();
        }

        // Reached both when the package is missing and when launching it failed, so the store link
        // is tried in either case.
        if(!installed) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(applicationLink)));
            } catch (ActivityNotFoundException ex) {
                Log.i(CLASS_TAG, "No app store to open " + applicationLink);
            }
        }

    }

    private Map mapJson(String extras) throws JSONException {
        Map values = new HashMap();

        // The literal string undefined yields an empty map; otherwise each top-level JSON key is
        // copied with its parsed value.
        if(!"undefined".equals(extras)) {

            JSONObject jsonObject = new JSONObject(extras);

            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {

                final String jkey = iterator.next();
                values.put(jkey, jsonObject.get(jkey));
            }
        }

        return values;
    }

    private void resize(final int x, final int y) {
        webView.post(new Runnable() {
            public void run() {
                Log.i(CLASS_TAG, "Resize: (" + x + ", " + y + ")");

                // Negative x values are layout constants and pass through unchanged, while
                // non-negative ones are dp and are converted. Only x is checked, so y is always
                // converted.
                if(x >= 0)
                    webView.setLayoutParams(new FrameLayout.LayoutParams(getPixels(x), getPixels(y)));
                else
                    webView.setLayoutParams(new FrameLayout.LayoutParams(x, getPixels(y)));

                // Every resize also reveals the WebView, which createWebView left invisible.
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    private int getPixels(int dipValue) {
        Resources r = webView.getResources();
        // The cast truncates toward zero: 36 dp at density 1.5 gives 54 px, and 49 dp at 1.33
        // gives 65 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
        return px;
    }
}
