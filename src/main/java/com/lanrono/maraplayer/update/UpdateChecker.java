/*
 * Checks the latest published release on the GitHub releases API, decides whether its tag is newer
 * than the installed version, and downloads the chosen APK into app storage before opening the
 * system installer. latest() fetches the release JSON and parses it into a Release, using isNewer
 * and stamp for the version test and picking an APK asset that matches the build flavor.
 * download() then streams that asset on its own thread and hands the outcome back to the main
 * thread. A volatile flag keeps a second download from starting while one runs. The download id
 * kept in preferences is read by pendingDownloadId and cleared by clearPending for the install
 * receiver.
 */
package com.lanrono.maraplayer.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanrono.maraplayer.BuildConfig;
import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.net.Http;
import com.lanrono.maraplayer.util.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** GitHub release kontrolü ve APK kurulumu. */
public final class UpdateChecker {

    public static final String REPO = "example-owner/example-app";
    /**
     * The endpoint can be overridden through the mara.update.api system property; otherwise it is
     * the latest-release URL for REPO.
     */
    private static final String API =
        System.getProperty("mara.update.api", "https://api.github.com/repos/" + REPO + "/releases/latest");
    /** Sürümdeki zaman damgası: a<NN>.<6 hane>-<4 hane> → iki grubun birleşimi tamsayı. */
    private static final Pattern STAMP =
        Pattern.compile("a(\\d+)\\.(\\d{6})-(\\d{4})");

    private UpdateChecker() {}

    public static String currentVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Returns the id saved under update_download_id, or -1 when none is pending;
     * UpdateInstallReceiver compares completed downloads against it.
     */
    public static long pendingDownloadId() {
        return Prefs.sp().getLong("update_download_id", -1L);
    }

    public static final String APK_MIME = "application/vnd.android.package-archive";

    public static void download(Context ctx, Release rel) {
        downloadInApp(ctx, rel);
    }

    /**
     * Set before the worker thread starts and cleared in its finally block, so a call made while a
     * download runs returns at once.
     */
    private static volatile boolean downloading;

    /** APK'yı uygulama içinde indirir; bitince kurulum ekranını açar. */
    private static void downloadInApp(final Context ctx, Release rel) {
        if (downloading) return;
        final String url = rel.apkUrl;
        String nm = rel.apkName;
        if (nm == null || nm.isEmpty()) nm = "MaraIPTV.apk";
        final String name = nm;
        final Handler ui = new Handler(Looper.getMainLooper());
        downloading = true;
        new Thread(new Runnable() {
            @Override public void run() {
                Exception fe = null;
                // Prefers the app-specific external Downloads folder and falls back to internal
                // storage when that returns null.
                File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = ctx.getFilesDir();
                File out = new File(dir, name);
                // Bytes go to a .part file and are renamed to the final name only after the whole
                // body is read, so an interrupted download never leaves a truncated APK under the
                // real name.
                File part = new File(out.getAbsolutePath() + ".part");
                InputStream in = null;
                FileOutputStream fos = null;
                HttpURLConnection conn = null;
                try {
                    conn = Http.open(url, 15000);
                    in = Http.stream(conn);
                    fos = new FileOutputStream(part);
                    byte[] buf = new byte[32768];
                    int n;
                    while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
                    fos.flush(); fos.close(); fos = null;
                    in.close(); in = null;
                    // An older APK of the same name is deleted first, and either a failed delete
                    // or a failed rename becomes an exception that leads to the error toast.
                    if (out.exists() && !out.delete()) throw new IOException("Eski dosya silinemedi");
                    if (!part.renameTo(out)) throw new IOException("Dosya kaydedilemedi");
                    // Grants read permission to all users, not just the owner, since the file is
                    // handed to another app through a plain file Uri.
                    out.setReadable(true, false);
                } catch (Exception e) { fe = e; }
                finally {
                    // Cleared here, before the UI post, so that a failure anywhere in the copy
                    // still allows a new attempt.
                    downloading = false;
                    try { if (fos != null) fos.close(); } catch (IOException ig) {}
                    try { if (in != null) in.close(); } catch (IOException ig) {}
                    if (conn != null) conn.disconnect();
                    // On any failure the partial file is removed; after success it has already
                    // been renamed away.
                    if (fe != null) part.delete();
                }
                final File target = out; final Exception fe2 = fe;
                // The outcome is handled on the main thread, where the Toast and startActivity
                // calls run.
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (fe2 != null) {
                            Toast.makeText(ctx, ctx.getString(
                                R.string.update_failed_x, Ui.err(fe2)), Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(target), APK_MIME)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // If starting the install screen throws, the saved APK's path is shown so
                        // the user can open it by hand.
                        try { ctx.startActivity(install); }
                        catch (Exception e) {
                            Toast.makeText(ctx, target.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }, "mara-update-download").start();
    }

    /**
     * Removes both the pending download id and the stored APK name in one preference edit.
     */
    public static void clearPending() {
        Prefs.sp().edit().remove("update_download_id").remove("update_apk_name").apply();
    }

    /** true: uzak sürüm yerelden farklı; iki tarafta da zaman damgası varsa daha yeni olmalı. */
    public static boolean isNewer(String remote, String local) {
        // An empty or missing remote tag is never newer; a leading v or V is stripped, so tag v1.2
        // equals local 1.2.
        if (remote == null || remote.isEmpty()) return false;
        String r = remote.startsWith("v") || remote.startsWith("V") ? remote.substring(1) : remote;
        String l = local == null ? "" : local;
        if (r.equalsIgnoreCase(l)) return false;
        // When both sides carry a stamp, the comparison is numeric: remote a1.123456-0800 gives
        // 1234560800 and local a1.123455-2359 gives 1234552359, so the remote is newer. Without
        // stamps on both sides, any difference counts as newer.
        long rs = stamp(r), ls = stamp(l);
        if (rs > 0 && ls > 0) return rs > ls;
        return !r.equalsIgnoreCase(l);
    }

    public static Release latest() throws IOException, JSONException {
        String body;
        try {
            body = Http.getString(API);
        } catch (Http.HttpException e) {
            // A 404 means no published release and is reported as null rather than an error; other
            // HTTP failures propagate.
            if (e.code == 404) return null;
            throw e;
        }
        JSONObject o = new JSONObject(body);
        Release r = new Release();
        r.tag = o.optString("tag_name", "");
        r.name = o.optString("name", r.tag);
        r.notes = o.optString("body", "");
        r.newer = isNewer(r.tag, currentVersion());
        JSONArray assets = o.optJSONArray("assets");
        if (assets != null) {
            JSONObject best = null;
            String flavor = BuildConfig.FLAVOR.toLowerCase(Locale.US);
            for (int i = 0; i < assets.length(); i++) {
                JSONObject a = assets.optJSONObject(i);
                if (a == null) continue;
                String assetName = a.optString("name", "");
                // Only .apk assets count. The first one is kept as a fallback, and the loop stops
                // at the first one whose lowercased name contains the flavor, so flavor tv picks
                // app-tv.apk over an earlier app-mobile.apk. With an empty flavor the first APK
                // wins.
                if (!assetName.toLowerCase(Locale.US).endsWith(".apk")) continue;
                if (best == null) best = a;
                if (!flavor.isEmpty() && assetName.toLowerCase(Locale.US).contains(flavor)) {
                    best = a;
                    break;
                }
            }
            // With no APK asset, apkUrl stays empty even when newer is true.
            if (best != null) {
                r.apkName = best.optString("name", "MaraIPTV.apk");
                r.apkUrl = best.optString("browser_download_url", "");
                r.size = best.optLong("size", 0);
            }
        }
        return r;
    }

    /**
     * Returns the date and time groups joined into one number, or -1 when there is no match;
     * find() lets the stamp sit anywhere in the string, and the first group is ignored.
     */
    private static long stamp(String v) {
        Matcher m = STAMP.matcher(v == null ? "" : v);
        if (!m.find()) return -1;
        try { return Long.parseLong(m.group(2) + m.group(3)); } catch (Exception e) { return -1; }
    }

    /** Son release bilgisi ve seçilen APK. */
    public static class Release {
        /**
         * Fields start as empty strings, so callers need no null checks when the release lacks
         * assets or fields.
         */
        public String tag = "", name = "", notes = "", apkName = "", apkUrl = "";
        public long size;
        public boolean newer;
    }
}
