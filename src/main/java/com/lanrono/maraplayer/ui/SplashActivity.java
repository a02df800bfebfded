/*
 * Shows the version and, after an 800 ms delay, opens the next screen. A pending play for a
 * profile other than the current one logs into that profile; otherwise the app goes to the home
 * screen when a session exists, or else to the profile list.
 */
package com.lanrono.maraplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanrono.maraplayer.BuildConfig;
import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Repo;

/**
 * Açılış ekranı: oturum varsa ana ekrana, yoksa profillere (sessiz otomatik giriş) geçer;
 * başka profil için bekleyen kanal varsa o profile girer.
 */
public class SplashActivity extends BaseActivity {

    @Override public boolean needsSession() { return false; }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        ((TextView) v(R.id.splashVersion)).setText(
                getString(R.string.version_x, BuildConfig.VERSION_NAME) + "  ·  " + BuildConfig.EDITION);
        v(R.id.splashRoot).postDelayed(new Runnable() {
            @Override public void run() {
                // The delayed task does nothing if the screen is already closing, for example when
                // the user leaves within the 800 ms.
                if (isFinishing()) return;
                // A channel waiting for another profile (match timer): log into it, Home plays it.
                Models.Profile p = PendingPlay.profile() != Repo.pid()
                        ? Db.get().profile(PendingPlay.profile()) : null;
                if (p != null) { ProfilesActivity.login(SplashActivity.this, p); return; }
                startActivity(new Intent(SplashActivity.this,
                        Repo.hasSession() ? HomeActivity.class : ProfilesActivity.class));
                finish();
            }
        }, 800);
    }
}
