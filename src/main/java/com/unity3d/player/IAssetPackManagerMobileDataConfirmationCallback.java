package com.unity3d.player;

/**
 * Implemented by the game engine: whether the user agreed to download over mobile data.
 */
public interface IAssetPackManagerMobileDataConfirmationCallback {
    /**
     * True only for the dialog's positive button, false for the negative.
     */
    void onMobileDataConfirmationResult(boolean accepted);
}
