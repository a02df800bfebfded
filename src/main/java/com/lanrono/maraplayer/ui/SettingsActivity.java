/*
 * Hosts the preference screen and reacts in two ways: preference changes are handled in
 * onSharedPreferenceChanged while the screen is resumed, and action rows run when clicked. Long
 * work such as the guide download, backup, restore and update check goes through Async.run, with a
 * success callback and a shared failure callback that closes any progress dialog and shows a
 * readable error. summaries rebuilds the row subtitles from the web server, the backup file and
 * the version, and runs again after actions that change those values.
 */
package com.lanrono.maraplayer.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanrono.maraplayer.BuildConfig;
import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Backup;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.XmlTv;
import com.lanrono.maraplayer.net.Http;
import com.lanrono.maraplayer.record.Recorder;
import com.lanrono.maraplayer.update.UpdateChecker;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.KeyGuard;
import com.lanrono.maraplayer.util.L;
import com.lanrono.maraplayer.util.Ui;
import com.lanrono.maraplayer.web.WebServer;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/** Ayarlar: değerler Prefs'in okuduğu anahtarlarda, eylemler tıklamayla çalışır. Oturum gerekmez. */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void attachBaseContext(Context base) {
        // The base context is wrapped so the chosen language applies to this screen's resources
        // from the start.
        super.attachBaseContext(L.wrap(base));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys that KeyGuard.swallow reports as consumed never reach the preference list.
        if (KeyGuard.swallow(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        KeyGuard.reset();
        setTitle(R.string.settings);
        addPreferencesFromResource(R.xml.settings);
        summaries();
    }

    private void summaries() {
        String web = WebServer.address();
        // The open-panel subtitle and the backup URL row are set only when an address exists and
        // the server reports itself running; otherwise the panel row shows its generic summary.
        boolean running = web != null && WebServer.isRunning();
        findPreference("web_panel").setSummary(running ? getString(R.string.pref_web_open_x, web)
                : getString(R.string.pref_web_panel_sum));
        if (running) findPreference("act_backup_web").setSummary(web + "/backup.json");
        File last = Backup.latest(this);
        // lastModified is in milliseconds, while Ui.dayTime takes epoch seconds, hence the
        // division by 1000. Without a backup file the row keeps its resource summary.
        if (last != null) findPreference("act_backup_now").setSummary(
                getString(R.string.pref_backup_last_x, Ui.dayTime(last.lastModified() / 1000)));
        findPreference("act_update_check").setSummary(getString(R.string.update_current_x, UpdateChecker.currentVersion()));
        findPreference("act_about").setSummary(getString(R.string.version_x, BuildConfig.VERSION_NAME) + "  ·  " + BuildConfig.EDITION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so a change made while the
        // screen is paused triggers none of the reactions below.
        Prefs.sp().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        Prefs.sp().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Only dialogs whose screen is closing, already gone or no longer showing are dropped, so
        // a dialog of the next screen stays open.
        Ui.dismissAllDialogs();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if ("trust_all".equals(key)) {
            Http.applySsl();
        } else if ("web_panel".equals(key)) {
            // The server follows the switch at once, and summaries runs again so the panel row
            // shows either the new address or the default text.
            if (Prefs.webPanel()) WebServer.start(getApplicationContext()); else WebServer.stop();
            summaries();
        } else if ("parental".equals(key) || "adult_autolock".equals(key)) {
            // Any change to these two settings drops unlocks granted in this session.
            Prefs.clearSessionUnlocks();
        } else if ("kids_mode".equals(key)) {
            // The repository cache is cleared when kids mode changes, and the toast reports the
            // new state.
            Repo.clearCache();
            Ui.toast(this, getString(Prefs.kidsMode() ? R.string.kids_on : R.string.kids_off));
        } else if ("lang".equals(key)) {
            // Dil her ekranın bağlamına açılışta uygulanır: ekranlar yeniden açılır.
            L.init(getApplicationContext());
            // NEW_TASK together with CLEAR_TASK removes every open screen and starts a new task at
            // the splash screen, so all screens are rebuilt with the new language.
            startActivity(new Intent(this, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
        String key = pref.getKey();
        if ("act_pin_change".equals(key)) {
            // A PIN change needs the current PIN first; newPin opens only after Ui.askPin accepts
            // the entered PIN.
            Ui.askPin(this, getString(R.string.current_pin), new Runnable() {
                @Override public void run() { newPin(); }
            });
        } else if ("act_clear_locks".equals(key)) {
            Ui.askPin(this, getString(R.string.parental_pin), new Runnable() {
                @Override public void run() {
                    // Both the stored locks and this session's unlocks are cleared, and only after
                    // the PIN check succeeds.
                    Prefs.clearAllLocks();
                    Prefs.clearSessionUnlocks();
                    Ui.toast(SettingsActivity.this, getString(R.string.locks_reset));
                }
            });
        } else if ("act_clear_cache".equals(key)) {
            // Both the disk and the memory image caches are emptied.
            ImageLoader.get().clearDisk();
            ImageLoader.get().clearMemory();
            Ui.toast(this, getString(R.string.cache_cleared));
        } else if ("act_xmltv_now".equals(key)) {
            xmltvNow();
        } else if ("act_backup_now".equals(key)) {
            backupNow();
        } else if ("act_backup_restore".equals(key)) {
            restore();
        } else if ("act_update_check".equals(key)) {
            updateCheck();
        } else {
            return super.onPreferenceTreeClick(screen, pref);
        }
        return true;
    }

    private EditText pinField(int hint) {
        EditText e = new EditText(this);
        // A number keypad with masked digits.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setHint(hint);
        return e;
    }

    private void newPin() {
        final EditText p1 = pinField(R.string.new_pin), p2 = pinField(R.string.new_pin_again);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(p1);
        box.addView(p2);
        Ui.dialog(this).setTitle(R.string.pref_pin_change).setView(box)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Both entries are trimmed before the checks. For example, 123 fails the
                        // length rule, 1234 and 1235 fail the match, and 1234 entered twice is
                        // saved.
                        String a = p1.getText().toString().trim(), b = p2.getText().toString().trim();
                        // WebServer'daki kural: yalnız rakam, en az 4 hane.
                        if (!a.matches("\\d{4,}")) Ui.toast(SettingsActivity.this, getString(R.string.pin_min4));
                        else if (!a.equals(b)) Ui.toast(SettingsActivity.this, getString(R.string.pin_mismatch));
                        else {
                            // The dialog closes on OK in every case, so after a rejected entry the
                            // user has to start over from the row.
                            Prefs.setPin(a);
                            Ui.toast(SettingsActivity.this, getString(R.string.pin_changed));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void xmltvNow() {
        // The checks run in order: a session exists, no guide update is already running, and the
        // current profile has a non-empty guide URL. Each failure shows a message and stops.
        if (!Repo.hasSession()) { Ui.toast(this, getString(R.string.connect_profile_first)); return; }
        if (XmlTv.isRunning()) { Ui.toast(this, getString(R.string.epg_update_running)); return; }
        final String url = XmlTv.urlFor(Repo.profile(), Repo.api());
        if (Ui.empty(url)) { Ui.toast(this, getString(R.string.no_xmltv_url)); return; }
        // The profile id is captured now, so the background task saves the guide for the profile
        // active at click time even if the session changes meanwhile.
        final long pid = Repo.pid();
        // The progress dialog cannot be cancelled, so only the success or failure callback closes
        // it.
        final ProgressDialog dlg = Ui.progress(this, getString(R.string.epg_downloading));
        Async.run(this, new Async.Task<Integer>() {
            @Override public Integer run() throws IOException, XmlPullParserException {
                return XmlTv.update(pid, url);
            }
        }, new Async.Callback<Integer>() {
            @Override public void on(Integer n) {
                Ui.dismiss(dlg);
                Ui.toast(SettingsActivity.this, getString(R.string.epg_saved_count_x, n));
            }
        }, failed(dlg, R.string.epg_failed_x));
    }

    /**
     * The shared failure handler. dlg may be null, which Ui.dismiss ignores, and res must be a
     * format string that takes one argument, the error text.
     */
    private Async.Callback<Exception> failed(final ProgressDialog dlg, final int res) {
        return new Async.Callback<Exception>() {
            @Override public void on(Exception e) {
                Ui.dismiss(dlg);
                Ui.toast(SettingsActivity.this, getString(res, Ui.err(e)));
            }
        };
    }

    private void backupNow() {
        // The application context goes to the background task, so the work does not keep a
        // reference to this screen.
        final Context app = getApplicationContext();
        Async.run(this, new Async.Task<File>() {
            @Override public File run() throws IOException, JSONException {
                return Backup.write(app);
            }
        }, new Async.Callback<File>() {
            @Override public void on(File f) {
                Ui.toast(SettingsActivity.this, getString(R.string.backup_done_x, f.getPath()));
                // summaries runs again so the backup row shows the new file time.
                summaries();
            }
        }, failed(null, R.string.backup_failed_x));
    }

    private void restore() {
        // Only the single fixed backup file can be restored. Without it, a message is shown and no
        // confirmation is asked.
        final File f = Backup.latest(this);
        if (f == null) { Ui.toast(this, getString(R.string.backup_none)); return; }
        final Context app = getApplicationContext();
        // The confirmation shows the backup's file time, again converted from milliseconds to
        // seconds.
        Ui.confirm(this, getString(R.string.pref_backup_restore),
                getString(R.string.backup_restore_confirm_x, Ui.dayTime(f.lastModified() / 1000)), new Runnable() {
            @Override public void run() {
                Async.run(SettingsActivity.this, new Async.Task<Integer>() {
                    @Override public Integer run() throws IOException, JSONException {
                        // The result is the number of profiles in the backup file, which the toast
                        // reports.
                        return Backup.restore(app, f);
                    }
                }, new Async.Callback<Integer>() {
                    @Override public void on(Integer n) {
                        // Restored preferences can change the trust and language settings, so both
                        // are applied again here after the restore.
                        Http.applySsl();
                        L.init(app);
                        Ui.toast(SettingsActivity.this, getString(R.string.backup_restored_x, n));
                    }
                }, failed(null, R.string.backup_failed_x));
            }
        });
    }

    private void updateCheck() {
        final ProgressDialog dlg = Ui.progress(this, getString(R.string.update_checking));
        Async.run(this, new Async.Task<UpdateChecker.Release>() {
            @Override public UpdateChecker.Release run() throws IOException, JSONException {
                // latest may return null; the callback checks for null, then for a release that is
                // not newer, then for a missing APK, in that order, before the download dialog.
                return UpdateChecker.latest();
            }
        }, new Async.Callback<UpdateChecker.Release>() {
            @Override public void on(final UpdateChecker.Release rel) {
                Ui.dismiss(dlg);
                if (rel == null) { Ui.toast(SettingsActivity.this, getString(R.string.update_no_release)); return; }
                if (!rel.newer) {
                    Ui.toast(SettingsActivity.this, getString(R.string.update_none) + "\n" + getString(R.string.update_latest_x, rel.tag));
                    return;
                }
                if (Ui.empty(rel.apkUrl)) { Ui.toast(SettingsActivity.this, getString(R.string.update_no_apk)); return; }
                // Empty release notes are replaced by a fixed text, and the message adds the
                // formatted size of the download.
                String notes = Ui.empty(rel.notes) ? getString(R.string.update_notes_empty) : rel.notes;
                Ui.dialog(SettingsActivity.this).setTitle(getString(R.string.update_new_title, rel.tag))
                        .setMessage(notes + "\n\n" + getString(R.string.update_size_x, Recorder.size(rel.size)))
                        .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Starting the download can throw; the error is shown as a toast
                                // and does not leave the click handler.
                                try {
                                    UpdateChecker.download(getApplicationContext(), rel);
                                    Ui.toast(SettingsActivity.this, getString(R.string.update_downloading_x, rel.apkName));
                                } catch (Exception e) {
                                    Ui.toast(SettingsActivity.this, getString(R.string.update_start_failed_x, Ui.err(e)));
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }, failed(dlg, R.string.update_failed_x));
    }
}
