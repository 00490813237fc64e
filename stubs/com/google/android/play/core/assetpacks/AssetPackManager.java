/*
 * Stand-in for the Play Store's asset pack manager, which no registry here serves. The packs on
 * offer are the sub-folders of the folder that the system property assetpacks.store names; a
 * download copies a pack's files, one a turn of the main looper, into the app's files folder.
 * Listeners hear each change on the main thread.
 */
package com.google.android.play.core.assetpacks;

import static com.google.android.play.core.assetpacks.AssetPackStatus.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A concrete class here, while Play Core declares AssetPackManager as an interface.
 */
public class AssetPackManager {
    static final int NO_ERROR = 0;
    static final int PACK_UNAVAILABLE = -2;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    /** The last state of each pack fetched here. */
    private final Map<String, AssetPackState> states = new HashMap<>();

    AssetPackManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private static File storeFolder(String pack) {
        return new File(System.getProperty("assetpacks.store", "assetpacks"), pack);
    }

    private File copyFolder(String pack) {
        return new File(context.getFilesDir(), "assetpacks/" + pack);
    }

    private static List<Path> files(File folder) {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long size(List<Path> files) {
        return files.stream().mapToLong(path -> path.toFile().length()).sum();
    }

    private static boolean running(AssetPackState state) {
        return state != null && (state.status() == PENDING || state.status() == DOWNLOADING);
    }

    /** The pack's state now, or null when the store lacks it and no copy is here. */
    private synchronized AssetPackState state(String pack) {
        if (states.containsKey(pack)) {
            return states.get(pack);
        }
        boolean copied = copyFolder(pack).isDirectory();
        if (!copied && !storeFolder(pack).isDirectory()) {
            return null;
        }
        long size = size(files(copied ? copyFolder(pack) : storeFolder(pack)));
        return new AssetPackState(pack, copied ? COMPLETED : NOT_INSTALLED, NO_ERROR, copied ? size : 0, size);
    }

    private void update(String pack, int status, int errorCode, long bytesDownloaded, long totalBytes) {
        AssetPackState state = new AssetPackState(pack, status, errorCode, bytesDownloaded, totalBytes);
        states.put(pack, state);
        mainHandler.post(() -> {
            List<AssetPackStateUpdateListener> current;
            synchronized (this) {
                current = new ArrayList<>(listeners);
            }
            for (AssetPackStateUpdateListener listener : current) {
                listener.onStateUpdate(state);
            }
        });
    }

    public synchronized void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Fails with PACK_UNAVAILABLE, the message naming the pack, when the store lacks a pack. */
    public Task<AssetPackStates> getPackStates(List<String> packs) {
        Task<AssetPackStates> task = new Task<>();
        Map<String, AssetPackState> result = new HashMap<>();
        long totalBytes = 0;
        for (String pack : packs) {
            AssetPackState state = state(pack);
            if (state == null) {
                task.complete(null, new RuntimeExecutionException(pack, PACK_UNAVAILABLE));
                return task;
            }
            result.put(pack, state);
            totalBytes += state.totalBytesToDownload();
        }
        task.complete(new AssetPackStates(result, totalBytes), null);
        return task;
    }

    /**
     * Returns nothing here, while the Play Core fetch returns a Task of AssetPackStates; in this
     * stub, progress reaches callers only through listeners.
     */
    public synchronized void fetch(List<String> packs) {
        for (String pack : packs) {
            if (!storeFolder(pack).isDirectory()) {
                update(pack, FAILED, PACK_UNAVAILABLE, 0, 0);
            } else if (!running(states.get(pack))) {
                List<Path> files = files(storeFolder(pack));
                update(pack, PENDING, NO_ERROR, 0, size(files));
                mainHandler.post(() -> copy(pack, files, 0, 0));
            }
        }
    }

    /** Copies one file, then posts the next, until done or cancelled. */
    private synchronized void copy(String pack, List<Path> files, int next, long bytesDownloaded) {
        AssetPackState state = states.get(pack);
        if (!running(state)) {
            return;
        }
        long totalBytes = state.totalBytesToDownload();
        if (next == files.size()) {
            update(pack, COMPLETED, NO_ERROR, totalBytes, totalBytes);
            return;
        }
        Path from = files.get(next);
        Path to = copyFolder(pack).toPath().resolve(storeFolder(pack).toPath().relativize(from));
        try {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long downloaded = bytesDownloaded + from.toFile().length();
        update(pack, DOWNLOADING, NO_ERROR, downloaded, totalBytes);
        mainHandler.post(() -> copy(pack, files, next + 1, downloaded));
    }

    /**
     * Returns nothing here, while the Play Core cancel returns the resulting AssetPackStates.
     */
    public synchronized void cancel(List<String> packs) {
        for (String pack : packs) {
            AssetPackState state = states.get(pack);
            if (running(state)) {
                delete(copyFolder(pack));
                update(pack, CANCELED, NO_ERROR, 0, state.totalBytesToDownload());
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public AssetPackLocation getPackLocation(String pack) {
        AssetPackState state = state(pack);
        return state != null && state.status() == COMPLETED ? new AssetPackLocation(copyFolder(pack).getPath()) : null;
    }

    /**
     * Finishes at once and returns nothing here, while the Play Core removePack returns a Task.
     */
    public synchronized void removePack(String pack) {
        delete(copyFolder(pack));
        states.remove(pack);
    }

    /** OK gives Activity.RESULT_OK (-1), Cancel gives RESULT_CANCELED (0). */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download over mobile data?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> task.complete(Activity.RESULT_OK, null))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> task.complete(Activity.RESULT_CANCELED, null))
                .setCancelable(false)
                .show();
        return task;
    }
}
