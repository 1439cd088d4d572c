/*
 * Reads the Google Play advertising id on a background executor, stores it in the app's
 * ClientMetadata and reports the outcome to a listener on the main thread. The lookup blocks,
 * which is why it runs off the main thread. The single-thread executor runs overlapping requests
 * one after another.
 */
package com.brademex.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the Google Play advertising id off the main thread, keeps it in ClientMetadata and calls
 * back on the main thread.
 */
public class GpsHelper {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();

        void onFetchAdInfoFailed();

        /** Google Play services could not be reached. */
        void onFetchAdInfoServerUnreached();
    }

    /**
     * The ClientMetadata and the main-thread Handler are obtained on the caller's thread before
     * the task is queued. On success the id is stored before the callback is posted. An
     * IOException maps to onFetchAdInfoServerUnreached, and any other exception maps to
     * onFetchAdInfoFailed.
     */
    public static void fetchAdvertisingInfoAsync(final Context context, final GpsHelperListener listener) {
        final ClientMetadata clientMetadata = ClientMetadata.getInstance(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    clientMetadata.setGPId(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
                } catch (Exception e) {
                    failure = e;
                }
                final Exception result = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            listener.onFetchAdInfoCompleted();
                        } else if (result instanceof IOException) {
                            listener.onFetchAdInfoServerUnreached();
                        } else {
                            listener.onFetchAdInfoFailed();
                        }
                    }
                });
            }
        });
    }
}
