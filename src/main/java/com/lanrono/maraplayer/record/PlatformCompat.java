package com.lanrono.maraplayer.record;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaDrm;

import java.nio.ByteBuffer;

/**
 * Thin static wrappers around API 23 platform calls.
 */
public abstract class PlatformCompat {

    /** Runtime READ_EXTERNAL_STORAGE grant state. */
    public static int hasStoragePermission(Activity activity) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED as an int, not a boolean,
        // so callers must compare against PERMISSION_GRANTED.
        return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Non-blocking PCM write with a timestamp. */
    public static int writeAudio(AudioTrack track, ByteBuffer buffer, int sizeInBytes, long timestamp) {
        // WRITE_NON_BLOCKING returns the bytes actually written, which may be fewer than
        // sizeInBytes or 0 when the track is full; the caller must resubmit the rest.
        return track.write(buffer, sizeInBytes, AudioTrack.WRITE_NON_BLOCKING, timestamp);
    }

    /** Route an AudioTrack to a specific output device; null restores the default routing. */
    public static void setPreferredDevice(AudioTrack track, AudioDeviceInfo device) {
        track.setPreferredDevice(device);
    }

    /** All connected output audio devices. */
    public static AudioDeviceInfo[] getOutputDevices(AudioManager manager) {
        return manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    }

    /** Requests the given permissions with request code 0. */
    public static void requestPermissions(Activity activity, String[] permissions) {
        // Every request uses code 0, so results can only be told apart by the permissions array.
        activity.requestPermissions(permissions, 0);
    }

    /** Exact wall-clock wakeup alarm that also fires while idle. */
    public static void scheduleExactAlarm(AlarmManager alarmManager, long atMillis, PendingIntent pi) {
        // RTC_WAKEUP means atMillis is wall-clock epoch time and the device is woken for it.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }

    public static void setKeyStatusListener(MediaDrm drm, final MediaDrm.OnKeyStatusChangeListener listener) {
        // The listener must be a MediaDrm.OnKeyStatusChangeListener for this call to compile.
        drm.setOnKeyStatusChangeListener(listener, null);
    }

    public static void setExpirationListener(MediaDrm drm, final MediaDrm.OnExpirationUpdateListener listener) {
        drm.setOnExpirationUpdateListener(listener, null);
    }
}
