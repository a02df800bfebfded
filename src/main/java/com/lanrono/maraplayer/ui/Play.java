package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Source;
import com.lanrono.maraplayer.util.Ui;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds a playable queue from a list of {@link Models.Item} and hands it to {@link
 * PlayerActivity} through {@link Repo#playQueue}.
 */
public final class Play {
    /**
     * The queue itself is not sent as an extra; it travels through Repo.playQueue, and these
     * extras only carry the start index, the resume position and the handoff flag.
     */
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_START = "start";
    public static final String EXTRA_HANDOFF = "handoff";

    private Play() {}

    /** Build a live {@link Models.PlayItem} from an {@link Models.Item}, filling in its stream
     * URL and catch-up fields. */
    public static Models.PlayItem liveItem(Models.Item item, int numberFallback) {
        Source api = Repo.api();
        Models.PlayItem it = new Models.PlayItem();
        it.type = Models.LIVE;
        it.id = item.id;
        it.title = item.name;
        it.icon = item.icon;
        // Items with no positive number take their 1-based position in the list, so the third
        // channel without a number becomes 3.
        it.num = item.num > 0 ? item.num : numberFallback;
        it.archive = item.archive;
        it.archiveDays = item.archiveDays;
        it.categoryId = item.categoryId;
        it.epgId = item.epgId;
        it.url = api.liveUrl(item.id, Prefs.liveFormat());
        return it;
    }

    /**
     * Build a queue of live channels from {@code items} and start playback at {@code startIndex}.
     */
    public static void playLive(Activity from, List<Models.Item> items, int startIndex) {
        playLive(from, items, startIndex, 0L);
    }

    /**
     * Build a queue of live channels from {@code items} and start playback at {@code startIndex}
     * resuming at {@code resumeMs}.
     */
    public static void playLive(Activity from, List<Models.Item> items, int startIndex, long resumeMs) {
        playLive(from, items, startIndex, resumeMs, false);
    }

    /**
     * Build a queue of live channels from {@code items} and start playback at {@code startIndex}.
     *
     * @param fromVlcHandoff passed on to the player as the handoff extra
     */
    public static void playLive(Activity from, List<Models.Item> items, int startIndex,
                                long resumeMs, boolean fromVlcHandoff) {
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        for (int i = 0; i < items.size(); i++) queue.add(liveItem(items.get(i), i + 1));
        launch(from, queue, startIndex, resumeMs, fromVlcHandoff);
    }

    /** Start live playback of a single channel by stream id. */
    public static void playLiveById(Context ctx, String streamId, String title) {
        // Returns without any feedback when there is no context, no stream id, or no API to build
        // the URL from.
        if (ctx == null || streamId == null || streamId.isEmpty() || Repo.api() == null) return;
        Models.PlayItem it = new Models.PlayItem();
        it.type = Models.LIVE;
        it.id = streamId;
        it.title = title == null ? "" : title;
        it.url = Repo.api().liveUrl(streamId, Prefs.liveFormat());
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        queue.add(it);
        // This path does not go through launch, so it records the last and recent channel itself.
        Prefs.setLastChannel(Repo.pid(), streamId, title);
        Prefs.addRecentChannel(Repo.pid(), streamId);
        // Unlike launch, this never checks the external-player preference and always opens the
        // internal player.
        Repo.playQueue = queue;
        Intent intent = new Intent(ctx, PlayerActivity.class)
                .putExtra(EXTRA_INDEX, 0)
                .putExtra(EXTRA_START, 0L)
                .putExtra(EXTRA_HANDOFF, false)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Starting an activity from a non-Activity context needs a new task.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void playMovie(Activity from, Models.Item movie, long resumeMs) {
        Models.PlayItem it = new Models.PlayItem();
        it.type = Models.MOVIE;
        it.id = movie.id;
        it.title = movie.name;
        it.subtitle = "Film";
        it.icon = movie.icon;
        it.ext = movie.ext;
        it.url = Repo.api().movieUrl(movie.id, movie.ext);
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        queue.add(it);
        launch(from, queue, 0, resumeMs);
    }

    /** Queue the given episodes of a series and start playback at {@code index}. */
    public static void playEpisodes(Activity from, String seriesId, String seriesName, String seriesCover,
                                    List<Models.Episode> episodes, int index, long resumeMs) {
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        for (Models.Episode ep : episodes) {
            Models.PlayItem it = new Models.PlayItem();
            it.type = Models.EPISODE;
            it.id = ep.id;
            // An episode with an empty title is shown as "Bölüm " plus its number; the subtitle
            // reads like "S2 B5".
            it.title = Ui.empty(ep.title) ? "Bölüm " + ep.number : ep.title;
            it.subtitle = "S" + ep.season + " B" + ep.number;
            it.icon = Ui.empty(ep.image) ? seriesCover : ep.image;
            it.ext = ep.ext;
            it.seriesId = seriesId;
            it.seriesName = seriesName;
            it.url = Repo.api().episodeUrl(ep.id, ep.ext);
            queue.add(it);
        }
        launch(from, queue, index, resumeMs);
    }

    /** Play a local recording file in the internal player. */
    public static void playFile(Activity from, File file) {
        Models.PlayItem it = new Models.PlayItem();
        it.type = Models.RECORDING;
        it.id = file.getName();
        it.title = file.getName();
        it.subtitle = "Kayit";
        it.url = Uri.fromFile(file).toString();
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        queue.add(it);
        launch(from, queue, 0, 0L);
    }

    /**
     * Bring the player up on a single movie or episode from a resume row, starting at the
     * position stored in that row.
     */
    public static void playResume(Activity from, Db.Resume r) {
        Models.PlayItem it = new Models.PlayItem();
        it.type = r.type;
        it.id = r.itemId;
        it.title = r.name;
        it.subtitle = r.subtitle;
        it.icon = r.icon;
        it.ext = r.ext;
        it.seriesId = r.seriesId;
        it.seriesName = r.seriesName;
        // Every type other than 1 is resolved as an episode URL.
        it.url = r.type == Models.MOVIE
                ? Repo.api().movieUrl(r.itemId, r.ext)
                : Repo.api().episodeUrl(r.itemId, r.ext);
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        queue.add(it);
        launch(from, queue, 0, r.position);
    }

    /** Play a past programme of a channel from the catch-up archive. */
    public static void playCatchup(Activity from, Models.Item channel, Models.Epg programme) {
        String start = programme.startRaw;
        if (Ui.empty(start)) {
            // No raw start string; format the unix start time instead.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The start is in unix seconds, hence the multiplication to milliseconds. No time zone
            // is set, so it is formatted in the device default zone.
            start = f.format(new Date(programme.start * 1000L));
        }
        // Duration is rounded down to whole minutes, plus one. For example, start 3600 and stop
        // 5400 give 30 + 1 = 31 minutes.
        int minutes = (int) ((programme.stop - programme.start) / 60L) + 1;
        Models.PlayItem it = new Models.PlayItem();
        // Type -1 is not 0, so launch does not record a catch-up programme as the last channel.
        it.type = Models.CATCHUP;
        it.id = channel.id;
        it.title = programme.title;
        // Only the displayed time adds the EPG offset; the start passed to catchupUrl does not.
        it.subtitle = channel.name + "  ·  " + Ui.dayTime(programme.start + Prefs.epgOffsetSec());
        it.icon = channel.icon;
        it.url = Repo.api().catchupUrl(channel.id, start, minutes, "ts");
        ArrayList<Models.PlayItem> queue = new ArrayList<Models.PlayItem>();
        queue.add(it);
        launch(from, queue, 0, 0L);
    }

    public static void launch(Activity from, List<Models.PlayItem> queue, int index, long resumeMs) {
        launch(from, queue, index, resumeMs, false);
    }

    public static void launch(Activity from, List<Models.PlayItem> queue, int index,
                              long resumeMs, boolean fromVlcHandoff) {
        // An empty queue starts nothing.
        if (queue.isEmpty()) return;
        // Clamps the index into the queue: 5 with three items gives 2, and -1 gives 0.
        int target = Math.max(0, Math.min(index, queue.size() - 1));
        Models.PlayItem first = queue.get(target);
        // Remember the last live channel and add it to the recent list.
        if (first.type == Models.LIVE) {
            Prefs.setLastChannel(Repo.pid(), first.id, first.title);
            Prefs.addRecentChannel(Repo.pid(), first.id);
        }
        // Only the target item goes to the external player. The rest of the queue and resumeMs are
        // not passed on, and Repo.playQueue is left unchanged.
        if (Prefs.externalPlayer() && first.type != Models.RECORDING) {
            openExternal(from, first);
            return;
        }
        // Must be set before startActivity so the player finds the queue when it starts.
        Repo.playQueue = queue;
        Intent intent = new Intent(from, PlayerActivity.class)
                .putExtra(EXTRA_INDEX, target)
                .putExtra(EXTRA_START, resumeMs)
                .putExtra(EXTRA_HANDOFF, fromVlcHandoff);
        from.startActivity(intent);
    }

    /** Opens a single item in an external player chosen by the user. */
    public static void openExternal(Context from, Models.PlayItem item) {
        // Recordings are only played by the internal player.
        if (item.type == Models.RECORDING) {
            Ui.toast(from, "Kayıt dosyaları sadece dahili oynatıcıda açılır");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(item.url), "video/*");
        intent.putExtra("title", item.title);
        Intent chooser = Intent.createChooser(intent, "Oynatıcı seçin");
        // A chooser started from a non-Activity context needs a new task.
        if (!(from instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            from.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Ui.toast(from, "Harici oynatıcı bulunamadı. VLC veya MX Player kurun.");
        }
    }

    /**
     * Return the URL of the given {@link Models.PlayItem}, or {@code null} if there is no item.
     */
    public static String resolveUrl(Models.PlayItem item) {
        return item == null ? null : item.url;
    }

    /** Maps a play item back to a live {@link Models.Item}. */
    public static Models.Item toItem(Models.PlayItem p) {
        Models.Item it = new Models.Item();
        // Always builds a live item, whatever the play item's type; only the channel fields are
        // copied back.
        it.type = Models.LIVE;
        it.id = p.id;
        it.name = p.title;
        it.icon = p.icon;
        it.num = p.num;
        it.archive = p.archive;
        it.archiveDays = p.archiveDays;
        it.categoryId = p.categoryId;
        it.epgId = p.epgId;
        return it;
    }
}
