package com.unity3d.player;

/**
 * Implemented by the game engine: the answer to a status query, arrays lined up by index.
 */
public interface IAssetPackManagerStatusQueryCallback {
    /**
     * On failure the tests see total 0 and only the failing pack.
     */
    void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
