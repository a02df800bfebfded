package com.lanrono.maraplayer.sport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.PendingPlay;
import com.lanrono.maraplayer.ui.Play;
import com.lanrono.maraplayer.ui.SplashActivity;
import com.lanrono.maraplayer.util.Ui;

/**
 * MatchAlarmReceiver - fires at the match alarm and opens the channel.
 *
 * If the alarm's profile is the active session, playback starts right away via
 * {@link Play#playLiveById}; otherwise the channel is stored in {@link PendingPlay}
 * and {@link SplashActivity} is opened.
 */
public class MatchAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.lanrono.maraplayer.MATCH_ALARM";

    @Override public void onReceive(Context c, Intent intent) {
        MatchAlarm.Info info = MatchAlarm.get();
        // get() must run before cancel(), because cancel() clears the Prefs this info is read
        // from.
        MatchAlarm.cancel(c); // one-shot: the alarm is cleared whatever happens below
        if (info == null) return;

        try {
            // The match title is preferred; the channel name is used only when the title is empty.
            String chName = info.title.isEmpty() ? info.channelName : info.title;
            // A failing toast must not stop playback below.
            Ui.toast(c, c.getString(R.string.sports_timer_started_x, chName));
        } catch (Exception ignored) {}

        // Playing directly requires an active session for the same profile the alarm was set
        // under.
        boolean openNow = Repo.hasSession() && Repo.pid() == info.profileId;
        if (openNow) {
            // same profile already active -> straight to playback.
            Play.playLiveById(c, info.channelId, info.channelName);
        } else {
            // other profile or no session -> the splash picks up PendingPlay.
            PendingPlay.set(info.profileId, info.channelId, info.channelName, info.title);
            // NEW_TASK is needed to start an activity from a receiver context.
            Intent splash = new Intent(c, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try { c.startActivity(splash); } catch (Exception ignored) {}
        }
    }
}
