/*
 * Drives the settings screen under Robolectric by building SettingsActivity and clicking a
 * preference through the screen's tree-click hook. Each test then answers the dialog that opens
 * and waits for the toast or stored value that proves the action ran. The helpers keep a fixed
 * order: click opens a dialog, dialog() fetches the newest one, and ok fills its fields, presses
 * the positive button and idles the main looper so the next dialog or toast exists before it is
 * read. Results are checked through Prefs, Db, started intents and the latest toast.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.SettingsActivity;
import com.lanrono.maraplayer.update.UpdateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 32, 34, 35, 36: preferences, PIN change, backup and restore, update check. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

    /**
     * Calls onPreferenceTreeClick directly, as a tap on the preference with that key would, so the
     * activity's own dispatch on the key runs.
     */
    private static void click(SettingsActivity s, String key) {
        s.onPreferenceTreeClick(s.getPreferenceScreen(), s.findPreference(key));
    }

    /**
     * Robolectric keeps only the most recently shown AlertDialog, so this must be called after the
     * click that opens the wanted dialog.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d, String... pins) {
        android.view.View v = shadowOf(d).getView();
        // The i-th value goes into the i-th child when the dialog's view is a ViewGroup; otherwise
        // the view itself is taken as the single EditText. Giving more values than the dialog has
        // fields fails on the index or the cast.
        for (int i = 0; i < pins.length; i++)
            ((EditText) (v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(i) : v)).setText(pins[i]);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so a following dialog() or toast() sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) throws Exception {
        // Polls because the toast can come after background work; the text must match exactly, and
        // the wait fails after the TestEnv.until timeout.
        TestEnv.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPreferenceChangedOnTheScreenIsReadByPrefs() throws Exception {
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        // Setting the ListPreference value writes the stored preference, and Prefs.liveFormat
        // reads the new value at once with no save step.
        assertEquals("ts", Prefs.liveFormat());
        ((ListPreference) s.findPreference("live_format")).setValue("m3u8");
        assertEquals("m3u8", Prefs.liveFormat());
    }

    @Test
    public void pinChangeRefusesWrongShortAndMismatchedPins() throws Exception {
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        click(s, "act_pin_change");
        // The first dialog asks for the current PIN, and "1111" must be refused.
        ok(dialog(), "1111");
        toast("PIN hatalı");
        // Each row holds the new PIN, its confirmation and the expected toast. The accepting row
        // is last because every earlier row must leave the stored PIN unchanged: "123" is shorter
        // than four digits and "12345"/"12346" differ.
        String[][] tries = {{"123", "123", "PIN en az 4 rakam olmalı"}, {"12345", "12346", "PIN'ler aynı değil"},
                {"4321", "4321", "PIN değiştirildi"}};
        for (String[] t : tries) {
            click(s, "act_pin_change");
            // Prefs.pin() supplies the stored PIN, so the first check passes and the second dialog
            // with two fields opens.
            ok(dialog(), Prefs.pin());
            ok(dialog(), t[0], t[1]);
            toast(t[2]);
        }
        // Only the last row changed the PIN, so "4321" is now accepted.
        assertTrue(Prefs.checkPin("4321"));
    }

    @Test
    public void clearLocksAfterThePinAndClearTheImageCache() throws Exception {
        // Stores a lock for profile 1, type 0, category "2" named "Spor" before the screen opens,
        // so the clear action has something to remove.
        Prefs.setLocked(1, 0, "2", "Spor", true);
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        click(s, "act_clear_locks");
        // The clear-locks action is guarded by the PIN dialog, and "0000" is the PIN that must be
        // stored at this point.
        ok(dialog(), "0000");
        toast("Kilitler sıfırlandı");
        assertTrue(!Prefs.isLocked(1, 0, "2", "Spor"));
        // Clearing the cache opens no dialog here; only its toast is awaited.
        click(s, "act_clear_cache");
        toast("Önbellek temizlendi");
    }

    @Test
    public void backupThenRestoreIntoAnEmptiedDatabase() throws Exception {
        // Logs in, then marks the first item of live category "1" as a favourite, so the backup
        // holds both a profile and a favourite.
        Models.Profile p = TestEnv.session();
        Models.Item fav = Repo.items(0, "1").get(0);
        Db.get().toggleFavorite(p.id, fav);
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        click(s, "act_backup_now");
        // Only the prefix of the toast is matched, and String.valueOf turns a missing toast into
        // "null" instead of throwing.
        TestEnv.until("backup", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Yedeklendi"));

        // Deleting the profile must also drop its favourite, which the next assertion checks, so
        // the restore runs into an emptied database.
        Db.get().deleteProfile(p.id);
        assertTrue(Db.get().profiles().isEmpty() && !Db.get().isFavorite(p.id, 0, fav.id));
        click(s, "act_backup_restore");
        // Confirms the restore dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("1 profil geri yüklendi");
        // The restore brings back the profile under its old id, with its name and favourite.
        assertEquals("Demo", Db.get().profile(p.id).name);
        assertTrue(Db.get().isFavorite(p.id, 0, fav.id));
    }

    @Test
    public void updateCheckOffersANewerReleaseAndItsDownloadOpensTheInstaller() throws Exception {
        // Touching TestEnv runs its static setup, which starts the provider, sports and release
        // servers that the update check needs.
        TestEnv.provider();
        SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
        click(s, "act_update_check");
        // The check first shows a ProgressDialog; once the latest dialog is no longer one, the
        // release answer has arrived.
        TestEnv.until("release dialog", () -> !(dialog() instanceof ProgressDialog));
        assertEquals("Yeni sürüm: v2.0.0-a44.261210-0900", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it took, because
        // getNextStartedActivity removes it from the queue.
        TestEnv.until("installer", () -> (install[0] = shadowOf(s.getApplication()).getNextStartedActivity()) != null);
        assertEquals(UpdateChecker.APK_MIME, install[0].getType());
        // The installer intent carries the APK MIME type and points at the file named in the
        // release data.
        assertTrue(install[0].getData().getPath().endsWith("MaraIPTV-legacy.apk"));
    }

    @Test
    public void updateCheckSaysNoneWhenTheReleaseIsTheCurrentVersion() throws Exception {
        TestEnv.provider();
        // A one-line tab-separated release file holding version, name, notes and APK file, with
        // the version set to the app's own, so no newer release exists.
        File current = File.createTempFile("release", ".tsv", new File("stubs"));
        current.deleteOnExit();
        Files.writeString(current.toPath(), UpdateChecker.currentVersion() + "\tMara\tnotlar\tMaraIPTV-legacy.apk\n");
        // Points the release server at the temporary file; the finally block restores the old file
        // so later tests still see the newer release.
        File was = TestEnv.release.data;
        TestEnv.release.data = current;
        try {
            SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
            click(s, "act_update_check");
            // Only the prefix of the "up to date" toast is matched.
            TestEnv.until("answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Güncel sürümü"));
        } finally {
            TestEnv.release.data = was;
            current.delete();
        }
    }
}
