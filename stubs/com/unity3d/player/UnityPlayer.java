// Stand-in for Unity's player class, which the Unity engine provides in a real build:
// it logs what the game object would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + methodName + ", \"" + message + "\")");
    }
}
