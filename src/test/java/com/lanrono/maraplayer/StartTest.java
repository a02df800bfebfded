/*
 * Checks the start path from SplashActivity. With no session it must reach ProfilesActivity
 * showing its empty view; with one stored xtream profile it must go through ProfilesActivity, log
 * in and open HomeActivity. TestEnv.next catches each started intent and builds that activity the
 * way Android would.
 */
package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.HomeActivity;
import com.lanrono.maraplayer.ui.ProfilesActivity;
import com.lanrono.maraplayer.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: launch from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithoutProfileShowsEmptyProfiles() throws Exception {
        // Clears the static session an earlier test may have left, which would change where the
        // splash screen leads.
        TestEnv.noSession();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ProfilesActivity profiles = TestEnv.next(splash, ProfilesActivity.class);
        assertEquals(android.view.View.VISIBLE, profiles.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void launcherLogsIntoTheOnlyProfileAndShowsHome() throws Exception {
        TestEnv.xtreamProfile();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ProfilesActivity profiles = TestEnv.next(splash, ProfilesActivity.class);
        HomeActivity home = TestEnv.next(profiles, HomeActivity.class);
        assertTrue(Repo.hasSession());
        String account = ((TextView) home.findViewById(R.id.account)).getText().toString();
        // The account line comes from the provider's login reply and must show the expiry date and
        // the status.
        assertTrue(account, account.contains("01.01.2030") && account.contains("Active"));
    }
}
