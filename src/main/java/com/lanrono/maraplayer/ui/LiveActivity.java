/*
 * Drives the live TV screen: a category list, a channel list, a small preview surface and a
 * now/next programme panel. Moving the selection through categories or channels schedules delayed
 * main-thread runnables, so only the item the selection rests on triggers a channel load, an EPG
 * fetch or a preview stream, while clicks act at once. Background loads run through Async, and
 * each callback is matched against an increasing token so only the newest result reaches the
 * views. The last category and channel are stored per profile in Prefs, which onResume and the
 * category loader read to restore the selection and restart the preview. Full-screen playback
 * takes over the preview player when it can be detached.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.BroadcastApi;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.player.PreviewPlayer;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live TV: categories, channels, a preview player, a now/next panel and
 * full-screen playback.
 */
public class LiveActivity extends BaseActivity {
    private ListView cats, channels;
    private Adapters.CategoryAdapter catAdapter;
    private Adapters.ChannelAdapter chAdapter;
    private TextView catTitle, msg, chName, nowTitle, nowDesc, nextList, previewHint;
    private ProgressBar loading, nowProgress, previewLoading;
    private SurfaceView preview;
    private PreviewPlayer previewPlayer;

    private Models.Category currentCat;
    private String previewId;      // channel currently streaming in the preview
    private Models.Item previewItem;
    private String previewFailed;  // last channel that failed (avoid retry loop)
    private boolean previewRelay;
    /**
     * Stop time, in seconds, of the programme showEpg found airing, or 0 when it found none.
     */
    private long currentProgramEnd;

    private String pendingId;      // channel to focus+preview once its category loads
    /**
     * Channel id whose EPG is loaded or loading; loadEpg returns early when asked again for this
     * id, and a failed load clears it so the channel can be fetched again.
     */
    private String epgFor;
    /**
     * Incremented by each channel load; a callback whose captured token no longer matches belongs
     * to a superseded load and returns without touching the views.
     */
    private int loadToken;
    /**
     * Same role as loadToken, for the now/next fetch.
     */
    private int epgToken;

    /**
     * Posted 450 ms after a category is highlighted and opened without playFirst, so focus stays
     * on the category list.
     */
    private final Runnable catHover = new Runnable() {
        @Override public void run() {
            if (pendingCat != null) openCategory(pendingCat, false);
        }
    };
    private Models.Category pendingCat;

    /**
     * Posted 500 ms after a channel is highlighted, loading its now/next panel.
     */
    private final Runnable epgHover = new Runnable() {
        @Override public void run() {
            if (pendingEpg != null) loadEpg(pendingEpg);
        }
    };
    private Models.Item pendingEpg;

    /**
     * Posted 700 ms after a channel is highlighted. It does nothing when that channel is already
     * streaming, preview is off, an external player is set, or this exact channel was the last to
     * fail, which keeps a broken stream from restarting every time the selection settles on it.
     */
    private final Runnable previewHover = new Runnable() {
        @Override public void run() {
            Models.Item it = pendingPreview;
            if (it == null || it.id.equals(previewId) || !Prefs.preview()
                || Prefs.externalPlayer()) return;
            if (it.id.equals(previewFailed)) return;
            startPreview(it);
        }
    };
    private Models.Item pendingPreview;

    private final Runnable relayTick = new Runnable() {
        @Override public void run() { }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // When sessionLost is true, setup stops after the base call: no layout, adapters or
        // listeners are created, which is why onResume checks chAdapter for null and
        // releasePreview checks previewHint.
        if (sessionLost) return;
        setContentView(R.layout.activity_live);

        cats = v(R.id.cats);
        channels = v(R.id.channels);
        catTitle = v(R.id.catTitle);
        msg = v(R.id.msg);
        loading = v(R.id.loading);
        chName = v(R.id.chName);
        nowTitle = v(R.id.nowTitle);
        nowDesc = v(R.id.nowDesc);
        nowProgress = v(R.id.nowProgress);
        nextList = v(R.id.nextList);
        preview = v(R.id.preview);
        previewHint = v(R.id.previewHint);
        previewLoading = v(R.id.previewLoading);

        catAdapter = new Adapters.CategoryAdapter(this);
        cats.setAdapter(catAdapter);
        chAdapter = new Adapters.ChannelAdapter(this);
        channels.setAdapter(chAdapter);
        ListNav.install(cats);
        ListNav.install(channels);

        // The hint text follows the preview setting as it stands when the screen is created;
        // togglePreview and releasePreview update it later.
        previewHint.setText(Prefs.preview() ? R.string.preview_hint : R.string.preview_off_hint);

        cats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Models.Category c = catAdapter.getItem(pos);
                if (c.id.equals(Models.Category.SEARCH)) {
                    // Searching opens the dedicated search screen instead of
                    // loading channels into the category picker.
                    return;
                }
                // The pending open is removed and reposted on each highlight, so scrolling past
                // categories opens none of them; only the one the selection stays on for 450 ms
                // loads.
                pendingCat = c;
                Async.MAIN.removeCallbacks(catHover);
                Async.MAIN.postDelayed(catHover, 450);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        cats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // A click cancels the pending hover open and opens at once with playFirst true,
                // which also moves focus to the channel list.
                Async.MAIN.removeCallbacks(catHover);
                openCategory(catAdapter.getItem(pos), true);
            }
        });
        cats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                categoryOptions(catAdapter.getItem(pos));
                return true;
            }
        });
        channels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Models.Item it = chAdapter.getItem(pos);
                // The name shows immediately, while the EPG fetch and the preview are deferred;
                // each new highlight removes and reposts both runnables, so fast scrolling starts
                // neither.
                chName.setText(BroadcastApi.displayChannel(it.name));
                pendingEpg = it;
                Async.MAIN.removeCallbacks(epgHover);
                Async.MAIN.postDelayed(epgHover, 500);
                pendingPreview = it;
                Async.MAIN.removeCallbacks(previewHover);
                Async.MAIN.postDelayed(previewHover, 700);
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        channels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The clicked row is marked as checked before its index is handed to fullscreen.
                channels.setItemChecked(pos, true);
                fullscreen(pos);
            }
        });
        channels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                channelOptions(chAdapter.getItem(pos));
                return true;
            }
        });

        loadCategories();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the four Runnable fields from the shared main handler so a queued one cannot run
        // after the activity is destroyed.
        Async.MAIN.removeCallbacks(catHover);
        Async.MAIN.removeCallbacks(epgHover);
        Async.MAIN.removeCallbacks(previewHover);
        Async.MAIN.removeCallbacks(relayTick);
    }

    // ---- categories ----

    private void loadCategories() {
        // Fetches the visible live categories in the background, then prepends four virtual
        // entries: search, recently watched, favourites and all channels, at indexes 0 to 3.
        loading.setVisibility(View.VISIBLE);
        Async.run(this, new Async.Task<List<Models.Category>>() {
            public List<Models.Category> run() throws IOException {
                return Repo.visibleCategories(Models.LIVE);
            }
        }, new Async.Callback<List<Models.Category>>() {
            public void on(List<Models.Category> data) {
                loading.setVisibility(View.GONE);
                List<Models.Category> all = new ArrayList<>();
                all.add(new Models.Category(Models.Category.SEARCH, getString(R.string.search_dots), Models.LIVE));
                all.add(new Models.Category(Models.Category.RECENT, getString(R.string.recently_watched), Models.LIVE));
                all.add(new Models.Category(Models.Category.FAV, getString(R.string.favorites), Models.LIVE));
                all.add(new Models.Category(Models.Category.ALL, getString(R.string.all_channels), Models.LIVE));
                all.addAll(data);
                catAdapter.set(all);
                // Resume where the user left off; remember it per profile.
                String remembered = Prefs.lastLiveCategory(Repo.pid());
                // With the four virtual entries in place the list holds at least four items, so
                // the default is index 3, All Channels.
                int sel = all.size() > 3 ? 3 : 2; // defaults: All Channels, else Favorites
                // A remembered id overrides the default; if several entries match, the last match
                // wins, and if none matches the default stays.
                if (remembered != null) {
                    for (int i = 0; i < all.size(); i++)
                        if (all.get(i).id.equals(remembered)) sel = i;
                }
                Models.Category start = all.get(sel);
                // Virtual entries skip the lock check; a locked real start category moves the
                // start to index 1, the recently watched entry.
                if (!start.isVirtual() && Prefs.isLocked(Repo.pid(), start.type, start.id, start.name))
                    sel = 1; // a locked remembered category falls back to one that isn't
                // The start entry is selected, checked and focused, then opened without playFirst
                // so focus remains on the category list.
                cats.setSelection(sel);
                cats.setItemChecked(sel, true);
                cats.requestFocus();
                openCategory(all.get(sel), false);
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                loading.setVisibility(View.GONE);
                // On failure the category list stays empty and the error text is shown in the
                // message view.
                showMsg(getString(R.string.categories_failed) + "\n" + Ui.err(e));
            }
        });
    }

    /**
     * playFirst is true for an explicit click or a PIN retry: only then does the search entry
     * launch the search screen, a locked category ask for the PIN, and focus move to the channel
     * list.
     */
    private void openCategory(final Models.Category cat, final boolean playFirst) {
        if (cat.id.equals(Models.Category.SEARCH)) {
            if (playFirst) startActivity(new Intent(this,
                SearchActivity.class).putExtra(SearchActivity.EXTRA_TYPE, Models.LIVE));
            return;
        }
        // The check is by reference, so a hover over the open category does nothing, while
        // clearing currentCat forces a reload of the same category.
        if (currentCat == cat && !playFirst) return;
        if (!cat.isVirtual() && Prefs.isLocked(Repo.pid(), cat.type, cat.id, cat.name)) {
            currentCat = null; // not cached, so it opens again
            chAdapter.set(new ArrayList<Models.Item>());
            catTitle.setText(cat.name);
            showMsg(getString(R.string.category_locked_msg));
            // After a correct PIN the category is unlocked for this session only, the category
            // list is redrawn, and openCategory runs again, now passing the lock check.
            if (playFirst) Ui.askPin(this, getString(R.string.locked_category_pin),
                new Runnable() { public void run() {
                    Prefs.unlockForSession(Repo.pid(), cat.type, cat.id);
                    catAdapter.notifyDataSetChanged();
                    openCategory(cat, true);
                } });
            return;
        }
        // A click on the category already open only moves focus to its channels, without a reload.
        if (playFirst && currentCat == cat) { channels.requestFocus(); return; }
        currentCat = cat;
        {
            // Checks the category's row when it is in the adapter, so categories opened by hover
            // or PIN are marked as well.
            int di = catAdapter.data().indexOf(cat);
            if (di >= 0) cats.setItemChecked(di, true);
        }
        catTitle.setText(cat.name);
        // Remember the open category so returning to Live resumes right here.
        Prefs.setLastLiveCategory(Repo.pid(), cat.id);
        // Any later openCategory increments loadToken, so this load's callbacks then return
        // without changing the views.
        final int token = ++loadToken;
        msg.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // The channel list is cleared before the fetch so channels of the previous category are
        // neither shown nor clickable while this one loads.
        chAdapter.set(new ArrayList<Models.Item>());
        Async.run(this, new Async.Task<List<Models.Item>>() {
            public List<Models.Item> run() throws IOException {
                // Favourites come from the database and pass through Repo.filterKids; All and
                // Recent use the unlocked channel set; any other id is loaded as a real category.
                if (cat.id.equals(Models.Category.FAV))
                    return Repo.filterKids(Models.LIVE, Db.get().favorites(Repo.pid(), Models.LIVE));
                if (cat.id.equals(Models.Category.ALL)) return Repo.allUnlocked(Models.LIVE);
                if (cat.id.equals(Models.Category.RECENT)) return recentChannels(Repo.pid());
                return Repo.items(Models.LIVE, cat.id);
            }
        }, new Async.Callback<List<Models.Item>>() {
            public void on(List<Models.Item> res) {
                if (token != loadToken) return;
                loading.setVisibility(View.GONE);
                // Duplicates are removed before display, so the count in the title is the number
                // of rows shown.
                res = dedupe(res);
                chAdapter.set(res);
                catTitle.setText(cat.name + "  (" + res.size() + ")");
                if (res.isEmpty()) {
                    showMsg(cat.id.equals(Models.Category.FAV)
                        ? getString(R.string.no_fav_channels) : getString(R.string.no_channels_in_cat));
                    return;
                }
                // Resume the remembered channel; otherwise start at the top.
                int sel = 0;
                // The channel stored by startPreview is scrolled to when it is in this list;
                // otherwise the first row is selected.
                String lastId = Prefs.lastChannel(Repo.pid());
                if (lastId != null) {
                    for (int i = 0; i < res.size(); i++)
                        if (res.get(i).id.equals(lastId)) { sel = i; break; }
                }
                channels.setSelection(sel);
                // Focus and preview the channel remembered on resume.
                if (pendingId != null) {
                    int idx = -1;
                    for (int i = 0; i < res.size(); i++)
                        if (res.get(i).id.equals(pendingId)) { idx = i; break; }
                    if (idx >= 0) {
                        channels.setSelection(idx);
                        Models.Item it = res.get(idx);
                        channels.setItemChecked(idx, true);
                        if (Prefs.preview() && !Prefs.externalPlayer()) startPreview(it);
                        loadEpg(it);
                    }
                    pendingId = null;
                }
                if (playFirst) channels.requestFocus();
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                if (token != loadToken) return;
                loading.setVisibility(View.GONE);
                showMsg(getString(R.string.channels_failed) + "\n" + Ui.err(e));
            }
        });
    }

    /**
     * Collapses entries that map to the same channel key, keeping the one with
     * the highest channel score in the position of the first.
     */
    private static List<Models.Item> dedupe(List<Models.Item> in) {
        // out holds the result, first maps a channel key to its index in out, score holds the kept
        // entry's score for that key, and seenId records every id already handled so a repeated id
        // is skipped.
        List<Models.Item> out = new ArrayList<>();
        Map<String, Integer> first = new HashMap<>();
        Map<String, Integer> score = new HashMap<>();
        Map<String, Boolean> seenId = new HashMap<>();
        for (Models.Item it : in) {
            if (it == null || seenId.containsKey(it.id)) continue;
            String key = BroadcastApi.channelKey(it.name);
            // Items whose name yields an empty key are never merged and keep their order.
            if (key.isEmpty()) { seenId.put(it.id, true); out.add(it); continue; }
            Integer at = first.get(key);
            int s = BroadcastApi.channelScore(it.name);
            // Example: A, B and C share key k with scores 1, 3 and 2; A goes to index 0, B
            // replaces it there because 3 > 1, and C is dropped because 2 is not above 3, leaving
            // one entry at A's position.
            if (at == null) {
                first.put(key, out.size()); score.put(key, s);
                seenId.put(it.id, true); out.add(it);
            } else if (s > score.get(key)) {
                seenId.put(out.get(at).id, true);
                out.set(at, it); score.put(key, s);
                seenId.put(it.id, true);
            } else {
                seenId.put(it.id, true);
            }
        }
        return out;
    }

    private void categoryOptions(final Models.Category cat) {
        // Virtual categories have no options. The single menu entry toggles the permanent lock,
        // and only after the parental PIN is entered.
        if (cat.isVirtual()) return;
        final boolean locked = Prefs.isLockedPermanent(Repo.pid(), cat.type, cat.id, cat.name);
        Ui.choose(this, cat.name, new String[] { getString(locked ? R.string.unlock_category
            : R.string.lock_category) }, -1, new Ui.Choice() {
            public void on(int i) {
                Ui.askPin(LiveActivity.this, getString(R.string.parental_pin),
                    new Runnable() { public void run() {
                        Prefs.setLocked(Repo.pid(), cat.type, cat.id, cat.name, !locked);
                        if (!locked) {
                            Ui.toast(LiveActivity.this, getString(R.string.category_locked));
                            // Lock just now - don't leave it open for this session.
                            Prefs.clearSessionUnlocks();
                        }
                        catAdapter.notifyDataSetChanged();
                        currentCat = null; // force reload
                        openCategory(cat, false);
                    } });
            } });
    }

    private void channelOptions(final Models.Item it) {
        // Menu positions map to actions in order: 0 favourite toggle, 1 EPG (labelled with
        // catch-up when the channel has an archive), 2 EPG grid, 3 full screen, and any other
        // index the preview toggle.
        boolean fav = Db.get().isFavorite(Repo.pid(), Models.LIVE, it.id);
        String[] opts = { getString(fav ? R.string.fav_remove : R.string.fav_add),
            getString(it.archive ? R.string.epg_and_catchup : R.string.epg),
            getString(R.string.epg_grid),
            getString(R.string.watch_fullscreen),
            getString(Prefs.preview() ? R.string.preview_disable : R.string.preview_enable) };
        Ui.choose(this, BroadcastApi.displayChannel(it.name), opts, -1, new Ui.Choice() {
            public void on(int i) {
                if (i == 0) {
                    boolean now = Db.get().toggleFavorite(Repo.pid(), it);
                    Ui.toast(LiveActivity.this, getString(now ? R.string.fav_added : R.string.fav_removed));
                    // Inside the favourites category the list itself changes, so currentCat is
                    // cleared to make openCategory reload; elsewhere chAdapter.reloadFavs is
                    // called instead.
                    if (currentCat != null && currentCat.id.equals(Models.Category.FAV)) {
                        Models.Category c = currentCat; currentCat = null; openCategory(c, false);
                    } else chAdapter.reloadFavs();
                } else if (i == 1) {
                    EpgActivity.open(LiveActivity.this, it);
                } else if (i == 2) {
                    EpgGridActivity.open(LiveActivity.this, it);
                } else if (i == 3) {
                    // The item is found by indexOf in the current adapter data; if it is no longer
                    // there, nothing opens.
                    int idx = chAdapter.data().indexOf(it);
                    if (idx >= 0) fullscreen(idx);
                } else {
                    togglePreview();
                }
            } });
    }

    /** Channels from the profile's recent list that are still available, in list order. */
    private List<Models.Item> recentChannels(long profileId) {
        // The stored value is a comma-separated id list, read in stored order. Ids are resolved
        // against the unlocked live channels, so ids not found there are dropped, e.g. "5,9,2"
        // with only 5 and 2 found gives those two in that order; a lookup failure yields an empty
        // list instead of an error.
        String csv = Prefs.recentChannels(profileId);
        List<Models.Item> out = new ArrayList<>();
        if (csv == null || csv.isEmpty()) return out;
        Map<String, Models.Item> byId = new HashMap<>();
        try {
            for (Models.Item it : Repo.allUnlocked(Models.LIVE)) byId.put(it.id, it);
        } catch (IOException e) { return out; }
        for (String id : csv.split(",")) {
            Models.Item it = byId.get(id);
            if (it != null) out.add(it);
        }
        return out;
    }

    // ---- live preview ----

    /** Opens full-screen playback, handing over the preview player when it can be detached. */
    private void fullscreen(int index) {
        // A resume position is used only when the preview has a positive duration, is seekable and
        // has played past 2 seconds; it rewinds 1 second, so position 45000 gives seek 44000.
        // Otherwise seek stays 0.
        long seek = 0;
        if (previewPlayer != null) {
            long d = previewPlayer.getDuration();
            long pos = previewPlayer.getPosition();
            if (d > 0 && pos > 2000 && previewPlayer.isSeekable())
                seek = Math.max(0, pos - 1000); // slight rewind to cover the handover
        }
        // want is null for an out-of-range index, and detachForFullscreen then receives null.
        Models.Item want = index >= 0 && index < chAdapter.data().size()
            ? chAdapter.data().get(index) : null;
        // handed tells Play.playLive whether the preview player detached for the full-screen
        // player; previewFailed is cleared so the channel can preview again on return.
        boolean handed = previewPlayer != null && previewPlayer.detachForFullscreen(
            want != null ? want.id : null);
        previewFailed = null;
        releasePreview();
        Play.playLive(this, chAdapter.data(), index, seek, handed);
    }

    /**
     * Any existing preview is released first, so at most one PreviewPlayer exists at a time.
     */
    private void startPreview(final Models.Item it) {
        releasePreview();
        previewId = it.id;
        previewItem = it;
        previewFailed = null;
        previewHint.setVisibility(View.GONE);
        previewLoading.setVisibility(View.VISIBLE);
        previewPlayer = new PreviewPlayer(this, preview, new PreviewPlayer.Listener() {
            public void onBuffering(boolean buffering) {
                previewLoading.setVisibility(buffering ? View.VISIBLE : View.GONE);
            }
            public void onError(String reason) {
                previewLoading.setVisibility(View.GONE);
                previewHint.setVisibility(View.VISIBLE);
                previewHint.setText(getString(R.string.stream_failed) + "\n" + reason);
                // Recording the failed id makes previewHover skip this channel, while clearing
                // previewId lets a later explicit start or another channel go ahead.
                previewFailed = it.id;
                previewId = null;
            }
        });
        previewRelay = false;
        String url = Repo.api().liveUrl(it.id, Prefs.liveFormat());
        previewPlayer.play(this, url);
        // Starting a preview stores the channel as this profile's last one, which onResume and
        // openCategory use to restore the selection.
        Prefs.setLastChannel(Repo.pid(), it.id, BroadcastApi.displayChannel(it.name));
    }

    private void releasePreview() {
        // Works with no player, and the previewHint check skips the view updates when onCreate
        // stopped before inflating the layout.
        if (previewPlayer != null) { previewPlayer.release(); previewPlayer = null; }
        previewId = null;
        previewItem = null;
        previewRelay = false;
        if (previewHint != null) {
            previewHint.setVisibility(View.VISIBLE);
            previewHint.setText(Prefs.preview() ? R.string.preview_hint : R.string.preview_off_hint);
            previewLoading.setVisibility(View.GONE);
        }
    }

    private void togglePreview() {
        // The new value is written to the "preview" key of Prefs.sp(); switching off stops any
        // running preview, and a pending hover preview is cancelled either way.
        boolean now = !Prefs.preview();
        Prefs.sp().edit().putBoolean("preview", now).apply();
        if (!now) releasePreview();
        previewHint.setVisibility(View.VISIBLE);
        previewHint.setText(now ? R.string.preview_hint : R.string.preview_off_hint);
        Async.MAIN.removeCallbacks(previewHover);
        Ui.toast(this, getString(now ? R.string.preview_enabled : R.string.preview_disabled));
    }

    // ---- now / next ----

    private void loadEpg(Models.Item it) {
        // Repeated calls for the same channel return at once while its EPG is loading or shown.
        if (it.id.equals(epgFor)) return;
        epgFor = it.id;
        chName.setText(BroadcastApi.displayChannel(it.name));
        nowTitle.setText(R.string.epg_loading);
        nowDesc.setText("");
        nextList.setText("");
        nowProgress.setVisibility(View.INVISIBLE);
        final int token = ++epgToken;
        Async.run(this, new Async.Task<List<Models.Epg>>() {
            public List<Models.Epg> run() {
                return Repo.api().shortEpg(it.id, it.epgId, 6);
            }
        }, new Async.Callback<List<Models.Epg>>() {
            public void on(List<Models.Epg> res) {
                if (token != epgToken) return;
                showEpg(res);
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                if (token != epgToken) return;
                // Clearing epgFor lets the next highlight of this channel fetch again.
                epgFor = null;
                nowTitle.setText(R.string.no_epg);
            }
        });
    }

    private void showEpg(List<Models.Epg> res) {
        long offset = Prefs.epgOffsetSec();
        // EPG times are compared against now minus the offset, and the offset is added back when
        // formatting, so displayed times are shifted by epgOffsetSec.
        long now = System.currentTimeMillis() / 1000 - offset; // panel times are adjusted by this
        Models.Epg cur = null;
        StringBuilder next = new StringBuilder();
        currentProgramEnd = 0;
        for (Models.Epg p : res) {
            // Programmes already over are skipped; the first one whose isNow holds becomes
            // current, and every later one goes to the next list.
            if (p.stop <= now) continue;
            if (cur == null && p.isNow(now)) { cur = p; continue; }
            if (next.length() > 0) next.append('\n');
            next.append(Ui.time(p.start + offset)).append("  ").append(p.title);
        }
        if (cur != null) {
            currentProgramEnd = cur.stop;
            nowTitle.setText(Ui.time(cur.start + offset) + " - " + Ui.time(cur.stop + offset)
                + "   " + cur.title);
            nowDesc.setText(cur.description);
            // Progress is the elapsed share in percent: a programme from 1000 to 4600 at now 2800
            // gives 1800 * 100 / 3600 = 50. span is at least 1, so a zero-length programme cannot
            // divide by zero.
            long span = Math.max(1, cur.stop - cur.start);
            nowProgress.setProgress((int) ((now - cur.start) * 100 / span));
            nowProgress.setVisibility(View.VISIBLE);
        } else {
            // The no-EPG text shows only when no entries came back; entries with none airing leave
            // the title blank.
            nowTitle.setText(res.isEmpty() ? getString(R.string.no_epg) : "");
            nowDesc.setText("");
            nowProgress.setVisibility(View.INVISIBLE);
        }
        nextList.setText(next.toString());
    }

    private void showMsg(String t) { msg.setText(t); msg.setVisibility(View.VISIBLE); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // The options menu opens on whichever list holds focus.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
            // The selected position is checked first, since a list can hold focus with no row
            // selected.
            if (channels.hasFocus() && channels.getSelectedItemPosition() >= 0) {
                channelOptions(chAdapter.getItem(channels.getSelectedItemPosition()));
                return true;
            }
            if (cats.hasFocus() && cats.getSelectedItemPosition() >= 0) {
                categoryOptions(catAdapter.getItem(cats.getSelectedItemPosition()));
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first stops a running preview and stays on this screen; with no preview, it
            // returns to an existing HomeActivity through CLEAR_TOP and SINGLE_TOP and finishes
            // this activity.
            if (previewPlayer != null) { releasePreview(); channels.requestFocus(); return true; }
            startActivity(new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public void onPause() {
        super.onPause();
        Async.MAIN.removeCallbacks(relayTick);
        // The preview stops whenever this screen is not in front, and a pending one does not start.
        Async.MAIN.removeCallbacks(previewHover);
        releasePreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favourite marks are refreshed since they may have changed on another screen.
        if (chAdapter != null) chAdapter.reloadFavs();
        // Returning from full screen: keep the channel playing and lit.
        String lastId = Prefs.lastChannel(Repo.pid());
        // If the last channel is in the list shown, it is reselected, previewed when allowed and
        // its EPG loaded. On first start the channel list is normally still empty here, so the id
        // goes to pendingId and is applied when the category load finishes.
        if (lastId != null && chAdapter != null) {
            List<Models.Item> have = chAdapter.data();
            for (int i = 0; i < have.size(); i++) {
                if (have.get(i).id.equals(lastId)) {
                    channels.setSelection(i);
                    channels.setItemChecked(i, true);
                    if (Prefs.preview() && !Prefs.externalPlayer()) startPreview(have.get(i));
                    loadEpg(have.get(i));
                    return;
                }
            }
            pendingId = lastId; // shown once its category opens
        }
    }
}
