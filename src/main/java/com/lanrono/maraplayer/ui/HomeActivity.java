/*
 * Main menu: binds the tiles to their screens and shows a clock, the active profile, account
 * details and refresh status. A tick runnable, started from onResume and removed in onPause,
 * updates the clock every 20 seconds. It also starts a background refresh once the static
 * lastRefresh is more than 30 minutes old. refreshInBackground logs in to the target profile on a
 * worker, stores the session in Repo, and rebinds the header on success. Profile changes arrive
 * through AppEvents while the screen is resumed, or as a pending id that onResume picks up.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.AppEvents;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Source;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.tv.TvHome;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.L;
import com.lanrono.maraplayer.util.Ui;
import com.lanrono.maraplayer.web.WebServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Ana menü: menü kutuları, saat, profil adı ve üyelik bilgisi, yenileme.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, AppEvents.Listener {

    /**
     * Also serves as the marker in onResume that onCreate ran to completion.
     */
    private TextView clock;
    private TextView refreshInfo;
    /** Son yenilemeden bu yana bu kadar süre geçerse arka planda yenile. */
    private static final long AUTO_REFRESH_MS = 30 * 60 * 1000L;
    /**
     * Static, so it is shared by every HomeActivity instance and starts at class-load time. It is
     * set when a refresh starts, not when one succeeds, so a failed refresh also waits the full 30
     * minutes (1,800,000 ms) before the next automatic try.
     */
    private static long lastRefresh = System.currentTimeMillis();
    /**
     * Prevents this instance from starting a second refresh while one is in flight; both callbacks
     * clear it.
     */
    private boolean refreshing;

    /** Periyodik: saat tick'i + otomatik arka plan yenilemesi. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Two-line clock: hours and minutes, then short weekday, day and month in the locale
            // from L.locale().
            clock.setText(new SimpleDateFormat("HH:mm\nEEE d MMM", L.locale()).format(new Date()));
            // For example, 31 minutes after lastRefresh the difference is 1,860,000 ms, which
            // exceeds 1,800,000, so the current profile is refreshed.
            if (System.currentTimeMillis() - lastRefresh > AUTO_REFRESH_MS) {
                refreshInBackground(null, false);
            }
            // Reschedules itself. onPause removes the pending post, and onResume restarts the
            // chain by calling run() directly.
            Async.MAIN.postDelayed(this, 20_000);
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if (sessionLost) return;
        setContentView(R.layout.activity_home);

        clock = v(R.id.clock);
        refreshInfo = v(R.id.refreshInfo);
        bindHeader();

        int[] ids = {R.id.tLive, R.id.tMovies, R.id.tSeries, R.id.tNew, R.id.tContinue, R.id.tFav,
                R.id.tSearch, R.id.tSports, R.id.tRec, R.id.tRefresh, R.id.tSettings, R.id.tProfiles};
        for (int id : ids) {
            View t = v(id);
            // Tiles missing from the layout are skipped instead of receiving a listener.
            if (t != null) t.setOnClickListener(this);
        }
        // Spor ve kayıt kutuları gizli
        v(R.id.tSports).setVisibility(View.GONE);
        v(R.id.tRec).setVisibility(View.GONE);

        // Gives D-pad users a starting point on the Live tile.
        v(R.id.tLive).requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clock == null) return; // session lost during onCreate
        // Runs the tick at once so the clock is correct immediately rather than after the first
        // 20-second delay.
        tick.run();
        // Registered only while resumed; changes made while paused are handled through
        // AppEvents.takePending below instead.
        AppEvents.register(this);
        // The web panel line shows the address only when an address exists and the server is
        // running; otherwise it is blank.
        String url = WebServer.address();
        ((TextView) v(R.id.webInfo)).setText(url != null && WebServer.isRunning()
                ? getString(R.string.web_panel_x, url) : "");
        // Update the Android TV home screen entries in the background.
        Async.bg(new Runnable() {
            @Override
            public void run() {
                TvHome.update(getApplicationContext());
            }
        });

        // Another profile was activated while this screen was in the background —
        // switch to it and load its data.
        long pending = AppEvents.takePending();
        // A positive pending id that differs from the active profile triggers a switch; an id
        // whose profile no longer exists in Db is ignored.
        if (pending > 0 && pending != Repo.pid()) {
            Models.Profile p = Db.get().profile(pending);
            if (p != null) refreshInBackground(p, true);
        }
        // A pending channel playback request for the active profile.
        String[] pp = PendingPlay.take(Repo.pid());
        if (pp != null) Play.playLiveById(this, pp[0], pp[1]);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent i;
        if (id == R.id.tLive) {
            startActivity(new Intent(this, LiveActivity.class));
        } else if (id == R.id.tMovies) {
            startActivity(new Intent(this, VodActivity.class).putExtra(VodActivity.EXTRA_TYPE, Models.MOVIE));
        } else if (id == R.id.tSeries) {
            startActivity(new Intent(this, VodActivity.class).putExtra(VodActivity.EXTRA_TYPE, Models.SERIES));
        } else if (id == R.id.tNew) {
            startActivity(new Intent(this, NewActivity.class));
        } else if (id == R.id.tContinue) {
            i = new Intent(this, FavoritesActivity.class);
            i.putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_CONTINUE);
            startActivity(i);
        } else if (id == R.id.tFav) {
            i = new Intent(this, FavoritesActivity.class);
            i.putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_FAV);
            startActivity(i);
        } else if (id == R.id.tSearch) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.tSports) {
            // Hidden tile; no action.
        } else if (id == R.id.tRec) {
            // Hidden tile; no action.
        } else if (id == R.id.tRefresh) {
            // A manual refresh clears in-memory images first, then logs in again to the current
            // profile.
            ImageLoader.get().clearMemory();
            refreshInBackground(null, false);
        } else if (id == R.id.tSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.tProfiles) {
            openProfiles();
        }
    }

    /** Profil ekranını 'manual' işaretiyle açar ve bu ekranı kapatır. */
    private void openProfiles() {
        Intent i = new Intent(this, ProfilesActivity.class).putExtra(ProfilesActivity.EXTRA_MANUAL, true);
        // CLEAR_TOP and finish() together keep the home screen off the back stack while the picker
        // is shown.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void bindHeader() {
        Models.Profile p = Repo.profile();
        Models.Account a = Repo.account();
        // The header keeps its previous text when there is no profile or account yet.
        if (p == null || a == null) return;
        ((TextView) v(R.id.profile)).setText(p.name);
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.expires)).append(": ");
        // A non-positive expDate means no expiry and is shown as unlimited.
        sb.append(a.expDate > 0 ? Ui.date(a.expDate) : getString(R.string.unlimited));
        if (a.expDate > 0) {
            // Kalan gün.
            long days = (a.expDate * 1000L - System.currentTimeMillis()) / 86400000L;
            if (days >= 0) sb.append(" (").append(getString(R.string.days_x, days)).append(')');
        }
        // Shows connections as active/max, for example 1/2.
        sb.append("   ").append(getString(R.string.connections)).append(": ")
          .append(a.activeConnections).append('/').append(a.maxConnections);
        if (a.trial) sb.append("   [").append(getString(R.string.trial)).append(']');
        if (!Ui.empty(a.status)) sb.append("   ").append(getString(R.string.status)).append(": ").append(a.status);
        ((TextView) v(R.id.account)).setText(sb.toString());
    }

    /** Profile yeniden giriş yapıp verileri yükler; başarılıysa başlık güncellenir, hata yalnızca küçük bir satırda görünür. */
    private void refreshInBackground(final Models.Profile profile, final boolean switching) {
        // A request that arrives while a refresh runs is dropped, including a profile switch from
        // onResume or onProfilesChanged.
        if (refreshing) return;
        final Models.Profile target = profile != null ? profile : Repo.profile();
        if (target == null) return;
        refreshing = true;
        // Stamped at the start, so the tick will not queue another automatic refresh while this
        // one is running.
        lastRefresh = System.currentTimeMillis();
        refreshInfo.setText(switching ? getString(R.string.switching_to_x, target.name) : getString(R.string.refreshing));
        Async.run(this, new Async.Task<Models.Account>() {
            @Override
            public Models.Account run() throws IOException {
                // Runs on a worker. If login throws, Repo.setSession is never reached, the
                // previous session stays, and the error callback receives the exception.
                Source src = Sources.create(target);
                Models.Account acc = src.login();
                Repo.setSession(target, acc, src);
                Db.get().touchProfile(target.id);
                Prefs.setLastProfile(target.id);
                // Kategorileri önceden yükle; hatalar yok sayılır
                try { Repo.categories(Models.LIVE); Repo.categories(Models.MOVIE); Repo.categories(Models.SERIES); } catch (Exception ignored) {}
                return acc;
            }
        }, new Async.Callback<Models.Account>() {
            @Override
            public void on(Models.Account acc) {
                // The flag is cleared before the header is rebound, so a later request can start
                // again.
                refreshing = false;
                bindHeader();
                refreshInfo.setText(getString(R.string.updated_at_x, new SimpleDateFormat("HH:mm", L.locale()).format(new Date())));
            }
        }, new Async.Callback<Exception>() {
            @Override
            public void on(Exception err) {
                refreshing = false;
                // Failure appears only in the small status line; the header keeps its last values.
                refreshInfo.setText(getString(R.string.refresh_failed_x, Ui.err(err)));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the clock chain and event delivery while the screen is not visible.
        Async.MAIN.removeCallbacks(tick);
        AppEvents.unregister(this);
    }

    /** Profil eklendi/değişti/silindi: eklenene otomatik geç ve verisini yükle. */
    @Override
    public void onProfilesChanged(long changedProfileId, boolean profileAdded) {
        // A null result means the profile was deleted.
        Models.Profile changed = Db.get().profile(changedProfileId);
        if (profileAdded && changed != null) {
            // Fresh add is the foreground activity; the pending flag must not trigger
            // a second, duplicating switch in onResume.
            AppEvents.takePending();
            Ui.toast(this, getString(R.string.web_account_added, changed.name));
            refreshInBackground(changed, true);
        } else if (changedProfileId == Repo.pid()) {
            if (changed == null) openProfiles(); // active profile deleted → picker
            else refreshInBackground(changed, false); // active profile changed → re-login
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Ana sayfadan geri: uygulamayı arka plana al.
            moveTaskToBack(true);
            // Returning true keeps Back from finishing the home screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
