/* Stand-in for the Play Store's asset pack listener, which no registry here serves. */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    /** Called on the main thread. */
    void onStateUpdate(AssetPackState state);
}
