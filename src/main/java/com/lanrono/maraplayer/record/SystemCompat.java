package com.lanrono.maraplayer.record;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * SystemCompat - thin static wrappers around API 26 platform calls.
 */
public abstract class SystemCompat {

    /** Register a receiver that does not receive broadcasts from other applications. */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Returns the current sticky broadcast matching the filter, or null if there is none.
        return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** JobScheduler's storage-low gate. */
    public static void requireStorageNotLow(JobInfo.Builder builder) {
        builder.setRequiresStorageNotLow(true);
    }

    /** Start a foreground service. */
    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // The started service must call startForeground soon after starting, or the system stops
        // it.
        context.startForegroundService(intent);
    }

    /** Release a focus request. */
    public static void abandonAudioFocus(AudioManager manager, AudioFocusRequest request) {
        // Pass the same request that was given to requestAudioFocus.
        manager.abandonAudioFocusRequest(request);
    }
}
