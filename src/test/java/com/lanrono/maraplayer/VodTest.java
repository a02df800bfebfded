/*
 * Checks the movie and series screens. Each test opens a session, builds the activity with its
 * Intent extras, waits until content from the provider has loaded into the adapters and then reads
 * or clicks the list and grid views. Sorting goes through the MENU key and the sort dialog;
 * details go through BaseActivity.putItem with an item fetched from Repo; playing an episode is
 * followed into PlayerActivity and Repo.playQueue.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.BaseActivity;
import com.lanrono.maraplayer.ui.MovieDetailActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;
import com.lanrono.maraplayer.ui.SeriesDetailActivity;
import com.lanrono.maraplayer.ui.VodActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 13-15: movie and series grids with sorting, movie details, series details. */
@RunWith(RobolectricTestRunner.class)
public class VodTest {
    @Before
    public void setUp() throws Exception {
        TestEnv.session();
    }

    /**
     * Assumes every grid item is a Models.Item; any other item fails the cast.
     */
    private static List<String> names(GridView g) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) out.add(((Models.Item) g.getAdapter().getItem(i)).name);
        return out;
    }

    @Test
    public void movieGridSortsByNameAddedAndRating() throws Exception {
        // Type 1 is the movie type, the same number Repo.items uses for the movie category below.
        VodActivity vod = Robolectric.buildActivity(VodActivity.class, new Intent().putExtra(VodActivity.EXTRA_TYPE, 1)).setup().get();
        ListView cats = vod.findViewById(R.id.cats);
        GridView grid = vod.findViewById(R.id.grid);
        // Waits for five categories; the third (index 2) shows all three movies.
        TestEnv.until("categories", () -> cats.getAdapter().getCount() == 5);
        shadowOf(cats).performItemClick(2);
        TestEnv.until("all movies", () -> grid.getAdapter().getCount() == 3);
        // Expected order after each sort mode: by name, by date added, by rating. The mode number
        // is also the entry clicked in the sort list.
        String[][] expected = {
                {"Dağ Yolu", "Masal Ormanı", "Zeytin Ağacı"},
                {"Zeytin Ağacı", "Dağ Yolu", "Masal Ormanı"},
                {"Masal Ormanı", "Zeytin Ağacı", "Dağ Yolu"}};
        for (int mode = 1; mode <= 3; mode++) {
            // onKeyDown is called directly, so no focus or key dispatch is involved.
            vod.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            // MENU on a poster offers "sort" as its second entry; elsewhere it opens the sort list.
            if (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 2)
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals("Sırala", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
            assertEquals(List.of(expected[mode - 1]), names(grid));
        }
    }

    @Test
    public void movieDetailsShowInfoTrailerAndFavourite() throws Exception {
        // First movie of category "10", passed to the screen through putItem.
        Models.Item movie = Repo.items(1, "10").get(0);
        MovieDetailActivity d = Robolectric.buildActivity(MovieDetailActivity.class,
                BaseActivity.putItem(new Intent(), movie)).setup().get();
        TextView plot = d.findViewById(R.id.plot);
        // The plot is filled in only after the details request returns.
        TestEnv.until("details", () -> plot.getText().toString().equals("Bir dağ yolunda geçen macera."));
        assertTrue(((TextView) d.findViewById(R.id.people)).getText().toString().contains("Ali Veli"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnTrailer).getVisibility());
        d.findViewById(R.id.btnFav).performClick();
        // The favourite is stored under the current profile id with type 1.
        assertTrue(Db.get().isFavorite(Repo.pid(), 1, movie.id));
        assertEquals("Favorilerden çıkar", ((TextView) d.findViewById(R.id.btnFav)).getText().toString());
    }

    @Test
    public void seriesDetailsListSeasonsAndEpisodesAndPlayOne() throws Exception {
        // First series of category "20", passed the same way.
        Models.Item series = Repo.items(2, "20").get(0);
        SeriesDetailActivity d = Robolectric.buildActivity(SeriesDetailActivity.class,
                BaseActivity.putItem(new Intent(), series)).setup().get();
        ListView seasons = d.findViewById(R.id.seasons), episodes = d.findViewById(R.id.episodes);
        // Two seasons must appear; the episode list then shows two episodes.
        TestEnv.until("seasons", () -> seasons.getAdapter().getCount() == 2);
        assertEquals(2, episodes.getAdapter().getCount());
        shadowOf(episodes).performItemClick(1);
        TestEnv.next(d, PlayerActivity.class);
        // Clicking index 1 puts the season's episodes in the queue, so position 1 holds the
        // clicked episode, whose URL has the /series/user/pass/id.ts form.
        assertTrue(Repo.playQueue.get(1).url.endsWith("/series/demo/demo123/3012.ts"));
    }
}
