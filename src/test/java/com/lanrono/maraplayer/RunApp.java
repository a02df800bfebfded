/*
 * Walks the app the way a first-time user would, from SplashActivity through adding a profile to
 * playing the first live channel, and prints each screen's visible text. It asserts nothing.
 * print() and texts() flatten a view tree into indented lines. TestEnv.next hands each newly
 * started activity to the next step, and TestEnv.until waits for the channel list and for READY
 * playback. The last step also prints the decoded video size and codecs from the ExoPlayer.
 */
package com.lanrono.maraplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.ui.HomeActivity;
import com.lanrono.maraplayer.ui.LiveActivity;
import com.lanrono.maraplayer.ui.PlayerActivity;
import com.lanrono.maraplayer.ui.ProfileEditActivity;
import com.lanrono.maraplayer.ui.ProfilesActivity;
import com.lanrono.maraplayer.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host (Robolectric) from its launcher activity against the
 * provider stand-in, does what a user does on first start and prints what each screen shows.
 * Not part of the test run: mvn -B -q test -Dtest=RunApp (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static void print(String screen, View root) {
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("== " + screen + " ==" + sb);
    }

    /**
     * Depth-first walk that skips invisible views with all their children; EditText is left out so
     * typed input is not printed, and empty labels are skipped.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().length() > 0)
            sb.append("\n  ").append(((TextView) v).getText());
        // A ListView is printed from its adapter, every row whether laid out or not, and its child
        // views are not walked, so rows are never printed twice.
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append("\n  - ").append(TestEnv.titleOf(l.getAdapter().getItem(i)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void start() throws Exception {
        TestEnv.codecs();
        // Printed first so the output shows which address and login the run used.
        System.out.println("Provider stand-in: " + TestEnv.provider().base() + "  (user demo, password demo123)");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        print("Splash", splash.getWindow().getDecorView());
        ProfilesActivity profiles = TestEnv.next(splash, ProfilesActivity.class);
        print("Profiles", profiles.getWindow().getDecorView());

        profiles.findViewById(R.id.btnAdd).performClick();
        ProfileEditActivity edit = TestEnv.next(profiles, ProfileEditActivity.class);
        ((EditText) edit.findViewById(R.id.url)).setText(TestEnv.provider().base());
        ((EditText) edit.findViewById(R.id.user)).setText("demo");
        ((EditText) edit.findViewById(R.id.pass)).setText("demo123");
        edit.findViewById(R.id.btnSave).performClick();
        HomeActivity home = TestEnv.next(edit, HomeActivity.class);
        print("Home", home.getWindow().getDecorView());

        home.findViewById(R.id.tLive).performClick();
        LiveActivity live = TestEnv.next(home, LiveActivity.class);
        ListView channels = live.findViewById(R.id.channels);
        // One channel is enough because only the first is clicked.
        TestEnv.until("channels", () -> channels.getAdapter().getCount() > 0);
        print("Live TV", live.getWindow().getDecorView());

        shadowOf(channels).performItemClick(0);
        PlayerActivity player = TestEnv.next(live, PlayerActivity.class);
        TestEnv.until("playing", () -> { try { return TestEnv.<ExoPlayer>field(player, "player").getPlaybackState() == Player.STATE_READY; }
            catch (Exception e) { throw new AssertionError(e); } });
        ExoPlayer p = TestEnv.field(player, "player");
        // Width, height and codecs come from the player's video format, available once it is
        // READY.
        System.out.println("== Player ==\n  " + ((Models.Item) channels.getAdapter().getItem(0)).name + ": READY, video "
                + p.getVideoFormat().width + "x" + p.getVideoFormat().height + " " + p.getVideoFormat().codecs);
        print("Player overlay", player.getWindow().getDecorView());
    }
}
