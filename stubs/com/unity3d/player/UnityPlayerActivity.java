// Stand-in for Unity's player activity, which the Unity engine provides in a real build.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity {
}
