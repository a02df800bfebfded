/*
 * Handles a fired match-reminder broadcast: it reads the key, title, lead and channel extras
 * written by MatchReminder, drops the stored reminder for that key, opens MatchReminderActivity,
 * then posts a high-importance notification. Whether the notification taps through to the reminder
 * screen or the sports list depends only on whether a non-empty channel id arrived. The key's
 * hashCode is both the notification id and the PendingIntent request code, so a newer reminder for
 * the same match replaces the earlier notification; a null key falls back to 7712 for both.
 */
package com.lanrono.maraplayer.sport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.ui.MatchReminderActivity;
import com.lanrono.maraplayer.ui.SportsActivity;

/**
 * MatchReminderReceiver - shows a fired match reminder.
 *
 * Opens {@link MatchReminderActivity} and posts a notification that leads to
 * {@link MatchReminderActivity} when the match has a channel, else to
 * {@link SportsActivity}.
 */
public class MatchReminderReceiver extends BroadcastReceiver {

    /**
     * Must match the action MatchReminder sets on its PendingIntent; onReceive returns early for
     * any other action.
     */
    public static final String ACTION = "com.lanrono.maraplayer.MATCH_REMINDER";

    /**
     * These extras are filled by MatchReminder.pending, which turns null title and channel values
     * into empty strings before sending.
     */
    public static final String EXTRA_KEY = "match_key";
    public static final String EXTRA_TITLE = "match_title";
    /** Minutes before the start; 0 = at the start. */
    public static final String EXTRA_LEAD = "match_lead";
    /** Channel id; empty = no channel. */
    public static final String EXTRA_CHANNEL_ID = "match_channel_id";
    public static final String EXTRA_CHANNEL_NAME = "match_channel_name";

    private static final String CHANNEL = "match_reminders";

    @Override public void onReceive(Context c, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        String key   = intent.getStringExtra(EXTRA_KEY);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A missing lead reads as 0, so the text falls back to the at-the-start wording.
        int lead     = intent.getIntExtra(EXTRA_LEAD, 0);
        String channelId   = intent.getStringExtra(EXTRA_CHANNEL_ID);
        String channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME);
        if (title == null || title.isEmpty()) title = c.getString(R.string.sports_guide);

        // The reminder has fired: drop it from the stored list.
        MatchReminder.done(c, key);

        // Show the reminder screen; failures here are ignored.
        try {
            // The activity is started before the notification is built, so a failed launch still
            // leaves the notification as a way in.
            c.startActivity(new Intent(c, MatchReminderActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(MatchReminderActivity.EXTRA_TITLE, title).putExtra(MatchReminderActivity.EXTRA_LEAD, lead)
                    .putExtra(MatchReminderActivity.EXTRA_CHANNEL_ID, channelId)
                    .putExtra(MatchReminderActivity.EXTRA_CHANNEL_NAME, channelName));
        } catch (Exception ignored) {}

        // Also post a notification.
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this on every fire is harmless: for an existing channel id the platform
            // keeps the importance and only updates the name and description.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    c.getString(R.string.match_reminder_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.match_reminder_channel_desc));
            nm.createNotificationChannel(ch);
        }
        // With a channel the notification opens the reminder screen, otherwise the sports list.
        Intent open;
        if (channelId != null && !channelId.isEmpty()) {
            open = new Intent(c, MatchReminderActivity.class)
                    .putExtra(MatchReminderActivity.EXTRA_TITLE, title).putExtra(MatchReminderActivity.EXTRA_LEAD, lead)
                    .putExtra(MatchReminderActivity.EXTRA_CHANNEL_ID, channelId)
                    .putExtra(MatchReminderActivity.EXTRA_CHANNEL_NAME, channelName);
        } else {
            open = new Intent(c, SportsActivity.class);
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT makes a reused request code carry this fire's extras instead of
        // stale ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(c, key == null ? 7712 : key.hashCode(), open, flags);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);
        // For example, lead 10 gives the soon text formatted with 10; lead 0 gives the now text.
        b.setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(lead > 0
                        ? c.getString(R.string.match_reminder_soon, lead)
                        : c.getString(R.string.match_reminder_now))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // Notification categories exist only from API 21, hence the separate guard.
        if (Build.VERSION.SDK_INT >= 21) b.setCategory(Notification.CATEGORY_EVENT);
        nm.notify(key == null ? 7712 : key.hashCode(), b.build());
    }
}
