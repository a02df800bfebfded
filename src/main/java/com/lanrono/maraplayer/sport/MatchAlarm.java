package com.lanrono.maraplayer.sport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.notification.AlarmCompatLegacy;

import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.record.PlatformCompat;

/**
 * MatchAlarm - a single alarm that, at the match start, opens the match's
 * channel for playback (see {@link MatchAlarmReceiver}).
 *
 * Only one alarm exists at a time: each {@link #schedule} replaces the previous
 * one and {@link #cancel} removes it. The alarm is also stored in Prefs so it
 * can be read back and rescheduled.
 */
public final class MatchAlarm {

    public static class Info {
        public long   at;          // alarm time, epoch ms
        public long   profileId;
        public String key = "";    // match dedup key
        public String title = "";
        public String channelId = "";
        public String channelName = "";
    }

    /**
     * The fixed request code and the identical intent make getBroadcast return the same
     * PendingIntent each time, so a new alarm replaces the old one and cancel() matches it.
     */
    private static final int REQUEST = 7711;   // single PendingIntent -> replaces the previous

    private MatchAlarm() {}

    /** Set the alarm to the given match start (replaces any previous one). */
    public static void schedule(Context c, long at, long profileId, String key,
                                String title, String channelId, String channelName) {
        // This also clears Prefs, which are written again just below.
        cancel(c);
        // The alarm fires at least 5 s from now. For example, a start two minutes ago fires at now
        // + 5000 ms.
        long earliest = System.currentTimeMillis() + 5000;
        if (at < earliest) at = earliest; // a start in the past fires shortly after
        Prefs.setMatchAlarm(at, profileId, key, title, channelId, channelName);
        alarm(c, at);
    }

    /** Cancel the alarm (remove it from AlarmManager + clear it from Prefs). */
    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(c));
        Prefs.clearMatchAlarm();
    }

    /** Saved alarm, or null if there is none or it has no channel. */
    public static Info get() {
        Info i = new Info();
        i.at = Prefs.matchAlarmAt();
        // An alarm time of 0 or less marks an empty slot.
        if (i.at <= 0) return null;
        i.profileId   = Prefs.matchAlarmProfile();
        i.key         = Prefs.matchAlarmKey();
        i.title       = Prefs.matchAlarmTitle();
        i.channelId   = Prefs.matchAlarmChannel();
        i.channelName = Prefs.matchAlarmChannelName();
        // An alarm without a channel counts as no alarm, because there is nothing to play.
        if (i.channelId == null || i.channelId.isEmpty()) return null;
        return i;
    }

    /** Is this match the one with that alarm key? */
    public static boolean isFor(String key) {
        Info i = get();
        return i != null && key != null && key.equals(i.key);
    }

    // Re-arms the saved alarm, or clears it if it is due within a second.
    public static void reschedule(Context c) {
        Info i = get();
        if (i == null) return;
        // An alarm that is already due or past is dropped, not re-armed, so it never fires late.
        if (i.at <= System.currentTimeMillis() + 1000) Prefs.clearMatchAlarm();
        else alarm(c, i.at);
    }

    private static PendingIntent pending(Context c) {
        Intent intent = new Intent(c, MatchAlarmReceiver.class).setAction(MatchAlarmReceiver.ACTION);
        // FLAG_IMMUTABLE is only available from API 23; below that the flags are
        // FLAG_UPDATE_CURRENT alone.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(c, REQUEST, intent, flags);
    }

    private static void alarm(Context c, long at) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Without AlarmManager nothing is armed, but the Prefs entry written by schedule() stays.
        if (am == null) return;
        PendingIntent pi = pending(c);
        // Exact and allowed while idle from 23, exact from 19, plain set() below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlatformCompat.scheduleExactAlarm(am, at, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmCompatLegacy.setExact(am, at, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }
}
