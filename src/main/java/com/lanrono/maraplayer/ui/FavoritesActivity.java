/*
 * Shows one of two per-profile lists, chosen by the mode extra: favorites split into three tabs
 * (channels, movies, series), or partly watched films and episodes. reload() rebuilds every row
 * from Db for the active profile. It runs on each resume, on each tab click or tab focus change,
 * and after each confirmed removal. Each row keeps its source object in its tag, and open() and
 * remove() read that tag back to choose between the Db.Resume branch and the Models.Item branch.
 * Back always returns to the home screen rather than to the previous screen.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Ui;

import java.util.ArrayList;

/**
 * Favoriler / izlemeye devam et listeleri.
 */
public class FavoritesActivity extends BaseActivity {

    /**
     * Intent key read in onCreate; when the extra is absent the screen opens in MODE_FAV.
     */
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_FAV = 0;     // favoriler (tablı)
    public static final int MODE_CONTINUE = 1; // izlemeye devam

    private int mode;
    /**
     * Selected favorites tab, 0 to 2 in the order of the names array. It is passed as-is to
     * Db.favorites and Repo.isKidsAllowed, and 0 also picks the channel placeholder.
     */
    private int tab = 0;
    /**
     * Stays null in MODE_CONTINUE, so any use must sit behind a mode check or a null check, as in
     * reload and onResume.
     */
    private Button[] tabs; // yalnızca MODE_FAV için: Kanallar / Filmler / Diziler
    private ListView list;
    private Adapters.RowAdapter adapter;
    private TextView msg;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // When the base class reports a lost session, no layout or adapter is created; onResume
        // detects this through adapter staying null.
        if (sessionLost) return;
        setContentView(R.layout.activity_list);

        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_FAV);
        list = v(R.id.list);
        msg = v(R.id.msg);
        adapter = new Adapters.RowAdapter(this);
        list.setAdapter(adapter);

        ((TextView) v(R.id.title)).setText(mode == MODE_FAV ? "Favoriler" : "İzlemeye Devam Et");
        ((TextView) v(R.id.hint)).setText("MENÜ / uzun bas: listeden kaldır");

        if (mode == MODE_FAV) {
            v(R.id.tabs).setVisibility(View.VISIBLE);
            tabs = new Button[]{v(R.id.tab0), v(R.id.tab1), v(R.id.tab2)};
            String[] names = {"Kanallar", "Filmler", "Diziler"};
            for (int i = 0; i < 3; i++) {
                // Final copy of the loop index so each listener remembers its own tab.
                final int tabNo = i;
                tabs[i].setText(names[i]);
                tabs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tab = tabNo;
                        reload();
                        // Focus moves into the list only when the new tab has rows; an empty tab
                        // keeps focus on its button so the user can move on.
                        if (adapter.getCount() > 0) list.requestFocus();
                    }
                });
                tabs[i].setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        // Moving D-pad focus across the buttons switches tabs. The tab != tabNo
                        // test skips a reload when focus lands on the tab already shown, for
                        // example when onResume focuses tabs[tab].
                        if (focused && tab != tabNo) {
                            tab = tabNo;
                            reload();
                        }
                    }
                });
            }
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View view, int pos, long id) {
                open(pos);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> p, View view, int pos, long id) {
                remove(pos);
                // Returning true consumes the long press, so the item click that would otherwise
                // open the row is not also delivered.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) return; // session lost during onCreate
        // Rows are rebuilt on every resume so that changes made on other screens show up when the
        // user comes back.
        reload();
        // In favorites mode with an empty tab, focus goes to the current tab button; otherwise,
        // including an empty continue list, focus goes to the list.
        if (mode != MODE_CONTINUE && adapter.getCount() <= 0) {
            if (tabs != null) tabs[tab].requestFocus();
        } else {
            list.requestFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
            // Menu or Info removes the selected row only while the list has focus; on a tab button
            // the key falls through to default handling.
            if (list.hasFocus()) {
                remove(list.getSelectedItemPosition());
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Geri hep ana menüye döner.
            startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // HomeActivity is started with CLEAR_TOP, and this screen finishes so it is not left
            // on the back stack.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void reload() {
        ArrayList<Adapters.Row> data = new ArrayList<Adapters.Row>();
        // The profile id is read on each reload, so the rows always belong to the currently active
        // profile.
        long pid = Repo.pid();
        if (mode == MODE_FAV) {
            for (Models.Item it : Db.get().favorites(pid, tab)) {
                if (!Repo.isKidsAllowed(tab, it.categoryId)) continue; // çocuk profilinde görünmez
                Adapters.Row r = new Adapters.Row(it.name, null, it);
                r.icon = it.icon;
                r.showIcon = true;
                // Tab 0 (channels) gets the channel placeholder; films and series share the poster
                // placeholder.
                r.placeholder = tab == 0 ? R.drawable.ph_channel : R.drawable.ph_poster;
                data.add(r);
            }
            // Marks only the current tab button as selected so its highlight matches the list
            // shown.
            for (int i = 0; i < 3; i++) tabs[i].setSelected(i == tab);
        } else {
            for (Db.Resume r : Db.get().continueWatching(pid, 60)) {
                Adapters.Row row = new Adapters.Row();
                // Episodes show the series name as title, with subtitle and episode name below it;
                // films show their own name with a fixed "Film" label.
                row.title = r.type == Models.EPISODE ? r.seriesName : r.name;
                row.sub = r.type == Models.EPISODE ? (r.subtitle + "  " + r.name) : "Film";
                // Right column reads "position / duration", both formatted by Ui.duration, and the
                // progress bar uses the resume entry's percent().
                row.right = Ui.duration(r.position) + " / " + Ui.duration(r.duration);
                row.progress = r.percent();
                row.icon = r.icon;
                row.showIcon = true;
                row.placeholder = R.drawable.ph_poster;
                // Keeps the Resume object so that open() and remove() take their resume branches
                // for this row.
                row.tag = r;
                data.add(row);
            }
        }
        adapter.set(data);
        // The empty message is visible only when no rows were added; its text depends on the mode.
        msg.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        msg.setText(mode == MODE_FAV ? "Bu listede favori yok." : "Yarıda kalan film veya bölüm yok.");
    }

    private void open(int pos) {
        // In continue mode the tag is a Db.Resume, and in favorites mode it is a Models.Item.
        Object tag = adapter.getItem(pos).tag;
        if (tag instanceof Db.Resume) {
            Play.playResume(this, (Db.Resume) tag);
            return;
        }
        Models.Item it = (Models.Item) tag;
        // For a live channel, every row of the current tab becomes the zap list in adapter order,
        // so pos is also the start index; tapping the third row passes index 2.
        if (it.type == Models.LIVE) {
            // Favori canlı kanallardan zap listesi kur
            ArrayList<Models.Item> items = new ArrayList<Models.Item>();
            for (Adapters.Row row : adapter.data()) items.add((Models.Item) row.tag);
            Play.playLive(this, items, pos);
        } else if (it.type == Models.MOVIE) {
            MovieDetailActivity.open(this, it);
        } else {
            SeriesDetailActivity.open(this, it);
        }
    }

    private void remove(int pos) {
        // Rejects -1, which onKeyDown passes when nothing is selected, as well as positions beyond
        // the current rows.
        if (pos < 0 || pos >= adapter.getCount()) return;
        // The tag is captured before the dialog opens, so confirming acts on the row the user saw
        // even if the list reloads in between.
        final Object tag = adapter.getItem(pos).tag;
        Ui.confirm(this, "Kaldır", adapter.getItem(pos).title + " listeden kaldırılsın mı?", new Runnable() {
            @Override
            public void run() {
                if (tag instanceof Db.Resume) {
                    Db.get().deleteResume(Repo.pid(), ((Db.Resume) tag).key);
                } else {
                    // toggleFavorite flips the favorite state; here it removes the entry because
                    // every listed item came from the favorites query.
                    Db.get().toggleFavorite(Repo.pid(), (Models.Item) tag);
                }
                // Reloads after the change so the removed row disappears and the empty message
                // updates.
                reload();
            }
        });
    }
}
