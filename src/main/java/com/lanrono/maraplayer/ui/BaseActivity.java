/*
 * Shared base for the app's screens that handles locale-wrapped contexts, global key filtering,
 * dialog cleanup and the rule that session-bound screens leave for the profile picker when Repo
 * has no session. onCreate runs that check first and sets sessionLost, so subclasses must test it
 * right after super.onCreate and stop. Static putItem and getItem move a Models.Item through
 * Intent extras using one shared set of "it_" keys. Back on a root screen goes to HomeActivity
 * instead of leaving the task.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.KeyGuard;
import com.lanrono.maraplayer.util.L;
import com.lanrono.maraplayer.util.Ui;

/** Common activity plumbing: key filtering, context wrapping, session guard. */
public abstract class BaseActivity extends Activity {

    /** True once we've bounced to ProfilesActivity because no session exists. */
    protected boolean sessionLost;

    /** True if this screen can not work without an active session. */
    public boolean needsSession() {
        return true;
    }

    /** Write a fully-built Models.Item into the item-* extras block. */
    public static Intent putItem(Intent intent, Models.Item item) {
        // The keys here must match getItem exactly; a field without an entry on both sides is lost
        // when the item crosses to another activity.
        return intent
                .putExtra("it_type", item.type)
                .putExtra("it_id", item.id)
                .putExtra("it_name", item.name)
                .putExtra("it_icon", item.icon)
                .putExtra("it_cat", item.categoryId)
                .putExtra("it_ext", item.ext)
                .putExtra("it_epg", item.epgId)
                .putExtra("it_archive", item.archive)
                .putExtra("it_adays", item.archiveDays)
                .putExtra("it_rating", item.rating)
                .putExtra("it_num", item.num)
                .putExtra("it_plot", item.plot)
                .putExtra("it_year", item.year)
                .putExtra("it_genre", item.genre);
    }

    /** Read an item back out of the item-* extras block. */
    public static Models.Item getItem(Intent intent) {
        Models.Item item = new Models.Item();
        // Missing numeric extras become 0 or false, and missing strings become "" through str, so
        // the rebuilt item never holds null strings.
        item.type = intent.getIntExtra("it_type", 0);
        item.id = str(intent, "it_id");
        item.name = str(intent, "it_name");
        item.icon = str(intent, "it_icon");
        item.categoryId = str(intent, "it_cat");
        item.ext = str(intent, "it_ext");
        item.epgId = str(intent, "it_epg");
        item.archive = intent.getBooleanExtra("it_archive", false);
        item.archiveDays = intent.getIntExtra("it_adays", 0);
        item.rating = str(intent, "it_rating");
        item.num = intent.getIntExtra("it_num", 0);
        item.plot = str(intent, "it_plot");
        item.year = str(intent, "it_year");
        item.genre = str(intent, "it_genre");
        return item;
    }

    private static String str(Intent intent, String key) {
        String v = intent.getStringExtra(key);
        return v != null ? v : "";
    }

    @Override
    public void attachBaseContext(Context base) {
        // Every activity runs on the context returned by L.wrap, so resources resolve through that
        // wrapper.
        super.attachBaseContext(L.wrap(base));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KeyGuard sees each key event before any view, and a swallowed event stops here.
        if (KeyGuard.swallow(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets KeyGuard whenever a screen is created, before the session check.
        KeyGuard.reset();
        if (needsSession() && !Repo.hasSession()) {
            sessionLost = true;
            Intent i = new Intent(this, ProfilesActivity.class);
            // CLEAR_TOP with NEW_TASK makes the profile picker the target of the current task, and
            // finish removes this screen behind it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Open dialogs are dismissed before the activity tears down.
        Ui.dismissAllDialogs();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When this activity is the task root, Back goes to Home instead of
        // leaving the app.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && isTaskRoot() && needsSession() && Repo.hasSession()) {
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T v(int id) {
        // Unchecked cast: the caller's declared type must match the real view, or a
        // ClassCastException surfaces at the assignment.
        return (T) findViewById(id);
    }

    public int dp(int value) {
        return Adapters.dp(this, value);
    }
}
