/*
 * Drives the search, recently added, favourites and continue-watching screens under Robolectric
 * against the session that TestEnv.session prepares, and compares what each ListView shows with
 * fixed titles from the test data. Each test starts an activity, changes the input or the tab, and
 * then waits with TestEnv.until, because the lists fill in after the activity is up. The failure
 * test clears NewActivity's static cache through reflection and switches the profile's URL away
 * and back. That makes the order of its session changes matter for whatever runs next.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.ui.Adapters;
import com.lanrono.maraplayer.ui.FavoritesActivity;
import com.lanrono.maraplayer.ui.NewActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;
import com.lanrono.maraplayer.ui.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 16-18: search, recently added, favourites and continue watching. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Set fresh in setUp for every test; newLoadsAgainAfterEveryListFailed changes its url and
     * puts it back, so the object is shared with the live session.
     */
    private Models.Profile profile;

    @Before
    public void setUp() throws Exception {
        profile = TestEnv.session();
    }

    /**
     * Adapter items are either Adapters.Row, read by its title field, or model objects whose title
     * TestEnv.titleOf supplies. String.valueOf turns a null title into "null", so a missing title
     * fails the comparison instead of throwing.
     */
    private static List<String> titles(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            out.add(o instanceof Adapters.Row ? ((Adapters.Row) o).title : String.valueOf(TestEnv.titleOf(o)));
        }
        return out;
    }

    @Test
    public void typedSearchFindsAcrossTypesAndTabsFilter() throws Exception {
        SearchActivity s = Robolectric.setupActivity(SearchActivity.class);
        ListView list = s.findViewById(R.id.list);
        ((EditText) s.findViewById(R.id.search)).setText("or");
        TestEnv.until("results", () -> titles(list).equals(List.of("Spor Kanalı", "Masal Ormanı")));
        ((EditText) s.findViewById(R.id.search)).setText("agaci");
        s.findViewById(R.id.tab2).performClick();
        TestEnv.until("movie tab", () -> titles(list).equals(List.of("Zeytin Ağacı")));
    }

    @Test
    public void newShowsRecentlyAddedNewestFirstWithTabs() throws Exception {
        NewActivity n = Robolectric.setupActivity(NewActivity.class);
        ListView list = n.findViewById(R.id.list);
        TestEnv.until("new items", () -> list.getAdapter().getCount() > 0);
        n.findViewById(R.id.tab2).performClick();
        // Newest first: the three movies must appear in exactly this order, not just be present.
        TestEnv.until("movies", () -> titles(list).equals(List.of("Zeytin Ağacı", "Dağ Yolu", "Masal Ormanı")));
    }

    @Test
    public void newLoadsAgainAfterEveryListFailed() throws Exception {
        // The lists that an earlier test left in the screen's shared cache are dropped.
        java.lang.reflect.Field shared = NewActivity.class.getDeclaredField("cached");
        // The field is static, so set takes null as its instance; setAccessible is needed because
        // the field is not public.
        shared.setAccessible(true);
        shared.set(null, null);
        String good = profile.url;
        // Every list request now fails, so the screen has only the empty message to show.
        profile.url = "http://127.0.0.1:9";
        // The source is rebuilt from the changed profile while the current account is kept, so
        // only the address differs.
        Repo.setSession(profile, Repo.account(), Sources.create(profile));
        NewActivity failed = Robolectric.setupActivity(NewActivity.class);
        TestEnv.until("empty message", () -> failed.findViewById(R.id.msg).getVisibility() == View.VISIBLE);
        // The good URL must be back before the second activity starts, or it would fail the same
        // way and never fill the list.
        profile.url = good;
        Repo.setSession(profile, Repo.account(), Sources.create(profile));
        // A fresh activity has to load again instead of keeping the failed, empty result.
        ListView list = Robolectric.setupActivity(NewActivity.class).findViewById(R.id.list);
        TestEnv.until("new items", () -> list.getAdapter().getCount() > 0);
    }

    @Test
    public void favouritesAndContinueWatching() throws Exception {
        Models.Item movie = Repo.items(1, "10").get(1);
        Db.get().toggleFavorite(profile.id, movie);
        FavoritesActivity fav = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent().putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_FAV)).setup().get();
        ListView favList = fav.findViewById(R.id.list);
        fav.findViewById(R.id.tab1).performClick();
        // The list must hold exactly the one toggled movie; a second toggle would have removed it
        // again.
        assertEquals(List.of("Zeytin Ağacı"), titles(favList));

        Models.PlayItem it = new Models.PlayItem();
        it.type = 1;
        it.id = movie.id;
        it.title = movie.name;
        // Saves position 60 000 ms of 120 000 ms, which the row shows as "1:00 / 2:00" in the same
        // m:ss form as Ui.duration.
        Db.get().saveResume(profile.id, it, 60_000, 120_000);
        FavoritesActivity cont = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent().putExtra(FavoritesActivity.EXTRA_MODE, FavoritesActivity.MODE_CONTINUE)).setup().get();
        ListView list = cont.findViewById(R.id.list);
        assertEquals("1:00 / 2:00", ((Adapters.Row) list.getAdapter().getItem(0)).right);
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(cont).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is asked to start at the saved position.
        assertEquals(60_000L, play.getLongExtra("start", 0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The positive button confirms removing the entry, and idling the main looper runs the
        // posted list refresh before the count is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
