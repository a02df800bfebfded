/*
 * Loads a stored profile into the form when started with a positive id, lets the user switch
 * between server and M3U modes, and copies the form back into the shared profile field through
 * collect(). Save and Test both call collect() first, and collect() calls parseM3uLink() before it
 * validates, so a pasted link with credentials is unpacked before the required-field check. Save
 * stores the profile and passes it to ProfilesActivity.login. Test runs a login against a source
 * built from the profile through Async and writes the account details or the error into the status
 * line. The type field drives both the mode-dependent views in applyType() and the validation
 * rules.
 */
package com.lanrono.maraplayer.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.data.XtreamApi;
import com.lanrono.maraplayer.util.Async;
import com.lanrono.maraplayer.util.Ui;

import java.io.IOException;

/**
 * Create or edit a login profile — server (Xtream) or M3U link — and test it. Saving stores the
 * profile and logs in through {@link ProfilesActivity}.
 */
public class ProfileEditActivity extends BaseActivity {
    public static final String EXTRA_ID = "id";

    /**
     * Starts as a blank profile; editing replaces it with the loaded object, so collect() and Save
     * write into that object instead of a new one.
     */
    private Models.Profile profile = new Models.Profile();
    /**
     * Defaults to server mode; overwritten by the stored profile's type when editing.
     */
    private String type = Models.Profile.TYPE_XTREAM;

    private EditText name, url, user, pass, epgUrl;
    private TextView status;

    @Override public boolean needsSession() { return false; }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_profile_edit);

        name = v(R.id.name);
        url = v(R.id.url);
        user = v(R.id.user);
        pass = v(R.id.pass);
        epgUrl = v(R.id.epgUrl);
        status = v(R.id.status);

        // The extra defaults to -1 and only ids above zero are looked up, so a missing extra or an
        // unknown id leaves a new, empty Xtream profile.
        long id = getIntent().getLongExtra(EXTRA_ID, -1L);
        if (id > 0) {
            Models.Profile p = Db.get().profile(id);
            if (p != null) {
                profile = p;
                type = p.type;
                ((TextView) v(R.id.title)).setText("Profili Düzenle");
                name.setText(p.name);
                url.setText(p.url);
                user.setText(p.user);
                pass.setText(p.pass);
                epgUrl.setText(p.epgUrl);
            }
        }
        // Runs after loading so the selector, credential box and URL label match the stored type
        // and not only the default.
        applyType();

        v(R.id.typeXtream).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) {
            type = Models.Profile.TYPE_XTREAM;
            applyType();
        }});
        v(R.id.typeM3u).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) {
            type = Models.Profile.TYPE_M3U;
            applyType();
        }});

        // When a link carrying username/password is pasted into the server URL box, unpack it
        // into the username/password fields once the box loses focus.
        url.setOnFocusChangeListener(new View.OnFocusChangeListener() { @Override public void onFocusChange(View w, boolean focused) {
            if (!focused) parseM3uLink();
        }});

        v(R.id.btnSave).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) {
            // On failed validation collect() has already shown a toast, so nothing is saved and no
            // login starts.
            if (!collect()) return;
            Db.get().saveProfile(profile);
            ProfilesActivity.login(ProfileEditActivity.this, profile);
        }});
        v(R.id.btnTest).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) {
            if (!collect()) return;
            test();
        }});
        v(R.id.btnCancel).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View w) { finish(); }});
    }

    private void applyType() {
        boolean m3u = Models.Profile.TYPE_M3U.equals(type);
        v(R.id.typeXtream).setSelected(!m3u);
        v(R.id.typeM3u).setSelected(m3u);
        v(R.id.credBox).setVisibility(m3u ? View.GONE : View.VISIBLE);
        ((TextView) v(R.id.urlLabel)).setText(m3u
                ? "M3U çalma listesi linki"
                : "Sunucu adresi (veya M3U linkini yapıştırın)");
        url.setHint(m3u ? "http://.../liste.m3u" : "http://sunucu.com:8080");
    }

    private boolean collect() {
        // Unpacking comes first so credentials taken from a pasted link fill the username and
        // password boxes before they are checked for emptiness.
        parseM3uLink();
        boolean m3u = Models.Profile.TYPE_M3U.equals(type);
        String u = url.getText().toString().trim();
        // Only server URLs are normalized; an M3U link is kept as typed, apart from trimming.
        if (!m3u) u = XtreamApi.normalizeUrl(u);
        String account = user.getText().toString();
        String password = pass.getText().toString();
        // M3U mode needs only the link, while server mode needs the address, username and
        // password.
        if (u.isEmpty() || (!m3u && (Ui.empty(account) || Ui.empty(password)))) {
            Ui.toast(this, m3u ? "M3U linki zorunlu" : "Sunucu, kullanıcı adı ve şifre zorunlu");
            return false;
        }
        profile.type = type;
        profile.url = u;
        // M3U profiles get empty credentials, so values left from an earlier server setup are not
        // kept.
        profile.user = m3u ? "" : account.trim();
        profile.pass = m3u ? "" : password.trim();
        profile.epgUrl = epgUrl.getText().toString().trim();
        String n = name.getText().toString().trim();
        if (n.isEmpty()) {
            // A scheme is added when missing so Uri can find the host for the default name, which
            // becomes "user @ host" or "M3U @ host".
            Uri uri = Uri.parse(u.startsWith("http") ? u : "http://" + u);
            String host = uri.getHost();
            n = m3u ? "M3U @ " + host : profile.user + " @ " + host;
        }
        profile.name = n;
        return true;
    }

    /**
     * If the server URL field holds a link with {@code username=..&password=..} parameters,
     * unpack it into the server / username / password fields. Urls without credentials pass
     * through untouched.
     */
    private void parseM3uLink() {
        // In M3U mode the box holds the playlist link itself, so it is left as typed.
        if (Models.Profile.TYPE_M3U.equals(type)) return;
        String raw = url.getText().toString().trim();
        if (!raw.contains("username=")) return;
        try {
            Uri uri = Uri.parse(raw.startsWith("http") ? raw : "http://" + raw);
            String u = uri.getQueryParameter("username");
            String p = uri.getQueryParameter("password");
            // A parameter missing from the link leaves its field as the user typed it.
            if (u != null) user.setText(u);
            if (p != null) pass.setText(p);
            url.setText(XtreamApi.normalizeUrl(raw));
            status.setText("M3U linkinden bilgiler dolduruldu.");
        } catch (Exception ignored) {
            // not a parseable link — leave the box as typed
        }
    }

    private void test() {
        status.setText("Test ediliyor...");
        // Captured as final so the background task can read the profile that collect() just
        // filled.
        final Models.Profile p = profile;
        Async.run(this,
                new Async.Task<Models.Account>() { @Override public Models.Account run() throws IOException {
                    return Sources.create(p).login();
                }},
                new Async.Callback<Models.Account>() { @Override public void on(Models.Account a) {
                    // An expiry of zero or less is shown as unlimited.
                    String exp = a.expDate > 0 ? Ui.date(a.expDate) : "Sınırsız";
                    status.setText("Başarılı. Durum: " + a.status
                            + "   Bitiş: " + exp
                            + "   Bağlantı: " + a.activeConnections + "/" + a.maxConnections);
                    status.setTextColor(getResources().getColor(R.color.ok));
                }},
                new Async.Callback<Exception>() { @Override public void on(Exception e) {
                    status.setText("Hata: " + Ui.err(e));
                    status.setTextColor(getResources().getColor(R.color.bad));
                }});
    }
}
