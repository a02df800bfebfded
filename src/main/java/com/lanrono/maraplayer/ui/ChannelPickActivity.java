/*
 * Lets the user pick one live channel from the current profile's unlocked channels and returns its
 * id and display name as the activity result. load fetches the list once in the background through
 * Async and stores it in all; filter then builds RowAdapter rows from it by the normalized search
 * text. Typing is debounced through doFilter on the main handler, while the keyboard's search or
 * done action filters at once and moves focus to the list. The loaded flag keeps filter from
 * running before the fetch has finished, whether it succeeded or failed.
 */
package com.lanrono.maraplayer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.BroadcastApi;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen channel picker. Loads the whole unlocked channel list and shows
 * it with search.
 *
 * <p>On pick it returns the chosen channel id + name via the result intent
 * (see {@link #EXTRA_RESULT_ID} / {@link #EXTRA_RESULT_NAME}).
 */
public class ChannelPickActivity extends BaseActivity {
    /** Optional title text (extra input). */
    public static final String EXTRA_TITLE = "pick_title";
    /** Result extra: chosen channel id. */
    public static final String EXTRA_RESULT_ID = "pick_id";
    /** Result extra: chosen channel display name. */
    public static final String EXTRA_RESULT_NAME = "pick_name";

    /** Cap on rendered rows. */
    private static final int MAX_ROWS = 500;

    /**
     * Full result of the last load; filter only reads it and never changes it.
     */
    private List<Models.Item> all = new ArrayList<>();
    private Adapters.RowAdapter adapter;
    private ListView list;
    private TextView msg, hint;
    private EditText search;
    /**
     * Turns true in both the success and the error callback, so after a failure filter runs over
     * an empty list.
     */
    private boolean loaded;

    /**
     * One shared Runnable, so removeCallbacks can cancel a pending filter before a new one is
     * queued.
     */
    private final Runnable doFilter = new Runnable() {
        @Override public void run() { filter(); }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already started the profile picker and finished this screen, so the
        // layout is never set up.
        if (sessionLost) return;
        setContentView(R.layout.activity_list);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        ((TextView) v(R.id.title)).setText(
                title != null && !title.isEmpty() ? title : getString(R.string.pick_channel_title));
        hint = v(R.id.hint);
        msg = v(R.id.msg);

        search = v(R.id.search);
        v(R.id.searchRow).setVisibility(View.VISIBLE);
        search.setHint(R.string.pick_channel_search);

        list = v(R.id.list);
        adapter = new Adapters.RowAdapter(this);
        list.setAdapter(adapter);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Async.MAIN.removeCallbacks(doFilter);
                // Re-posting on every edit means filter runs only once 300 ms pass with no further
                // typing.
                Async.MAIN.postDelayed(doFilter, 300);
            }
        });
        // IME Search/Done action: dismiss the keyboard and move focus to the results.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Also accepts a bare Enter key-down, for keyboards that send a key event instead
                // of an IME action.
                boolean go = actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_DOWN);
                if (go) {
                    hideKeyboard();
                    // Filters at once instead of waiting for the debounce; the debounced run may
                    // still follow and just rebuilds the same rows.
                    filter();
                    // Focus moves to the list only when it has rows, so an empty result leaves
                    // focus on the search field.
                    if (adapter.getCount() > 0) list.requestFocus();
                    return true;
                }
                return false;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is the Models.Item stored by filter; any row set without that tag
                // would fail this cast.
                Models.Item it = (Models.Item) adapter.getItem(position).tag;
                Intent data = new Intent();
                data.putExtra(EXTRA_RESULT_ID, it.id);
                // The returned name is the display form, the same text shown in the row.
                data.putExtra(EXTRA_RESULT_NAME, BroadcastApi.displayChannel(it.name));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        load();
        // Start on the results.
        search.clearFocus();
        list.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending debounced filter so it cannot run against a destroyed screen.
        Async.MAIN.removeCallbacks(doFilter);
    }

    /** Loads the whole unlocked channel list. */
    private void load() {
        v(R.id.loading).setVisibility(View.VISIBLE);
        Async.run(this, new Async.Task<List<Models.Item>>() {
            @Override
            public List<Models.Item> run() throws IOException {
                // Runs off the main thread; the callbacks then update the views.
                return Repo.allUnlocked(Models.LIVE);
            }
        }, new Async.Callback<List<Models.Item>>() {
            @Override
            public void on(List<Models.Item> result) {
                loaded = true;
                v(R.id.loading).setVisibility(View.GONE);
                // A null result is treated as an empty list, which makes filter show the
                // no-channels message.
                all = result != null ? result : new ArrayList<Models.Item>();
                filter();
            }
        }, new Async.Callback<Exception>() {
            @Override
            public void on(Exception e) {
                loaded = true;
                v(R.id.loading).setVisibility(View.GONE);
                // The failure message joins the fixed channels_failed text and the error text on
                // separate lines.
                msg.setText(getString(R.string.channels_failed) + "\n" + Ui.err(e));
                msg.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Filter {@link #all} by the search text and render up to {@link #MAX_ROWS}. */
    private void filter() {
        if (!loaded) return;
        // The query and each name pass through Ui.norm, so matching is a plain substring test on
        // the normalized forms; an empty query matches every channel.
        String q = Ui.norm(search.getText().toString().trim());
        List<Adapters.Row> rows = new ArrayList<>();
        for (Models.Item it : all) {
            // The cap counts matching rows, so with 620 matches only the first 500 in list order
            // are shown and the count reads 500.
            if (rows.size() >= MAX_ROWS) break;
            String name = BroadcastApi.displayChannel(it.name);
            if (!q.isEmpty() && !Ui.norm(name).contains(q)) continue;
            Adapters.Row row = new Adapters.Row();
            row.title = name;
            // The category name is looked up for each row; a null name becomes "" so the subtitle
            // is hidden.
            String cat = Repo.categoryName(Models.LIVE, it.categoryId);
            row.sub = cat != null ? cat : "";
            row.icon = it.icon;
            row.showIcon = true;
            row.tag = it;
            rows.add(row);
        }
        adapter.set(rows);
        // The hint shows how many rows are shown, not how many channels exist.
        hint.setText(getString(R.string.pick_channel_count, rows.size()));
        if (rows.isEmpty()) {
            msg.setText(R.string.pick_channel_none);
            msg.setVisibility(View.VISIBLE);
        } else {
            msg.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }
}
