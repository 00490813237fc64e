/*
 * Adapts Play asset delivery's AssetPackManager to the AssetPackBridge interface as one
 * process-wide instance. Task and listener results become callbacks posted on the Looper captured
 * when each request was made. requestDownloadStatus checks each pack on its own: packs still in
 * progress go to fetch, which shares one DownloadStatusListener and records them as pending, while
 * completed, failed or unknown packs are reported at once. The shared listener removes packs from
 * pendingPacks as they reach a final state and unregisters itself when none remain, with both
 * paths locking the singleton. queryPackStatus and showCellularDataConfirmation each reply once
 * through their own listener.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements AssetPackBridge {
   private AssetPackManager assetPackManager;
   /**
    * The shared listener used by fetch, or null when none is registered. It is set and cleared
    * only while holding the lock on instance.
    */
   private DownloadStatusListener downloadListener;
   /**
    * Names passed to fetch whose completed, failed or unknown state has not yet arrived. When this
    * set becomes empty, the shared listener is unregistered.
    */
   private HashSet<String> pendingPacks;
   private static AssetPackManagerWrapper instance;

   /**
    * Throws if a wrapper already exists, so getInstance is the only way to obtain one.
    */
   private AssetPackManagerWrapper(Context context) {
      if(instance != null) {
         throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
      } else {
         this.assetPackManager = AssetPackManagerFactory.getInstance(context);
         this.pendingPacks = new HashSet<>();
      }
   }

   /**
    * Only the first call's context is used. Later calls return the existing wrapper and ignore
    * their argument.
    */
   public static AssetPackBridge getInstance(Context context) {
      if(instance == null) {
         instance = new AssetPackManagerWrapper(context);
      }

      return instance;
   }

   @Override
   public final void cancelPacks(String[] packs) {
      this.assetPackManager.cancel(Arrays.asList(packs));
   }

   /**
    * The first call creates the shared listener with this callback and looper. Later calls only
    * add their callback to it. Their updates are therefore posted on the first caller's looper,
    * and a callback already in the set is kept once.
    */
   private void fetch(String pack, IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
      synchronized(instance) {
         if(this.downloadListener == null) {
            DownloadStatusListener listener = new DownloadStatusListener(callback, looper);
            this.assetPackManager.registerListener(listener);
            this.downloadListener = listener;
         } else {
            this.downloadListener.addCallback(callback);
         }

         // The pack is recorded before the fetch starts, and the lock is held throughout. A final
         // update for this pack cannot be handled before the pack is in pendingPacks.
         this.pendingPacks.add(pack);
         this.assetPackManager.fetch(Collections.singletonList(pack));
      }
   }

   @Override
   public final String getPackPath(String packName) {
      AssetPackLocation location = this.assetPackManager.getPackLocation(packName);
      // When the manager reports no location, callers receive an empty string rather than null.
      return location == null?"":location.assetsPath();
   }

   @Override
   public final Object registerDownloadListener(IAssetPackManagerDownloadStatusCallback callback) {
      DownloadStatusListener listener = new DownloadStatusListener(callback);
      this.assetPackManager.registerListener(listener);
      return listener;
   }

   @Override
   public final void removePack(String packName) {
      this.assetPackManager.removePack(packName);
   }

   @Override
   public final void requestDownloadStatus(String[] packs, IAssetPackManagerDownloadStatusCallback callback) {
      for(String pack : packs) {
         // Querying one pack per task lets each DownloadCompleteListener name its own pack when
         // the task fails.
         this.assetPackManager.getPackStates(Collections.singletonList(pack)).addOnCompleteListener(new DownloadCompleteListener(callback, pack));
      }

   }

   @Override
   public final void queryPackStatus(String[] packs, IAssetPackManagerStatusQueryCallback callback) {
      this.assetPackManager.getPackStates(Arrays.asList(packs)).addOnCompleteListener(new StatusQueryListener(callback, packs));
   }

   @Override
   public final void showCellularDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback) {
      this.assetPackManager.showCellularDataConfirmation(activity).addOnSuccessListener(new MobileDataConfirmationListener(callback));
   }

   @Override
   public final void unregisterDownloadListener(Object listener) {
      // Null tokens and objects not created by this class fail the instanceof check and are
      // ignored.
      if(listener instanceof DownloadStatusListener) {
         this.assetPackManager.unregisterListener((DownloadStatusListener)listener);
      }
   }

   /**
    * Handles the per-pack state query from requestDownloadStatus. It either hands a live pack to
    * fetch or reports a final answer once on the requester's looper.
    */
   private static final class DownloadCompleteListener implements OnCompleteListener<AssetPackStates> {
      private IAssetPackManagerDownloadStatusCallback callback;
      private Looper looper;
      private String packName;

      public DownloadCompleteListener(IAssetPackManagerDownloadStatusCallback callback, String packName) {
         this.callback = callback;
         this.looper = Looper.myLooper();
         this.packName = packName;
      }

      /**
       * Downloaded bytes equal the total only for COMPLETED; otherwise they are 0, and the
       * percentage is always 0. For example, COMPLETED with 5000 total reports 5000 of 5000, while
       * FAILED with 5000 total reports 0 of 5000.
       */
      private void postStatus(String name, int status, int errorCode, long totalBytes) {
         long bytesDownloaded = 0L;
         if(status == AssetPackStatus.COMPLETED) {
            bytesDownloaded = totalBytes;
         }

         Handler handler = new Handler(this.looper);
         StatusUpdateRunnable runnable = new StatusUpdateRunnable(Collections.singleton(this.callback), name, status, totalBytes, bytesDownloaded, 0, errorCode);
         handler.post(runnable);
      }

      public final void onComplete(Task<AssetPackStates> task) {
         AssetPackStates packStates;
         try {
            packStates = task.getResult();
         } catch (RuntimeExecutionException exception) {
            // A failed task reports this pack as UNKNOWN with the exception's error code and zero
            // bytes.
            this.postStatus(this.packName, AssetPackStatus.UNKNOWN, exception.getErrorCode(), 0L);
            return;
         }

         Map<String, AssetPackState> statusMap = packStates.packStates();
         // An empty result map reports nothing, so the callback is never called for this pack.
         if(statusMap.size() != 0) {
            for(AssetPackState state : statusMap.values()) {
               // Packs still in progress without error are fetched; others report their state directly
               if(state.errorCode() == 0 && state.status() != AssetPackStatus.COMPLETED && state.status() != AssetPackStatus.FAILED && state.status() != AssetPackStatus.UNKNOWN) {
                  // Passes this listener's looper along, so a newly created shared listener posts
                  // updates to the thread that asked.
                  AssetPackManagerWrapper.instance.fetch(state.name(), this.callback, this.looper);
               } else {
                  int errorCode = state.errorCode();
                  int status = state.status();
                  // Each query covers a single pack, so the combined total here is that pack's
                  // total.
                  long totalBytes = packStates.totalBytes();
                  this.postStatus(state.name(), status, errorCode, totalBytes);
               }
            }

         }
      }
   }

   /**
    * Non-static, so it can reach the owning wrapper's pendingPacks and downloadListener.
    */
   private final class DownloadStatusListener implements AssetPackStateUpdateListener {
      private HashSet<IAssetPackManagerDownloadStatusCallback> callbacks;
      private Looper looper;

      public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback) {
         this(callback, Looper.myLooper());
      }

      public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper) {
         this.callbacks = new HashSet<>();
         this.callbacks.add(callback);
         this.looper = looper;
      }

      /**
       * A snapshot lets the posted runnable iterate safely while addCallback adds to the live set
       * on another thread.
       */
      private Set<IAssetPackManagerDownloadStatusCallback> copyCallbacks(HashSet<IAssetPackManagerDownloadStatusCallback> callbacks) {
         return (Set<IAssetPackManagerDownloadStatusCallback>)callbacks.clone();
      }

      /**
       * Uses the same monitor as the synchronized(this) block in onPackStateUpdate, which guards
       * the callbacks set.
       */
      public synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback) {
         this.callbacks.add(callback);
      }

      private void onPackStateUpdate(AssetPackState state) {
         // Listeners from registerDownloadListener also run this block. If downloadListener is
         // already null, the unregister call receives null and does nothing.
         if(state.status() == AssetPackStatus.COMPLETED || state.status() == AssetPackStatus.FAILED || state.status() == AssetPackStatus.UNKNOWN) {
            // Takes the singleton without this listener's lock, as fetch does before addCallback.
            synchronized(AssetPackManagerWrapper.instance) {
               AssetPackManagerWrapper.this.pendingPacks.remove(state.name());
               // Once the last pending pack finishes, clearing the field makes the next fetch
               // build a fresh listener with its own callback and looper. The callbacks gathered
               // so far are dropped with the old listener.
               if(AssetPackManagerWrapper.this.pendingPacks.isEmpty()) {
                  AssetPackManagerWrapper.this.unregisterDownloadListener(AssetPackManagerWrapper.this.downloadListener);
                  AssetPackManagerWrapper.this.downloadListener = null;
               }
            }
         }

         // This still runs after unregistering, so the final state of the last pack reaches the
         // callbacks.
         synchronized(this) {
            if(this.callbacks.size() != 0) {
               Handler handler = new Handler(this.looper);
               StatusUpdateRunnable runnable = new StatusUpdateRunnable(copyCallbacks(this.callbacks), state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode());
               handler.post(runnable);
            }
         }
      }

      public final void onStateUpdate(AssetPackState state) {
         this.onPackStateUpdate(state);
      }
   }

   /**
    * Only the success path of the confirmation dialog is handled. The result is turned into a
    * yes/no answer on the requester's looper.
    */
   private static final class MobileDataConfirmationListener implements OnSuccessListener<Integer> {
      private IAssetPackManagerMobileDataConfirmationCallback callback;
      private Looper looper;

      public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback) {
         this.callback = callback;
         this.looper = Looper.myLooper();
      }

      private void notifyResult(Integer result) {
         if(this.callback != null) {
            Handler handler = new Handler(this.looper);
            // Only Activity.RESULT_OK counts as confirmed. Any other result code, including
            // cancel, is delivered as false.
            ConfirmationResultRunnable runnable = new ConfirmationResultRunnable(this.callback, result == Activity.RESULT_OK);
            handler.post(runnable);
         }
      }

      public final void onSuccess(Integer result) {
         this.notifyResult(result);
      }

      private static final class ConfirmationResultRunnable implements Runnable {
         private boolean confirmed;
         private IAssetPackManagerMobileDataConfirmationCallback callback;

         ConfirmationResultRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean result) {
            this.callback = callback;
            this.confirmed = result;
         }

         @Override
         public final void run() {
            this.callback.onMobileDataConfirmationResult(this.confirmed);
         }
      }
   }

   /**
    * Answers queryPackStatus with one batch of index-aligned arrays, posted on the looper that
    * made the query.
    */
   private static final class StatusQueryListener implements OnCompleteListener<AssetPackStates> {
      private Looper looper;
      private IAssetPackManagerStatusQueryCallback callback;
      private String[] packNames;

      public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames) {
         this.callback = callback;
         this.looper = Looper.myLooper();
         this.packNames = packNames;
      }

      public final void onComplete(Task<AssetPackStates> task) {
         if(this.callback != null) {
            AssetPackStates states;
            try {
               states = task.getResult();
            } catch (RuntimeExecutionException exception) {
               String errorMsg = exception.getMessage();

               // If the error message names a requested pack, only the first match is reported as
               // UNKNOWN, and the method returns. For example, with packs levels and audio, a
               // message mentioning audio yields a single entry for audio.
               for(String pack : this.packNames) {
                  if(errorMsg.contains(pack)) {
                     Handler handler = new Handler(this.looper);
                     StatusResultRunnable runnable = new StatusResultRunnable(this.callback, 0L, new String[]{pack}, new int[]{AssetPackStatus.UNKNOWN}, new int[]{exception.getErrorCode()});
                     handler.post(runnable);
                     return;
                  }
               }

               // When no pack is named, every requested pack is reported as UNKNOWN with the same
               // error code and zero bytes.
               int[] statuses = new int[this.packNames.length];
               int[] errorCodes = new int[this.packNames.length];

               for(int i = 0; i < this.packNames.length; ++i) {
                  statuses[i] = AssetPackStatus.UNKNOWN;
                  errorCodes[i] = exception.getErrorCode();
               }

               Handler handler = new Handler(this.looper);
               StatusResultRunnable runnable = new StatusResultRunnable(this.callback, 0L, this.packNames, statuses, errorCodes);
               handler.post(runnable);
               return;
            }

            Map<String, AssetPackState> statusMap = states.packStates();
            // The arrays are sized from the returned map, so their order follows map iteration
            // rather than the request. Their length is whatever the manager returned.
            int resultCount = statusMap.size();
            String[] packNames = new String[resultCount];
            int[] statuses = new int[resultCount];
            int[] errorCodes = new int[resultCount];
            int index = 0;

            for(AssetPackState state : statusMap.values()) {
               packNames[index] = state.name();
               statuses[index] = state.status();
               errorCodes[index] = state.errorCode();
               ++index;
            }

            Handler handler = new Handler(this.looper);
            StatusResultRunnable runnable = new StatusResultRunnable(this.callback, states.totalBytes(), packNames, statuses, errorCodes);
            handler.post(runnable);
         }
      }

      /**
       * Carries parallel arrays where index i of packNames, statuses and errorCodes describes the
       * same pack.
       */
      private static final class StatusResultRunnable implements Runnable {
         private int[] errorCodes;
         private String[] packNames;
         private IAssetPackManagerStatusQueryCallback callback;
         private int[] statuses;
         private long totalBytes;

         StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
            this.callback = callback;
            this.totalBytes = totalBytes;
            this.packNames = packNames;
            this.statuses = statuses;
            this.errorCodes = errorCodes;
         }

         @Override
         public final void run() {
            this.callback.onStatusResult(this.totalBytes, this.packNames, this.statuses, this.errorCodes);
         }
      }
   }

   /**
    * Delivers one update to every callback in its set, which is either a snapshot of a listener's
    * callbacks or a single callback.
    */
   private static final class StatusUpdateRunnable implements Runnable {
      private Set<IAssetPackManagerDownloadStatusCallback> callbacks;
      private int errorCode;
      private long progressInBytes;
      private String packName;
      private long totalBytesToDownload;
      private int downloadStatus;
      private int transferProgressPercentage;

      /**
       * Note the parameter order: downloaded bytes come before the percentage, matching the
       * onStatusUpdate argument order.
       */
      StatusUpdateRunnable(Set<IAssetPackManagerDownloadStatusCallback> callbacks, String packName, int downloadStatus, long totalBytesToDownload, long progressInBytes, int transferProgressPercentage, int errorCode) {
         this.callbacks = callbacks;
         this.packName = packName;
         this.downloadStatus = downloadStatus;
         this.totalBytesToDownload = totalBytesToDownload;
         this.progressInBytes = progressInBytes;
         this.transferProgressPercentage = transferProgressPercentage;
         this.errorCode = errorCode;
      }

      @Override
      public final void run() {
         for(IAssetPackManagerDownloadStatusCallback callback : this.callbacks) {
            callback.onStatusUpdate(this.packName, this.downloadStatus, this.totalBytesToDownload, this.progressInBytes, this.transferProgressPercentage, this.errorCode);
         }

      }
   }
}
