// Stand-in for Unity's engine class (the host, not rebuilt here): it logs each message
// that the game would receive, under tag "Unity", as "GameObject.Method: message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
