/*
 * Checks deep links, the update installer receiver, switching to English and the Ui helpers.
 * Activities and the receiver run under Robolectric, while the Ui checks are plain calls. The deep
 * link test relies on TestEnv.xtreamProfile to have a profile whose id the link names. The time
 * and date checks set the default zone to Europe/Istanbul and restore it in finally, so formatted
 * times do not depend on the machine running the test.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.net.Http;
import com.lanrono.maraplayer.ui.DeepLinkActivity;
import com.lanrono.maraplayer.ui.HomeActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;
import com.lanrono.maraplayer.update.UpdateChecker;
import com.lanrono.maraplayer.update.UpdateInstallReceiver;
import com.lanrono.maraplayer.util.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

/** Job 41 (deep link), job 36's install receiver, job 33 (language) and Ui's rules. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    @Test
    public void deepLinkLogsIntoItsProfileAndResumesTheMovie() throws Exception {
        long pid = TestEnv.xtreamProfile().id;
        // The link's pid picks the profile, type, id and ext build the movie URL, and pos becomes
        // the player's start position.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("maraplayer://resume?type=1&id=201&ext=ts&pos=45000&pid=" + pid));
        DeepLinkActivity d = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
        PlayerActivity p = TestEnv.next(d, PlayerActivity.class);
        // Opening the link switches the session to the linked profile.
        assertEquals(pid, Repo.pid());
        assertEquals(45_000L, p.getIntent().getLongExtra("start", 0));
        assertTrue(Repo.playQueue.get(0).url.endsWith("/movie/demo/demo123/201.ts"));

        // A link without an id must finish without starting any activity.
        DeepLinkActivity none = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("maraplayer://resume?type=1"))).setup().get();
        assertTrue(none.isFinishing());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void finishedPendingDownloadOpensTheInstaller() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/MaraIPTV.apk")));
        // Only a successful download should open the installer, so the shadow request is marked
        // successful.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The receiver acts only on the id stored as the pending update download.
        Prefs.sp().edit().putLong("update_download_id", id).commit();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        new UpdateInstallReceiver().onReceive(app, done);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateChecker.APK_MIME, install.getType());
        // The pending id is cleared to -1 once the installer has started, so a later completion
        // event is not handled twice.
        assertEquals(-1L, UpdateChecker.pendingDownloadId());
    }

    @Test
    public void englishChosenShowsEnglishTexts() throws Exception {
        TestEnv.session();
        com.lanrono.maraplayer.ui.SettingsActivity s = Robolectric.setupActivity(com.lanrono.maraplayer.ui.SettingsActivity.class);
        ((android.preference.ListPreference) s.findPreference("lang")).setValue("en");
        assertEquals(com.lanrono.maraplayer.ui.SplashActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        assertEquals("Live TV", ((TextView) home.findViewById(R.id.tLive)).getText().toString());
        assertEquals("[Default, By name (A-Z), Added (newest), Rating]", Arrays.toString(home.getResources().getStringArray(R.array.sort_names)));
        // Ui.err follows the chosen language as well.
        assertEquals("Server not found", Ui.err(new UnknownHostException("x")));
    }

    @Test
    public void errorsBecomeShortReadableTexts() {
        assertEquals("Sunucu bulunamadı", Ui.err(new UnknownHostException("a.b")));
        assertEquals("Sunucu yanıt vermedi (zaman aşımı)", Ui.err(new SocketTimeoutException()));
        // The cause chain is read, so an IOException wrapping a ConnectException gets the
        // connection message.
        assertEquals("Sunucuya bağlanılamadı", Ui.err(new IOException("x", new ConnectException("refused"))));
        assertEquals("Güvenli bağlantı kurulamadı (SSL)", Ui.err(new SSLHandshakeException("bad cert")));
        assertEquals("Adres bulunamadı (404)", Ui.err(new Http.HttpException(404, "HTTP 404")));
        assertEquals("Erişim reddedildi (403)", Ui.err(new Http.HttpException(403, "HTTP 403")));
        // Status codes without their own text show the number after the generic server-error text.
        assertEquals("Sunucu hatası (HTTP 502)", Ui.err(new Http.HttpException(502, "HTTP 502")));
        // A message that is already readable is passed through unchanged.
        assertEquals("Kullanıcı adı veya şifre hatalı", Ui.err(new IOException("Kullanıcı adı veya şifre hatalı")));
        // An exception it does not recognise falls back to its simple class name.
        assertEquals("IllegalStateException", Ui.err(new IllegalStateException()));
    }

    @Test
    public void timesDatesDurationsAndSearchKeys() {
        TimeZone was = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
        try {
            long t = 1762189200L; // 2025-11-03 17:00 UTC, 20:00 in Istanbul
            assertEquals("20:00", Ui.time(t));
            assertEquals("03.11.2025", Ui.date(t));
            assertTrue(Ui.dayTime(t), Ui.dayTime(t).endsWith("20:00"));
            // Three hours later is 23:00 local time, still the same day; five hours later is 01:00
            // on the next day, so the day changes.
            assertEquals(Ui.day(t), Ui.day(t + 3 * 3600));
            assertTrue(!Ui.day(t).equals(Ui.day(t + 5 * 3600)));
        } finally {
            TimeZone.setDefault(was);
        }
        // Durations under an hour are m:ss; 3 723 000 ms is 1 h 2 min 3 s, giving h:mm:ss.
        assertEquals("0:05", Ui.duration(5_000));
        assertEquals("59:59", Ui.duration(3_599_000));
        assertEquals("1:02:03", Ui.duration(3_723_000));
        // norm lowercases text and folds Turkish letters to plain ASCII, so Ş becomes s, Ü becomes
        // u and ğ becomes g.
        assertEquals("sukru catal ogle", Ui.norm("ŞÜKRÜ Çatal Öğle"));
        // A capital dotted İ becomes a plain i, and null gives an empty string rather than
        // throwing.
        assertEquals("istanbul", Ui.norm("İstanbul"));
        assertEquals("", Ui.norm(null));
        // Text that is only whitespace counts as empty, the same as null.
        assertTrue(Ui.empty("  ") && Ui.empty(null) && !Ui.empty("a"));
    }
}
