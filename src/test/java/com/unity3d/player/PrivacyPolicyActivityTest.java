/*
 * Checks the consent screen that the manifest names as launcher. On a first start it offers Agree
 * and Decline. Agree stores agreed = true in the privacy_policy preferences and hands over to the
 * game screen. Decline finishes and exits without storing anything. Once consent is stored, a
 * launch goes straight to the game.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("privacy_policy", Context.MODE_PRIVATE);
    }

    /** Starts the launcher activity that the manifest names. */
    private Activity launch() throws Exception {
        // Going through the launch intent tests the manifest wiring as well as the activity.
        return StartApp.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private void assertStartsGame(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AntUnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Resolving the intent proves the game activity is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(next, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsAgreeAndDecline() throws Exception {
        Activity activity = launch();
        Button agree = activity.findViewById(R.id.btn_agree);
        Button decline = activity.findViewById(R.id.btn_decline);
        assertTrue(agree.isShown() && decline.isShown());
        assertEquals("Agree", agree.getText().toString());
        assertEquals("Decline", decline.getText().toString());
    }

    @Test
    public void agreeStoresConsentAndStartsGame() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.btn_agree).performClick();
        assertTrue(prefs().getBoolean("agreed", false));
        assertStartsGame(activity);
    }

    @Test
    public void declineClosesAndStoresNothing() throws Exception {
        Activity activity = launch();
        SecurityManager saved = System.getSecurityManager();
        // Turns the exit that Decline makes into a SecurityException, so the test's JVM keeps
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            assertThrows(SecurityException.class, () -> activity.findViewById(R.id.btn_decline).performClick());
        } finally {
            System.setSecurityManager(saved);
        }
        assertTrue(activity.isFinishing());
        assertFalse(prefs().contains("agreed"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With nothing stored, a new launch offers consent again.
        assertNotNull(launch().findViewById(R.id.btn_agree));
    }

    @Test
    public void laterLaunchSkipsConsentScreen() throws Exception {
        // commit writes synchronously, so the value is there before the launch reads it.
        prefs().edit().putBoolean("agreed", true).commit();
        Activity activity = launch();
        // The consent layout is never shown, so its button is absent.
        assertNull(activity.findViewById(R.id.btn_agree));
        assertStartsGame(activity);
    }
}
