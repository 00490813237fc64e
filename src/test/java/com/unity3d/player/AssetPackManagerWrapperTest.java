/*
 * Drives the asset pack bridge against the pack manager from the stubs folder, whose store is a
 * temporary folder holding one pack, base, of 7 bytes. Updates and query answers go as strings
 * into one list, so each test checks the whole order of what the engine hears. Statuses are the
 * Play Core numbers: 1 pending, 2 downloading, 4 completed, 6 canceled, 8 not installed.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    private static final String[] BASE = {"base"};
    /**
     * A full download of base: pending at 0 of 7, then a.bin's 3 bytes, then b.bin's 4 bringing it
     * to 7, then completed. Files copy one per looper turn in name order.
     */
    private static final List<String> DOWNLOAD = List.of("base 1 0/7 0", "base 2 3/7 0", "base 2 7/7 0", "base 4 7/7 0");

    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private AssetPackBridge bridge;
    private final List<String> updates = new ArrayList<>();
    private final IAssetPackManagerDownloadStatusCallback record =
            (name, status, total, bytes, percent, error) -> updates.add(name + " " + status + " " + bytes + "/" + total + " " + error);
    private final IAssetPackManagerStatusQueryCallback recordQuery = (total, names, statuses, errors) ->
            updates.add(total + " " + Arrays.toString(names) + Arrays.toString(statuses) + Arrays.toString(errors));

    /** A store with one pack, base, of 3 + 4 bytes, and a bridge made anew on it. */
    @Before
    public void setUp() throws Exception {
        File base = store.newFolder("base");
        Files.write(new File(base, "a.bin").toPath(), new byte[3]);
        Files.write(new File(base, "b.bin").toPath(), new byte[4]);
        System.setProperty("assetpacks.store", store.getRoot().getPath());
        // Sets the wrapper's private static instance field to null so each test gets a bridge of
        // its own.
        Field instance = AssetPackManagerWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        bridge = AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download() {
        // Installs base with a callback that drops its updates, so only the steps after it are
        // recorded.
        bridge.requestDownloadStatus(BASE, (name, status, total, bytes, percent, error) -> { });
        idle();
    }

    @Test
    public void queryReportsPacksAndFailure() {
        bridge.queryPackStatus(BASE, recordQuery);
        bridge.queryPackStatus(new String[]{"base", "missing"}, recordQuery);
        idle();
        // The second query fails as a whole on missing. Only that pack comes back, with status 0,
        // error -2 and 0 bytes, and base is not reported.
        assertEquals(List.of("7 [base][8][0]", "0 [missing][0][-2]"), updates);
    }

    @Test
    public void packNotThereDownloadsWithUpdatesThenHasPath() {
        assertEquals("", bridge.getPackPath("base"));
        bridge.requestDownloadStatus(BASE, record);
        idle();
        assertEquals(DOWNLOAD, updates);
        assertEquals(4, new File(bridge.getPackPath("base"), "b.bin").length());
    }

    @Test
    public void finishedOrFailedPackReportsOnce() {
        download();
        // The expected list holds no pending update, so a pack that has already completed is
        // reported as it stands rather than fetched again.
        bridge.requestDownloadStatus(new String[]{"base", "missing"}, record);
        idle();
        assertEquals(List.of("base 4 7/7 0", "missing 0 0/0 -2"), updates);
    }

    @Test
    public void cancelEndsDownloadWithNothingCopied() {
        bridge.requestDownloadStatus(BASE, record);
        // The download is cancelled before the looper runs, so the first file copy finds the pack
        // no longer running and copies nothing.
        bridge.cancelPacks(BASE);
        idle();
        assertEquals(List.of("base 1 0/7 0", "base 6 0/7 0"), updates);
        assertEquals("", bridge.getPackPath("base"));
    }

    @Test
    public void removedPackIsNotInstalledAgain() {
        download();
        bridge.removePack("base");
        assertEquals("", bridge.getPackPath("base"));
        bridge.queryPackStatus(BASE, recordQuery);
        idle();
        // Removal drops the copy, so the pack reads as not installed (8) with its 7 bytes still to
        // download.
        assertEquals(List.of("7 [base][8][0]"), updates);
    }

    @Test
    public void listenerHearsUpdatesUntilUnregistered() {
        Object listener = bridge.registerDownloadListener(record);
        download();
        assertEquals(DOWNLOAD, updates);
        bridge.unregisterDownloadListener(listener);
        // The pack is removed so that the second download really copies again and would give
        // updates to a listener.
        bridge.removePack("base");
        download();
        assertEquals(DOWNLOAD, updates);
    }

    @Test
    public void cellularConfirmationReportsOkAndCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // OK, then Cancel, each on a new dialog, expecting true and then false.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            bridge.showCellularDataConfirmation(activity, answers::add);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
        }
        assertEquals(List.of(true, false), answers);
    }
}
