/*
 * Shows a movie or series browser: a category list beside a poster grid, loaded in the background
 * and filtered by parental locks. onCreate binds the views, restores the saved sort and installs
 * listeners, then loadCategories fills the list and opens a starting category. Moving the
 * selection onto a category opens it after a short delay through catHover, while a click opens it
 * at once. openCategory stops locked categories and tags each load with loadToken so that only the
 * newest result reaches the grid. The grid is always rebuilt from rawList under the current
 * sortMode.
 */
package com.lanrono.maraplayer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Movies / Series browser: categories pane + item grid. */
public class VodActivity extends BaseActivity {

    /**
     * Intent extra holding the content type; when it is absent the screen uses Models.MOVIE, and
     * any other value shows the series title and opens series details.
     */
    public static final String EXTRA_TYPE = "type";

    private int type;
    private ListView cats;
    private GridView grid;
    private Adapters.CategoryAdapter catAdapter;
    private Adapters.PosterAdapter adapter;
    private TextView catTitle, msg, sortInfo;
    private ProgressBar loading;
    /**
     * Unsorted items from the latest accepted load; applySort rebuilds the grid from it, so a sort
     * change needs no reload.
     */
    private List<Models.Item> rawList = new ArrayList<>();
    /**
     * Index into sortNames, saved under "sort_" plus the type so movies and series keep separate
     * choices; the saved value must be a valid index, because it is used directly to read
     * sortNames.
     */
    private int sortMode;
    private String[] sortNames;
    /**
     * Bumped for each load started or dropped; callbacks compare their captured copy and ignore
     * themselves once it differs.
     */
    private int loadToken;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Returns before any view or adapter is set up, which is why onResume checks adapter for
        // null.
        if (sessionLost) return;
        setContentView(R.layout.activity_vod);
        type = getIntent().getIntExtra(EXTRA_TYPE, Models.MOVIE);
        cats    = v(R.id.cats);
        grid    = v(R.id.grid);
        catTitle= v(R.id.catTitle);
        msg     = v(R.id.msg);
        sortInfo= v(R.id.sortInfo);
        loading = v(R.id.loading);

        sortNames = getResources().getStringArray(R.array.sort_names);
        ((TextView) v(R.id.title)).setText(type == Models.MOVIE ? R.string.tile_movies : R.string.tile_series);
        sortMode = Prefs.sp().getInt("sort_" + type, 0);
        sortInfo.setText(getString(R.string.menu_sort_x, sortNames[sortMode]));

        ListNav.install(cats);
        ListNav.install(grid);

        catAdapter = new Adapters.CategoryAdapter(this);
        cats.setAdapter(catAdapter);
        adapter = new Adapters.PosterAdapter(this, type);
        grid.setAdapter(adapter);

        // Selection changes come from moving through the list and only schedule an open after 450
        // ms. Each new selection cancels the pending one, so scrolling past several rows loads
        // only the row the user stops on. The search row is skipped so that resting on it never
        // opens search.
        cats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View vv, int pos, long id) {
                Models.Category c = catAdapter.getItem(pos);
                if (c.id.equals(Models.Category.SEARCH)) return;
                pendingCat = c;
                Async.MAIN.removeCallbacks(catHover);
                Async.MAIN.postDelayed(catHover, 450);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // A click cancels any pending delayed open and opens with fromInteract true, which may
        // start search, ask for a PIN or move focus into the grid.
        cats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View vv, int pos, long id) {
                Async.MAIN.removeCallbacks(catHover);
                openCategory(catAdapter.getItem(pos), true);
            }
        });
        cats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View vv, int pos, long id) {
                categoryOptions(catAdapter.getItem(pos));
                return true;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View vv, int pos, long id) {
                openItem(adapter.getItem(pos));
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View vv, int pos, long id) {
                itemOptions(adapter.getItem(pos));
                return true;
            }
        });

        loadCategories();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, a pending delayed open could run openCategory after the activity is gone.
        Async.MAIN.removeCallbacks(catHover);
    }

    /**
     * Read when catHover fires rather than when it is posted, so the delayed open always targets
     * the last row selected.
     */
    private Models.Category pendingCat;
    private final Runnable catHover = new Runnable() {
        @Override public void run() { if (pendingCat != null) openCategory(pendingCat, false); }
    };

    /**
     * Category whose contents are shown or loading. It is set to null for locked categories and
     * after a lock change, so that the identity check in openCategory does not skip the next open.
     */
    private Models.Category currentCat;

    private void loadCategories() {
        loading.setVisibility(View.VISIBLE);
        Async.run(this, new Async.Task<List<Models.Category>>() {
            public List<Models.Category> run() throws IOException { return Repo.visibleCategories(type); }
        }, new Async.Callback<List<Models.Category>>() {
            public void on(List<Models.Category> data) {
                loading.setVisibility(View.GONE);
                List<Models.Category> list = new ArrayList<>();
                // The three virtual rows always take positions 0 to 2, ahead of the fetched
                // categories.
                list.add(new Models.Category(Models.Category.SEARCH, getString(R.string.search_dots), type));
                list.add(new Models.Category(Models.Category.FAV, getString(R.string.favorites), type));
                list.add(new Models.Category(Models.Category.ALL, getString(R.string.all), type));
                list.addAll(data);
                catAdapter.set(list);
                // Starts on the first real category when there is one. For example, five fetched
                // categories give a list of eight and sel 3, while none give a list of three and
                // sel 2 (All).
                int sel = list.size() > 3 ? 3 : 2;
                Models.Category first = list.get(sel);
                if (!first.isVirtual() && Prefs.isLocked(Repo.pid(), first.type, first.id, first.name)) {
                    sel = 1; // start on Favorites, never reveal a locked category
                }
                cats.setSelection(sel);
                cats.setItemChecked(sel, true);
                cats.requestFocus();
                openCategory(list.get(sel), false);
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                loading.setVisibility(View.GONE);
                showMsg(getString(R.string.categories_failed) + "\n" + Ui.err(e));
            }
        });
    }

    /**
     * fromInteract is true for a click or a PIN retry and false for a delayed open, the startup
     * open or a lock change; it decides whether search opens, whether a PIN is asked for and
     * whether focus moves to the grid.
     */
    private void openCategory(final Models.Category c, boolean fromInteract) {
        if (c.id.equals(Models.Category.SEARCH)) {
            if (fromInteract) startActivity(new Intent(this, SearchActivity.class)
                    .putExtra(SearchActivity.EXTRA_TYPE, type));
            return;
        }
        // Reference comparison: opening the category already shown, without a click, does nothing.
        if (currentCat == c && !fromInteract) return;
        // Locked category: don't show its contents without the PIN.
        if (!c.isVirtual() && Prefs.isLocked(Repo.pid(), c.type, c.id, c.name)) {
            currentCat = null;
            // A load still running for the previous category is dropped.
            loadToken++;
            adapter.set(new ArrayList<Models.Item>());
            catTitle.setText(c.name);
            showMsg(getString(R.string.category_locked_msg));
            if (fromInteract) {
                Ui.askPin(this, getString(R.string.locked_category_pin), new Runnable() {
                    @Override public void run() {
                        // After a correct PIN the category is unlocked for the session and
                        // reopened as a click. Because currentCat is null, the load goes ahead and
                        // focus moves to the grid.
                        Prefs.unlockForSession(Repo.pid(), c.type, c.id);
                        catAdapter.notifyDataSetChanged();
                        openCategory(c, true);
                    }
                });
            }
            return;
        }
        // Only unlocked categories reach this point.
        if (fromInteract && currentCat == c) {     // click on the already open category -> focus grid
            if (adapter.getCount() > 0) grid.requestFocus();
            return;
        }
        currentCat = c;
        // Keeps the checked row in step when the category was opened by delay, PIN or lock change;
        // -1 means the object is not in the list, so nothing is checked.
        int pos = catAdapter.data().indexOf(c);
        if (pos >= 0) cats.setItemChecked(pos, true);
        catTitle.setText(c.name);
        msg.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        adapter.set(new ArrayList<Models.Item>());

        // Example: open A (token 5), then B (token 6); when A's result arrives, 5 differs from 6
        // and it is dropped.
        final int token = ++loadToken;
        Async.run(this, new Async.Task<List<Models.Item>>() {
            public List<Models.Item> run() throws IOException {
                // Favorites come from the local database and still pass through Repo.filterKids;
                // All and real categories are fetched through Repo.
                if (c.id.equals(Models.Category.FAV)) return Repo.filterKids(type, Db.get().favorites(Repo.pid(), type));
                if (c.id.equals(Models.Category.ALL)) return Repo.allUnlocked(type);
                return Repo.items(type, c.id);
            }
        }, new Async.Callback<List<Models.Item>>() {
            public void on(List<Models.Item> data) {
                if (token != loadToken) return;
                loading.setVisibility(View.GONE);
                rawList = data;
                applySort();
                // The count shows the size before sorting, which is the same list.
                catTitle.setText(c.name + "  (" + data.size() + ")");
                if (data.isEmpty()) {
                    showMsg(getString(c.id.equals(Models.Category.FAV) ? R.string.no_fav_posters : R.string.category_empty));
                } else if (fromInteract) grid.requestFocus();
            }
        }, new Async.Callback<Exception>() {
            public void on(Exception e) {
                if (token != loadToken) return;
                loading.setVisibility(View.GONE);
                showMsg(getString(R.string.list_failed) + "\n" + Ui.err(e));
            }
        });
    }

    private void applySort() {
        adapter.set(Repo.sorted(rawList, sortMode));
        // Returns the grid to the first poster after every re-sort or new load.
        grid.setSelection(0);
    }

    private void openItem(Models.Item it) {
        if (type == Models.MOVIE) MovieDetailActivity.open(this, it);
        else SeriesDetailActivity.open(this, it);
    }

    private void itemOptions(final Models.Item it) {
        // Read when the dialog opens, only to label the second choice; the toggle itself decides
        // the new state.
        final boolean fav = Db.get().isFavorite(Repo.pid(), type, it.id);
        Ui.choose(this, it.name, new String[]{getString(R.string.open),
                getString(fav ? R.string.fav_remove : R.string.fav_add)}, -1, new Ui.Choice() {
            public void on(int w) {
                if (w == 0) openItem(it);
                else {
                    boolean nowFav = Db.get().toggleFavorite(Repo.pid(), it);
                    Ui.toast(VodActivity.this, getString(nowFav ? R.string.fav_added : R.string.fav_removed));
                    // Refreshes the grid's favorite markers after the change.
                    adapter.reloadFavs();
                }
            }
        });
    }

    private void categoryOptions(final Models.Category c) {
        if (c.isVirtual()) return;
        // The label and the new state both come from isLockedPermanent, not from the isLocked
        // check used when opening, so a category unlocked for the session still counts as locked
        // here.
        final boolean locked = Prefs.isLockedPermanent(Repo.pid(), c.type, c.id, c.name);
        Ui.choose(this, c.name, new String[]{getString(locked ? R.string.unlock_category : R.string.lock_category)},
                -1, new Ui.Choice() {
            public void on(int w) {
                Ui.askPin(VodActivity.this, getString(R.string.parental_pin), new Runnable() {
                    @Override public void run() {
                        Prefs.setLocked(Repo.pid(), c.type, c.id, c.name, !locked);
                        if (!locked) Prefs.clearSessionUnlocks();  // locked again -> re-hide it
                        catAdapter.notifyDataSetChanged();
                        // Clearing currentCat forces openCategory to run again, so the pane at
                        // once shows either the locked message or the reloaded contents.
                        currentCat = null;
                        openCategory(c, false);
                    }
                });
            }
        });
    }

    private void chooseSort() {
        Ui.choose(this, getString(R.string.sort), sortNames, sortMode, new Ui.Choice() {
            public void on(int w) {
                sortMode = w;
                // Saved at once so that the next visit to this type starts with the same sort.
                Prefs.sp().edit().putInt("sort_" + type, w).apply();
                sortInfo.setText(getString(R.string.menu_sort_x, sortNames[sortMode]));
                applySort();
            }
        });
    }

    private void showMsg(String s) {
        msg.setText(s);
        msg.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Menu or Info depends on focus: a selected grid item gets a favorite toggle or sort, a
        // real category gets the lock options, and anything else, virtual rows included, gets
        // sort.
        if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_INFO) {
            // The position is -1 when nothing is selected, and that case falls through to the
            // other branches.
            if (grid.hasFocus() && grid.getSelectedItemPosition() >= 0) {
                final Models.Item it = adapter.getItem(grid.getSelectedItemPosition());
                Ui.choose(this, it.name, new String[]{getString(R.string.fav_toggle),
                        getString(R.string.sort)}, -1, new Ui.Choice() {
                    public void on(int w) {
                        if (w == 0) {
                            boolean f = Db.get().toggleFavorite(Repo.pid(), it);
                            Ui.toast(VodActivity.this, getString(f ? R.string.fav_added : R.string.fav_removed));
                            adapter.reloadFavs();
                        } else chooseSort();
                    }
                });
            } else if (cats.hasFocus() && cats.getSelectedItemPosition() >= 0) {
                Models.Category c = catAdapter.getItem(cats.getSelectedItemPosition());
                if (!c.isVirtual()) categoryOptions(c); else chooseSort();
            } else chooseSort();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BACK) {          // step left: grid -> categories, cats -> dashboard
            if (grid.hasFocus()) { cats.requestFocus(); return true; }
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeActivity forward and clears the
            // activities above it; finish also ends this one.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onKeyDown(code, e);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favorites may have changed on a detail screen, so the markers are refreshed on each
        // return.
        if (adapter != null) adapter.reloadFavs();
    }
}
