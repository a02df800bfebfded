/*
 * Drives the live channel list, the full-screen player and the movie detail screen under
 * Robolectric, and checks playback through the ExoPlayer objects held in the activities' private
 * fields. Each test builds fresh activities after setUp has prepared codecs and a session. Each
 * test polls player state with TestEnv.until instead of sleeping. The live test follows one
 * ExoPlayer instance from the preview into full screen and then zaps. The movie test carries a
 * saved position through pause, process recreation and back to the detail screen's play button.
 * The last test puts one unreachable channel into Repo.playQueue and counts the retries.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.player.PreviewPlayer;
import com.lanrono.maraplayer.ui.BaseActivity;
import com.lanrono.maraplayer.ui.LiveActivity;
import com.lanrono.maraplayer.ui.MovieDetailActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 6, 9, 10: preview, full-screen live with zapping, movie resume, retries and the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so Repo.pid() and Repo.api() used below refer to a prepared
        // session.
        TestEnv.codecs();
        TestEnv.session();
    }

    /**
     * Looked up again on every call, so polling loops see whichever player the activity holds at
     * that moment.
     */
    private static ExoPlayer player(PlayerActivity a) throws Exception { return TestEnv.field(a, "player"); }

    @Test
    public void previewOnSelectionThenFullScreenTakesItOverAndZaps() throws Exception {
        LiveActivity live = Robolectric.setupActivity(LiveActivity.class);
        ListView channels = live.findViewById(R.id.channels);
        // Channels load asynchronously, and at least two are needed because the test later zaps to
        // the entry at index 1.
        TestEnv.until("channels", () -> channels.getAdapter().getCount() > 1);
        // Fires selection rather than a click: selection starts the preview, while the click
        // further down opens full screen.
        channels.getOnItemSelectedListener().onItemSelected(channels, null, 0, 0);
        TestEnv.until("preview", () -> {
            try {
                PreviewPlayer pp = TestEnv.field(live, "previewPlayer");
                // Returns false until previewPlayer has been created, then waits for its inner
                // ExoPlayer to reach READY.
                return pp != null && TestEnv.<ExoPlayer>field(pp, "player").getPlaybackState() == Player.STATE_READY;
            } catch (Exception e) { throw new AssertionError(e); }
        });
        // Kept so the full-screen activity's player can be compared by identity, not just by
        // state.
        ExoPlayer preview = TestEnv.field(TestEnv.field(live, "previewPlayer"), "player");

        shadowOf(channels).performItemClick(0);
        PlayerActivity full = TestEnv.next(live, PlayerActivity.class);
        // assertSame proves the very same ExoPlayer instance moved over, so full screen did not
        // build a second player.
        assertSame("full screen took the preview's player over", preview, player(full));
        TestEnv.until("ready", () -> preview.getPlaybackState() == Player.STATE_READY);

        // The second list entry is where DPAD_DOWN must zap to from the first channel.
        Models.Item second = (Models.Item) channels.getAdapter().getItem(1);
        full.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Zapping is checked in two steps: the last-channel preference for the current profile
        // must hold the new id, then the player must be READY on a URI ending in "/" + id + ".ts",
        // for example "/102.ts" for id "102".
        TestEnv.until("zapped", () -> second.id.equals(Prefs.lastChannel(Repo.pid())));
        TestEnv.until("next channel plays", () -> {
            try { return player(full).getPlaybackState() == Player.STATE_READY
                    && player(full).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/" + second.id + ".ts"); }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test
    public void previewPendingWhenTheScreenPausesDoesNotStart() throws Exception {
        // The controller is kept so the test can pause the screen itself.
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class).setup();
        ListView channels = live.get().findViewById(R.id.channels);
        TestEnv.until("channels", () -> channels.getAdapter().getCount() > 1);
        // Selecting the second row asks for a preview, but the screen is paused before it can
        // start.
        channels.getOnItemSelectedListener().onItemSelected(channels, null, 1, 1);
        live.pause();
        // Advances fake time by one second so any preview start posted with a delay up to that
        // long gets its chance to run; previewPlayer must still be null afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(TestEnv.field(live.get(), "previewPlayer"));
    }

    @Test
    public void moviePositionIsSavedOnPauseAndResumedNextTime() throws Exception {
        Models.Item movie = Repo.items(1, "10").get(0);
        ActivityController<MovieDetailActivity> detail = Robolectric.buildActivity(MovieDetailActivity.class,
                BaseActivity.putItem(new Intent(), movie)).setup();
        detail.get().findViewById(R.id.btnPlay).performClick();
        // The intent fired by the play button is captured and replayed into a separately built
        // PlayerActivity, so the test controls that activity's lifecycle.
        Intent playIntent = shadowOf(detail.get()).getNextStartedActivity();
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, playIntent).setup();
        PlayerActivity p = pc.get();
        TestEnv.until("ready", () -> { try { return player(p).getPlaybackState() == Player.STATE_READY; } catch (Exception e) { throw new AssertionError(e); } });
        // Three DPAD_RIGHT presses must carry playback past 31 s; that threshold is reused for
        // every later check of the saved position.
        for (int i = 0; i < 3; i++)
            p.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        TestEnv.until("past 31 s", () -> { try { return player(p).getCurrentPosition() > 31_000; } catch (Exception e) { throw new AssertionError(e); } });
        // Pausing writes the resume entry, read back at once under "movie:" plus the movie id for
        // the current profile.
        pc.pause();
        Db.Resume r = Db.get().resume(Repo.pid(), "movie:" + movie.id);
        assertNotNull(r);
        assertTrue(r.position > 31_000);
        Bundle state = new Bundle();
        // Stopping, saving instance state and building a new activity from the same intent with
        // that Bundle imitates a process restart; the new player must start past 31 s.
        pc.stop().saveInstanceState(state);
        PlayerActivity recreated = Robolectric.buildActivity(PlayerActivity.class, playIntent).setup(state).get();
        assertTrue("recreated after the process died", player(recreated).getCurrentPosition() > 31_000);

        // Cycling the detail screen through pause and resume must update the button label to a
        // resume time; a saved position of 33 500 ms reads "(0:33", which matches the "(0:3"
        // prefix.
        detail.pause().resume();
        assertTrue(((Button) detail.get().findViewById(R.id.btnPlay)).getText().toString().startsWith("Devam et (0:3"));
        detail.get().findViewById(R.id.btnPlay).performClick();
        Intent again = shadowOf(detail.get()).getNextStartedActivity();
        // The new play intent must carry exactly the saved position as its "start" extra; a
        // missing extra would read as 0.
        assertEquals(r.position, again.getLongExtra("start", 0));
    }

    @Test
    public void unreachableChannelIsRetriedThenTheErrorDialogShows() throws Exception {
        Models.Item broken = null;
        // If no channel in category "1" is named "Bozuk Kanal", broken stays null and the next
        // lines throw.
        for (Models.Item it : Repo.items(0, "1")) if (it.name.equals("Bozuk Kanal")) broken = it;
        Models.PlayItem it = new Models.PlayItem();
        it.type = 0;
        it.id = broken.id;
        it.title = broken.name;
        it.url = Repo.api().liveUrl(broken.id, "ts");
        // A one-item queue plus an empty Intent makes PlayerActivity play straight from
        // Repo.playQueue.
        Repo.playQueue = new java.util.ArrayList<>(java.util.List.of(it));
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get();
        // ProgressDialog is itself an AlertDialog, so it is excluded in order to wait for the
        // error dialog proper.
        TestEnv.until("error dialog", 200, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Once the dialog is up, the retry counter must be exactly 6, which fixes how many
        // attempts are made before the dialog.
        assertEquals(6, (int) TestEnv.<Integer>field(p, "retry"));
    }
}
