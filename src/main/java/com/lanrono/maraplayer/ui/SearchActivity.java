/*
 * Searches channels, movies and series by name, loading each type's full list from Repo once in
 * the background and keeping a normalized copy of every name for matching. Typing schedules
 * runSearch() after a short pause, and tab buttons change the type filter, load any list still
 * missing and search again. runSearch() scans the loaded lists in the order channels, movies,
 * series, matches the normalized query as a substring and stops at MAX_RESULTS rows. Tapping a
 * channel plays it among all channel results, while movies and series open their detail screens.
 * When a speech recognizer is installed, voice input fills the query and searches at once.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Models.Item;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.Adapters.Row;
import com.lanrono.maraplayer.ui.Adapters.RowAdapter;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search over channels, movies and series by name.
 *
 * Shows at most MAX_RESULTS rows in total.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Read once in onCreate as the starting filter; a missing extra means all types.
     */
    public static final String EXTRA_TYPE = "type"; // optional preset filter
    /** Result cap. */
    private static final int MAX_RESULTS = 300;

    private EditText search;
    private ListView list;
    private TextView msg;
    private Button[] tabs;
    private RowAdapter adapter;

    /** -1 = all, otherwise 0/1/2. */
    private int filter = -1;
    /**
     * Number of list loads still running; the loading indicator stays visible while it is above
     * zero.
     */
    private int loadingCount;

    /**
     * Items per type. An empty list is stored as soon as a load starts, so a second ensureLoaded()
     * call does not start the same load again.
     */
    private final Map<Integer, List<Item>> data = new HashMap<Integer, List<Item>>();
    /**
     * Normalized names per type, each array index matching the same index in data. A type only
     * gets an entry after a successful load, which is how runSearch() tells a finished list from a
     * pending one.
     */
    private final Map<Integer, String[]> normNames = new HashMap<Integer, String[]>();

    /**
     * Kept in a field so the same instance can be removed from the handler, both for debouncing
     * and on destroy.
     */
    private final Runnable doSearch = new Runnable() {
        public void run() { runSearch(); }
    };

    @Override
    public void onCreate(Bundle st) {
        super.onCreate(st);
        if (sessionLost) return;
        setContentView(R.layout.activity_list);
        filter = getIntent().getIntExtra(EXTRA_TYPE, -1);
        ((TextView) v(R.id.title)).setText("Ara");

        search = v(R.id.search);
        v(R.id.searchRow).setVisibility(View.VISIBLE);

        // Voice search (speech-to-text)
        final Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Kanal, film veya dizi adını söyleyin");
        // The mic button stays hidden unless some activity can handle the speech intent; the
        // launch is still guarded because it can fail when called.
        if (!getPackageManager().queryIntentActivities(voice, 0).isEmpty()) {
            View mic = v(R.id.btnVoice);
            mic.setVisibility(View.VISIBLE);
            mic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View b) {
                    try { startActivityForResult(voice, REQ_VOICE); }
                    catch (Exception e) { Ui.toast(SearchActivity.this, "Sesli arama kullanılamıyor"); }
                }
            });
        }

        list = v(R.id.list);
        msg = v(R.id.msg);
        adapter = new RowAdapter(this);
        list.setAdapter(adapter);

        v(R.id.tabs).setVisibility(View.VISIBLE);
        tabs = new Button[]{ v(R.id.tab0), v(R.id.tab1), v(R.id.tab2), v(R.id.tab3) };
        tabs[3].setVisibility(View.VISIBLE);
        String[] labels = {"Tümü", "Kanallar", "Filmler", "Diziler"};
        // Filter value for each tab, with -1 meaning all types; updateTabs() uses the same order.
        int[] ids = {-1, Models.LIVE, Models.MOVIE, Models.SERIES};
        for (int i = 0; i < 4; i++) {
            final int f = ids[i];
            tabs[i].setText(labels[i]);
            tabs[i].setOnClickListener(new View.OnClickListener() {
                // ensureLoaded() runs before the search so a newly chosen type starts loading. The
                // search then shows the loading message until the load callback searches again.
                public void onClick(View b) { filter = f; ensureLoaded(); updateTabs(); runSearch(); }
            });
        }
        updateTabs();

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // debounce
                Async.MAIN.removeCallbacks(doSearch);
                Async.MAIN.postDelayed(doSearch, 400);
            }
        });
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent e) {
                // Only the search or done IME actions, or an Enter key on key down, trigger a
                // search; anything else returns false and is left to default handling.
                if (action != EditorInfo.IME_ACTION_SEARCH
                        && action != EditorInfo.IME_ACTION_DONE
                        && !(e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && e.getAction() == KeyEvent.ACTION_DOWN)) {
                    return false;
                }
                hideKeyboard();
                runSearch();
                if (adapter.getCount() > 0) list.requestFocus();
                return true;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = (Item) adapter.getItem(position).tag;
                if (item.type == Models.LIVE) {
                    // Builds the playlist from the live rows in their displayed order and finds
                    // the tapped one by identity. With rows [movie, channel A, channel B] and B
                    // tapped, live is [A, B] and at is 1.
                    ArrayList<Item> live = new ArrayList<Item>();
                    int at = 0;
                    for (Row r : adapter.data()) {
                        Item it = (Item) r.tag;
                        if (it.type == Models.LIVE) {
                            if (it == item) at = live.size();
                            live.add(it);
                        }
                    }
                    Play.playLive(SearchActivity.this, live, at);
                } else if (item.type == Models.MOVIE) {
                    MovieDetailActivity.open(SearchActivity.this, item);
                } else {
                    SeriesDetailActivity.open(SearchActivity.this, item);
                }
            }
        });

        ensureLoaded();
        search.requestFocus();
    }

    private static final int REQ_VOICE = 41;

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ_VOICE || result != RESULT_OK || data == null) return;
        ArrayList<String> words = data.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS);
        if (words == null || words.isEmpty()) return;
        // setText also fires the text watcher, so a debounced search follows this immediate one.
        // The cursor is then moved to the end of the recognized text.
        search.setText(words.get(0));
        search.setSelection(search.getText().length());
        runSearch();
        if (adapter.getCount() > 0) list.requestFocus();
    }

    /** Loads the lists we need that aren't loaded yet. */
    private void ensureLoaded() {
        final int[] toLoad = filter == -1 ? new int[]{Models.LIVE, Models.MOVIE, Models.SERIES} : new int[]{filter};
        for (final int t : toLoad) {
            if (data.containsKey(t)) continue;
            data.put(t, new ArrayList<Item>());
            loadingCount++;
            v(R.id.loading).setVisibility(View.VISIBLE);
            // Unlocked items only.
            Async.run(this, new Async.Task<List<Item>>() {
                @Override public List<Item> run() throws IOException {
                    return Repo.allUnlocked(t);
                }
            }, new Async.Callback<List<Item>>() {
                @Override public void on(List<Item> items) {
                    // Names are normalized once here with the same Ui.norm used on the query, so
                    // runSearch() compares like with like without reprocessing each item.
                    data.put(t, items);
                    String[] names = new String[items.size()];
                    for (int i = 0; i < names.length; i++) names[i] = Ui.norm(items.get(i).name);
                    normNames.put(t, names);
                    done();
                    runSearch();
                }
            }, new Async.Callback<Exception>() {
                @Override public void on(Exception e) {
                    // Removing the placeholder lets a later tab click retry the load; normNames
                    // gets no entry for this type.
                    data.remove(t);
                    Ui.toast(SearchActivity.this, "Liste yüklenemedi: " + Ui.err(e));
                    done();
                    runSearch();
                }
            });
        }
    }

    /**
     * Hides the loading indicator only once no loads remain.
     */
    private void done() {
        loadingCount--;
        if (loadingCount <= 0) v(R.id.loading).setVisibility(View.GONE);
    }

    private void runSearch() {
        String q = Ui.norm(search.getText().toString().trim());
        ArrayList<Row> rows = new ArrayList<Row>();
        // A query under two characters after trimming and normalizing shows no rows, only the
        // prompt.
        if (q.length() >= 2) {
            final int[] types = filter == -1 ? new int[]{Models.LIVE, Models.MOVIE, Models.SERIES} : new int[]{filter};
            outer:
            for (int t : types) {
                List<Item> items = data.get(t);
                String[] norm = normNames.get(t);
                if (items == null || norm == null) continue;
                for (int i = 0; i < items.size(); i++) {
                    // The labeled break ends both loops once the cap is reached, so later types
                    // can be cut off. With 300 channel matches, no movies or series are shown.
                    if (rows.size() >= MAX_RESULTS) break outer;
                    if (norm[i].contains(q)) {
                        Item item = items.get(i);
                        Row row = new Row();
                        row.title = item.name;
                        // A null category name leaves only the type label in the subtitle.
                        String cat = Repo.categoryName(t, item.categoryId);
                        row.sub = (t == Models.LIVE ? "Kanal" : t == Models.MOVIE ? "Film" : "Dizi")
                            + (cat != null ? "  ·  " + cat : "");
                        row.icon = item.icon;
                        row.showIcon = true;
                        row.placeholder = t == Models.LIVE ? R.drawable.ph_channel : R.drawable.ph_poster;
                        row.tag = item;
                        rows.add(row);
                    }
                }
            }
        }
        adapter.set(rows);
        if (q.length() < 2) {
            msg.setText("En az 2 harf yazın");
            msg.setVisibility(View.VISIBLE);
        } else if (rows.isEmpty()) {
            // An empty result while lists are still loading shows the loading message instead of
            // the no-results message.
            msg.setText(loadingCount > 0 ? "Listeler yükleniyor..." : "Sonuç bulunamadı");
            msg.setVisibility(View.VISIBLE);
        } else {
            msg.setVisibility(View.GONE);
        }
        // Cap notice so the user knows the list isn't complete.
        ((TextView) v(R.id.hint)).setText(rows.size() >= MAX_RESULTS
            ? "İlk " + MAX_RESULTS + " sonuç"
            : rows.size() + " sonuç");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    private void updateTabs() {
        int[] ids = {-1, Models.LIVE, Models.MOVIE, Models.SERIES};
        for (int i = 0; i < 4; i++) tabs[i].setSelected(ids[i] == filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending debounced search so it cannot run after the activity is gone.
        Async.MAIN.removeCallbacks(doSearch);
    }
}
