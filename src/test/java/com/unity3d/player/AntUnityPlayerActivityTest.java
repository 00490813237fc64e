/*
 * Checks the game screen under Robolectric. The player view carries a full-width banner holder at
 * its bottom, and banners arrive on a timer of the main looper. A reward ad asked for from another
 * thread covers the player until it is closed, and destroying the activity ends the timer. Each
 * test starts from a fresh activity built after the ad network is set up, and times are measured
 * from just before that build.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.koudai.AntKoudai;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AntUnityPlayerActivityTest {
    private ActivityController<AntUnityPlayerActivity> controller;
    private AntUnityPlayerActivity activity;
    private ViewGroup player;
    private long created;

    @Before
    public void start() {
        // The consent screen is skipped here, so the ad network is set up before the activity can
        // ask it for ads.
        AntKoudai.init(RuntimeEnvironment.getApplication());
        created = SystemClock.uptimeMillis();
        controller = Robolectric.buildActivity(AntUnityPlayerActivity.class).setup();
        activity = controller.get();
        // The content frame's first child is the player; its child 0 is the banner holder.
        player = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private FrameLayout bannerContainer() {
        return (FrameLayout) player.getChildAt(0);
    }

    /** Runs the main looper until this long after the activity was created. */
    private void passTo(long millis) {
        // Example: if the activity was created at 1000 and the clock is now at 1200, passTo(5100)
        // idles 4900 ms, which brings the clock to 6100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + millis - SystemClock.uptimeMillis()));
    }

    @Test
    public void showsPlayerWithBannerContainerAtBottom() {
        assertTrue(player instanceof UnityPlayer);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerContainer().getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width);
    }

    /** Each time is checked 100 ms either side, as drawing a frame moves the clock too. */
    @Test
    public void firstBannerAtFiveSecondsThenFreshEveryThirty() {
        passTo(4900);
        assertEquals(0, bannerContainer().getChildCount());
        passTo(5100);
        View first = bannerContainer().getChildAt(0);
        assertTrue(first.isShown());
        passTo(34900);
        assertSame(first, bannerContainer().getChildAt(0));
        passTo(35100);
        // The refresh replaces the banner rather than adding one, so the count stays 1.
        assertEquals(1, bannerContainer().getChildCount());
        assertNotSame(first, bannerContainer().getChildAt(0));
    }

    @Test
    public void rewardAdShowsOverPlayerAndCloseRewardsGame() throws Exception {
        int views = player.getChildCount();
        Thread game = new Thread(activity::directShowRewardAd);
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad is added after the player's existing children, so it sits at the old count.
        ViewGroup ad = (ViewGroup) player.getChildAt(views);
        assertTrue(ad.isShown());
        ad.getChildAt(0).performClick();
        assertEquals(views, player.getChildCount());
        assertEquals("UnitySendMessage AntKoudai.OnRewardAdRewarded()", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void destroyStopsBannerRefresh() {
        // The activity is destroyed before the first banner at 5 s, so even that banner must never
        // come.
        controller.pause().stop().destroy();
        passTo(60000);
        assertEquals(0, bannerContainer().getChildCount());
    }
}
