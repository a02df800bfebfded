/*
 * Wraps one live ExoPlayer that draws onto a given SurfaceView and passes buffering state and
 * error code names to a listener. After release, or after a successful detachForFullscreen, the
 * player field is null and every method becomes a no-op or returns a neutral value. A detached
 * player goes to PlayerFactory, which hands it to the next live create call instead of building a
 * new one.
 */
package com.lanrono.maraplayer.player;

import android.content.Context;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;

/** Canlı TV listesindeki küçük önizleme oynatıcısı. Dinleyici ana kanalda çağrılır. */
public class PreviewPlayer {

    public interface Listener {
        void onBuffering(boolean buffering);
        void onError(String reason);
    }

    private ExoPlayer player;
    private String url;
    private final Player.Listener events;

    public PreviewPlayer(Context ctx, SurfaceView surface, final Listener l) {
        player = PlayerFactory.create(ctx, true);
        player.setVideoSurfaceView(surface);
        events = new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Every state change is reported, so onBuffering(false) also fires for the ready,
                // ended and idle states.
                l.onBuffering(state == Player.STATE_BUFFERING);
            }
            @Override public void onPlayerError(PlaybackException error) {
                l.onError(error.getErrorCodeName());
            }
        };
        player.addListener(events);
    }

    public void play(Context ctx, String url) {
        if (player == null) return;
        // The URL is kept so detachForFullscreen can compare it with the channel's live URL.
        this.url = url;
        player.setMediaSource(PlayerFactory.source(ctx, url));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    public long getDuration() {
        // A released preview reports C.TIME_UNSET, the same value ExoPlayer uses for an unknown
        // duration.
        return player == null ? C.TIME_UNSET : player.getDuration();
    }

    public long getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public boolean isSeekable() {
        return player != null && player.isCurrentMediaItemSeekable();
    }

    /**
     * Bu kanal oynuyorsa oynatıcıyı tam ekrana devreder (release edilmez) ve true döner.
     */
    public boolean detachForFullscreen(String channelId) {
        // The hand-over happens only while the preview has been prepared and its URL equals the
        // live URL the API builds for this channel in the current format. Otherwise the preview
        // keeps its player and the caller builds its own.
        if (player == null || channelId == null || player.getPlaybackState() == Player.STATE_IDLE
                || Repo.api() == null || !Repo.api().liveUrl(channelId, Prefs.liveFormat()).equals(url)) return false;
        // The listener and surface are detached first, so the parked player no longer calls back
        // into this preview or draws on its view. Nulling the field afterwards keeps a later
        // release from freeing the handed-over player.
        player.removeListener(events);
        player.clearVideoSurface();
        PlayerFactory.handOver(player);
        player = null;
        return true;
    }

    public void release() {
        if (player == null) return;
        player.removeListener(events);
        player.release();
        player = null;
    }
}
