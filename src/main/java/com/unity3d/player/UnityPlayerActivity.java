package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity base of the game screen: creates the engine's player and shows it as the content.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Protected so subclasses can reach the player and add views to it.
     */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
