/*
 * Lists the stored profiles and logs into one, then opens the home screen. A tap runs the shared
 * full login in login(), and a long press or the Menu key opens the connect, edit and delete
 * choices. When the screen is not opened manually, tryAutoLogin picks a profile and fastLogin
 * tries it quietly, retrying after delays. Profiles added from the web panel arrive through
 * AppEvents and are logged into as well. Every login path sets the loggingIn flag first, so a
 * second login cannot start while one is still running.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.BuildConfig;
import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.AppEvents;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Source;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.data.XtreamApi;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;
import com.lanrono.maraplayer.web.WebServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfilesActivity extends BaseActivity implements AppEvents.Listener {
    /**
     * When this extra is true, the silent auto-login is turned off for this instance.
     */
    public static final String EXTRA_MANUAL = "manual";

    /** Channel to open after this profile logs in. */
    public static final String EXTRA_PLAY_CHANNEL_ID = "play_channel_id";
    /**
     * Read together with EXTRA_PLAY_CHANNEL_ID and passed to PendingPlay as the channel's display
     * name.
     */
    public static final String EXTRA_PLAY_CHANNEL_NAME = "play_channel_name";

    /**
     * Only the fastLogin path reads this; when true, SportsActivity is started on top of Home.
     */
    public static final String EXTRA_OPEN_SPORTS = "open_sports";

    private ListView list;
    private Adapters.RowAdapter adapter;
    /**
     * Fixed in onCreate from EXTRA_MANUAL; tryAutoLogin and onResume both check it before trying.
     */
    private boolean autoLogin;
    /**
     * Counts failed automatic attempts; fastLogin retries while it is below 2, and tryAutoLogin
     * stops once it reaches 3.
     */
    private int autoTries;
    /**
     * Shared guard for doLogin, fastLogin and tryAutoLogin; it is cleared in both the success and
     * the failure callback.
     */
    private boolean loggingIn;
    /**
     * Bound to the main looper, so the delayed retries run on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Manual login guard: the flag is reset through the done Runnable, which login() runs on
     * success and on failure before doing anything else.
     */
    private void doLogin(final Models.Profile p) {
        if (loggingIn) return;
        loggingIn = true;
        login(this, p, new Runnable() {
            public void run() { loggingIn = false; }
        });
    }

    /**
     * Automatic login for the silent auto-login on app start. Uses the fast
     * login first and goes straight to the home screen on success.
     */
    private void fastLogin(final Models.Profile p, final boolean auto) {
        if (loggingIn) return;
        loggingIn = true;
        final Source api = Sources.create(p);
        final ProgressDialog dlg = Ui.progress(this, getString(R.string.connecting_x, p.name));
        // After a failed automatic attempt, retry with the full login.
        final boolean full = auto && autoTries > 0;
        Async.run(this, new Async.Task<Models.Account>() {
            // The first automatic attempt (autoTries 0) uses loginFast; only the retries use the
            // full login.
            public Models.Account run() throws IOException { return full ? api.login() : api.loginFast(); }
        }, new Async.Callback<Models.Account>() {
            public void on(Models.Account acc) {
                Ui.dismiss(dlg);
                loggingIn = false;
                // If the screen is going away, no session is stored and Home is not opened.
                if (isFinishing() || isDestroyed()) return;
                // The session, the recent-use mark and the last profile are stored before Home is
                // started.
                Repo.setSession(p, acc, api);
                Db.get().touchProfile(p.id);
                Prefs.setLastProfile(p.id);
                // The intent may carry a channel to open after login.
                String autoPlayId = getIntent().getStringExtra(EXTRA_PLAY_CHANNEL_ID);
                if (autoPlayId != null && !autoPlayId.isEmpty())
                    PendingPlay.set(p.id, autoPlayId,
                            getIntent().getStringExtra(EXTRA_PLAY_CHANNEL_NAME), "");
                Intent i = new Intent(ProfilesActivity.this, HomeActivity.class);
                // NEW_TASK plus CLEAR_TOP lets Home start fresh even when this screen is the task
                // root, as it is after a launch with auto-login.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                if (getIntent().getBooleanExtra(EXTRA_OPEN_SPORTS, false))
                    startActivity(new Intent(ProfilesActivity.this, SportsActivity.class));
                // Finishing leaves Home (or Sports) on top, without this list below it.
                finish();
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                Ui.dismiss(dlg);
                loggingIn = false;
                if (isFinishing() || isDestroyed()) return;
                // Retry automatic logins quietly with a growing delay; an
                // error appears only once the retries are used up.
                if (auto && autoTries < 2) {
                    autoTries++;
                    handler.postDelayed(new Runnable() {
                        // Rechecked when the delay ends, because the screen may have closed or a
                        // manual login may have set a session meanwhile.
                        public void run() { if (!isFinishing() && !isDestroyed() && !Repo.hasSession()) fastLogin(p, true); }
                    }, 1200L + autoTries * 800L);
                    return;
                }
                // Refreshes the list so the user can pick a profile by hand once the automatic
                // tries have run out.
                reload();
                Ui.toast(ProfilesActivity.this, getString(R.string.connection_failed) + ": " + Ui.err(e));
            }
        });
    }

    /**
     * Log in to a profile with the full login and open the home screen on
     * success (with a dialog on failure).
     */
    public static void login(final Activity host, final Models.Profile p) { login(host, p, null); }

    /**
     * Static so other screens can reuse it; done runs first in both callbacks, which lets doLogin
     * clear loggingIn even if later steps throw.
     */
    public static void login(final Activity host, final Models.Profile p, final Runnable done) {
        final ProgressDialog dlg = Ui.progress(host, host.getString(R.string.connecting_x, p.name));
        final Source api = Sources.create(p);
        Async.run(host, new Async.Task<Models.Account>() {
            public Models.Account run() throws IOException { return api.login(); }
        }, new Async.Callback<Models.Account>() {
            public void on(Models.Account acc) {
                Ui.dismiss(dlg);
                if (done != null) done.run();
                Repo.setSession(p, acc, api);
                Db.get().touchProfile(p.id);
                Prefs.setLastProfile(p.id);
                // Show a non-active account status without blocking entry.
                if (acc.status != null && !acc.status.isEmpty()
                        && !"Active".equalsIgnoreCase(acc.status))
                    Ui.toast(host, host.getString(R.string.account_status_x, acc.status));
                Intent i = new Intent(host, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                host.startActivity(i);
                // Any other host is closed after Home opens. ProfilesActivity stays, because its
                // own code decides what Back does.
                if (!(host instanceof ProfilesActivity)) host.finish();
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                Ui.dismiss(dlg);
                if (done != null) done.run();
                Ui.dialog(host)
                        .setTitle(R.string.connection_failed)
                        .setMessage(Ui.err(e))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    @Override public boolean needsSession() { return false; }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_profiles);

        list = v(R.id.list);
        ListNav.install(list);
        adapter = new Adapters.RowAdapter(this);
        list.setAdapter(adapter);

        // Fills in the version label; any lookup failure is ignored and the label is left as the
        // layout set it.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) v(R.id.version)).setText(
                    getString(R.string.version_x, pi.versionName)
                            + "  ·  " + BuildConfig.EDITION);
        } catch (Exception ignored) {}

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Each row's tag holds the Profile that reload() attached to it.
                doLogin((Models.Profile) adapter.getItem(pos).tag);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                options((Models.Profile) adapter.getItem(pos).tag);
                // Returning true consumes the long press, so no normal click, and so no login,
                // follows it.
                return true;
            }
        });
        v(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(ProfilesActivity.this, ProfileEditActivity.class));
            }
        });
        v(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(ProfilesActivity.this, SettingsActivity.class)); }
        });

        // Silent auto-login, unless the screen was opened manually or a
        // session already exists.
        autoLogin = !getIntent().getBooleanExtra(EXTRA_MANUAL, false);
        if (autoLogin && !Repo.hasSession()) {
            // The short delay lets the screen finish its first layout before the progress dialog
            // appears.
            handler.postDelayed(new Runnable() {
                public void run() { tryAutoLogin(); }
            }, 150);
        }
    }

    /** Log into the only profile, or the last used one if auto-login is enabled. */
    private void tryAutoLogin() {
        // The cap of 3 stops further automatic attempts after repeated failures, even when
        // onResume schedules one again.
        if (!autoLogin || loggingIn || Repo.hasSession() || isFinishing() || autoTries >= 3) return;
        List<Models.Profile> all = Db.get().profiles();
        Models.Profile pick = null;
        // A single stored profile is always chosen. With several, the auto-login preference and a
        // positive last-profile id are both needed, and a deleted last profile gives null.
        if (all.size() == 1) pick = all.get(0);
        else if (Prefs.autoLogin() && Prefs.lastProfile() > 0)
            pick = Db.get().profile(Prefs.lastProfile());
        if (pick == null) return;
        fastLogin(pick, true);
    }

    @Override
    public void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }

    @Override
    public void onResume() {
        super.onResume();
        reload();
        // Events are received only between onResume and onPause; the pending id taken below covers
        // those that came in while unregistered.
        AppEvents.register(this);
        // Retry the silent auto-login when returning to this screen.
        if (autoLogin && !Repo.hasSession() && !loggingIn && autoTries < 3) {
            handler.postDelayed(new Runnable() {
                public void run() { tryAutoLogin(); }
            }, 400);
        }
        long pending = AppEvents.takePending();
        if (pending > 0) {
            Models.Profile p = Db.get().profile(pending);
            if (p != null) doLogin(p);          // arrived while screen was down
        }
    }

    @Override
    public void onPause() { super.onPause(); AppEvents.unregister(this); }

    @Override
    public void onProfilesChanged(long profileId, boolean login) {
        reload();
        if (login) {
            // The pending id is taken and dropped here, since this event already carries the
            // profile to log into.
            AppEvents.takePending();
            Models.Profile p = Db.get().profile(profileId);
            if (p != null) {
                Ui.toast(this, getString(R.string.web_account_added, p.name));
                doLogin(p);
            }
        }
    }

    private void reload() {
        List<Models.Profile> all = Db.get().profiles();
        List<Adapters.Row> rows = new ArrayList<Adapters.Row>();
        for (Models.Profile p : all) {
            // M3U profiles show their playlist URL; other profiles show the user name and the
            // normalized server URL.
            String sub = p.isM3u() ? ("M3U  ·  " + p.url)
                    : (p.user + "  @  " + XtreamApi.normalizeUrl(p.url));
            Adapters.Row r = new Adapters.Row(p.name, sub, p);
            // Mark the last used profile.
            if (p.id == Prefs.lastProfile()) r.right = getString(R.string.last_used);
            rows.add(r);
        }
        adapter.set(rows);
        // Exactly one of the empty-state view and the list is visible, chosen by whether any
        // profiles exist.
        v(R.id.empty).setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);

        // Show the LAN web panel address while the web server is running.
        String addr = WebServer.address();
        TextView info = v(R.id.webInfo);
        // The address is shown only while the server reports that it is running; otherwise the
        // text is cleared.
        if (addr != null && WebServer.isRunning())
            info.setText(getString(R.string.web_panel_x, addr)
                    + "\n" + getString(R.string.web_panel_hint));
        else info.setText("");

        // Focus goes to a usable control for D-pad navigation: the Add button when the list is
        // empty.
        if (all.isEmpty()) v(R.id.btnAdd).requestFocus();
        else list.requestFocus();
    }

    private void options(final Models.Profile p) {
        Ui.choose(this, p.name, new String[]{
                getString(R.string.connect), getString(R.string.edit), getString(R.string.delete)},
                -1, new Ui.Choice() {
                    public void on(int i) {
                        // Index 0 connects, 1 edits by profile id, and any other index asks for
                        // confirmation before deleting and reloading.
                        if (i == 0) doLogin(p);
                        else if (i == 1) startActivity(new Intent(ProfilesActivity.this, ProfileEditActivity.class)
                                .putExtra(ProfileEditActivity.EXTRA_ID, p.id));
                        else Ui.confirm(ProfilesActivity.this,
                                getString(R.string.profile_delete_q),
                                getString(R.string.profile_delete_msg, p.name), new Runnable() {
                                    public void run() { Db.get().deleteProfile(p.id); reload(); }
                                });
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu key alternative to a long press for remote controls; it needs a selected row,
        // because the position is -1 when none is selected.
        if (keyCode == KeyEvent.KEYCODE_MENU && list.hasFocus() && list.getSelectedItemPosition() >= 0) {
            options((Models.Profile) adapter.getItem(list.getSelectedItemPosition()).tag);
            return true;
        }
        // Back at the task root with an active session returns to Home.
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot() && Repo.hasSession()) {
            // CLEAR_TOP with SINGLE_TOP brings back an existing Home instead of stacking a new
            // one.
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
