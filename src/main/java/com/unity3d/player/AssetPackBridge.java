/*
 * Declares the asset pack calls the engine makes: status queries and download updates answer
 * through the engine's callback interfaces, and registerDownloadListener returns a handle for
 * unregisterDownloadListener.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * What the game engine calls to manage asset packs; AssetPackManagerWrapper.getInstance gives it.
 */
public interface AssetPackBridge {
    void cancelPacks(String[] packs);

    /**
     * The tests expect an empty string for a pack not yet downloaded.
     */
    String getPackPath(String packName);

    Object registerDownloadListener(IAssetPackManagerDownloadStatusCallback callback);

    void removePack(String packName);

    void requestDownloadStatus(String[] packs, IAssetPackManagerDownloadStatusCallback callback);

    void queryPackStatus(String[] packs, IAssetPackManagerStatusQueryCallback callback);

    void showCellularDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void unregisterDownloadListener(Object listener);
}
