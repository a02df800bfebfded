/*
 * Covers the programme guide screens, M3U profiles, XMLTV guide data and kids mode by running the
 * activities under Robolectric on top of TestEnv's session and provider. The tests look up
 * channels by name through channel, read list rows through rows, and wait with TestEnv.until for
 * content that loads in the background. The grid test changes the default time zone and the
 * "epg_offset" preference together, so its expected times follow from both. The M3U download test
 * runs its own HttpServer that breaks the first response off halfway, to check that a second login
 * reads the playlist again from the start.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.ui.Adapters;
import com.lanrono.maraplayer.ui.BaseActivity;
import com.lanrono.maraplayer.ui.EpgActivity;
import com.lanrono.maraplayer.ui.EpgGridActivity;
import com.lanrono.maraplayer.ui.LiveActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Jobs 11, 19-23: EPG list with catch-up, weekly grid, XMLTV, M3U profiles, kids mode. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Searches the unlocked items for type 0 by exact name. It throws an AssertionError carrying
     * the name, so a failing test says which channel was missing.
     */
    private static Models.Item channel(String name) throws Exception {
        for (Models.Item it : Repo.allUnlocked(0)) if (it.name.equals(name)) return it;
        throw new AssertionError(name);
    }

    /**
     * Casts every adapter item to Adapters.Row; any other item type would throw a
     * ClassCastException.
     */
    private static List<Adapters.Row> rows(ListView l) {
        List<Adapters.Row> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) out.add((Adapters.Row) l.getAdapter().getItem(i));
        return out;
    }

    @Test
    public void epgListHasDayHeadersTheProgrammeOnAirAndCatchUp() throws Exception {
        TestEnv.session();
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class,
                BaseActivity.putItem(new Intent(), channel("TRT 1 HD"))).setup().get();
        ListView list = epg.findViewById(R.id.list);
        // Five rows: day headers carry a sub text (rows 0 and 4), row 1 is a past programme, and
        // row 2 is the one on air.
        TestEnv.until("programmes", () -> list.getAdapter().getCount() == 5);
        List<Adapters.Row> rows = rows(list);
        assertNotNull("first row opens a day", rows.get(0).sub);
        assertTrue("a later day has its header", rows.get(4).sub != null);
        assertTrue(rows.get(2).title.endsWith("Öğle Kuşağı"));
        assertEquals("SIMDI", rows.get(2).right);
        assertEquals("Geri izle", rows.get(1).right);

        // Clicking the past programme must play its catch-up copy, so the first queued URL goes
        // through the timeshift path instead of the live stream.
        shadowOf(list).performItemClick(1);
        TestEnv.next(epg, PlayerActivity.class);
        assertTrue(Repo.playQueue.get(0).url.contains("/timeshift/demo/demo123/61/"));
    }

    @Test
    public void weeklyGridShowsTodaysProgrammes() throws Exception {
        TestEnv.session();
        EpgGridActivity grid = Robolectric.buildActivity(EpgGridActivity.class,
                BaseActivity.putItem(new Intent(), channel("TRT 1 HD"))).setup().get();
        TextView detail = grid.findViewById(R.id.detail);
        TestEnv.until("current slot", () -> detail.getText().length() > 0);
        // The first line is "HH:mm title" for one of the day's programmes; (?s) lets the trailing
        // .* span the lines after it.
        assertTrue(detail.getText().toString(), detail.getText().toString().matches("(?s)\\d\\d:\\d\\d (Belgesel|Öğle Kuşağı|Akşam Haberleri|Sabah Haberleri)\n.*"));
    }

    @Test
    public void gridCellsActOnTheirOwnDayAndShowTimesWithTheOffset() throws Exception {
        TestEnv.session();
        // The offset is in hours: the check below subtracts 7200 seconds for this "-2".
        Prefs.sp().edit().putString("epg_offset", "-2").commit();
        Models.Item trt1 = channel("TRT 1");
        Map<String, Models.Epg> programmes = new HashMap<>();
        // Programmes are keyed by title, so if two had the same title only the last would be kept.
        for (Models.Epg e : Repo.api().fullEpg(trt1.id, trt1.epgId)) programmes.put(e.title, e);
        // Noon at the stand-in's start hour keeps its schedule within today and tomorrow.
        TimeZone zone = TimeZone.getDefault();
        // start / 3600 % 24 is the programme's UTC hour h, and GMT+(12 - h) puts it at local noon.
        // For example, h = 9 gives GMT+3, so 09:00 UTC shows as 12:00; %+d writes the sign for
        // negative offsets too.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - programmes.get("Öğle Kuşağı").start / 3600 % 24)));
        // The finally block restores the zone so that later tests keep their usual time zone.
        try {
            EpgGridActivity grid = Robolectric.buildActivity(EpgGridActivity.class,
                    BaseActivity.putItem(new Intent(), trt1)).setup().get();
            ListView list = grid.findViewById(R.id.list);
            // The loading view going GONE marks the grid as built. Waiting on the list count alone
            // could read a half-built grid.
            TestEnv.until("grid", () -> grid.findViewById(R.id.loading).getVisibility() == View.GONE);
            Map<String, TextView> cells = new HashMap<>();
            for (int slot = 0; slot < list.getAdapter().getCount(); slot++) {
                // Each row is built directly through getView with no recycled view, so every time
                // slot is checked, not just the rows on screen.
                View row = list.getAdapter().getView(slot, null, list);
                // One cell per column p0..p6; hidden cells hold no programme and are skipped.
                for (int id : new int[]{R.id.p0, R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p6}) {
                    TextView cell = row.findViewById(id);
                    if (cell.getVisibility() != View.VISIBLE) continue;
                    // The cell text is "HH:mm…" on the first line and the title on the second, so
                    // text[1] is the title and the first five characters of text[0] are the time.
                    String[] text = cell.getText().toString().split("\n");
                    cells.put(text[1], cell);
                    // Worked case: a start at 12:00 local minus 7200 s must be shown as 10:00,
                    // formatted in the zone set above.
                    long shown = programmes.get(text[1]).start - 7200;
                    assertEquals(text[1], new SimpleDateFormat("HH:mm").format(new Date(shown * 1000)), text[0].substring(0, 5));
                }
            }
            cells.get("Sabah Haberleri").performClick();
            // A past programme without an archive only shows a toast saying catch-up is not
            // available.
            TestEnv.until("no archive", () -> "Bu program için geri izleme yok".equals(ShadowToast.getTextOfLatestToast()));
            cells.get("Yarın Sabah").performClick();
            // A cell in tomorrow's column must act for its own day, which here gives the toast
            // that recording and reminders are not offered.
            TestEnv.until("tomorrow's cell", () -> "Bu sürümde kayıt ve hatırlatma yok".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void m3uDownloadBrokenOffMidwayIsReadAfreshOnTheNextLogin() throws Exception {
        TestEnv.noSession();
        byte[] playlist;
        // Fetches the complete playlist once from TestEnv's provider, so the local server can
        // serve the same bytes again.
        try (InputStream in = new URL(TestEnv.provider().base() + "/get.php?username=demo&password=demo123").openStream()) {
            playlist = in.readAllBytes();
        }
        // A one-element array lets the handler lambda count its calls.
        int[] calls = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Length 0 sends the body chunked with no declared size, so the client cannot tell
            // from a header that the body is short.
            ex.sendResponseHeaders(200, 0);
            // The first call writes half the playlist and later calls write all of it; for a
            // 1000-byte list that is 500 bytes, then 1000.
            ex.getResponseBody().write(playlist, 0, calls[0]++ == 0 ? playlist.length / 2 : playlist.length);
            ex.getResponseBody().flush();
            // Throwing instead of closing leaves the first chunked body unfinished, so the
            // client's read fails with an IOException.
            if (calls[0] == 1) throw new IOException("connection lost");
            ex.close();
        });
        server.start();
        try {
            Models.Profile p = new Models.Profile();
            p.type = Models.Profile.TYPE_M3U;
            p.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/get.php";
            com.lanrono.maraplayer.data.Source src = Sources.create(p);
            try {
                src.login();
                fail("the first download broke off");
            } catch (IOException expected) {
            }
            // The second login must parse the whole playlist instead of anything kept from the
            // broken one, giving 7 channels and 3 videos.
            assertEquals("M3U (7 kanal, 3 video)", src.login().status);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void m3uProfileListsGroupsAndItsUrlTvgGuideFeedsTheEpg() throws Exception {
        TestEnv.noSession();
        Models.Profile p = new Models.Profile();
        p.name = "Liste";
        p.type = Models.Profile.TYPE_M3U;
        // The type=m3u_plus form carries the group titles and the url-tvg guide address that this
        // test relies on.
        p.url = TestEnv.provider().base() + "/get.php?username=demo&password=demo123&type=m3u_plus";
        Db.get().saveProfile(p);
        com.lanrono.maraplayer.data.Source src = Sources.create(p);
        // The session is built from this profile's own login result and source, not from the
        // Xtream session used elsewhere.
        Repo.setSession(p, src.login(), src);
        List<String> groups = new ArrayList<>();
        for (Models.Category c : Repo.categories(0)) groups.add(c.name);
        // Groups come out in playlist order, with the adult group included by name.
        assertEquals(List.of("Ulusal", "Spor", "Çocuk", "XXX Yetişkin"), groups);
        assertEquals(3, Repo.items(1, null).size());
        // The XMLTV guide is stored in the background after login, keyed by profile id, so the
        // test polls for its count.
        TestEnv.until("xmltv stored", () -> Db.get().epgCount(p.id) > 0);

        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class,
                BaseActivity.putItem(new Intent(), channel("Show TV"))).setup().get();
        ListView list = epg.findViewById(R.id.list);
        // The two rows come from the stored XMLTV programmes for this channel.
        TestEnv.until("xmltv programmes", () -> list.getAdapter().getCount() == 2);
        assertTrue(rows(list).get(0).title.endsWith("Yarışma"));
    }

    @Test
    public void xmltvChosenAsSourceIsDownloadedAtLoginAndUsed() throws Exception {
        // The preference is written before the session starts, so the login already sees XMLTV as
        // the guide source.
        Prefs.sp().edit().putString("epg_source", "xmltv").commit();
        TestEnv.session();
        // All eight stored XMLTV programmes must be in place before the guide is read.
        TestEnv.until("xmltv downloaded", () -> Db.get().epgCount(Repo.pid()) == 8);
        Models.Item show = channel("Show TV");
        // With XMLTV chosen, fullEpg returns the downloaded programme rather than the provider's
        // own guide.
        assertEquals("Yarışma", Repo.api().fullEpg(show.id, show.epgId).get(0).title);
    }

    @Test
    public void kidsModeShowsOnlyKidsCategories() throws Exception {
        TestEnv.session();
        // Preview is turned off along with kids mode, as in LiveTest, so that only the lists are
        // checked.
        Prefs.sp().edit().putBoolean("kids_mode", true).putBoolean("preview", false).commit();
        LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
        ListView cats = live.findViewById(R.id.cats), channels = live.findViewById(R.id.channels);
        TestEnv.until("categories", () -> cats.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cats.getAdapter().getCount(); i++) names.add(((Models.Category) cats.getAdapter().getItem(i)).name);
        assertEquals(5, names.size());
        // The kids group is the last of the five entries, after the leading non-group entries.
        assertEquals("Çocuk", ((Models.Category) cats.getAdapter().getItem(4)).name);
        // Only the one kids channel is left in the channel list.
        TestEnv.until("kids channels", () -> channels.getAdapter().getCount() == 1);
        assertEquals("Minika Çocuk", ((Models.Item) channels.getAdapter().getItem(0)).name);
    }
}
