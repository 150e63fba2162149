/*
 * Drives the wrapper in a Robolectric test as Unity would: reset clears its static fields, start
 * launches the manifest's launcher activity, and init calls ZeeweInit and then advances the paused
 * main looper so delayed work runs. The other helpers read results back: the menu WebView, its
 * JavaScript bridge and the lines logged under the tag Unity. Calls must come in this order:
 * reset, then start, then init, then webView or bridge.
 */
package com.calnotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drabeza.zeewe.sdk.ZeeweAndroidJSInterface;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part: starts the app's launcher activity and calls the wrapper's static methods. */
class UnityHost
{
	static final String GAME_OBJECT = "ZeeweMenu";

	/** Forgets the wrapper's static state, as a new app process would. */
	static void reset() throws Exception {
		// Each name must be a static field of the wrapper, or getDeclaredField throws; mInited
		// goes back to false and the others go back to null.
		for (String name : new String[] {"mSingleton", "zeewe", "zeeweParams", "mInited"}) {
			Field field = UnityZeeweWrapper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("mInited") ? Boolean.FALSE : null);
		}
	}

	/** Starts the activity that the manifest's launcher intent names. */
	static Activity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the package has no launcher intent or if the named class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	/** ZeeweInit with the callbacks on GAME_OBJECT, then two seconds on the UI thread; gives the menu's WebView. */
	static WebView init(Activity activity, String gameID, String orientation) {
		UnityZeeweWrapper.ZeeweInit(gameID, orientation, GAME_OBJECT, "OnPlayAgain", "OnReady");
		idle(Duration.ofSeconds(2));
		return webView(activity);
	}

	/** The WebView that Zeewe added over the activity's content. */
	static WebView webView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Relies on the menu view being the content view's last child; any view added after it
		// makes this cast throw.
		return (WebView) content.getChildAt(content.getChildCount() - 1);
	}

	static void idle(Duration duration) {
		// Moves the main looper's clock forward and runs whatever falls due; Duration.ZERO runs
		// only the tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** The bridge object that the WebView offers the menu page. */
	static ZeeweAndroidJSInterface bridge(WebView webView) {
		return (ZeeweAndroidJSInterface) shadowOf(webView).getJavascriptInterface("ZeeweAndroidJS");
	}

	/** What Unity received, as the UnityPlayer stand-in logs it. */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
