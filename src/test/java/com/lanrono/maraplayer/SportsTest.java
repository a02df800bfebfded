/*
 * Exercises the sports guide. Before each test it opens a session, builds SportsActivity and waits
 * until the list has matches and the private tvDone flag reports that broadcaster data is done.
 * rows() turns the adapter into home-team names, and choose() clicks a match by its home team and
 * picks a menu entry by its text, so tests name matches by team, not position. The effects are
 * then followed through Prefs, BroadcastApi links, Repo.playQueue, scheduled alarms, posted
 * notifications and the activities started in turn, including the splash path taken when an alarm
 * fires under another profile or no session.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrono.maraplayer.data.BroadcastApi;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.SportsApi;
import com.lanrono.maraplayer.sport.MatchAlarm;
import com.lanrono.maraplayer.sport.MatchAlarmReceiver;
import com.lanrono.maraplayer.sport.MatchReminder;
import com.lanrono.maraplayer.sport.MatchReminderReceiver;
import com.lanrono.maraplayer.ui.ChannelPickActivity;
import com.lanrono.maraplayer.ui.HomeActivity;
import com.lanrono.maraplayer.ui.MatchReminderActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;
import com.lanrono.maraplayer.ui.SplashActivity;
import com.lanrono.maraplayer.ui.SportsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 24-27: sports guide, broadcasters and channel links, match reminders, match timer. */
@RunWith(RobolectricTestRunner.class)
public class SportsTest {
    /**
     * Set in open() before every test, together with the match list below.
     */
    private SportsActivity sports;
    private ListView list;

    @Before
    public void open() throws Exception {
        TestEnv.session();
        sports = Robolectric.setupActivity(SportsActivity.class);
        list = sports.findViewById(R.id.list);
        // Both conditions are needed: matches can arrive before broadcaster data, and menu entries
        // tied to broadcasters would be missing. Reflection errors are rethrown as AssertionError
        // because a BooleanSupplier cannot throw checked exceptions.
        TestEnv.until("matches and broadcasters", () -> {
            try { return list.getAdapter().getCount() > 0 && TestEnv.<Boolean>field(sports, "tvDone"); }
            catch (Exception e) { throw new AssertionError(e); }
        });
    }

    /**
     * Any adapter item that is not a match, such as a day header, becomes "# " plus its text, so
     * it can never equal a team name.
     */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            out.add(o instanceof SportsApi.Match ? ((SportsApi.Match) o).home : "# " + o);
        }
        return out;
    }

    /** Opens a match's menu and picks the entry with the given text. */
    private void choose(String home, String entry) {
        // Clicks the first row with that home name, so the name must be unique among the rows.
        shadowOf(list).performItemClick(rows().indexOf(home));
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // On failure the message lists the entries that were offered.
        assertTrue(items.toString(), items.contains(entry));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(entry));
    }

    @Test
    public void matchesByDayLeagueChipsAndFollowedTeams() throws Exception {
        List<String> r = rows();
        // The list starts with a header row and holds matches from all the stubbed days.
        assertTrue(r.toString(), r.get(0).startsWith("# ") && r.containsAll(List.of("Beşiktaş", "Galatasaray", "Arsenal", "Milan")));
        LinearLayout chips = sports.findViewById(R.id.leagueRow);
        // Four league chips. The third one narrows the list to a header and one match, and the
        // first one restores the full list before a team is followed.
        assertEquals(4, chips.getChildCount());
        chips.getChildAt(2).performClick();
        // subList(1, ...) skips the header row.
        assertEquals(List.of("Arsenal"), rows().subList(1, rows().size()));
        chips.getChildAt(0).performClick();

        choose("Galatasaray", "Galatasaray takımını takip et");
        assertTrue(Prefs.isFavoriteTeam("Galatasaray"));
        // tab1 lists only matches of followed teams, so the followed team stays and the other
        // league's match disappears.
        sports.findViewById(R.id.tab1).performClick();
        assertTrue(rows().contains("Galatasaray") && !rows().contains("Arsenal"));

        // Compares with the value before the click, so the test holds whatever state it starts in.
        boolean auto = Prefs.autoTeamReminders();
        sports.findViewById(R.id.tabAuto).performClick();
        assertEquals(!auto, Prefs.autoTeamReminders());
    }

    @Test
    public void aFetchThatReachesNoDayKeepsTheCachedMatches() throws Exception {
        int cached = SportsApi.cached().size();
        // With the sports server stopped every day request fails; fetch(2) must throw and leave
        // the cached match list unchanged.
        TestEnv.sports.stop();
        try {
            SportsApi.fetch(2);
            fail("no day could be fetched");
        } catch (Exception expected) {
        } finally {
            // Restarts on the same port from the system property, so later tests and the app's
            // configured address reach it again.
            TestEnv.sports.start(TestEnv.port("mara.sports.base"));
        }
        assertEquals(cached, SportsApi.cached().size());
    }

    @Test
    public void broadcasterOnTheUsersChannelPlaysAndAnotherIsLinkedThenUnlinked() throws Exception {
        // This broadcaster matches a channel in the user's list, so the entry plays it and channel
        // "104" heads the play queue.
        choose("Beşiktaş", "Spor Kanalı izle");
        TestEnv.next(sports, PlayerActivity.class);
        assertEquals("104", Repo.playQueue.get(0).id);

        // This broadcaster has no channel yet, so the entry starts ChannelPickActivity for a
        // result.
        choose("Arsenal", "Yayıncıyı bir kanala bağla");
        Intent pick = shadowOf(sports).getNextStartedActivityForResult().intent;
        // Robolectric does not start the picker, so it is built from the same intent and its
        // result is passed back to sports with receiveResult.
        ChannelPickActivity picker = Robolectric.buildActivity(ChannelPickActivity.class, pick).setup().get();
        ListView channels = picker.findViewById(R.id.list);
        TestEnv.until("channels", () -> channels.getAdapter().getCount() > 0);
        shadowOf(channels).performItemClick(0);
        shadowOf(sports).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertNotNull(BroadcastApi.linkFor("Sky Sports Main Event"));

        // Waits for tvDone so the menu built next reflects the new link and offers its removal.
        TestEnv.until("link shown", () -> {
            try { return TestEnv.<Boolean>field(sports, "tvDone"); } catch (Exception e) { throw new AssertionError(e); }
        });
        choose("Arsenal", "Sky Sports Main Event bağlantısını kaldır");
        assertEquals(null, BroadcastApi.linkFor("Sky Sports Main Event"));
    }

    @Test
    public void twoRemindersFireAndEachNotificationOpensItsOwnMatch() throws Exception {
        // One reminder comes from the menu, ten minutes before the match; a second is scheduled
        // directly under key "k2" an hour ahead for channel "101".
        choose("Galatasaray", "10 dakika önce hatırlat");
        Context app = RuntimeEnvironment.getApplication();
        MatchReminder.schedule(sports, "k2", "Milan - Inter", System.currentTimeMillis() + 3_600_000, 10, "101", "TRT 1 HD");
        AlarmManager am = (AlarmManager) sports.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Distinct keys give two separate alarms instead of one replacing the other.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms)
            new MatchReminderReceiver().onReceive(app, shadowOf(a.operation).getSavedIntent());
        // Only the first started activity is checked, and it must be the reminder screen.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MatchReminderActivity.class.getName(), screen.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // tap keeps the intent of the first match's notification; the title=channel pairs show
        // that each notification carries its own match and channel.
        Intent tap = null;
        List<String> opened = new ArrayList<>();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            opened.add(i.getStringExtra("title") + "=" + i.getStringExtra("channel_id"));
            if (i.getStringExtra("title").startsWith("Galatasaray")) tap = i;
        }
        assertTrue(opened.toString(), opened.contains("Milan - Inter=101") && opened.contains(tap.getStringExtra("title") + "=104"));

        // Opens the reminder screen from the tapped intent, and its positive button must start the
        // player on channel "104".
        MatchReminderActivity r = Robolectric.buildActivity(MatchReminderActivity.class, tap).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertEquals("104", Repo.playQueue.get(0).id);
    }

    @Test
    public void matchTimerOpensTheChannelOrGoesThroughSplashUnderItsOwnProfile() throws Exception {
        // This entry sets a MatchAlarm that opens the channel when the match starts.
        choose("Galatasaray", "Başlarken Spor Kanalı kanalını aç");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(MatchAlarm.get() != null);
        // While the same profile's session is active, the receiver starts PlayerActivity directly.
        new MatchAlarmReceiver().onReceive(app, new Intent(MatchAlarmReceiver.ACTION));
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("104", Repo.playQueue.get(0).id);

        // A copy of the profile with id 0 and a new name is saved and made the session, so the
        // alarm's pid is no longer the active profile.
        long pid = Repo.pid();
        Models.Profile b = Db.get().profile(pid);
        b.id = 0;
        b.name = "Salon";
        Db.get().saveProfile(b);
        Repo.setSession(b, Repo.account());
        // Covers both another profile being active and no session at all. Each time the alarm must
        // go through SplashActivity, restore profile pid, show Home with the name "Demo" and open
        // the player on "104".
        for (boolean session : new boolean[]{true, false}) {
            // Scheduled again each round for the first profile's pid, ten minutes ahead.
            MatchAlarm.schedule(app, System.currentTimeMillis() + 600_000, pid, "k", "Maç", "104", "Spor Kanalı");
            // The session is dropped only after scheduling, so the alarm still holds the pid.
            if (!session) TestEnv.noSession();
            new MatchAlarmReceiver().onReceive(app, new Intent(MatchAlarmReceiver.ACTION));
            Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
            SplashActivity sp = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
            HomeActivity home = TestEnv.next(sp, HomeActivity.class);
            TestEnv.next(home, PlayerActivity.class);
            assertEquals(pid, Repo.pid());
            assertEquals("Demo", ((TextView) home.findViewById(R.id.profile)).getText().toString());
            assertEquals("104", Repo.playQueue.get(0).id);
        }
    }
}
