package com.unity3d.player.koudai;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import adnetwork.AdNetwork;

/**
 * The app's glue to its ad network, called by the consent gate and the game screen.
 */
public final class AntKoudai {
    /** The game object that receives the reward message, and its method. */
    static final String REWARD_GAME_OBJECT = "AntKoudai";
    static final String REWARD_METHOD = "OnRewardAdRewarded";

    private static UnityPlayer sUnityPlayer;

    /** Called only after the user has agreed. */
    public static void init(Context context) {
        // The application context is passed, as it outlives any one activity.
        AdNetwork.init(context.getApplicationContext());
    }

    /** Reward ads show over this player. */
    public static void setUnityPlayer(UnityPlayer unityPlayer) {
        sUnityPlayer = unityPlayer;
    }

    /** A fresh banner in place of the one before. */
    public static void showBannerAd(Activity activity, FrameLayout container) {
        // Clearing first keeps one banner in the container, which the refresh test checks.
        container.removeAllViews();
        container.addView(AdNetwork.loadBanner(activity));
    }

    /** Called by the game from its own thread; the game is told of the reward when the ad ends. */
    public static void directShowRewardAd(Activity activity) {
        // The game calls from its own thread, but views may only change on the UI thread.
        // sUnityPlayer is read there, so setUnityPlayer must run first and destroy must not have
        // run.
        activity.runOnUiThread(() -> AdNetwork.showRewardAd(sUnityPlayer,
                () -> UnityPlayer.UnitySendMessage(REWARD_GAME_OBJECT, REWARD_METHOD, "")));
    }

    public static void destroy() {
        // Drops the static reference so no destroyed player view stays reachable.
        sUnityPlayer = null;
    }
}
