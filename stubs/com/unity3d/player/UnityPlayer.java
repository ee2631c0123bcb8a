/*
 * Stand-in for the Unity engine's UnityPlayer, the host that loads this plug-in. It only logs each
 * message under the tag "Unity", so that a run shows what would reach the game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
