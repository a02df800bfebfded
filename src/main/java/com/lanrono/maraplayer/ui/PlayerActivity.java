/*
 * Plays a queue of items full screen on one ExoPlayer that play creates, onPause releases and
 * onResume recreates from the saved index and start position. onKeyDown sends remote keys either
 * to live behaviour (zapping, number entry, channel panel, programme banner) or to seekable
 * behaviour (stepped seeking, episode switching, the controls bar). The player listener resets,
 * schedules or gives up on retries, hands undecodable audio to an external player, resizes the
 * surface when the video size changes and shows subtitle text. Overlays are shown by the show
 * methods and hidden by delayed runnables on the shared MAIN handler; each show re-posts its
 * runnable so the timeout restarts. Resume positions go to Db every 10 seconds, on release and at
 * the end, and resumeOf reads them back when an episode is switched.
 */
package com.lanrono.maraplayer.ui;

import static com.lanrono.maraplayer.util.Async.MAIN;
import static com.lanrono.maraplayer.util.Ui.TR;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.SportsApi;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.XtreamApi;
import com.lanrono.maraplayer.player.PlayerFactory;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.Ui;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-screen player. One ExoPlayer instance is reused while the screen is
 * in the foreground; switching items swaps the MediaSource only.
 *
 * Live TV mode: channel zap by D-pad up/down, number keys with timeout,
 * OK opens the channel list, stalls retry the stream automatically.
 *
 * VOD mode: seek controls, episode navigation, subtitle/audio track pickers,
 * resume positions, sleep timer, aspect-ratio picker.
 */
public class PlayerActivity extends BaseActivity {

    /**
     * Position in this array is the aspect mode used by applyAspect: 0 fits inside the box, 1
     * stretches to the box, 2 fills and crops, 3 forces 16:9 and 4 forces 4:3.
     */
    private static final String[] ASPECTS = {"Sığdır", "Doldur", "Yakınlaştır", "16:9", "4:3"};
    /**
     * Retry budget for live items only; seekable items get 2. With the delay of 1500 ms times the
     * attempt number, the sixth live retry waits 9 s.
     */
    private static final int MAX_RETRY = 6;

    // ---- state -------------------------------------------------------------
    private List<Models.PlayItem> queue;
    /**
     * Position in queue that cur() reads; onCreate clamps it into range and play overwrites it.
     */
    private int index;
    /**
     * Index into ASPECTS; starts from Prefs.aspect() and is changed only by chooseAspect.
     */
    private int aspect;
    /**
     * Position handed to play by onResume; releasePlayer updates it for seekable items, so
     * returning from a pause continues where playback stopped.
     */
    private long startMs;
    /**
     * Limits the error dialog to one per play call; play resets it.
     */
    private boolean errorShown;
    /**
     * Multiplied into the width in applyAspect; non-anamorphic video reports 1, and a non-positive
     * value is treated as 1.
     */
    private float pixelRatio = 1f;          // pixel aspect ratio of the video
    /**
     * Last reported video size; zero means unknown, so applyAspect falls back to 16:9. play sets
     * both back to zero.
     */
    private int videoW, videoH;

    // ---- views -------------------------------------------------------------
    private SurfaceView surface;
    /**
     * Container whose size bounds the surface; its layout changes call applyAspect.
     */
    private View videoBox;
    private ProgressBar buffering;
    /**
     * subs shows the cue text built in onCues, osd shows short status messages and numEntry shows
     * the channel digits typed so far.
     */
    private TextView subs, osd, numEntry;

    // channel info banner
    private View infoBar;
    private TextView infoName, infoNow, infoNext, infoClock;
    private ImageView infoLogo;
    private ProgressBar infoProgress;

    // controls (VOD)
    private View controls;
    private TextView ctlTitle, ctlSub, ctlPos, ctlDur, ctlState;
    private ProgressBar ctlProgress;

    // channel list panel
    private View chPanel;
    private ListView chList;
    /**
     * Created only in setupChannelPanel for live queues; null otherwise, which play and showPanel
     * check before touching the list.
     */
    private Adapters.RowAdapter chAdapter;

    /**
     * Digits typed on the remote; digit keeps at most four and commitNumber empties it.
     */
    private final StringBuilder numBuf = new StringBuilder();
    /**
     * EPG lists per channel id, reused by showInfo while the matching entry in epgTime is younger
     * than five minutes.
     */
    private final Map<String, List<Models.Epg>> epgCache = new HashMap<>();
    /**
     * Fetch time in epoch ms for each cached EPG list in epgCache.
     */
    private final Map<String, Long> epgTime = new HashMap<>();
    /**
     * Failed attempts for the current item; reset on STATE_READY, when play moves to another
     * index, and by the manual reconnect and retry actions.
     */
    private int retry;
    /**
     * Set by play when the resolved URL points at a port on 127.0.0.1.
     */
    private boolean relayOn;
    /**
     * Read by options to show the stop time next to the sleep timer entry.
     */
    private long sleepAt;   // epoch ms, 0 = off
    /**
     * Item played before the last channel switch; KEYCODE_LAST_CHANNEL swaps back to it. It stays
     * -1 until the first switch.
     */
    private int previousIndex = -1;

    // ---- runnables -----------------------------------------------------------
    private final Runnable retryRunnable = new Runnable() {
        @Override public void run() {
            // The player is null after onPause, so a retry that fires late does nothing. Seekable
            // items restart at their current position.
            if (player != null) replayCurrent();
        }
    };
    private final Runnable sleepRunnable = new Runnable() {
        @Override public void run() {
            // Pauses rather than releases, so the play key can continue from the same point;
            // clearing sleepAt removes the time from the options label.
            if (player != null) player.setPlayWhenReady(false);
            sleepAt = 0;
            Ui.toast(PlayerActivity.this, "Uyku zamanlayıcısı: oynatma durduruldu");
        }
    };

    /**
     * Null whenever the screen is paused; play creates it on demand.
     */
    private ExoPlayer player;
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
            // The spinner follows the buffering state only, so any other state hides it.
            buffering.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            if (state == Player.STATE_READY) {
                // Reaching READY restores the full retry budget for a later failure.
                retry = 0;
            } else if (state == Player.STATE_ENDED) {
                // ENDED is routed to onEnded, which retries live streams and advances or finishes
                // seekable ones.
                onEnded();
            }
        }

        @Override public void onIsPlayingChanged(boolean playing) {
            // Keeps the play-state glyph in step even when the controls bar is hidden.
            ctlState.setText(playing ? "▶" : "II");
        }

        @Override public void onPlayerError(PlaybackException error) {
            // The checks below run in order: a behind-live-window error resumes at once without
            // using a retry, the codec fallback applies only after two failed retries of a
            // seekable item, the next branch schedules another retry, and the error dialog comes
            // last.
            buffering.setVisibility(View.GONE);

            // Seek position no longer valid (live window moved) - resume at live.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
                player.seekToDefaultPosition();
                // After an error the player sits idle, so it has to be prepared again before it
                // plays from the default position.
                player.prepare();
                return;
            }

            // VOD that keeps failing on an unsupported audio codec
            if (!isLive() && retry >= 2) {
                // The cause's text is searched for audio codec names, because the error code alone
                // does not say which codec failed.
                String causeStr = error.getCause() != null ? error.getCause().toString() : "";
                if (causeStr.contains("EAC-3") || causeStr.contains("AC-3") ||
                    causeStr.contains("ac3") || causeStr.contains("eac3") ||
                    causeStr.contains("DTS") || causeStr.contains("TrueHD") ||
                    error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
                    // Hand the stream to an external player
                    showOsd("Ses codec'i çözemedi, harici oynatıcı açılıyor...");
                    // Releasing first stores the resume position and startMs before control passes
                    // to the external player.
                    releasePlayer();
                    Play.openExternal(PlayerActivity.this, cur());
                    return;
                }
            }

            // Example for a seekable item: the first two failures retry after 1.5 s and 3 s, and
            // the third failure, with retry at 2, reaches the codec check and then the dialog.
            if (retry < (isLive() ? MAX_RETRY : 2)) {
                retry++;
                showOsd("Bağlantı sorunu, yeniden deneniyor (" + retry + ")...");
                // Removing the pending retry first keeps at most one retry queued when errors
                // arrive close together.
                MAIN.removeCallbacks(retryRunnable);
                MAIN.postDelayed(retryRunnable, 1500L * retry);
            } else {
                showError(error);
            }
        }

        @Override public void onVideoSizeChanged(VideoSize size) {
            videoW = size.width;
            videoH = size.height;
            // Anamorphic sources report a ratio other than 1, and the display width depends on it.
            pixelRatio = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
            // The surface is resized for every new video size, because a stream can change
            // resolution while it plays.
            applyAspect();
        }

        @Override public void onCues(CueGroup cueGroup) {
            // Joins the text of every cue that has text, one per line, and hides the view when
            // nothing remains, so a gap between subtitles clears the screen.
            StringBuilder sb = new StringBuilder();
            for (Cue c : cueGroup.cues) {
                if (c.text == null) continue;
                if (sb.length() > 0) sb.append('\n');
                sb.append(c.text);
            }
            if (sb.length() == 0) {
                subs.setVisibility(View.GONE);
            } else {
                subs.setText(sb);
                subs.setVisibility(View.VISIBLE);
            }
        }
    };

    // ---- auto-hide runnables ---------------------------------------------------
    private final Runnable hideInfo = new Runnable() {
        @Override public void run() { infoBar.setVisibility(View.GONE); }
    };
    private final Runnable hideControls = new Runnable() {
        @Override public void run() {
            // While paused and ready the controls stay up so the paused position can be read. The
            // runnable does not re-post itself, so they stay until a later showControls schedules
            // another check.
            if (player != null && !player.isPlaying()
                    && player.getPlaybackState() == Player.STATE_READY) return;
            controls.setVisibility(View.GONE);
        }
    };
    private final Runnable hideOsd = new Runnable() {
        @Override public void run() { osd.setVisibility(View.GONE); }
    };
    private final Runnable hidePanel = new Runnable() {
        @Override public void run() { chPanel.setVisibility(View.GONE); }
    };
    private final Runnable progressTick = new Runnable() {
        // Counts 500 ms ticks; every 20th tick is 10 s of wall time.
        private int n;
        @Override public void run() {
            // The bar is refreshed only while it is visible, which avoids player queries when
            // nobody sees the result.
            if (player != null && controls.getVisibility() == View.VISIBLE) updateProgress();
            // resume saves every 10 s, plus once on pause
            if (++n % 20 == 0 && player != null && player.isPlaying()) saveProgress();
            checkRelay();
            // Re-posts itself forever; onPause removes it and onResume posts it again, which keeps
            // a single loop alive.
            MAIN.postDelayed(this, 500);
        }
    };
    private TextView matchNote;
    /**
     * Limits the favourite-match note to once per activity instance, even across several onResume
     * calls.
     */
    private boolean matchNoteShown;
    private final Runnable hideMatchNote = new Runnable() {
        @Override public void run() {
            if (matchNote != null) matchNote.setVisibility(View.GONE);
        }
    };
    /**
     * Channel picked by zap presses that have not been tuned yet; -1 when none. Successive presses
     * step from it, not from index.
     */
    private int zapTarget = -1;
    private final Runnable zapRunnable = new Runnable() {
        @Override public void run() {
            // Fires 450 ms after the last zap press; landing back on the current channel only
            // clears the pending target.
            if (zapTarget >= 0 && zapTarget != index) {
                previousIndex = index;
                play(zapTarget, 0);
            }
            zapTarget = -1;
        }
    };
    /**
     * Runs 1800 ms after the last digit. The typed number is first matched against the channels'
     * num values and only then treated as a 1-based position.
     */
    private final Runnable commitNumber = new Runnable() {
        @Override public void run() {
            numEntry.setVisibility(View.GONE);
            if (numBuf.length() == 0) return;
            int want = XtreamApi.toInt(numBuf.toString());
            numBuf.setLength(0);
            int found = -1;
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).num == want) { found = i; break; }
            }
            // Example: typing 12 in a 20-item queue where no channel has num 12 plays index 11.
            if (found < 0 && want >= 1 && want <= queue.size()) found = want - 1;
            // A number that matches nothing only shows a message; the current channel keeps
            // playing.
            if (found < 0) showOsd("Kanal " + want + " bulunamadı");
            else if (found != index) { previousIndex = index; play(found, 0); }
        }
    };

    // =========================================================================

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On a lost session queue stays null, and onResume checks that before it plays.
        if (sessionLost) return;
        // A new list is used so later changes to Repo.playQueue cannot shift the indexes this
        // screen holds.
        queue = new ArrayList<>(Repo.playQueue);
        if (queue.isEmpty()) {
            // With nothing to play the screen closes at once.
            finish();
            return;
        }

        // Keeps the display awake for the whole time this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        Intent in = getIntent();
        // The launcher passes the start index and position as extras; the saved state below may
        // override them.
        index = in.getIntExtra(Play.EXTRA_INDEX, 0);
        startMs = in.getLongExtra(Play.EXTRA_START, 0);
        if (saved != null) {
            // Saved state wins over the intent. Without a saved "pos" (a live item that was
            // playing), the intent's start position is kept.
            index = saved.getInt("idx", index);
            startMs = saved.getLong("pos", startMs);
        }
        // Clamps a stale index, for example 9 in a 5-item queue becomes 4 and -1 becomes 0.
        index = Math.max(0, Math.min(index, queue.size() - 1));
        aspect = Prefs.aspect();

        videoBox = v(R.id.videoBox);
        surface = v(R.id.surface);
        buffering = v(R.id.buffering);
        subs = v(R.id.subs);
        osd = v(R.id.osd);
        numEntry = v(R.id.numEntry);

        infoBar = v(R.id.infoBar);
        infoName = v(R.id.infoName);
        infoNow = v(R.id.infoNow);
        infoNext = v(R.id.infoNext);
        infoClock = v(R.id.infoClock);
        infoLogo = v(R.id.infoLogo);
        infoProgress = v(R.id.infoProgress);

        matchNote = v(R.id.matchNote);
        controls = v(R.id.controls);
        ctlTitle = v(R.id.ctlTitle);
        ctlSub = v(R.id.ctlSub);
        ctlPos = v(R.id.ctlPos);
        ctlDur = v(R.id.ctlDur);
        ctlState = v(R.id.ctlState);
        ctlProgress = v(R.id.ctlProgress);

        chPanel = v(R.id.chPanel);
        chList = v(R.id.chList);

        videoBox.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int orr, int ob) {
                // Reacts only to real size changes, for example after a layout pass that resizes
                // the box; moves at the same size are ignored.
                if (r - l != orr - ol || b - t != ob - ot) applyAspect();
            }
        });

        // The panel exists only when the starting item is live, which matches the live-only paths
        // that use it.
        if (isLive()) setupChannelPanel();
    }

    @Override public void onResume() {
        super.onResume();
        // Repeats onCreate's early exits, because onResume still runs after onCreate returned
        // early.
        if (queue == null || queue.isEmpty() || sessionLost) return;
        // The player is always released in onPause, so each resume rebuilds it at startMs.
        if (player == null) play(index, startMs);
        showFavoriteMatch();
        // Starts the 500 ms tick; onPause removes it again.
        MAIN.post(progressTick);
    }

    @Override public void onPause() {
        super.onPause();
        // releasePlayer saves the resume point and startMs before the player goes away.
        releasePlayer();
        MAIN.removeCallbacks(progressTick);
        // Pending retries and zaps need the player and would otherwise fire against a null player
        // or a fresh instance.
        MAIN.removeCallbacks(retryRunnable);
        MAIN.removeCallbacks(zapRunnable);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // These runnables only touch views, so they may outlive onPause, but they are removed
        // before the activity goes away.
        MAIN.removeCallbacks(hideInfo);
        MAIN.removeCallbacks(hideControls);
        MAIN.removeCallbacks(hideOsd);
        MAIN.removeCallbacks(hidePanel);
        MAIN.removeCallbacks(commitNumber);
        MAIN.removeCallbacks(sleepRunnable);
        MAIN.removeCallbacks(hideMatchNote);
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The index is always saved; onCreate restores it ahead of the intent value.
        out.putInt("idx", index);
        // The position is stored only for seekable items. Live resumes at the live edge. Once
        // onPause has released the player, releasePlayer has kept the VOD position in startMs.
        if (player != null && isSeekable()) out.putLong("pos", player.getCurrentPosition());
        else if (player == null) out.putLong("pos", startMs);
    }

    // =========================================================================
    // Playback
    // =========================================================================

    private boolean isLive() { return cur().type == Models.LIVE; }

    /**
     * Every non-live item counts as seekable; resume, position saving and the seek keys follow
     * this test.
     */
    private boolean isSeekable() { return !isLive(); }

    /**
     * Throws if index is out of range; onCreate clamps it and every other writer of index passes a
     * valid position.
     */
    private Models.PlayItem cur() { return queue.get(index); }

    private void play(int i, long posMs) {
        // A new item gets a fresh retry budget; re-playing the same index keeps the count so
        // retries stay limited.
        if (i != index) retry = 0;
        index = i;
        errorShown = false;
        Models.PlayItem item = cur();

        if (player == null) {
            // The live flag comes from the item that first creates the player; later items reuse
            // that instance until it is released.
            player = PlayerFactory.create(this, item.type == Models.LIVE);
            player.setVideoSurfaceView(surface);
            player.addListener(listener);
        } else {
            // Stopping the reused player clears the old source before a new one is set, so one
            // instance serves the whole queue.
            player.stop();
        }

        subs.setVisibility(View.GONE);
        // Zeroing the size makes applyAspect assume 16:9 until the new stream reports its own
        // size.
        videoW = videoH = 0;
        currentProgramEnd = 0;

        // Stream URL (may be a localhost relay)
        String streamUrl = Play.resolveUrl(item);
        relayOn = streamUrl != null && streamUrl.startsWith("http://127.0.0.1:");

        // Negative positions are clamped to 0; live callers pass 0.
        player.setMediaSource(PlayerFactory.source(this, streamUrl), Math.max(0, posMs));
        player.setPlayWhenReady(true);
        // setPlayWhenReady comes before prepare, so playback starts as soon as the source is
        // ready.
        player.prepare();

        if (item.type == Models.LIVE) {
            // The last channel is kept per profile id from Repo.pid().
            Prefs.setLastChannel(Repo.pid(), item.id);
            showInfo();
            // Keeps the panel's checked row on the channel now playing, including after number
            // entry or zapping.
            if (chAdapter != null) chList.setItemChecked(index, true);
        } else {
            showControls();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Saving first needs the live player; the position is then copied into startMs for the
            // next onResume.
            saveProgress();
            if (isSeekable()) startMs = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    private void replayCurrent() {
        // Live items restart with 0, while seekable items keep their place; this is what the retry
        // runnable and the reconnect actions use.
        long pos = (player != null && isSeekable()) ? player.getCurrentPosition() : 0;
        play(index, pos);
    }

    private void onEnded() {
        Models.PlayItem item = cur();
        // A live stream reaching its end is treated as a dropped connection and replayed after 1
        // s.
        if (item.type == Models.LIVE) {
            // Live streams should not "end"; retry the connection.
            MAIN.removeCallbacks(retryRunnable);
            MAIN.postDelayed(retryRunnable, 1000);
            return;
        }
        if (item.resumeKey() != null && player != null) {
            long dur = player.getDuration();
            // Saving the duration as the position marks the item as watched to the end.
            if (dur > 0) Db.get().saveResume(Repo.pid(), item, dur, dur);
        }
        // Movies stop at the end; series episodes auto-advance.
        if (item.type == Models.EPISODE && Prefs.autoNext() && index + 1 < queue.size()) {
            showOsd("Sonraki bölüm: " + queue.get(index + 1).subtitle);
            // The next episode starts at its own resume point from resumeOf.
            play(index + 1, resumeOf(queue.get(index + 1)));
        } else {
            finish();
        }
    }

    // =========================================================================
    // Input handling - Android TV remote & D-pad semantics
    // =========================================================================

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK first closes the channel panel and only finishes on a second press.
            if (chPanel != null && chPanel.getVisibility() == View.VISIBLE) {
                chPanel.setVisibility(View.GONE);
                return true;
            }
            // When this screen is the only one in the task, the home screen is started first so
            // leaving playback does not exit the app.
            if (isTaskRoot()) {
                startActivity(new Intent(this, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        // Without a player, after an error release or before onResume, keys get default handling.
        if (player == null) return super.onKeyDown(keyCode, e);

        // The channel panel, when visible, owns navigation keys.
        if (chPanel.getVisibility() == View.VISIBLE) {
            // Any key restarts the 10 s panel timeout; D-pad right closes the panel and other keys
            // go to the list.
            bumpPanel();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                chPanel.setVisibility(View.GONE);
                return true;
            }
            return super.onKeyDown(keyCode, e);
        }

        // Digits drive channel entry only for live items; the top-row and numpad ranges both map
        // to 0–9.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 && isLive()) {
            digit(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9 && isLive()) {
            digit(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                // Record is consumed so it does nothing here.
                return true;
            case KeyEvent.KEYCODE_INFO: case KeyEvent.KEYCODE_GUIDE:
                if (isLive()) {
                    // On live, GUIDE opens the programme guide and INFO shows the banner.
                    if (keyCode == KeyEvent.KEYCODE_GUIDE) openEpg();
                    else showInfo();
                } else showControls();
                return true;
            case KeyEvent.KEYCODE_MENU: case KeyEvent.KEYCODE_SETTINGS:
                options();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_SPACE:
                togglePause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                finish();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.setPlayWhenReady(true);
                if (!isLive()) showControls();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.setPlayWhenReady(false);
                if (!isLive()) showControls();
                return true;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // OK on live opens the channel list; on seekable items it pauses or resumes when
                // the controls are up, and otherwise only shows them.
                if (isLive()) {
                    showPanel();
                    return true;
                }
                if (controls.getVisibility() == View.VISIBLE) togglePause();
                else showControls();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isLive()) {
                    showInfo();
                    return true;
                }
                // Hold-to-seek grows the step through step(e).
                seek(step(e));
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isLive()) {
                    showPanel();
                    return true;
                }
                seek(-step(e));
                return true;
            case KeyEvent.KEYCODE_DPAD_UP: case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP: case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (isLive()) {
                    // D-pad up moves to the previous list entry (-1) while channel up moves to the
                    // next (+1); down is mirrored below.
                    zap(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : +1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // VOD: show the progress bar
                    showControls();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_PAGE_UP) return super.onKeyDown(keyCode, e);
                // VOD: next episode
                if (index + 1 < queue.size()) {
                    saveProgress();
                    play(index + 1, resumeOf(queue.get(index + 1)));
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN: case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (isLive()) {
                    zap(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? +1 : -1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // VOD: show the progress bar
                    showControls();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) return super.onKeyDown(keyCode, e);
                // VOD: previous episode
                if (index > 0) {
                    saveProgress();
                    play(index - 1, resumeOf(queue.get(index - 1)));
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (isLive()) return super.onKeyDown(keyCode, e);
                seek(-step(e));
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (isLive()) return super.onKeyDown(keyCode, e);
                seek(step(e));
                return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                if (!isLive()) return super.onKeyDown(keyCode, e);
                // Swaps current and previous, so pressing again returns to the first channel.
                if (previousIndex >= 0 && previousIndex < queue.size()) {
                    int tmp = previousIndex;
                    previousIndex = index;
                    play(tmp, 0);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, e);
        }
    }

    private long step(KeyEvent e) {
        // Example: the first four events (repeat 0 to 3) step 10 s, repeats 4 to 14 step 30 s, and
        // repeats from 15 on step 60 s.
        int rep = e.getRepeatCount();
        if (rep < 4) return 10_000L;
        if (rep < 15) return 30_000L;
        return 60_000L; // hold for faster seeking on movies
    }

    // =========================================================================
    // Channel zapping (live)
    // =========================================================================

    private void zap(int dir) {
        // Chained presses step from the pending target, so three quick up presses move three
        // channels with only one tune.
        int base = zapTarget >= 0 ? zapTarget : index;
        int n = queue.size();
        // Wraps in both directions: with 10 channels, 0 minus 1 gives ((-1 % 10) + 10) % 10 = 9.
        zapTarget = ((base + dir) % n + n) % n;
        // Show the banner for the NEW target immediately, then tune after a beat.
        Models.PlayItem target = queue.get(zapTarget);
        infoName.setText(target.num + "   " + target.title);
        ImageLoader.get().load(infoLogo, target.icon, R.drawable.ph_channel, dp(110), dp(76));
        // The guide lines belong to the previous channel, so they are cleared until the target
        // channel is tuned.
        infoNow.setText("");
        infoNext.setText("");
        infoBar.setVisibility(View.VISIBLE);
        MAIN.removeCallbacks(hideInfo);
        MAIN.postDelayed(hideInfo, 5000);
        MAIN.removeCallbacks(zapRunnable);
        // Tuning waits 450 ms after the last press, so fast zapping does not prepare every channel
        // passed.
        MAIN.postDelayed(zapRunnable, 450);
    }

    private void digit(int d) {
        // A fifth digit starts over: after 1234, pressing 5 leaves just 5.
        if (numBuf.length() >= 4) numBuf.setLength(0);
        numBuf.append(d);
        numEntry.setText(numBuf.toString());
        numEntry.setVisibility(View.VISIBLE);
        MAIN.removeCallbacks(commitNumber);
        // Each digit restarts the 1800 ms commit delay.
        MAIN.postDelayed(commitNumber, 1800);
    }

    // =========================================================================
    // Overlays - info bar, channel panel, controls, OSD
    // =========================================================================

    private void showInfo() {
        Models.PlayItem p = cur();
        infoName.setText(p.num + "   " + p.title);
        ImageLoader.get().load(infoLogo, p.icon, R.drawable.ph_channel, dp(110), dp(76));
        // Clock uses the TR locale from Ui and the device's current time.
        infoClock.setText(new SimpleDateFormat("HH:mm", TR).format(new Date()));
        infoBar.setVisibility(View.VISIBLE);
        MAIN.removeCallbacks(hideInfo);
        MAIN.postDelayed(hideInfo, 5000);

        List<Models.Epg> cached = epgCache.get(p.id);
        Long when = epgTime.get(p.id);
        // A cached list younger than 300 000 ms (five minutes) is shown without a request.
        if (cached != null && when != null && System.currentTimeMillis() - when < 300_000) {
            bindEpg(cached);
            return;
        }
        // Old lines are cleared while the request runs, so the previous channel's programme does
        // not remain.
        infoNow.setText("");
        infoNext.setText("");
        infoProgress.setProgress(0);
        // The guide is fetched through Async; p is captured so the callback knows which channel
        // the result is for.
        Async.run(this, new Async.Task<List<Models.Epg>>() {
            @Override public List<Models.Epg> run() {
                return Repo.api().shortEpg(p.id, p.epgId, 3);
            }
        }, new Async.Callback<List<Models.Epg>>() {
            @Override public void on(List<Models.Epg> list) {
                epgCache.put(p.id, list);
                epgTime.put(p.id, System.currentTimeMillis());
                // The result is cached either way, but bound only if the user has not zapped
                // elsewhere meanwhile.
                if (cur().id.equals(p.id)) bindEpg(list);
            }
        }, null);
    }

    private void bindEpg(List<Models.Epg> list) {
        long offsetSec = Prefs.epgOffsetSec();
        // Guide times are compared in epoch seconds moved back by the offset, and the offset is
        // added again for display; with an offset of 3600, 12:00 device time is matched against
        // 11:00 guide entries.
        long now = System.currentTimeMillis() / 1000 - offsetSec; // shifted by the EPG offset
        Models.Epg nowE = null, nextE = null;
        for (Models.Epg e : list) {
            // Entries already over are skipped, so the first remaining entry that isNow accepts is
            // the current programme and the first later one is next.
            if (e.stop <= now) continue;
            if (nowE == null && e.isNow(now)) nowE = e;
            else if (nextE == null && e.start >= now) nextE = e;
        }
        if (nowE != null) {
            currentProgramEnd = nowE.stop;
            infoNow.setText("Şimdi  " + Ui.time(nowE.start + offsetSec) + " - "
                    + Ui.time(nowE.stop + offsetSec) + "   " + nowE.title);
            // Span is at least 1 to avoid division by zero. Example: start 1000, stop 4600, now
            // 1900 gives 900 * 100 / 3600 = 25 percent.
            long span = Math.max(1, nowE.stop - nowE.start);
            infoProgress.setProgress((int) (((now - nowE.start) * 100) / span));
        } else {
            infoNow.setText("Yayın akışı bilgisi yok");
            infoProgress.setProgress(0);
        }
        infoNext.setText(nextE != null
                ? "Sonra  " + Ui.time(nextE.start + offsetSec) + "   " + nextE.title : "");
    }

    /**
     * Rows are built in queue order, so a list position equals a queue index and the click handler
     * passes it straight to play.
     */
    private void setupChannelPanel() {
        chAdapter = new Adapters.RowAdapter(this);
        List<Adapters.Row> rows = new ArrayList<>();
        for (Models.PlayItem item : queue) {
            Adapters.Row r = new Adapters.Row();
            r.title = item.num + "   " + item.title;
            r.icon = item.icon;
            r.showIcon = true;
            r.tag = item;
            rows.add(r);
        }
        chAdapter.set(rows);
        chList.setAdapter(chAdapter);
        // The title uses the category of the current item, falling back to a fixed label when Repo
        // returns null.
        String cat = Repo.categoryName(Models.LIVE, cur().categoryId);
        ((TextView) v(R.id.chPanelTitle)).setText((cat == null ? "Kanallar" : cat)
                + "  (" + queue.size() + ")");
        chList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                chPanel.setVisibility(View.GONE);
                // Clicking the channel already playing only closes the panel.
                if (pos != index) { previousIndex = index; play(pos, 0); }
            }
        });
        chList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Moving the selection restarts the panel's 10 s timeout, so browsing keeps it
                // open.
                bumpPanel();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
    }

    private void showPanel() {
        // Seekable queues have no panel, so the call is ignored.
        if (chAdapter == null) return;
        chPanel.setVisibility(View.VISIBLE);
        // The banner is hidden so it does not overlap the list.
        infoBar.setVisibility(View.GONE);
        chList.setItemChecked(index, true);
        chList.setSelection(index);
        chList.requestFocus();
        bumpPanel();
    }

    private void bumpPanel() {
        MAIN.removeCallbacks(hidePanel);
        MAIN.postDelayed(hidePanel, 10_000);
    }

    private void showControls() {
        Models.PlayItem item = cur();
        if (item.type == Models.EPISODE) {
            ctlTitle.setText(item.seriesName);
            // Episodes show their position in the queue, for example (3/10), when there is more
            // than one.
            ctlSub.setText(item.subtitle + "  ·  " + item.title
                    + (queue.size() > 1 ? "   (" + (index + 1) + "/" + queue.size() + ")" : ""));
        } else {
            ctlTitle.setText(item.title);
            ctlSub.setText(item.subtitle);
        }
        controls.setVisibility(View.VISIBLE);
        updateProgress();
        // Each call restarts the 4500 ms hide delay.
        MAIN.removeCallbacks(hideControls);
        MAIN.postDelayed(hideControls, 4500);
    }

    private void showOsd(String msg) {
        osd.setText(msg);
        osd.setVisibility(View.VISIBLE);
        MAIN.removeCallbacks(hideOsd);
        // Each message restarts the 2500 ms timeout, so the latest message stays its full time.
        MAIN.postDelayed(hideOsd, 2500);
    }

    private void updateProgress() {
        // Also called from showControls, which can run before the player exists.
        if (player == null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        ctlPos.setText(Ui.duration(pos));
        if (dur > 0 && dur != C.TIME_UNSET) {
            ctlDur.setText(Ui.duration(dur));
            // Positions are scaled to parts per thousand; 30 minutes into a 120-minute file gives
            // 250.
            ctlProgress.setProgress((int)(pos * 1000 / dur));
            ctlProgress.setSecondaryProgress((int)(player.getBufferedPosition() * 1000 / dur));
        } else {
            ctlDur.setText("--:--");
            ctlProgress.setProgress(0);
        }
        ctlState.setText(player.isPlaying() ? "▶" : "II");
    }

    // =========================================================================
    // Seek / aspect / tracks / sleep
    // =========================================================================

    private void seek(long dMs) {
        // Only reached from onKeyDown after its null check.
        long dur = player.getDuration();
        long target = player.getCurrentPosition() + dMs;
        // Forward seeks stop 2 s before the end: with a 100 000 ms duration, 95 000 plus 10 000
        // lands on 98 000.
        if (dur > 0 && dur != C.TIME_UNSET) target = Math.min(target, dur - 2000);
        // Backward seeks past the start are clamped to 0.
        player.seekTo(Math.max(0, target));
        showControls();
    }

    private void togglePause() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
        // Live shows a short message, because the controls bar is only used by seekable items.
        if (isLive()) showOsd(player.getPlayWhenReady() ? "Oynatiliyor" : "Duraklatıldı");
        else showControls();
    }

    private void applyAspect() {
        int boxW = videoBox.getWidth(), boxH = videoBox.getHeight();
        // Before the first layout the box size is zero; the layout listener calls this again once
        // it is measured.
        if (boxW == 0 || boxH == 0) return;

        // Display ratio includes the pixel ratio: 720x576 with a ratio of about 1.4222 gives about
        // 1024/576, close to 16:9.
        float videoAR = videoW > 0 && videoH > 0 ? (videoW * pixelRatio) / videoH : 16f / 9f;
        switch (aspect) {
            case 3: videoAR = 16f / 9f; break;
            case 4: videoAR = 4f / 3f; break;
            default: break;
        }

        float boxAR = boxW / (float) boxH;
        int w = boxW, h = boxH;
        // Mode 1 leaves the surface at the box size, which stretches the picture.
        if (aspect != 1) {
            boolean fitWidth = boxAR > videoAR;
            // Example with a 1920x1080 box and 4:3 video: fit gives 1440x1080, while mode 2 flips
            // the choice to 1920x1440, taller than the box and centred.
            if (aspect == 2) fitWidth = !fitWidth; // crop to fill
            if (fitWidth) w = (int)(h * videoAR); else h = (int)(w / videoAR);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Layout params are set only when the size changes, which saves a layout pass on repeated
        // calls.
        if (lp.width != w || lp.height != h) {
            lp.width = w;
            lp.height = h;
            lp.gravity = Gravity.CENTER;
            surface.setLayoutParams(lp);
        }
    }

    private void chooseAspect() {
        Ui.choose(this, "Görüntü oranı", ASPECTS, aspect, new Ui.Choice() {
            @Override public void on(int which) {
                aspect = which;
                // Mode changes apply at once and are kept in the field for the rest of this
                // screen.
                applyAspect();
                showOsd("Oran: " + ASPECTS[which]);
            }
        });
    }

    private void chooseTrack(final int trackType) {
        if (player == null) return;
        // labels, groups and indexes are parallel lists: one position describes one menu entry.
        // The subtitle off entry uses a null group and index -1.
        final List<String> labels = new ArrayList<>();
        final List<TrackGroup> groups = new ArrayList<>();
        final List<Integer> indexes = new ArrayList<>();
        int selected = -1;

        if (trackType == C.TRACK_TYPE_TEXT) {
            labels.add("Kapalı");
            groups.add(null);
            indexes.add(-1);
            // The off entry starts selected when text tracks are disabled.
            if (player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
                selected = 0;
        }

        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                // Fallback numbering starts at 1 in both cases: the off entry already counts for
                // subtitles, while audio adds 1 itself.
                String label = trackName(f, labels.size() + (trackType == C.TRACK_TYPE_TEXT ? 0 : 1));
                if (!group.isTrackSupported(i)) label += " (desteklenmiyor)";
                // The last selected track found becomes the preselected entry.
                if (group.isTrackSelected(i)) selected = labels.size();
                labels.add(label);
                groups.add(group.getMediaTrackGroup());
                indexes.add(i);
            }
        }
        // No choice is offered when there are no tracks, or only the subtitle off entry.
        if (labels.isEmpty() || (trackType == C.TRACK_TYPE_TEXT && labels.size() == 1)) {
            showOsd(trackType == C.TRACK_TYPE_AUDIO ? "Başka ses parçası yok" : "Altyazı yok");
            return;
        }

        Ui.choose(this, trackType == C.TRACK_TYPE_AUDIO ? "Ses" : "Altyazı",
                labels.toArray(new String[0]), selected, new Ui.Choice() {
                    @Override public void on(int which) {
                        if (player == null) return;
                        TrackSelectionParameters.Builder b =
                                player.getTrackSelectionParameters().buildUpon();
                        TrackGroup g = groups.get(which);
                        if (g == null) {
                            // Turning subtitles off disables the text type and hides any cue still
                            // on screen.
                            b.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                            subs.setVisibility(View.GONE);
                        } else {
                            b.setTrackTypeDisabled(trackType, false);
                            // The chosen track is enabled and pinned with an override for its
                            // group.
                            b.setOverrideForType(new TrackSelectionOverride(g, indexes.get(which)));
                        }
                        player.setTrackSelectionParameters(b.build());
                        showOsd(labels.get(which));
                    }
                });
    }

    /**
     * Builds a label from language, label, channel layout and codec. Example: language eng, 6
     * channels and audio/ac3 give the Turkish display name for English, then 5.1, then [AC3].
     */
    private static String trackName(Format f, int position) {
        StringBuilder s = new StringBuilder();
        if (f.language != null && !f.language.isEmpty() && !"und".equals(f.language)) {
            // getDisplayLanguage can return an empty string for unknown codes; the raw code is
            // shown then.
            String lang = new Locale(f.language).getDisplayLanguage(TR);
            s.append(lang.isEmpty() ? f.language : lang);
        }
        if (f.label != null && !f.label.isEmpty()) {
            if (s.length() > 0) s.append(" - ");
            s.append(f.label);
        }
        if (f.channelCount > 0) {
            s.append(s.length() > 0 ? "  " : "");
            s.append(f.channelCount == 6 ? "5.1" : f.channelCount == 8 ? "7.1"
                    : f.channelCount == 2 ? "Stereo" : f.channelCount == 1 ? "Mono"
                    : f.channelCount + "ch");
        }
        if (f.sampleMimeType != null) {
            String mime = f.sampleMimeType;
            int slash = mime.indexOf('/');
            s.append(" [").append((slash >= 0 ? mime.substring(slash + 1) : mime)
                    .toUpperCase(Locale.US)).append("]");
        }
        // A format with nothing describable gets a numbered name; trim removes the leading space
        // left when only the codec part was added.
        return s.length() == 0 ? "Parca " + position : s.toString().trim();
    }

    private void showError(PlaybackException error) {
        // Skips a second dialog for the same play and any dialog once the screen is closing.
        if (errorShown || isFinishing()) return;
        errorShown = true;
        String codec = "";
        if (error.getCause() != null) codec = error.getCause().toString();
        String msg = "Yay\u0131n oynat\u0131lamad\u0131.\n\n" + error.getErrorCodeName();
        if (error.getCause() != null && error.getCause().getMessage() != null)
            msg += "\n" + error.getCause().getMessage();

        // The cause text is scanned for audio codec names to add a hint about switching to an
        // external player.
        if (codec.contains("EAC-3") || codec.contains("AC-3") || codec.contains("ac3")
                || codec.contains("eac3") || codec.contains("DTS") || codec.contains("TrueHD")
                || codec.contains("mp2")) {
            msg += "\n\nSes codec'i (AC-3/EAC-3/DTS) bu cihazda cozulamadi. "
                    + "Ayarlar > Oynatici: Harici oynat\u0131c\u0131 (VLC/MX) secin veya su "
                    + "anahtari kapat: \nmara.ffmpeg=false";
        }
        // Format errors get the external-player hint; other live failures get the hint to change
        // the live stream format.
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
            msg += "\n\nBu cihaz bu format\u0131 desteklemiyor olabilir. "
                    + "Harici oynat\u0131c\u0131y\u0131 deneyin.";
        } else if (isLive()) {
            msg += "\n\nAyarlar > Canl\u0131 yay\u0131n format\u0131 (TS / HLS) "
                    + "de\u011fi\u015ftirmeyi deneyin.";
        }
        Ui.dialog(this)
                .setTitle(cur().title)
                .setMessage(msg)
                .setPositiveButton("Tekrar dene", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Retry starts a fresh budget before the current item is replayed.
                        retry = 0;
                        replayCurrent();
                    }
                })
                .setNeutralButton("Harici oynat\u0131c\u0131", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Play.openExternal(PlayerActivity.this, cur());
                    }
                })
                .setNegativeButton(isLive() ? "Kapat" : "\u00c7\u0131k",
                        new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // For live the dialog just closes so the user can zap; seekable items
                        // close the screen.
                        if (!isLive()) finish();
                    }
                })
                .show();
    }

    // =========================================================================
    // Resume
    // =========================================================================

    private void saveProgress() {
        Models.PlayItem item = cur();
        // Only items with a resume key are saved.
        if (player == null || item.resumeKey() == null) return;
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        // A duration must be known, which excludes live streams without one.
        if (dur <= 0 || dur == C.TIME_UNSET) return;
        // Positions below 10 000 ms are never saved, so a quick start and exit leaves any earlier
        // resume point unchanged.
        if (pos < 10_000) return; // don't save progress within the first 10s
        Db.get().saveResume(Repo.pid(), item, pos, dur);
    }

    private long resumeOf(Models.PlayItem item) {
        if (item.resumeKey() == null) return 0;
        Db.Resume r = Db.get().resume(Repo.pid(), item.resumeKey());
        // Returns 0 for no record, a finished item or a position of at most 30 000 ms; otherwise
        // playback resumes at the stored position.
        return (r == null || r.finished() || r.position <= 30_000) ? 0 : r.position;
    }

    // =========================================================================
    // Options menu (dialog based)
    // =========================================================================

    private void options() {
        // items and actions are parallel lists: the chosen index runs the Runnable at the same
        // position.
        List<String> items = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();

        items.add("Ses dili / parca");
        actions.add(new Runnable() { @Override public void run() { chooseTrack(C.TRACK_TYPE_AUDIO); } });

        items.add("Altyaz\u0131");
        actions.add(new Runnable() { @Override public void run() { chooseTrack(C.TRACK_TYPE_TEXT); } });

        items.add("G\u00f6r\u00fcnt\u00fc oran\u0131 (" + ASPECTS[aspect] + ")");
        actions.add(new Runnable() { @Override public void run() { chooseAspect(); } });

        if (isLive()) {
            final Models.PlayItem item = cur();
            final Models.Item channel = Play.toItem(item);
            // The label reflects the favourite state at the moment the menu opens.
            boolean fav = Db.get().isFavorite(Repo.pid(), Models.LIVE, item.id);
            items.add(fav ? "Favorilerden \u00e7\u0131kar" : "Favorilere ekle");
            actions.add(new Runnable() {
                @Override public void run() {
                    boolean nowFav = Db.get().toggleFavorite(Repo.pid(), channel);
                    showOsd(nowFav ? "Favorilere eklendi" : "Favorilerden \u00e7\u0131kar\u0131ld\u0131");
                }
            });
            // Channels with archive mention the catch-up view in the guide entry.
            items.add("Yayin akisi" + (item.archive ? " / Geri izle" : ""));
            actions.add(new Runnable() { @Override public void run() { openEpg(); } });
            items.add("Kanal listesi");
            actions.add(new Runnable() { @Override public void run() { showPanel(); } });
        }
        if (!isLive()) {
            // The sleep timer is offered only for seekable items.
            items.add("Uyku zamanlay\u0131c\u0131s\u0131" + (sleepAt > 0
                    ? " (" + Ui.time(sleepAt / 1000) + ")" : ""));
            actions.add(new Runnable() { @Override public void run() { chooseSleep(); } });
        }
        items.add("Yeniden ba\u011flan");
        // Reconnect resets the retry count and replays at the current position.
        actions.add(new Runnable() { @Override public void run() { retry = 0; replayCurrent(); } });
        items.add("Yay\u0131n bilgisi");
        actions.add(new Runnable() { @Override public void run() { streamInfo(); } });
        items.add("Harici oynat\u0131c\u0131da a\u00e7");
        actions.add(new Runnable() { @Override public void run() { Play.openExternal(PlayerActivity.this, cur()); } });

        // -1 leaves no entry preselected.
        Ui.choose(this, cur().title, items.toArray(new String[0]), -1, new Ui.Choice() {
            @Override public void on(int which) { actions.get(which).run(); }
        });
    }

    private void openEpg() {
        Models.PlayItem item = cur();
        EpgActivity.open(this, Play.toItem(item));
    }

    private void chooseSleep() {
        String[] labels = {"Kapal\u0131", "15 dakika", "30 dakika", "45 dakika",
                "60 dakika", "90 dakika", "120 dakika"};
        // mins is parallel to labels; 0 turns the timer off.
        final int[] mins = {0, 15, 30, 45, 60, 90, 120};
        Ui.choose(this, "Uyku zamanlay\u0131c\u0131s\u0131", labels, -1, new Ui.Choice() {
            @Override public void on(int which) {
                // Any earlier timer is removed first, so only one is ever pending.
                MAIN.removeCallbacks(sleepRunnable);
                if (mins[which] == 0) {
                    sleepAt = 0;
                    showOsd("Uyku zamanlay\u0131c\u0131s\u0131 kapat\u0131ld\u0131");
                } else {
                    // Example: 45 minutes posts the runnable 2 700 000 ms ahead.
                    sleepAt = System.currentTimeMillis() + mins[which] * 60_000L;
                    MAIN.postDelayed(sleepRunnable, mins[which] * 60_000L);
                    showOsd("Oynatma " + mins[which] + " dk sonra duracak");
                }
            }
        });
    }

    private void streamInfo() {
        if (player == null) return;
        StringBuilder sb = new StringBuilder();
        Format v = player.getVideoFormat();
        Format a = player.getAudioFormat();
        if (v != null) {
            sb.append("Video: ").append(v.width).append("x").append(v.height);
            if (v.frameRate > 0) sb.append(" @ ").append(
                    String.format(Locale.US, "%.0f", v.frameRate)).append("fps");
            if (v.sampleMimeType != null) sb.append("  ").append(v.sampleMimeType);
            if (v.bitrate > 0) sb.append("  ").append(v.bitrate / 1000).append(" kbps");
            sb.append('\n');
        }
        if (a != null) {
            sb.append("Ses: ").append(a.sampleMimeType).append("  ")
                    .append(a.channelCount).append("ch  ").append(a.sampleRate).append(" Hz")
                    .append('\n');
        }
        // Buffered time ahead of the play position, shown in whole seconds.
        long buf = player.getBufferedPosition() - player.getCurrentPosition();
        sb.append("Tampon: ").append(buf / 1000).append(" sn");
        // The profile password is replaced with asterisks wherever it appears in the displayed
        // URL.
        sb.append("\nAdres: ").append(Ui.empty(Repo.profile().pass) ? cur().url
                : cur().url.replace(Repo.profile().pass, "****"));
        Ui.dialog(this).setTitle("Yay\u0131n bilgisi").setMessage(sb.toString())
                .setPositiveButton("Tamam", null).show();
    }

    // =========================================================================

    private void checkRelay() {}

    /** Takip edilen takımın bugünkü maçı: ekran başına bir kez, birkaç saniye görünür. */
    private void showFavoriteMatch() {
        // Runs at most once per instance and only when the note view exists in the layout.
        if (matchNoteShown || matchNote == null) return;
        SportsApi.Match m = SportsApi.favoriteMatchToday(Prefs.favoriteTeams());
        if (m == null) return;
        matchNoteShown = true;
        String when = m.live() ? getString(R.string.match_note_live)
                : getString(R.string.match_note_time, new SimpleDateFormat("HH:mm", TR).format(new Date(m.start)));
        // The home name and separator are left out when home is empty.
        matchNote.setText(getString(R.string.match_note_x, (m.home.isEmpty() ? "" : m.home + " - ") + m.away, when));
        matchNote.setVisibility(View.VISIBLE);
        MAIN.removeCallbacks(hideMatchNote);
        // The note hides after 8000 ms.
        MAIN.postDelayed(hideMatchNote, 8000);
    }

    /**
     * Stop time of the current programme in the guide's shifted seconds, set by bindEpg and reset
     * to 0 by play.
     */
    private long currentProgramEnd;
}
