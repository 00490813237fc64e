/*
 * Extends the Unity player activity with a banner container pinned to the bottom of the player
 * view and a timer that refreshes banner ads. onCreate hands the player to AntKoudai, builds the
 * container, and schedules the first banner call five seconds later. Each run then re-posts itself
 * every 30 seconds until onDestroy removes it. The two public methods forward ad requests to
 * AntKoudai with this activity.
 */
package com.unity3d.player;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.unity3d.player.koudai.AntKoudai;

public class AntUnityPlayerActivity extends UnityPlayerActivity {
    private FrameLayout mBannerFrameLayout = null;
    private final Handler mBannerAdHandler = new Handler();
    /**
     * The same Runnable instance posts itself again after each banner call, so the one
     * removeCallbacks in onDestroy is enough to stop the loop.
     */
    private final Runnable mBannerAdRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            showBannerAd();
            mBannerAdHandler.postDelayed(this, 30000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AntKoudai.setUnityPlayer(mUnityPlayer);
        mBannerFrameLayout = createBannerLayout(mUnityPlayer);
        // Scheduled after the container is built, so the first showBannerAd call always has a
        // non-null layout to pass.
        mBannerAdHandler.postDelayed(mBannerAdRefreshRunnable, 5000L);
    }

    private FrameLayout createBannerLayout(FrameLayout unityPlayer) {
        FrameLayout bannerLayout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        bannerLayout.setLayoutParams(params);
        // Adding the container to the player view keeps the banner drawn over the game.
        unityPlayer.addView(bannerLayout);
        return bannerLayout;
    }

    @Override
    protected void onDestroy() {
        // Pending refreshes are removed before teardown, so no queued run can call showBannerAd on
        // a destroyed activity.
        mBannerAdHandler.removeCallbacks(mBannerAdRefreshRunnable);
        super.onDestroy();
        AntKoudai.destroy();
    }

    public void directShowRewardAd() {
        AntKoudai.directShowRewardAd(this);
    }

    public void showBannerAd() {
        AntKoudai.showBannerAd(this, mBannerFrameLayout);
    }
}
