/*
 * Builds ExoPlayer instances and the matching media sources. create either returns the one player
 * parked by handOver, but only for live requests, or builds a new player with buffer durations
 * chosen from the buffer preference. source picks HLS or progressive loading from the URL path.
 * The parked player is the only shared state and is guarded by the class lock.
 */
package com.lanrono.maraplayer.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.net.Http;

import java.util.Locale;

/** ExoPlayer kurulumu: tampon ayarı, canlı yayın ve akış türüne göre kaynak. */
public final class PlayerFactory {
    private PlayerFactory() {}

    /** Önizlemeden tam ekrana devredilen oynatıcı; create onu ilk alır. */
    private static ExoPlayer handed;

    /**
     * Parking a new player releases any player still parked, so at most one idle player is held at
     * a time.
     */
    static synchronized void handOver(ExoPlayer p) {
        if (handed != null) handed.release();
        handed = p;
    }

    public static synchronized ExoPlayer create(Context ctx, boolean live) {
        // Only a live request may take the parked player, and the slot is cleared so the same
        // player is never returned twice. A non-live request leaves it parked.
        if (live && handed != null) {
            ExoPlayer p = handed;
            handed = null;
            return p;
        }
        // Tampon süreleri (ms): en az, en çok, başlamak için, takılmadan sonra.
        String b = Prefs.buffer();
        // These defaults apply to any buffer value other than low or high, including null.
        int min = 15_000, max = 50_000, start = 2_500, rebuffer = 5_000;
        if ("low".equals(b)) { min = 5_000; max = 20_000; start = 1_000; rebuffer = 2_000; }
        else if ("high".equals(b)) { min = 30_000; max = 120_000; start = 5_000; rebuffer = 10_000; }
        // Live playback starts sooner. For example, with the high setting the start threshold
        // drops from 5000 to 1500 ms, while low keeps its 1000 ms.
        if (live) start = Math.min(start, 1_500);
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(min, max, start, rebuffer)
                .build();
        return new ExoPlayer.Builder(ctx.getApplicationContext()).setLoadControl(load).build();
    }

    public static MediaSource source(Context ctx, String url) {
        // Every HTTP request sends the app's user agent and may follow redirects between http and
        // https. DefaultDataSource also serves non-HTTP URIs such as local files.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Http.userAgent())
                .setAllowCrossProtocolRedirects(true);
        DataSource.Factory data = new DefaultDataSource.Factory(ctx.getApplicationContext(), http);
        MediaItem item = MediaItem.fromUri(url);
        // HLS is chosen only when the path ends in .m3u8, ignoring case. The query string is not
        // part of the path, so /live/index.m3u8?t=1 still matches, while any other URL goes to the
        // progressive source.
        String path = Uri.parse(url).getPath();
        if (path != null && path.toLowerCase(Locale.US).endsWith(".m3u8")) {
            return new HlsMediaSource.Factory(data).createMediaSource(item);
        }
        return new ProgressiveMediaSource.Factory(data).createMediaSource(item);
    }
}
