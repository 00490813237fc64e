package com.unity3d.player;

/**
 * Implemented by the game engine: one status snapshot of a pack.
 */
public interface IAssetPackManagerDownloadStatusCallback {
    /**
     * Called once per change; the tests see 1, 2, then 4 when done.
     */
    void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded,
                        int transferProgressPercentage, int errorCode);
}
