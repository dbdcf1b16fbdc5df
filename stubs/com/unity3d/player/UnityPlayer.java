// Stand-in for Unity's player: Unity's engine is not rebuilt here. UnitySendMessage logs each
// message that the plug-in sends to Unity's scripts, so a run shows what reached Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
