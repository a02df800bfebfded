/*
 * Reminder screen started with title, lead and optional channel id and name extras. onCreate wakes
 * the screen, shows over the lock screen, builds the message, and picks the buttons. With a
 * channel id the buttons are watch, open guide and close; without one they are open guide and
 * close. Every button and every cancel finishes the activity, and a posted closer finishes it
 * after 120 seconds anyway; onDestroy removes that callback and dismisses the dialog. Watch and
 * guide go straight to their screens when Repo has a session, otherwise through ProfilesActivity
 * with extras describing the request.
 */
package com.lanrono.maraplayer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.util.Ui;

/**
 * Maç hatırlatıcısı: kilit ekranında da görünen ve ekranı açan bir diyalog gösterir;
 * kanal biliniyorsa doğrudan izleme seçeneği sunar, iki dakika sonra kendiliğinden kapanır.
 */
public class MatchReminderActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LEAD = "lead";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_CHANNEL_NAME = "channel_name";

    /**
     * Never null thanks to nz(); an empty string means no channel, and every branch tests
     * isEmpty().
     */
    private String channelId = "";
    private String channelName = "";
    private AlertDialog dialog;
    /**
     * Created during construction, so it posts to the thread that built the activity; onDestroy
     * removes its pending closer.
     */
    private final Handler handler = new Handler();
    private final Runnable closer = new Runnable() {
        @Override public void run() { finish(); }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kilitli ekranda bile gösterilsin
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing or empty title falls back to the sports guide string.
        if (title == null || title.isEmpty()) title = getString(R.string.sports_guide);
        int lead = getIntent().getIntExtra(EXTRA_LEAD, 0);
        channelId = nz(getIntent().getStringExtra(EXTRA_CHANNEL_ID));
        channelName = nz(getIntent().getStringExtra(EXTRA_CHANNEL_NAME));

        // A positive lead uses the "soon" text with that value; zero, a negative value or a
        // missing extra (default 0) uses the "now" text.
        String body = title + "\n\n" + (lead > 0
                ? getString(R.string.match_reminder_soon, lead)
                : getString(R.string.match_reminder_now));
        if (!channelId.isEmpty()) {
            // Yayın kanalı biliniyorsa adını ekle.
            body += "\n▶ " + (channelName.isEmpty()
                    ? getString(R.string.sports_tv_iptv) : channelName);
        }

        AlertDialog.Builder b = Ui.dialog(this);
        b.setTitle(R.string.match_reminder_title);
        b.setMessage(body);
        // With a channel the dialog offers three buttons; otherwise open-guide takes the positive
        // slot.
        if (!channelId.isEmpty()) {
            b.setPositiveButton(R.string.match_reminder_watch,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            openChannel();
                            finish();
                        }
                    });
            b.setNeutralButton(R.string.match_reminder_open,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            openGuide();
                            finish();
                        }
                    });
            b.setNegativeButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { finish(); }
                    });
        } else {
            b.setPositiveButton(R.string.match_reminder_open,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            openGuide();
                            finish();
                        }
                    });
            b.setNegativeButton(R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { finish(); }
                    });
        }
        // Back or an outside tap cancels the dialog; finishing here keeps the activity from
        // staying open without its dialog.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) { finish(); }
        });
        // The shown dialog is kept so onDestroy can dismiss it.
        dialog = b.show();

        // İki dakika sonra kendiliğinden kapan
        handler.postDelayed(closer, 120_000);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private void openChannel() {
        if (channelId.isEmpty()) return;
        // With a session the channel plays directly. Otherwise ProfilesActivity receives the id
        // and name so playback can start after a profile is chosen.
        if (Repo.hasSession()) {
            Play.playLiveById(this, channelId, channelName);
        } else {
            // Oturum yoksa kanal, profil seçiminden sonra açılır
            startActivity(new Intent(this, ProfilesActivity.class)
                    .putExtra(ProfilesActivity.EXTRA_PLAY_CHANNEL_ID, channelId)
                    .putExtra(ProfilesActivity.EXTRA_PLAY_CHANNEL_NAME, channelName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    private void openGuide() {
        // Same split for the sports guide: a direct start with a session, otherwise the profile
        // picker with the open-sports flag.
        if (Repo.hasSession()) {
            startActivity(new Intent(this, SportsActivity.class));
        } else {
            startActivity(new Intent(this, ProfilesActivity.class)
                    .putExtra(ProfilesActivity.EXTRA_OPEN_SPORTS, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public void onDestroy() {
        // Removes the closer so it cannot call finish() after destruction, and dismisses the
        // dialog so its window is not leaked.
        handler.removeCallbacks(closer);
        Ui.dismiss(dialog);
        super.onDestroy();
    }
}
