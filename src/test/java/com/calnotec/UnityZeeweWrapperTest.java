/*
 * Checks the wrapper through UnityHost. Every test starts from cleared static state and a freshly
 * launched activity, drives ZeeweInit, the score call and the bridge messages, and then reads back
 * the results: the WebView's last URL, layout, visibility and clients, the started intents and the
 * Unity log. Some tests build Zeewe directly to reach cases that the wrapper's static calls cannot
 * pass, such as a null or empty parameter map.
 */
package com.calnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drabeza.zeewe.sdk.Zeewe;
import com.drabeza.zeewe.sdk.ZeeweAndroidJSInterface;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityZeeweWrapperTest
{
	/**
	 * The groups are the game id as sent (a space becomes +), the orientation, and a 20-digit
	 * device id.
	 */
	private static final Pattern MENU_URL = Pattern.compile(
			"https://partner\\.zeewe\\.com/zeewe-menu-apk\\.jsp\\?id=(.*)&orientation=(.*)&nuuid=(\\d{20})");
	private static final String READY = "UnitySendMessage(ZeeweMenu, OnReady, \"\")";

	private Activity activity;

	@Before
	public void start() throws Exception {
		// Clearing first keeps one test's singleton or parameters from leaking into the next
		// test's ZeeweInit.
		UnityHost.reset();
		activity = UnityHost.start();
	}

	@Test
	public void launcherStartsTheWrapperInLandscape() {
		assertTrue(activity instanceof UnityZeeweWrapper);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void zeeweInitLoadsTheMenuAfterTwoSecondsAndCallsReady() {
		UnityZeeweWrapper.ZeeweInit("My Game", "landscape", UnityHost.GAME_OBJECT, "OnPlayAgain", "OnReady");
		// One millisecond short of the delay, nothing is loaded and Unity has received nothing.
		UnityHost.idle(Duration.ofMillis(1999));
		assertNull(shadowOf(UnityHost.webView(activity)).getLastLoadedUrl());
		assertTrue(UnityHost.unityMessages().isEmpty());

		// init idles a further two seconds, yet the URL still carries the first call's id and
		// orientation, so the second call's arguments are ignored.
		WebView webView = UnityHost.init(activity, "other", "portrait"); // a second ZeeweInit changes nothing
		Matcher url = menuUrl(webView);
		assertEquals("My+Game", url.group(1));
		assertEquals("landscape", url.group(2));
		assertEquals("ZEEWE_UUID=" + url.group(3), CookieManager.getInstance().getCookie("https://partner.zeewe.com/"));
		// The menu is loaded but stays hidden until a size message arrives.
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(Collections.singletonList(READY), UnityHost.unityMessages());
	}

	@Test
	public void zeeweInitBeforeTheActivityStartsNothing() throws Exception {
		// Clears the singleton set by the @Before activity, so this ZeeweInit finds none and logs
		// an error; the later init on a new activity shows that the failed call left nothing in
		// the way.
		UnityHost.reset();
		UnityZeeweWrapper.ZeeweInit("game", "landscape", UnityHost.GAME_OBJECT, "OnPlayAgain", "OnReady");
		assertEquals("[ZeeweInit] Singleton not assigned!!!", ShadowLog.getLogsForTag("UnityZeeweWrapper").get(0).msg);
		assertEquals("game", menuUrl(UnityHost.init(UnityHost.start(), "game", "landscape")).group(1));
	}

	@Test
	public void gameOverRunsTheScoreScriptOnlyWithAScore() {
		WebView webView = UnityHost.init(activity, "game", "landscape");
		// A value above the int range shows that the long reaches the script unchanged.
		UnityZeeweWrapper.GameOverSetScoreInt64(9000000000L);
		assertEquals("javascript:ZeeweAdapter.gameOver(9000000000);", shadowOf(webView).getLastLoadedUrl());

		Zeewe zeewe = new Zeewe(activity);
		zeewe.gameOver(new HashMap<String, Object>());
		assertNull(shadowOf(zeewe.webView).getLastLoadedUrl());
	}

	@Test
	public void initFallsBackToGameNameAndPortrait() {
		Map<String, String> empty = new HashMap<String, String>();
		empty.put("id", "");
		empty.put("orientation", "");
		// A null map and a map with empty values both fall back to gameName and portrait.
		for (Map<String, String> params : Arrays.asList(null, empty)) {
			Zeewe zeewe = new Zeewe(activity);
			zeewe.init(params);
			UnityHost.idle(Duration.ofSeconds(2));
			Matcher url = menuUrl(zeewe.webView);
			assertEquals("gameName", url.group(1));
			assertEquals("portrait", url.group(2));
		}
	}

	@Test
	public void deviceIdIsTheMd5OfAndroidIdAndImei() throws Exception {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The Android id is parsed as hex and hashed as BigInteger bytes, which may start with a
		// zero sign byte, and the device id's bytes follow it; the digest is then read as a
		// positive decimal number and cut to its first 20 digits.
		md5.update(new BigInteger("9774d56d682e549c", 16).toByteArray());
		md5.update("356938035643809".getBytes());
		String expected = new BigInteger(1, md5.digest()).toString().substring(0, 20);

		assertEquals(expected, menuUrl(UnityHost.init(activity, "game", "landscape")).group(3));
	}

	@Test
	public void bindNewgameCallsPlayAgain() throws Exception {
		// a page reaches only the methods so marked
		assertTrue(ZeeweAndroidJSInterface.class.getMethod("message", String.class, String.class)
				.isAnnotationPresent(JavascriptInterface.class));
		// The bridge answers with an empty string, and Unity gets OnPlayAgain after the earlier
		// OnReady.
		assertEquals("", bridge().message("bind-newgame", "undefined"));
		assertEquals(Arrays.asList(READY, "UnitySendMessage(ZeeweMenu, OnPlayAgain, \"\")"), UnityHost.unityMessages());
	}

	@Test
	public void sizeMessagesResizeAndShowTheWebView() throws Exception {
		ZeeweAndroidJSInterface bridge = bridge();
		WebView webView = UnityHost.webView(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		// Each row holds a message, its argument, and the expected width and height in dp;
		// top-resize takes its height from the argument, while the other rows' sizes come from the
		// wrapper.
		Object[][] sizes = {{"top-resize", "120", ViewGroup.LayoutParams.MATCH_PARENT, 120}, {"menu-open", "undefined", ViewGroup.LayoutParams.MATCH_PARENT, 67},
				{"menu-close", "undefined", 49, 36}, {"api-content", "undefined", 49, 36}};
		for (Object[] size : sizes) {
			// Hiding the view first makes the VISIBLE check prove that this message showed it.
			webView.setVisibility(View.INVISIBLE);
			assertEquals("", bridge.message((String) size[0], (String) size[1]));
			UnityHost.idle(Duration.ZERO);
			int width = (Integer) size[2];
			// MATCH_PARENT stays as it is, while dp sizes are scaled and truncated, so 49 dp at
			// density 1.5 gives 73 px.
			assertEquals(width < 0 ? width : (int) (width * density), webView.getLayoutParams().width);
			assertEquals((int) ((Integer) size[3] * density), webView.getLayoutParams().height);
			assertEquals(View.VISIBLE, webView.getVisibility());
		}
		try {
			// A non-numeric height throws straight out of message, before any looper task runs.
			bridge.message("top-resize", "tall");
			fail();
		} catch (NumberFormatException expected) {
		}

		webView.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams before = webView.getLayoutParams();
		assertEquals("", bridge.message("menu-unknown", "undefined"));
		UnityHost.idle(Duration.ZERO);
		// An unknown message leaves the same LayoutParams object in place and the view hidden.
		assertSame(before, webView.getLayoutParams());
		assertEquals(View.INVISIBLE, webView.getVisibility());
	}

	@Test
	public void menuLocationOpensTheAppOrElseTheMarket() throws Exception {
		// With no Zeewe app installed, the message falls back to the app's market page.
		bridge().message("menu-location", "undefined");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.drabeza.zeewe.android", market.getDataString());

		ComponentName app = new ComponentName("com.drabeza.zeewe.android", "com.drabeza.zeewe.android.Main");
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		// Registers the app as installed, with an icon and a launcher activity; after this the
		// same message starts that activity instead.
		packageManager.addActivityIfNotPresent(app);
		packageManager.setApplicationIcon(app.getPackageName(), new ColorDrawable());
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(app, launcher);
		bridge().message("menu-location", "undefined");
		assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void webViewShowsErrorsAndAlertsAndKeepsLinksAndDragsToItself() {
		WebView webView = UnityHost.init(activity, "game", "landscape");
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A load error shows a toast with the error's description after a fixed prefix.
		client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://partner.zeewe.com/");
		assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		// Returning true means the WebView does not load the link on its own.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/"));

		// The alert is reported as handled and appears as a cancelable dialog with the page's
		// message.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Saved!", new JsResult(result -> { })));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved!", shadowOf(alert).getMessage());
		assertTrue(shadowOf(alert).isCancelable());

		View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
		// The listener consumes moves, so they never reach the WebView, while a press returns
		// false and goes through.
		assertTrue(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
		assertFalse(touch.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
	}

	private ZeeweAndroidJSInterface bridge() {
		// Each call runs init again, which idles two more seconds; a second ZeeweInit is ignored,
		// as the init test shows.
		return UnityHost.bridge(UnityHost.init(activity, "game", "landscape"));
	}

	private static Matcher menuUrl(WebView webView) {
		Matcher url = MENU_URL.matcher(shadowOf(webView).getLastLoadedUrl());
		assertTrue(url.matches());
		return url;
	}
}
