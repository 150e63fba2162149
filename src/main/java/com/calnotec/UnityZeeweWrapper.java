/*
 * Bridges calls from Unity scripts to a Zeewe web overlay. onCreate records the activity as a
 * static singleton. ZeeweInit then builds and initialises a Zeewe instance on the UI thread and
 * blocks until that work has run, and GameOverSetScoreInt64 later posts a score to it. Events from
 * Zeewe come back through two listeners that forward them to a Unity game object by
 * UnitySendMessage. All state is static, is shared by the Unity caller, the UI thread and the
 * listener callbacks, and is guarded by mStaticSyncMonitor inside the posted work.
 */
package com.calnotec;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.drabeza.zeewe.sdk.Zeewe;
import com.drabeza.zeewe.sdk.ZeeweListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class UnityZeeweWrapper extends UnityPlayerActivity
{
	/**
	 * Becomes true once the UI-thread setup has finished, whether or not it succeeded; volatile so
	 * the busy-wait in forceSyncZeweeInitiation sees the write.
	 */
	private static volatile Boolean mInited = false;
	private static Object mStaticSyncMonitor = new Object();
 
	private static UnityZeeweWrapper mSingleton = null;
 
	private static Zeewe zeewe = null;
	private static Map zeeweParams = null;
	private static String mGameObject = "";
	private static String mMessagePlayAgain = "";
	private static String mMessageReady = "";

	private void initZeewe() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Stored so the static methods called from Unity can reach this activity.
		mSingleton = this;
		super.onCreate(savedInstanceState);
	}

	public static void ZeeweInit(String gameID, String orientation, String callbackGameObjectName, 
																	String callbackMethodPlayAgainActionFired, String callbackMethodReadyActionFired) {
		// Only the first successful call proceeds. A call made before onCreate returns early
		// without creating zeeweParams, so a later call can still initialise.
		if (zeewe == null && zeeweParams == null) {
			if (mSingleton == null) {
				Log.d("UnityZeeweWrapper", "[ZeeweInit] Singleton not assigned!!!");
				return;
			}

			//setup arguments
			mGameObject 				= callbackGameObjectName;
			mMessagePlayAgain 	= callbackMethodPlayAgainActionFired;
			mMessageReady 			= callbackMethodReadyActionFired;
			
			zeeweParams = new HashMap();
			zeeweParams.put("id", gameID);
			zeeweParams.put("orientation", orientation);

			// Zeewe creates a WebView and a Handler, so the setup is posted to the UI thread
			// instead of running on the caller's thread.
			mSingleton.runOnUiThread(new Runnable() {
				public void run()
				{
						synchronized(UnityZeeweWrapper.mStaticSyncMonitor) {
						try {
							Log.d("UnityZeeweWrapper", "           WILL INIT ZEEWE");
							zeewe = new Zeewe(mSingleton);
							zeewe.init(zeeweParams);
							Log.d("UnityZeeweWrapper", "           ZEEWE INITED!!!");

							zeewe.addEventListener("newgame", new ZeeweListener(){

								@Override
								public void onActionFired() {
										synchronized(UnityZeeweWrapper.mStaticSyncMonitor) {
											Log.d("UnityZeeweWrapper", "ZEWEE NEWGAME ACTION FIRED!!!");
											// An empty game object name suppresses forwarding to
											// Unity.
											if(mGameObject.length() > 0) {
												UnityPlayer.UnitySendMessage(mGameObject, mMessagePlayAgain, "");
											}
										}
								}
							});

							zeewe.addEventListener("zeeweready", new ZeeweListener(){

								@Override
								public void onActionFired() {
										synchronized(UnityZeeweWrapper.mStaticSyncMonitor) {
											Log.d("UnityZeeweWrapper", "ZEWEE READY ACTION FIRED!!!");
											if(mGameObject.length() > 0) {
												UnityPlayer.UnitySendMessage(mGameObject, mMessageReady, "");
											}
										}
								}
							});
						} catch (Exception e) {
							Log.e("UnityZeeweWrapper", "Zeewe init failed", e);
							return;
						} finally {
							// Set in finally so the caller's wait ends even when the setup throws.
							mInited = true;	
						}
						}
				}  
			});

			// Blocks the caller until the posted setup has run.
			forceSyncZeweeInitiation();
		} else {
			Log.d("UnityZeeweWrapper", "[ZeeweInit] Zeewe already initiated!!! __ NOP");
		}
	}
	
	// Busy-waits until the UI thread has finished the Zeewe setup
	private static void forceSyncZeweeInitiation() {
		while(!mInited) {
			Thread.yield();
		}
	}

	public static void GameOverSetScoreInt64(long scoreValue) {
		forceSyncZeweeInitiation();
		class ExecutionRun implements Runnable
		{
			public long mLongValue;
			public ExecutionRun(long longValue)
			{
				this.mLongValue = longValue;
			}
		
			public void run()
			{
				synchronized(UnityZeeweWrapper.mStaticSyncMonitor) {
					Log.d("UnityZeeweWrapper", "score: "+ mLongValue);
					Map gameOverParams = new HashMap();
					// Boxed as a Long, which Zeewe.gameOver reads back through Number.
					gameOverParams.put("score", this.mLongValue);
					// zeewe is null if the setup threw before it was assigned; the score is then
					// dropped.
					if (zeewe != null) {
						zeewe.gameOver(gameOverParams);
					}
				}
			}
		}
		mSingleton.runOnUiThread(new ExecutionRun(scoreValue));
	}
}
