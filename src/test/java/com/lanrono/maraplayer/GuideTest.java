package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

/** Jobs 11, 19-23: EPG list with catch-up, weekly grid, XMLTV, M3U profiles, kids mode. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    private static Models.Item channel(String name) throws Exception {
        for (Models.Item it : Repo.allUnlocked(0)) if (it.name.equals(name)) return it;
        throw new AssertionError(name);
    }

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
        TestEnv.until("programmes", () -> list.getAdapter().getCount() == 5);
        List<Adapters.Row> rows = rows(list);
        assertNotNull("first row opens a day", rows.get(0).sub);
        assertTrue("a later day has its header", rows.get(4).sub != null);
        assertTrue(rows.get(2).title.endsWith("Öğle Kuşağı"));
        assertEquals("SIMDI", rows.get(2).right);
        assertEquals("Geri izle", rows.get(1).right);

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
        assertTrue(detail.getText().toString(), detail.getText().toString().matches("(?s)\\d\\d:\\d\\d (Belgesel|Öğle Kuşağı|Akşam Haberleri|Sabah Haberleri)\n.*"));
    }

    @Test
    public void m3uProfileListsGroupsAndItsUrlTvgGuideFeedsTheEpg() throws Exception {
        TestEnv.noSession();
        Models.Profile p = new Models.Profile();
        p.name = "Liste";
        p.type = Models.Profile.TYPE_M3U;
        p.url = TestEnv.provider().base() + "/get.php?username=demo&password=demo123&type=m3u_plus";
        Db.get().saveProfile(p);
        com.lanrono.maraplayer.data.Source src = Sources.create(p);
        Repo.setSession(p, src.login(), src);
        List<String> groups = new ArrayList<>();
        for (Models.Category c : Repo.categories(0)) groups.add(c.name);
        assertEquals(List.of("Ulusal", "Spor", "Çocuk", "XXX Yetişkin"), groups);
        assertEquals(3, Repo.items(1, null).size());
        TestEnv.until("xmltv stored", () -> Db.get().epgCount(p.id) > 0);

        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class,
                BaseActivity.putItem(new Intent(), channel("Show TV"))).setup().get();
        ListView list = epg.findViewById(R.id.list);
        TestEnv.until("xmltv programmes", () -> list.getAdapter().getCount() == 2);
        assertTrue(rows(list).get(0).title.endsWith("Yarışma"));
    }

    @Test
    public void xmltvChosenAsSourceIsDownloadedAtLoginAndUsed() throws Exception {
        Prefs.sp().edit().putString("epg_source", "xmltv").commit();
        TestEnv.session();
        TestEnv.until("xmltv downloaded", () -> Db.get().epgCount(Repo.pid()) == 8);
        Models.Item show = channel("Show TV");
        assertEquals("Yarışma", Repo.api().fullEpg(show.id, show.epgId).get(0).title);
    }

    @Test
    public void kidsModeShowsOnlyKidsCategories() throws Exception {
        TestEnv.session();
        Prefs.sp().edit().putBoolean("kids_mode", true).putBoolean("preview", false).commit();
        LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
        ListView cats = live.findViewById(R.id.cats), channels = live.findViewById(R.id.channels);
        TestEnv.until("categories", () -> cats.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cats.getAdapter().getCount(); i++) names.add(((Models.Category) cats.getAdapter().getItem(i)).name);
        assertEquals(5, names.size());
        assertEquals("Çocuk", ((Models.Category) cats.getAdapter().getItem(4)).name);
        TestEnv.until("kids channels", () -> channels.getAdapter().getCount() == 1);
        assertEquals("Minika Çocuk", ((Models.Item) channels.getAdapter().getItem(0)).name);
    }
}
