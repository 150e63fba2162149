/*
 * Runs the whole flow once and prints each result: launch, ZeeweInit, a score, two messages from
 * the menu page through the bridge, and finally every call that Unity received.
 */
package com.calnotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drabeza.zeewe.sdk.ZeeweAndroidJSInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Android launches the app, then this plays Unity's part and the menu page's part.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception {
		Activity activity = UnityHost.start();
		System.out.println("Android started " + activity.getClass().getName());

		WebView webView = UnityHost.init(activity, "space-blaster", "landscape");
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

		// The tests expect this to replace the last loaded URL with a javascript: call that
		// carries the score, here ZeeweAdapter.gameOver(1250);.
		UnityZeeweWrapper.GameOverSetScoreInt64(1250);
		System.out.println("WebView ran:    " + shadowOf(webView).getLastLoadedUrl());

		ZeeweAndroidJSInterface bridge = UnityHost.bridge(webView);
		bridge.message("bind-newgame", "undefined");
		bridge.message("menu-open", "undefined");
		// Runs the UI-thread tasks already posted, so the size that menu-open sets is in place
		// before it is read.
		UnityHost.idle(Duration.ZERO);
		ViewGroup.LayoutParams size = webView.getLayoutParams();
		// MATCH_PARENT is negative, so it is printed as words rather than as pixels.
		System.out.println("WebView size:   " + (size.width == ViewGroup.LayoutParams.MATCH_PARENT ? "full width" : size.width + " px")
				+ " x " + size.height + " px, " + (webView.getVisibility() == View.VISIBLE ? "visible" : "hidden"));

		for (String message : UnityHost.unityMessages()) {
			System.out.println("Unity received: " + message);
		}
	}
}
