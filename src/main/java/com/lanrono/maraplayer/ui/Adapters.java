/*
 * Builds the list and grid adapters that turn category, channel, poster and generic row data into
 * recycled Android views, plus small rating and dp helpers they share. Each adapter keeps its own
 * copy of the list, replaced wholesale by set, and rebinds every visible field in getView because
 * convert views are reused. The channel and poster adapters also cache per-profile state from Db
 * keyed by Repo.pid(): favourite ids and, for posters, resume positions. That cache is rebuilt
 * only when set or reloadFavs is called, not when a row is drawn.
 */
package com.lanrono.maraplayer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.BroadcastApi;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.ImageLoader;
import com.lanrono.maraplayer.util.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** List adapters + views. */
public final class Adapters {
    private Adapters() {}

    /** Clean a provider rating string ("", "0", "0.0" -> null; else formatted with one decimal). */
    public static String cleanRating(String raw) {
        if (raw == null) return null;
        try {
            double v = Double.parseDouble(raw.trim());
            if (v <= 0) return null;
            return String.format(Locale.US, "%.1f", v);
        } catch (Exception e) {
            return null;
        }
    }

    public static int dp(Context c, int value) {
        // Adds 0.5 before truncating to round to the nearest pixel; at density 1.5, 60 dp gives
        // 90.5 and becomes 90, and 42 dp gives 63.5 and becomes 63.
        return (int) (value * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---------------------------------------------------------------- Category list
    public static class CategoryAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        private final List<Models.Category> data = new ArrayList<>();

        public CategoryAdapter(Context c) { inf = LayoutInflater.from(c); }

        /**
         * Copies the given items, so later changes to the caller's list do not reach the adapter
         * until set is called again.
         */
        public void set(List<Models.Category> items) {
            data.clear();
            data.addAll(items);
            notifyDataSetChanged();
        }

        public List<Models.Category> data() { return data; }

        @Override public int getCount() { return data.size(); }
        @Override public Models.Category getItem(int i) { return data.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            View v = convert != null ? convert : inf.inflate(R.layout.row_category, parent, false);
            Models.Category c = data.get(i);
            ((TextView) v.findViewById(R.id.name)).setText(c.name);
            ((TextView) v.findViewById(R.id.count)).setText("");
            // Virtual categories never show a lock; for real ones the lock state is looked up per
            // row for the current profile by type, id and name.
            boolean locked = !c.isVirtual() && Prefs.isLocked(Repo.pid(), c.type, c.id, c.name);
            v.findViewById(R.id.lock).setVisibility(locked ? View.VISIBLE : View.GONE);
            return v;
        }
    }

    // ---------------------------------------------------------------- channel list
    public static class ChannelAdapter extends BaseAdapter {
        private final Context ctx;
        private final LayoutInflater inf;
        private final List<Models.Item> data = new ArrayList<>();
        /**
         * Ids of the current profile's live favourites, used only to toggle the fav marker; it
         * goes stale until reloadFavs runs again.
         */
        private final Set<String> favs = new HashSet<>();
        private final int w, h;

        public ChannelAdapter(Context c) {
            ctx = c;
            inf = LayoutInflater.from(c);
            w = dp(c, 60);
            h = dp(c, 42);
        }

        /**
         * reloadFavs ends with notifyDataSetChanged, so replacing the data and refreshing
         * favourites redraw the list once.
         */
        public void set(List<Models.Item> items) {
            data.clear();
            data.addAll(items);
            reloadFavs();
        }

        public void reloadFavs() {
            favs.clear();
            for (Models.Item f : Db.get().favorites(Repo.pid(), Models.LIVE)) {
                favs.add(f.id);
            }
            notifyDataSetChanged();
        }

        public List<Models.Item> data() { return data; }

        @Override public int getCount() { return data.size(); }
        @Override public Models.Item getItem(int i) { return data.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            View v = convert != null ? convert : inf.inflate(R.layout.row_channel, parent, false);
            Models.Item ch = data.get(i);
            ((TextView) v.findViewById(R.id.num)).setText(String.valueOf(ch.num > 0 ? ch.num : i + 1));
            ((TextView) v.findViewById(R.id.name)).setText(BroadcastApi.displayChannel(ch.name));
            v.findViewById(R.id.archive).setVisibility(ch.archive ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.fav).setVisibility(favs.contains(ch.id) ? View.VISIBLE : View.GONE);
            // Logos are requested at 60x42 dp, the size measured in the constructor, with the
            // channel placeholder until the image arrives.
            ImageLoader.get().load((ImageView) v.findViewById(R.id.logo), ch.icon, R.drawable.ph_channel, w, h);
            return v;
        }
    }

    // ---------------------------------------------------------------- poster grid
    public static class PosterAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        private final List<Models.Item> data = new ArrayList<>();
        private final Set<String> favs = new HashSet<>();
        /** item id -> resume position, for partially watched items. */
        private final Map<String, Long> resumePos = new HashMap<>();
        private final int w, h;
        /**
         * Content type fixed at construction; it picks which favourites are loaded and whether
         * resume positions are looked up at all.
         */
        private final int type;

        public PosterAdapter(Context c, int type) {
            inf = LayoutInflater.from(c);
            this.type = type;
            w = dp(c, 120);
            h = dp(c, 170);
        }

        /**
         * Refreshes favourites and resume positions, each of which calls notifyDataSetChanged, so
         * one set causes two change notifications.
         */
        public void set(List<Models.Item> items) {
            data.clear();
            data.addAll(items);
            reloadFavs();
            loadResume();
        }

        /**
         * Refresh the resume-position map for types 1 and 3 only; unfinished
         * entries past 30000 are kept, keyed by item id.
         */
        private void loadResume() {
            resumePos.clear();
            if (type != Models.MOVIE && type != Models.EPISODE) return;
            for (Models.Item it : data) {
                // The resume record is looked up by the item's key, but the result is stored under
                // its id, because getView reads the map by id; items without a key get no badge.
                String key = it.key();
                if (key == null) continue;
                Db.Resume r = Db.get().resume(Repo.pid(), key);
                // Finished entries and positions of 30000 or less are dropped, so barely started
                // items show no resume badge.
                if (r != null && !r.finished() && r.position > 30_000L) {
                    resumePos.put(it.id, r.position);
                }
            }
            notifyDataSetChanged();
        }

        public void reloadFavs() {
            favs.clear();
            for (Models.Item f : Db.get().favorites(Repo.pid(), type)) favs.add(f.id);
            notifyDataSetChanged();
        }

        public List<Models.Item> data() { return data; }

        @Override public int getCount() { return data.size(); }
        @Override public Models.Item getItem(int i) { return data.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            View v = convert != null ? convert : inf.inflate(R.layout.item_poster, parent, false);
            Models.Item it = data.get(i);
            ((TextView) v.findViewById(R.id.name)).setText(it.name);

            TextView rating = (TextView) v.findViewById(R.id.rating);
            // A null or non-positive rating hides the view entirely instead of leaving an empty
            // star.
            String r = cleanRating(it.rating);
            if (r != null) {
                rating.setText("\u2605 " + r);
                rating.setVisibility(View.VISIBLE);
            } else {
                rating.setVisibility(View.GONE);
            }

            v.findViewById(R.id.fav).setVisibility(favs.contains(it.id) ? View.VISIBLE : View.GONE);

            Long resume = resumePos.get(it.id);
            TextView badge = (TextView) v.findViewById(R.id.resumeBadge);
            // The badge text comes from the resume_x string filled with Ui.duration of the stored
            // position, and the badge is hidden otherwise so recycled cells lose it.
            if (resume != null) {
                badge.setText(v.getContext().getString(R.string.resume_x, Ui.duration(resume)));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }

            // Posters are requested at 120x170 dp with the poster placeholder.
            ImageLoader.get().load((ImageView) v.findViewById(R.id.poster), it.icon, R.drawable.ph_poster, w, h);
            return v;
        }
    }

    // ---------------------------------------------------------------- simple rows
    public static class RowAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        private final Context ctx;
        private final List<Row> data = new ArrayList<>();
        private final int w, h;

        public RowAdapter(Context c) {
            ctx = c;
            inf = LayoutInflater.from(c);
            w = dp(c, 64);
            h = dp(c, 48);
        }

        public void set(List<Row> rows) {
            data.clear();
            data.addAll(rows);
            notifyDataSetChanged();
        }

        public List<Row> data() { return data; }

        @Override public int getCount() { return data.size(); }
        @Override public Row getItem(int i) { return data.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            // Every optional part below is set or hidden on each bind, because a reused row may
            // carry another row's subtitle, icon or progress.
            View v = convert != null ? convert : inf.inflate(R.layout.row_simple, parent, false);
            Row r = data.get(i);
            ((TextView) v.findViewById(R.id.title)).setText(r.title);
            TextView sub = (TextView) v.findViewById(R.id.sub);
            if (r.sub != null && !r.sub.isEmpty()) {
                sub.setText(r.sub);
                sub.setVisibility(View.VISIBLE);
            } else {
                sub.setVisibility(View.GONE);
            }
            TextView right = (TextView) v.findViewById(R.id.right);
            // A null right-hand text is written as "" instead of skipping the call, so old text
            // from a recycled view is cleared.
            right.setText(r.right != null ? r.right : "");

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            if (r.showIcon) {
                icon.setVisibility(View.VISIBLE);
                // The placeholder comes from the row itself, so callers can pick a drawable other
                // than the channel default.
                ImageLoader.get().load(icon, r.icon, r.placeholder, w, h);
            } else {
                icon.setVisibility(View.GONE);
            }
            ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress);
            // Any negative progress, including the default -1, hides the bar; zero and above show
            // it.
            if (r.progress >= 0) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgress(r.progress);
            } else {
                pb.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Plain mutable row model: title defaults to "", subtitle and right text may be null, and tag
     * carries the caller's own object back on click, such as the Models.Item set by
     * ChannelPickActivity.
     */
    public static class Row {
        public String title = "", sub, right, icon;
        public boolean showIcon;
        public int placeholder = R.drawable.ph_channel;
        public int progress = -1;
        public Object tag;

        public Row() {}

        public Row(String title, String sub, Object tag) {
            this.title = title;
            this.sub = sub;
            this.tag = tag;
        }
    }
}
