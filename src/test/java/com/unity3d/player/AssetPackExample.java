package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the game engine's part for the asset pack bridge, not a test: queries the packs that
 * -Dpacks names, asks for their download status, runs the main looper until each has ended and
 * prints each update and each pack's path.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetPackExample {
    @Test
    public void run() {
        // Without -Dpacks this throws NullPointerException; names are split on commas and not
        // trimmed.
        String[] packs = System.getProperty("packs").split(",");
        AssetPackBridge bridge = AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication());
        bridge.queryPackStatus(packs, (totalBytes, names, statuses, errorCodes) -> System.out.println("query: " + totalBytes
                + " bytes " + Arrays.toString(names) + Arrays.toString(statuses) + " errors " + Arrays.toString(errorCodes)));
        Set<String> ended = new HashSet<>();
        bridge.requestDownloadStatus(packs, (name, status, totalBytes, bytesDownloaded, percent, errorCode) -> {
            System.out.println("update: " + name + " status " + status + ", " + bytesDownloaded + "/" + totalBytes
                    + " bytes, " + percent + "%, error " + errorCode);
            // Final statuses: the tests see 4 when done, 6 on cancel and 0 for a missing pack.
            if (status == 0 || status == 4 || status == 5 || status == 6) {
                ended.add(name);
            }
        });
        // Capped at 1000 turns so a pack that never reports an end cannot hang the run.
        for (int turn = 0; turn < 1000 && ended.size() < packs.length; turn++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String pack : packs) {
            // Quoted so that the empty path of a pack that is not installed still shows.
            System.out.println("path: " + pack + " -> \"" + bridge.getPackPath(pack) + "\"");
        }
    }
}
