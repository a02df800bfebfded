/*
 * Starts playback of a saved movie or episode position straight from a URI, logging into the right
 * profile first when needed, then finishes. Query parameters fill a Db.Resume; a missing item id
 * or a type other than movie or episode ends the activity at once. If there is no session, or the
 * link names a different pid, it logs into that profile, or the last-used one, in the background
 * through Async, stores the new session, and only then calls Play.playResume. When no profile is
 * found or login fails, it opens ProfilesActivity instead.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Source;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.data.XtreamApi;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;

/**
 * Deep link that resumes a movie or episode: query parameters {@code type}
 * (1 or 3), {@code id}, {@code ext} and {@code pos} (resume position), plus a
 * target {@code pid} and display metadata. Logs into the profile if needed and
 * launches playback; no UI of its own.
 */
public class DeepLinkActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri d = getIntent().getData();
        if (d == null) { finish(); return; }
        Db.Resume r = new Db.Resume();
        r.type = XtreamApi.toInt(d.getQueryParameter("type"));
        // Text parameters go through nz, so absent ones are "" rather than null and the isEmpty
        // check below cannot throw.
        r.itemId = nz(d.getQueryParameter("id"));
        r.ext = nz(d.getQueryParameter("ext"));
        r.position = XtreamApi.toLong(d.getQueryParameter("pos"));
        r.name = nz(d.getQueryParameter("name"));
        r.subtitle = nz(d.getQueryParameter("sub"));
        r.icon = nz(d.getQueryParameter("icon"));
        r.seriesId = nz(d.getQueryParameter("sid"));
        r.seriesName = nz(d.getQueryParameter("sname"));
        if (r.itemId.isEmpty() || (r.type != Models.MOVIE && r.type != Models.EPISODE)) {
            finish();
            return;
        }
        final long pid = XtreamApi.toLong(d.getQueryParameter("pid"));
        // A pid of 0 or less keeps the current session; only a positive pid that differs from the
        // active one forces a profile switch.
        if (!Repo.hasSession() || (pid > 0 && pid != Repo.pid())) {
            Models.Profile profile = Db.get().profile(pid);
            // Falls back to the last-used profile when the linked pid has no stored profile.
            if (profile == null) profile = Db.get().profile(Prefs.lastProfile());
            if (profile == null) {
                startActivity(new Intent(this, ProfilesActivity.class));
                finish();
                return;
            }
            final Models.Profile prof = profile;
            Async.run(this, new Async.Task<Models.Account>() {
                @Override
                public Models.Account run() throws IOException {
                    Source src = Sources.create(prof);
                    Models.Account a = src.login();
                    Repo.setSession(prof, a, src);
                    Db.get().touchProfile(prof.id);
                    Prefs.setLastProfile(prof.id);
                    return a;
                }
            }, new Async.Callback<Models.Account>() {
                @Override
                public void on(Models.Account account) {
                    // Playback starts only after login succeeds, and the activity finishes right
                    // after handing off.
                    Play.playResume(DeepLinkActivity.this, r);
                    finish();
                }
            }, new Async.Callback<Exception>() {
                @Override
                public void on(Exception e) {
                    // Shows the login error in a toast and sends the user to the profile picker
                    // instead of playing.
                    Ui.toast(DeepLinkActivity.this, "Bağlantı başarısız: " + Ui.err(e));
                    startActivity(new Intent(DeepLinkActivity.this, ProfilesActivity.class));
                    finish();
                }
            });
            return;
        }
        // The session already matches, so playback starts with no login.
        Play.playResume(this, r);
        finish();
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
