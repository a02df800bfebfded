/*
 * Covers creating, testing, saving, logging in with, deleting and switching profiles through
 * ProfileEditActivity, ProfilesActivity and HomeActivity. Each test starts from a state TestEnv
 * prepares, either no session or a stored Xtream profile. Each then checks both the screen and
 * what Db.get().profiles() returns. Two tests are about timing. One lets the automatic login fail
 * and closes the screen before its retry. The other parks a categories fetch on two CountDownLatch
 * objects while the session switches to an M3U profile. The late result from the old source must
 * then not be served for the new one.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.data.AppEvents;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Source;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.data.XtreamApi;
import com.lanrono.maraplayer.ui.HomeActivity;
import com.lanrono.maraplayer.ui.FavoritesActivity;
import com.lanrono.maraplayer.ui.LiveActivity;
import com.lanrono.maraplayer.ui.NewActivity;
import com.lanrono.maraplayer.ui.SearchActivity;
import com.lanrono.maraplayer.ui.SettingsActivity;
import com.lanrono.maraplayer.ui.VodActivity;
import com.lanrono.maraplayer.ui.ProfileEditActivity;
import com.lanrono.maraplayer.ui.ProfilesActivity;
import com.lanrono.maraplayer.ui.SportsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Jobs 2-4: profile edit, profile list, Home and profiles arriving from the web panel. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * setText replaces the whole value at once, so the activity reads only the final text when a
     * button is clicked.
     */
    private static void type(ProfileEditActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void saveRefusesAMissingServerAndStoresNothing() throws Exception {
        // The server field is left empty; saving must show the toast and store no profile at all.
        TestEnv.noSession();
        ProfileEditActivity edit = Robolectric.setupActivity(ProfileEditActivity.class);
        type(edit, R.id.user, "demo");
        type(edit, R.id.pass, "demo123");
        edit.findViewById(R.id.btnSave).performClick();
        TestEnv.until("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Sunucu, kullanıcı adı ve şifre zorunlu", ShadowToast.getTextOfLatestToast());
        assertTrue(Db.get().profiles().isEmpty());
    }

    @Test
    public void pastedLinkFillsCredentialsTestShowsAccountAndSaveLogsIn() throws Exception {
        TestEnv.noSession();
        ProfileEditActivity edit = Robolectric.setupActivity(ProfileEditActivity.class);
        // A full get.php link with username and password in its query; the saved profile's url is
        // later expected to be only the base part.
        type(edit, R.id.url, TestEnv.provider().base() + "/get.php?username=demo&password=demo123&type=m3u_plus");
        edit.findViewById(R.id.btnTest).performClick();
        // User and password are filled at once on click, while the account check finishes later
        // and is polled through the status text.
        assertEquals("demo", ((EditText) edit.findViewById(R.id.user)).getText().toString());
        assertEquals("demo123", ((EditText) edit.findViewById(R.id.pass)).getText().toString());
        TextView status = edit.findViewById(R.id.status);
        TestEnv.until("test result", () -> status.getText().toString().startsWith("Başarılı"));
        // The status must include the account status the server reports, here "Active".
        assertTrue(status.getText().toString().contains("Active"));

        edit.findViewById(R.id.btnSave).performClick();
        // Saving logs in and opens Home; only then must exactly one profile be stored, with its
        // url cut down to the base.
        TestEnv.next(edit, HomeActivity.class);
        assertEquals(1, Db.get().profiles().size());
        assertEquals(TestEnv.provider().base(), Repo.profile().url);
    }

    private static ProfilesActivity manualProfiles() {
        // Tests that use this helper set EXTRA_MANUAL and drive the list themselves; the
        // auto-login test below builds the screen without it.
        return Robolectric.buildActivity(ProfilesActivity.class,
                new Intent().putExtra(ProfilesActivity.EXTRA_MANUAL, true)).setup().get();
    }

    @Test
    public void openGuideFlagOpensTheSportsGuideAfterTheAutoLogin() throws Exception {
        TestEnv.xtreamProfile();
        ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class,
                new Intent().putExtra(ProfilesActivity.EXTRA_OPEN_SPORTS, true)).setup().get();
        java.util.List<String> started = new java.util.ArrayList<>();
        TestEnv.until("home and guide", () -> {
            Intent i;
            while ((i = shadowOf(profiles).getNextStartedActivity()) != null) started.add(i.getComponent().getClassName());
            return started.size() == 2;
        });
        assertTrue(started.containsAll(java.util.List.of(HomeActivity.class.getName(), SportsActivity.class.getName())));
    }

    @Test
    public void failedLoginShowsItsDialog() throws Exception {
        Models.Profile p = TestEnv.xtreamProfile();
        // Only the password is changed and saved, so the login fails on credentials and the dialog
        // must carry that message.
        p.pass = "yanlis";
        Db.get().saveProfile(p);
        ProfilesActivity profiles = manualProfiles();
        ListView list = profiles.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        // Waits until the latest dialog is no longer the progress dialog shown while logging in.
        TestEnv.until("error dialog", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bağlantı başarısız", shadowOf(d).getTitle().toString());
        assertEquals("Kullanıcı adı veya şifre hatalı", shadowOf(d).getMessage().toString());
    }

    @Test
    public void autoLoginRetryDoesNotRunOnAClosedScreen() throws Exception {
        Models.Profile p = TestEnv.xtreamProfile();
        // The stored profile is pointed at a local port so the first automatic login fails and
        // autoTries reaches 1.
        p.url = "http://127.0.0.1:9";
        Db.get().saveProfile(p);
        ProfilesActivity profiles = Robolectric.setupActivity(ProfilesActivity.class);
        TestEnv.until("first attempt failed", () -> {
            try { return TestEnv.<Integer>field(profiles, "autoTries") == 1; } catch (Exception e) { throw new AssertionError(e); }
        });
        profiles.finish();
        // Finishing and then advancing three seconds of fake time gives any posted retry its
        // chance; the latest dialog must not be showing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsStillLoadingFromTheOldProfileAreNotKeptForTheNewOne() throws Exception {
        Models.Profile old = TestEnv.session();
        // fetching tells the test the old fetch has begun; go holds that fetch until the session
        // has switched.
        CountDownLatch fetching = new CountDownLatch(1), go = new CountDownLatch(1);
        // An XtreamApi subclass wraps categories so the old session's request can be paused
        // partway.
        Repo.setSession(old, Repo.account(), new XtreamApi(old) {
            @Override public java.util.List<Models.Category> categories(int type) throws IOException {
                fetching.countDown();
                try { go.await(); } catch (InterruptedException e) { throw new IOException(e); }
                return super.categories(type);
            }
        });
        // IOException is swallowed because only what Repo serves afterwards is checked, not how
        // this thread ends.
        Thread loading = new Thread(() -> { try { Repo.categories(0); } catch (IOException ignored) {} });
        loading.start();
        // Blocks until the old fetch is in flight, so the switch below happens during it.
        fetching.await();
        Models.Profile list = new Models.Profile();
        list.type = Models.Profile.TYPE_M3U;
        list.url = TestEnv.provider().base() + "/get.php?username=demo&password=demo123";
        Db.get().saveProfile(list);
        Source m3u = Sources.create(list);
        // Switches the session to the M3U source while the Xtream fetch is still parked.
        Repo.setSession(list, m3u.login(), m3u);
        go.countDown();
        loading.join();
        // The first category must be the M3U source's "0_Ulusal", so the late Xtream result was
        // not kept for the new profile.
        assertEquals("0_Ulusal", Repo.categories(0).get(0).id);
    }

    @Test
    public void deleteAsksFirstThenRemovesTheProfile() throws Exception {
        TestEnv.xtreamProfile();
        ProfilesActivity profiles = manualProfiles();
        ListView list = profiles.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((TextView) profiles.findViewById(R.id.version)).getText().toString().startsWith("Sürüm "));
        assertTrue(((TextView) profiles.findViewById(R.id.webInfo)).getText().toString().contains(":8765"));
        // Long press opens the item menu; row 2 leads to a confirmation dialog instead of deleting
        // at once.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Profil silinsin mi?", shadowOf(confirm).getTitle().toString());
        // Nothing is removed until the positive button is pressed.
        assertEquals(1, Db.get().profiles().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the deletion and list update that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Db.get().profiles().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void homeTilesRefreshAndAProfileAddedWhilePaused() throws Exception {
        TestEnv.session();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = c.get();
        // Each tile id paired with the activity its click must start; Continue and Favourites
        // share FavoritesActivity, Movies and Series share VodActivity.
        Object[][] tiles = {{R.id.tLive, LiveActivity.class}, {R.id.tMovies, VodActivity.class}, {R.id.tSeries, VodActivity.class},
                {R.id.tNew, NewActivity.class}, {R.id.tContinue, FavoritesActivity.class}, {R.id.tFav, FavoritesActivity.class},
                {R.id.tSearch, SearchActivity.class}, {R.id.tSettings, SettingsActivity.class}};
        for (Object[] t : tiles) {
            home.findViewById((Integer) t[0]).performClick();
            // getNextStartedActivity consumes the intent, so each tile's check sees only its own
            // launch.
            assertEquals(((Class<?>) t[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        TextView info = home.findViewById(R.id.refreshInfo);
        home.findViewById(R.id.tRefresh).performClick();
        // The refresh completes later and is detected by its status text.
        TestEnv.until("refresh", () -> info.getText().toString().startsWith("Güncellendi"));

        // The profile is added while Home is paused, so Home learns of it only through the event
        // below and must act on it after resume.
        c.pause();
        Models.Profile second = new Models.Profile();
        second.name = "İkinci";
        second.url = TestEnv.provider().base();
        second.user = "demo";
        second.pass = "demo123";
        Db.get().saveProfile(second);
        AppEvents.profilesChanged(second.id, true);
        c.resume();
        // After resume, Home must make the new profile current and refresh again under it.
        TestEnv.until("switch", () -> Repo.pid() == second.id && info.getText().toString().startsWith("Güncellendi"));
        assertEquals("İkinci", ((TextView) home.findViewById(R.id.profile)).getText().toString());
    }
}
