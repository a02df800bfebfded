package com.lanrono.maraplayer.sport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.notification.AlarmCompatLegacy;

import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.record.PlatformCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MatchReminder - stored match reminders.
 *
 * Several reminders may be active at once (unlike the single slot of
 * {@link MatchAlarm}). Each one fires a {@link MatchReminderReceiver} broadcast
 * at the match start minus its lead minutes. Reminders are kept in Prefs as
 * SEP-separated strings.
 */
public final class MatchReminder {

    private static final String SEP = "\u0001";

    // Lead times in minutes before the start.
    public static final int LEAD_START = 0;
    public static final int LEAD_TEN   = 10;

    public static class Item {
        public String key = "";   // match dedup key
        public long   at;          // alarm time, epoch ms
        public int    lead;        // minutes before the start (0 = at the start)
        public String title = "";
        public String channelId = "";    // empty = no channel
        public String channelName = "";
    }

    private MatchReminder() {}

    // ---- public API ------------------------------------------------------
    /** Is there a pending reminder for {@code key}? */
    public static boolean isFor(String key) { return leadFor(key) >= 0; }

    /** Schedule a reminder for {@code key} without channel information. */
    public static void schedule(Context c, String key, String title, long startTime, int lead) {
        schedule(c, key, title, startTime, lead, "", "");
    }

    /**
     * Schedule a reminder {@code lead} minutes before {@code startTime}, replacing
     * any previous reminder with the same {@code key}.
     */
    public static void schedule(Context c, String key, String title, long startTime, int lead, String channelId, String channelName) {
        if (c == null || key == null || key.isEmpty()) return;
        cancel(c, key); // dedup same-match
        long at = startTime - lead * 60 * 1000L;
        long now = System.currentTimeMillis();
        if (at <= now + 3000) at = now + 3000; // a time in the past fires shortly after
        Set<String> items = Prefs.matchReminders();
        items.add(serialize(key, title, at, lead, channelId, channelName));
        Prefs.setMatchReminders(items);
        alarm(c, key, at, title, lead, channelId, channelName);
    }

    /** Remove the reminder for {@code key} and cancel its alarm. */
    public static void cancel(Context c, String key) {
        if (c == null || key == null) return;
        Set<String> next = new HashSet<>();
        for (String s : Prefs.matchReminders()) {
            Item it = parse(s);
            if (it != null && key.equals(it.key)) continue;
            next.add(s);
        }
        Prefs.setMatchReminders(next);
        cancelAlarm(c, key);
    }

    /** Remove a reminder that has fired from the stored list. */
    public static void done(Context c, String key) {
        if (key == null) return;
        Set<String> next = new HashSet<>();
        for (String s : Prefs.matchReminders()) {
            Item it = parse(s);
            if (it == null || !key.equals(it.key)) next.add(s);
        }
        Prefs.setMatchReminders(next);
    }

    /** The lead of the pending reminder for {@code key}, or -1 if there is none. */
    public static int leadFor(String key) {
        if (key == null) return -1;
        for (Item it : all()) if (key.equals(it.key)) return it.lead;
        return -1;
    }

    /** All reminders still in the future. */
    public static List<Item> all() {
        List<Item> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String s : Prefs.matchReminders()) {
            Item it = parse(s);
            if (it != null && it.at > now) out.add(it);
        }
        return out;
    }

    /** Re-arm all future reminders and drop the past ones. */
    public static void rescheduleAll(Context c) {
        Set<String> keep = new HashSet<>();
        long now = System.currentTimeMillis();
        for (String s : Prefs.matchReminders()) {
            Item it = parse(s);
            if (it == null || it.at <= now) continue;
            keep.add(s);
            alarm(c, it.key, it.at, it.title, it.lead, it.channelId, it.channelName);
        }
        Prefs.setMatchReminders(keep);
    }

    // ---- internals ---------------------------------------------------------
    private static String serialize(String key, String title, long at, int lead) {
        return serialize(key, title, at, lead, "", "");
    }

    private static String serialize(String key, String title, long at, int lead, String channelId, String channelName) {
        return key + SEP + at + SEP + lead + SEP
                + (title == null ? "" : title.replace(SEP, " ")) + SEP
                + (channelId == null ? "" : channelId.replace(SEP, " ")) + SEP
                + (channelName == null ? "" : channelName.replace(SEP, " "));
    }

    private static Item parse(String s) {
        if (s == null) return null;
        String[] p = s.split(SEP, 6);
        if (p.length < 4) return null;
        try {
            Item it = new Item();
            it.key = p[0];
            it.at = Long.parseLong(p[1]);
            it.lead = Integer.parseInt(p[2]);
            it.title = p[3];
            if (p.length > 4) it.channelId = p[4];
            if (p.length > 5) it.channelName = p[5];
            return it.key.isEmpty() ? null : it;
        } catch (Exception e) { return null; }
    }

    private static PendingIntent pending(Context c, String key, String title,
                                         int lead, String channelId, String channelName) {
        Intent i = new Intent(c, MatchReminderReceiver.class)
                .setAction(MatchReminderReceiver.ACTION)
                .putExtra(MatchReminderReceiver.EXTRA_KEY, key)
                .putExtra(MatchReminderReceiver.EXTRA_TITLE, title == null ? "" : title)
                .putExtra(MatchReminderReceiver.EXTRA_LEAD, lead)
                .putExtra(MatchReminderReceiver.EXTRA_CHANNEL_ID, channelId == null ? "" : channelId)
                .putExtra(MatchReminderReceiver.EXTRA_CHANNEL_NAME, channelName == null ? "" : channelName);
        // request code per match key, so the PendingIntents of different matches do not collide.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(c, key.hashCode(), i, flags);
    }

    private static void alarm(Context c, String key, long at, String title, int lead) {
        alarm(c, key, at, title, lead, "", "");
    }

    private static void alarm(Context c, String key, long at,
                              String title, int lead, String channelId, String channelName) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pending(c, key, title, lead, channelId, channelName);
        // Exact and allowed while idle from 23, exact from 19, plain set() below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PlatformCompat.scheduleExactAlarm(am, at, pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmCompatLegacy.setExact(am, at, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    private static void cancelAlarm(Context c, String key) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(pending(c, key, "", 0, "", "")); // extras are not part of the PendingIntent identity.
    }
}
