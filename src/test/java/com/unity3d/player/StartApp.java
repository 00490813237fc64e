/*
 * Runs the app's start screens outside a device and records what they show; launch is also what
 * PrivacyPolicyActivityTest uses to start the launcher. show builds the activity, lets the main
 * looper run for the given seconds, prints the visible text of its window and draws that window
 * into a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host, not a test: shows the launcher activity, prints
 * its words and saves target/start.png; -Dtap=ID taps that view, shows the activity it starts
 * after 5 s and saves target/tap.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No waiting: the first screen is captured as soon as setup has run.
        Activity activity = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), 0, "start");
        String tap = System.getProperty("tap");
        if (tap != null) {
            // The -Dtap name is looked up as an id resource of the app; an unknown name gives 0.
            activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            // Five seconds is when AntUnityPlayerActivityTest expects the game screen's first
            // banner.
            show(shadowOf(activity).getNextStartedActivity(), 5, "tap");
        }
    }

    /** Builds and shows the activity that the intent names. */
    static Activity launch(Intent intent) throws Exception {
        // The intent must name its component; a class that is not an Activity fails with
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Activity show(Intent intent, int seconds, String picture) throws Exception {
        Activity activity = launch(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        View window = activity.getWindow().getDecorView();
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        printWords(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the folder target must already exist or
        // the stream fails to open.
        File file = new File("target", picture + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
        return activity;
    }

    private static void printWords(View view) {
        // Hidden text is skipped, but the walk still enters every child.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printWords(((ViewGroup) view).getChildAt(i));
        }
    }
}
