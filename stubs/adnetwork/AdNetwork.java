/*
 * Stand-in for the ad network's SDK, which is not rebuilt here: a plain banner and a plain
 * full-size reward ad with a Close button. Ads asked for before init are refused.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdNetwork {
    private static boolean sInitialized;

    public static void init(Context context) {
        sInitialized = true;
    }

    private static void checkInitialized() {
        if (!sInitialized) {
            throw new IllegalStateException("AdNetwork.init has not run");
        }
    }

    /** A solid bar with a word on it. */
    public static View loadBanner(Context context) {
        checkInitialized();
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFFD54F);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, 24, 0, 24);
        return banner;
    }

    /** A full-size ad over the container; its Close button removes it and reports the reward. */
    public static void showRewardAd(ViewGroup container, Runnable onRewarded) {
        checkInitialized();
        FrameLayout ad = new FrameLayout(container.getContext());
        ad.setBackgroundColor(0xFF37474F);
        Button close = new Button(container.getContext());
        close.setText("Close");
        close.setOnClickListener(v -> {
            container.removeView(ad);
            onRewarded.run();
        });
        ad.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
