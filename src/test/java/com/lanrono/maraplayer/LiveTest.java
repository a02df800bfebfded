/*
 * Opens the live TV screen in @Before with a TestEnv session and preview turned off, and waits
 * until the channel list has loaded, so every test starts from filled lists. Tests find list
 * positions by name through names and cat, then drive clicks, long-click menus and PIN dialogs.
 * enterPin works on the latest dialog and idles the main looper so that the PIN's result is
 * applied before the next check. Results are read back from the lists, toasts, Prefs.isLocked and
 * Db.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.LiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 5, 7, 8: Live TV lists, now/next, parental lock, favourites. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Set again for each test by open, so no test sees another test's activity.
     */
    private LiveActivity live;
    private ListView cats, channels;

    @Before
    public void open() throws Exception {
        TestEnv.session();
        // Preview is turned off before the activity starts, so selecting a channel only updates
        // the now/next texts.
        Prefs.sp().edit().putBoolean("preview", false).commit();
        live = Robolectric.setupActivity(LiveActivity.class);
        cats = live.findViewById(R.id.cats);
        channels = live.findViewById(R.id.channels);
        TestEnv.until("channels", () -> channels.getAdapter().getCount() > 0);
    }

    /**
     * Category rows and channel rows both reduce to their names; any other item type would throw a
     * ClassCastException.
     */
    private List<String> names(ListView l) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object o = l.getAdapter().getItem(i);
            out.add(o instanceof Models.Category ? ((Models.Category) o).name : ((Models.Item) o).name);
        }
        return out;
    }

    /**
     * Returns -1 for a missing name, which would make the click below act on an invalid position.
     */
    private int cat(String name) { return names(cats).indexOf(name); }

    /**
     * The latest dialog's content view is taken to be the PIN EditText. The positive click submits
     * it, and idling the looper runs the posted unlock or lock.
     */
    private static void enterPin(String pin) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(d).getView();
        field.setText(pin);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void virtualCategoriesFirstAndDuplicatesCollapsed() throws Exception {
        // The four built-in entries come first, followed by the provider's groups in their own
        // order.
        assertEquals(List.of("Ara…", "Son izlenenler", "Favoriler", "Tüm kanallar", "Ulusal", "Spor", "Çocuk", "XXX Yetişkin"),
                names(cats));
        List<String> all = names(channels);
        // Duplicates collapse to the HD name: "TRT 1 HD" is kept and "TRT 1" is dropped.
        assertTrue(all.toString(), all.contains("TRT 1 HD") && !all.contains("TRT 1"));
        assertFalse("locked adult channels stay out of All", all.contains("Gece Kanalı"));
    }

    @Test
    public void selectingAChannelShowsNowAndNext() throws Exception {
        int trt = names(channels).indexOf("TRT 1 HD");
        // The selection listener is called directly, as D-pad focus moving onto the row would call
        // it.
        channels.getOnItemSelectedListener().onItemSelected(channels, null, trt, trt);
        TextView now = live.findViewById(R.id.nowTitle), next = live.findViewById(R.id.nextList);
        TestEnv.until("now/next", () -> now.getText().toString().contains("Öğle Kuşağı"));
        assertTrue(next.getText().toString().contains("Akşam Haberleri"));
    }

    @Test
    public void adultCategoryAsksThePinAndRefusesAWrongOne() throws Exception {
        int adult = cat("XXX Yetişkin");
        shadowOf(cats).performItemClick(adult);
        enterPin("1234");
        TestEnv.until("toast", () -> "PIN hatalı".equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong PIN the locked category's channels stay hidden.
        assertEquals(0, channels.getAdapter().getCount());

        shadowOf(cats).performItemClick(adult);
        enterPin("0000");
        TestEnv.until("unlocked channels", () -> names(channels).contains("Gece Kanalı"));
        // The lock is checked with the name in capitals and a dotted İ, so the check must still
        // match a differently cased name.
        assertTrue("a name in capitals with the dotted İ", Prefs.isLocked(Repo.pid(), 0, "9", "YETİŞKİN"));
    }

    @Test
    public void categoryMenuLocksAfterThePin() throws Exception {
        int ulusal = cat("Ulusal");
        cats.getOnItemLongClickListener().onItemLongClick(cats, null, ulusal, ulusal);
        // Item 0 of the long-click menu is the lock action, which first asks for the PIN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        enterPin("0000");
        TestEnv.until("toast", () -> "Kategori kilitlendi".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Prefs.isLocked(Repo.pid(), 0, "1", "Ulusal"));
    }

    @Test
    public void channelMenuTogglesFavourite() throws Exception {
        int show = names(channels).indexOf("Show TV");
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, show, show);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The favourite is already saved when the menu click returns; only the toast is checked by
        // polling.
        assertTrue(Db.get().isFavorite(Repo.pid(), 0, "103"));
        TestEnv.until("toast", () -> "Favorilere eklendi".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(cats).performItemClick(cat("Favoriler"));
        // The Favourites category then lists exactly that one channel.
        TestEnv.until("favourites list", () -> names(channels).equals(List.of("Show TV")));
    }
}
