/*
 * Stand-in for the game engine's player, which is not rebuilt here: a plain solid view where the
 * game would draw, and UnitySendMessage, which logs each message that Java sends the game.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(0xFF1B5E20);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs; Unity calls the named method.
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + methodName + "(" + message + ")");
    }
}
