/*
 * Exercises PlayerActivity's remote-key handling, end-of-episode advance, option menu and match
 * note by filling Repo.playQueue with Models.PlayItem entries and starting the activity with an
 * empty Intent. start() blocks until READY, so every test begins with media already playing.
 * state() and playing() read the private ExoPlayer reflectively. playing() returns only the last
 * path segment of the current URI, so assertions compare file names such as "101.ts". key() sends
 * a bare ACTION_DOWN straight to onKeyDown and bypasses the view hierarchy.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.SportsApi;
import com.lanrono.maraplayer.ui.Play;
import com.lanrono.maraplayer.ui.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 9, 10 and 12 in the full-screen player: number entry, channel panel, last channel, episodes, menu, match note. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.codecs();
        TestEnv.session();
    }

    private static PlayerActivity start(List<Models.PlayItem> queue) throws Exception {
        // Copied into a new list so later changes to the caller's list do not reach
        // Repo.playQueue.
        Repo.playQueue = new ArrayList<>(queue);
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get();
        TestEnv.until("ready", () -> state(p) == Player.STATE_READY);
        return p;
    }

    private static int state(PlayerActivity p) {
        // Checked exceptions from the reflective read become AssertionError so this can be called
        // inside until lambdas.
        try { return TestEnv.<ExoPlayer>field(p, "player").getPlaybackState(); } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void key(PlayerActivity p, int code) {
        p.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static String playing(PlayerActivity p) throws Exception {
        // For a URI ending in ".../103.ts" this returns "103.ts".
        return TestEnv.<ExoPlayer>field(p, "player").getCurrentMediaItem().localConfiguration.uri.getLastPathSegment();
    }

    @Test
    public void numberEntryInfoBannerPanelAndLastChannel() throws Exception {
        List<Models.PlayItem> q = new ArrayList<>();
        List<Models.Item> items = Repo.items(0, "1");
        // The first three channels get numbers 1 to 3, which number entry relies on: pressing 3
        // must reach the third item, whose file is 103.ts.
        for (int i = 0; i < 3; i++) q.add(Play.liveItem(items.get(i), i + 1));
        PlayerActivity p = start(q);
        TextView now = p.findViewById(R.id.infoNow);
        // Waits for the info banner to show the expected current entry from the guide before any
        // key is pressed.
        TestEnv.until("banner", () -> now.getText().toString().contains("Öğle Kuşağı"));

        key(p, KeyEvent.KEYCODE_3);
        // The typed digit must show in numEntry right away; trim() makes the check ignore
        // surrounding spaces.
        assertEquals("3", ((TextView) p.findViewById(R.id.numEntry)).getText().toString().trim());
        // The switch itself happens later, so it is polled rather than asserted directly.
        TestEnv.until("channel 3", () -> { try { return playing(p).equals("103.ts"); } catch (Exception e) { throw new AssertionError(e); } });
        key(p, KeyEvent.KEYCODE_LAST_CHANNEL);
        // Asserted without polling, so returning to the previous channel must change the media
        // item as soon as the key is handled.
        assertEquals("101.ts", playing(p));

        key(p, KeyEvent.KEYCODE_DPAD_CENTER);
        // DPAD_CENTER must make the channel panel visible.
        assertEquals(View.VISIBLE, p.findViewById(R.id.chPanel).getVisibility());
    }

    @Test
    public void episodeEndIsMarkedWatchedAndTheNextOnePlays() throws Exception {
        Models.SeriesInfo info = Repo.api().seriesInfo("301");
        Models.Season s1 = info.seasons.get(0);
        List<Models.PlayItem> q = new ArrayList<>();
        for (Models.Episode e : s1.episodes) {
            Models.PlayItem it = new Models.PlayItem();
            // Each season-one episode becomes a queue entry of type 3 tied to series "301", with
            // its URL built from the episode's id and extension.
            it.type = 3;
            it.id = e.id;
            it.title = e.title;
            it.seriesId = "301";
            it.url = Repo.api().episodeUrl(e.id, e.ext);
            q.add(it);
        }
        PlayerActivity p = start(q);
        // No key is pressed, so the first episode must play to its end on its own and the queue
        // must advance to 3012.ts.
        TestEnv.until("next episode", () -> { try { return playing(p).equals("3012.ts"); } catch (Exception e) { throw new AssertionError(e); } });
        // The first episode's resume record, found by its resumeKey for the current profile, must
        // be marked finished.
        assertTrue(Db.get().resume(Repo.pid(), q.get(0).resumeKey()).finished());
    }

    @Test
    public void menuSetsAspectSleepTimerShowsStreamInfoAndOpensAnExternalPlayer() throws Exception {
        Models.PlayItem movie = new Models.PlayItem();
        movie.type = 1;
        movie.id = "202";
        movie.title = "Zeytin Ağacı";
        movie.url = Repo.api().movieUrl("202", "ts");
        PlayerActivity p = start(List.of(movie));
        // Entries are found by label prefix, so the order of entries in the menu does not matter.
        String[] pick = {"Görüntü oranı", "Uyku zamanlayıcısı", "Yayın bilgisi", "Harici oynatıcıda aç"};
        // Paired with pick by index: the row to click in the follow-up list, or -1 where picking
        // the entry is the whole action.
        int[] choice = {3, 1, -1, -1};
        for (int i = 0; i < pick.length; i++) {
            key(p, KeyEvent.KEYCODE_MENU);
            List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
            int at = -1;
            // The last matching row wins; if nothing matches, at stays -1.
            for (int k = 0; k < items.size(); k++) if (items.get(k).toString().startsWith(pick[i])) at = k;
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(at);
            if (choice[i] >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice[i]);
        }
        // Index 3 was clicked in the aspect submenu.
        assertEquals(3, (int) TestEnv.<Integer>field(p, "aspect"));
        // Index 1 in the sleep list must set sleepAt to a future wall-clock time in milliseconds.
        assertTrue(TestEnv.<Long>field(p, "sleepAt") > System.currentTimeMillis());
        Intent ext = shadowOf(p).getNextStartedActivity();
        // The external-player request may arrive wrapped in a chooser, so the inner Intent is
        // unwrapped before checking.
        if (Intent.ACTION_CHOOSER.equals(ext.getAction())) ext = ext.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        // The data URI must be the movie's own stream URL, the same one built by movieUrl("202",
        // "ts").
        assertTrue(ext.getData().toString().endsWith("/movie/demo/demo123/202.ts"));
    }

    @Test
    public void followedTeamsMatchTodayIsNotedThenHidden() throws Exception {
        // Fixtures and the followed team are set before the player starts, so the note can be
        // checked as soon as playback is READY.
        SportsApi.fetch(5);
        Prefs.toggleFavoriteTeam("Beşiktaş");
        List<Models.Item> items = Repo.items(0, "2");
        PlayerActivity p = start(List.of(Play.liveItem(items.get(0), 1)));
        TextView note = p.findViewById(R.id.matchNote);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("⚽ Beşiktaş - Trabzonspor · Şu an oynanıyor", note.getText().toString());
        // The note must hide itself later without any key press.
        TestEnv.until("note hidden", 200, () -> note.getVisibility() == View.GONE);
    }
}
