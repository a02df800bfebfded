/*
 * Lists recently added channels, movies and series under All, Live, Movies and Series tabs.
 * refresh starts three background loads, one per type. Each result replaces that type's list and
 * redraws, and done() counts down pending so that the last finisher stores the round in static
 * fields tagged with the profile id and kids mode. onCreate reuses that cache when both match,
 * draws it at once and refreshes quietly when it is over five minutes old. render builds the tab's
 * list with current() and feeds it to NewAdapter, and tapping a row plays channels or opens a
 * detail page.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.ImageLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Newly added live channels, movies and series, newest first. */
public class NewActivity extends BaseActivity {

    /**
     * Holds one list per type; after a load each list is newest-first and holds at most PER_TYPE
     * items.
     */
    public static class Data {
        List<Models.Item> live = new ArrayList<Models.Item>();
        List<Models.Item> movies = new ArrayList<Models.Item>();
        List<Models.Item> series = new ArrayList<Models.Item>();

        private Data() {}
    }

    /**
     * Pairs an item with its badge text, which set() works out once rather than in each getView.
     */
    public static class Row {
        Models.Item item;
        String badge;

        private Row() {}
    }

    public class NewAdapter extends BaseAdapter {
        private final LayoutInflater inf = LayoutInflater.from(NewActivity.this);
        private final List<Row> data = new ArrayList<Row>();

        private NewAdapter() {}

        /**
         * Rebuilds all rows: LIVE gets the channel badge, MOVIE the movie badge, and any other
         * type the series badge.
         */
        public void set(List<Models.Item> items) {
            data.clear();
            for (Models.Item it : items) {
                Row row = new Row();
                row.item = it;
                row.badge = it.type == Models.LIVE ? getString(R.string.type_channel)
                        : it.type == Models.MOVIE ? getString(R.string.type_movie)
                        : getString(R.string.type_series);
                data.add(row);
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the items in display order; open() uses it to build the channel list for
         * playback.
         */
        public List<Models.Item> data() {
            List<Models.Item> out = new ArrayList<Models.Item>(data.size());
            for (Row row : data) out.add(row.item);
            return out;
        }

        @Override public int getCount() { return data.size(); }
        @Override public Row getItem(int p) { return data.get(p); }
        /**
         * The id is just the position, since rows have no stable id here.
         */
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view and only inflates when none is given.
            if (view == null) view = inf.inflate(R.layout.row_new, parent, false);
            Row row = data.get(position);
            Models.Item it = row.item;
            ((TextView) view.findViewById(R.id.title)).setText(it.name);

            TextView sub = (TextView) view.findViewById(R.id.sub);
            // An added value of 0 or below is treated as unknown and hides the date line.
            if (it.added > 0) {
                sub.setText(date(it.added));
                sub.setVisibility(View.VISIBLE);
            } else {
                sub.setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.badge)).setText(row.badge);
            // The placeholder depends on the type: the channel image for live rows and the poster
            // image for all others.
            ImageLoader.get().load((ImageView) view.findViewById(R.id.thumb), it.icon,
                    it.type == Models.LIVE ? R.drawable.ph_channel : R.drawable.ph_poster,
                    dp(104), dp(59));
            return view;
        }
    }

    /**
     * Cap on how many newest items each type keeps.
     */
    private static final int PER_TYPE = 80;
    /**
     * Static, so the last loaded round outlives this activity and is reused by the next one in the
     * same process.
     */
    private static Data cached;
    /**
     * Set to 0 after a round with a failure, which makes the cache count as stale.
     */
    private static long cachedAt;
    /**
     * Compared with Repo.pid() in onCreate together with cachedKids before the cache is reused.
     */
    private static long cachedPid = -2;
    private static boolean cachedKids;

    /**
     * May be the same instance as cached, so assign() during a refresh also changes what cached
     * holds.
     */
    private Data data = new Data();
    private NewAdapter adapter;
    private ListView list;
    private TextView msg;
    private View loading;
    private Button[] tabs;
    /**
     * render() highlights tab buttons 0 to 3 for the values -1, 0, 1 and 2.
     */
    private int tab = -1;       // -1 All, 0 Live, 1 Movies, 2 Series
    /**
     * Number of type loads still outstanding; refresh sets it to 3 and done() counts it down.
     */
    private int pending;
    /**
     * Blocks a second refresh while one round is still running.
     */
    private boolean loadingNow;
    /**
     * Set when any of the three loads fails in the current round.
     */
    private boolean failed;

    /**
     * Any type other than LIVE or MOVIE is stored as series.
     */
    private void assign(int type, List<Models.Item> items) {
        if (type == Models.LIVE) data.live = items;
        else if (type == Models.MOVIE) data.movies = items;
        else data.series = items;
    }

    /**
     * Returns a new list each time; a tab value matching none of the three types falls to the All
     * branch, which merges and re-sorts.
     */
    private List<Models.Item> current() {
        ArrayList<Models.Item> out = new ArrayList<Models.Item>();
        if (tab == Models.LIVE) out.addAll(data.live);
        else if (tab == Models.MOVIE) out.addAll(data.movies);
        else if (tab == Models.SERIES) out.addAll(data.series);
        else {
            out.addAll(data.live);
            out.addAll(data.movies);
            out.addAll(data.series);
            // Larger added values come first, e.g. 200 before 100; Collections.sort is stable, so
            // ties keep the live, movie, series order.
            Collections.sort(out, new Comparator<Models.Item>() {
                @Override public int compare(Models.Item a, Models.Item b) {
                    return a.added < b.added ? 1 : (a.added == b.added ? 0 : -1);
                }
            });
        }
        return out;
    }

    private String date(long seconds) {
        // added is in seconds and Date takes milliseconds, hence the factor of 1000; the pattern
        // gives day, short month name and four-digit year.
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    private void done() {
        // Every load callback, whether it succeeded or failed, calls this, so only the third one
        // goes on to cache and redraw.
        pending--;
        if (pending > 0) return;
        loadingNow = false;
        loading.setVisibility(View.GONE);
        cached = data;
        // A round with a failed type is kept only as stale, so the next opening loads again.
        cachedAt = failed ? 0 : System.currentTimeMillis();
        cachedPid = Repo.pid();
        cachedKids = Prefs.kidsMode();
        render();
    }

    private static List<Models.Item> latest(List<Models.Item> source) {
        // Sorts a copy so the source list is left untouched, then keeps the newest 80; e.g. 250
        // items become 80, with subList copied so the result is not a view of the large list.
        ArrayList<Models.Item> out = new ArrayList<Models.Item>(source);
        Collections.sort(out, new Comparator<Models.Item>() {
            @Override public int compare(Models.Item a, Models.Item b) {
                return a.added < b.added ? 1 : (a.added == b.added ? 0 : -1);
            }
        });
        return out.size() > PER_TYPE ? new ArrayList<Models.Item>(out.subList(0, PER_TYPE)) : out;
    }

    private void loadOne(final int type) {
        Async.run(this, new Async.Task<List<Models.Item>>() {
            @Override public List<Models.Item> run() throws IOException {
                // The fetch and the sort both run off the main thread.
                return latest(Repo.allUnlocked(type));
            }
        }, new Async.Callback<List<Models.Item>>() {
            @Override public void on(List<Models.Item> items) {
                // Results that arrive after the activity starts finishing are dropped without
                // touching the views.
                if (isFinishing()) return;
                assign(type, items);
                // The spinner goes away on the first result, so each type shows as soon as it
                // arrives.
                loading.setVisibility(View.GONE);
                // Redraws before done() while pending is still above 0, so the empty message stays
                // hidden until the last load.
                render();
                done();
            }
        }, new Async.Callback<Exception>() {
            @Override public void on(Exception e) {
                if (isFinishing()) return;
                // A failed type keeps its previous list, which may come from the cache.
                failed = true;
                done();
            }
        });
    }

    private void open(int position) {
        // Guards against a position beyond the current rows.
        if (position < 0 || position >= adapter.getCount()) return;
        Models.Item it = adapter.getItem(position).item;
        if (it.type == Models.LIVE) {
            // Builds the channel list from the live rows in display order and records the tapped
            // one by identity; e.g. rows [movie, A, series, B] with B tapped give [A, B] and
            // selected 1.
            ArrayList<Models.Item> channels = new ArrayList<Models.Item>();
            int selected = 0;
            for (Models.Item c : adapter.data()) {
                if (c.type != Models.LIVE) continue;
                if (c == it) selected = channels.size();
                channels.add(c);
            }
            Play.playLive(this, channels, selected);
        } else if (it.type == Models.MOVIE) {
            MovieDetailActivity.open(this, it);
        } else {
            SeriesDetailActivity.open(this, it);
        }
    }

    private void refresh(boolean visibleLoading) {
        // A refresh that starts while one is running is ignored instead of queued.
        if (loadingNow) return;
        loadingNow = true;
        failed = false;
        // Must equal the number of loadOne calls below, or done() would cache too early or never.
        pending = 3;
        // False when cached data is already on screen, so the quiet refresh shows no spinner.
        if (visibleLoading) loading.setVisibility(View.VISIBLE);
        msg.setVisibility(View.GONE);
        loadOne(Models.LIVE); loadOne(Models.MOVIE); loadOne(Models.SERIES);
    }

    private void render() {
        adapter.set(current());
        boolean empty = adapter.getCount() == 0;
        // The empty message appears only when there are no rows and every load has finished.
        msg.setVisibility((empty && pending <= 0) ? View.VISIBLE : View.GONE);
        msg.setText(R.string.new_empty);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected((i == 0 && tab == -1) || (i == 1 && tab == 0)
                    || (i == 2 && tab == 1) || (i == 3 && tab == 2));
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if (sessionLost) return;
        setContentView(R.layout.activity_list);
        list = v(R.id.list);
        msg = v(R.id.msg);
        loading = v(R.id.loading);
        adapter = new NewAdapter();
        list.setAdapter(adapter);

        ((TextView) v(R.id.title)).setText(R.string.new_added);
        ((TextView) v(R.id.hint)).setText(R.string.new_hint);
        // The shared list layout keeps its tab bar hidden unless shown here, and the fourth tab is
        // shown separately below.
        v(R.id.tabs).setVisibility(View.VISIBLE);
        tabs = new Button[] {
                v(R.id.tab0), v(R.id.tab1), v(R.id.tab2), v(R.id.tab3)
        };
        v(R.id.tab3).setVisibility(View.VISIBLE);
        String[] labels = new String[] {
                getString(R.string.new_tab_all), getString(R.string.tile_live),
                getString(R.string.tile_movies), getString(R.string.tile_series)
        };
        // Parallel to labels: button i sets tab to values[i].
        final int[] values = new int[] { -1, Models.LIVE, Models.MOVIE, Models.SERIES };
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setText(labels[i]);
            final int idx = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    tab = values[idx];
                    render();
                    // Focus moves to the list only when the tab has rows to focus.
                    if (adapter.getCount() > 0) list.requestFocus();
                }
            });
        }
        // Matches the initial tab value of -1, which is All.
        tabs[0].setSelected(true);
        tabs[0].requestFocus();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) { open(pos); }
        });

        // Reuses the cache only for the same profile and kids mode; when it is older than 5 * 60 *
        // 1000 = 300,000 ms it is drawn first and then refreshed.
        if (cached != null && cachedPid == Repo.pid() && cachedKids == Prefs.kidsMode()) {
            data = cached;
            render();
            if (System.currentTimeMillis() - cachedAt > 5 * 60 * 1000) refresh(false);
        } else refresh(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns to HomeActivity with CLEAR_TOP and finishes this page instead of doing
            // the default back action.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
