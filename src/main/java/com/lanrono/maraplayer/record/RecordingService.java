/*
 * Foreground service that performs the recordings. onStartCommand handles three actions: flag
 * every active recording to stop, begin a stored scheduled recording, or begin an immediate one.
 * begin registers an Active in Recorder.ACTIVE, starts the local relay and the wake lock, and runs
 * record on its own thread. That thread reconnects until done() reports a stop flag or a passed
 * deadline; HLS playlists are polled for new segments, and other URLs are copied as a byte stream.
 * When a thread ends it writes the duration meta or deletes an empty file, notifies, and then
 * calls stopIfIdle on the main thread, which shuts everything down once ACTIVE is empty.
 */
package com.lanrono.maraplayer.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lanrono.maraplayer.R;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.net.Http;
import com.lanrono.maraplayer.ui.RecordingsActivity;
import com.lanrono.maraplayer.util.Async;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Kayit motoru. HLS (.m3u8) segmentlerini surekli indirir ya da dogrudan
 * akislari byte olarak dosyaya yazar. Birden fazla kayit paralel yurur (her
 * biri ayri is parçacigi). Ön planda bildirim gosterir; aktif kayit
 * kalmayinca kendini kapatır.
 */
public class RecordingService extends Service {

    public static final String ACTION_START = "com.lanrono.maraplayer.REC_START";
    public static final String ACTION_STOP_ALL = "com.lanrono.maraplayer.REC_STOP_ALL";
    public static final String ACTION_SCHEDULED = "com.lanrono.maraplayer.REC_SCHEDULED";

    private static final String CHANNEL = "recording";
    private static final String CHANNEL_DONE = "recording_done";
    private static final int NOTIF_ID = 8765;
    private static final int NOTIF_ID_DONE = 8766;
    private static final String TAG = "Recorder";
    /**
     * Process-wide counter starting at 1, so no recording id ever equals the -1 that
     * Recorder.activeId returns for none.
     */
    private static final AtomicLong IDS = new AtomicLong(1);

    /**
     * One wake lock shared by all concurrent recordings.
     */
    private PowerManager.WakeLock wakeLock;

    @Override public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mara:rec");
            // Not reference-counted, so the repeated acquire calls in begin are balanced by the
            // single release in stopIfIdle.
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Servis hemen startForeground'a gecmeli (Android 8+)
        startForeground(NOTIF_ID, notification("Kayit hazirlaniyor..."));
        if (intent != null) {
            String a = intent.getAction();
            if (ACTION_STOP_ALL.equals(a)) {
                // Only flags the recordings. Each thread exits at its next check, and the last one
                // to finish stops the service.
                for (Recorder.Active act : Recorder.ACTIVE.values()) act.stop = true;
            } else if (ACTION_SCHEDULED.equals(a)) {
                long sid = intent.getLongExtra("scheduleId", -1);
                Db.Scheduled s = Db.get().schedule(sid);
                if (s != null) {
                    // The row is removed before recording begins, so the same schedule cannot
                    // start twice.
                    Db.get().deleteSchedule(sid);
                    // Example: stop=2,000 s gives 2,120,000 ms. If even that moment has passed, no
                    // recording begins.
                    long stopAt = s.stop * 1000L + 120_000L; // emniyet: bitisten 2 dk sonra
                    if (stopAt > System.currentTimeMillis())
                        begin(s.streamId, s.url, s.channel + " - " + s.title, stopAt);
                }
            } else if (ACTION_START.equals(a)) {
                String streamId = intent.getStringExtra("streamId");
                String url = intent.getStringExtra("url");
                String title = intent.getStringExtra("title");
                begin(streamId, url, title, intent.getLongExtra("stopAt", 0));
            }
        }
        // Runs after every command, so an intent that started nothing (null intent, empty URL,
        // expired schedule) shuts the service down at once.
        stopIfIdle();
        return START_NOT_STICKY; // sistem kapatirsa yeniden baslatilmaz
    }

    private void begin(final String streamId, final String url, String title, long stopAt) {
        // Without a URL no Active is created; the stopIfIdle call that follows in onStartCommand
        // then stops the service if nothing else is running.
        if (url == null || url.isEmpty()) return;
        final Recorder.Active a = new Recorder.Active();
        a.id = IDS.getAndIncrement();
        a.streamId = streamId;
        a.url = url;
        a.title = title == null ? "Kayit" : title;
        a.startedAt = System.currentTimeMillis();
        a.stopAt = stopAt;
        // Dosya adinda tarih de olsun.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
        a.file = new File(Recorder.targetDir(this),
                Recorder.safeName(a.title) + "_" + stamp + ".ts");
        // Registered before the thread starts, so activeId, relayUrl and the notification see the
        // recording immediately.
        Recorder.ACTIVE.put(a.id, a);
        LocalRelay.ensureStarted();
        if (wakeLock != null) wakeLock.acquire();
        updateNotification();

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    record(url, a);
                } finally {
                    // Removed first, so the stopIfIdle posted at the end of this block sees the
                    // updated map.
                    Recorder.ACTIVE.remove(a.id);
                    long end = System.currentTimeMillis();
                    // Counted as success only when some bytes reached the file.
                    boolean ok = a.file.exists() && a.file.length() > 0;
                    if (ok) {
                        // Meta = sure: istenen sure varsa onunla sinirli,
                        // yoksa baslangictan bu yana gecen sure.
                        long want = a.stopAt > 0 ? a.stopAt - a.startedAt
                                : end - a.startedAt;
                        // The duration is the elapsed time, capped by the requested span. Example:
                        // stopAt is 3,600,000 ms after start and a manual stop comes at 1,800,000
                        // ms, so min gives 1,800,000.
                        long dur = Math.max(0, Math.min(want, end - a.startedAt));
                        Recorder.writeMeta(a.file, a.startedAt, dur);
                    } else {
                        a.file.delete();
                        Recorder.metaFile(a.file).delete();
                    }
                    // After a failed recording the file has been deleted, so length() is 0 and
                    // notifyDone leaves out the size.
                    notifyDone(ok, a.title, a.file.length());
                    // Posted to the main thread, where onStartCommand also calls stopIfIdle, so
                    // the service is stopped from a single thread.
                    Async.MAIN.post(new Runnable() { @Override public void run() {
                        updateNotification();
                        stopIfIdle();
                    }});
                }
            }
        }, "rec-" + a.id).start();
    }

    private boolean done(Recorder.Active a) {
        // True on a manual stop flag, or once a nonzero deadline is reached; stopAt 0 never
        // expires.
        return a.stop || (a.stopAt > 0 && System.currentTimeMillis() >= a.stopAt);
    }

    private void record(String url, Recorder.Active a) {
        // URL .m3u8/.m3u ile bitiyorsa HLS, aksi halde dogrudan akis kaydedilir.
        String low = url.toLowerCase(Locale.US);
        int q = low.indexOf('?');
        // The query string is stripped before the extension check. Example:
        // ".../live.m3u8?token=x" is treated as HLS. A '?' at index 0 is not stripped, because q >
        // 0 is required.
        if (q > 0) low = low.substring(0, q);
        OutputStream out = null;
        try {
            // Append mode, so every reconnect inside this loop continues the same file.
            out = new FileOutputStream(a.file, true); // devam etmede eklesin
            // Segments already written stay known across reconnects, so none is appended twice.
            HashSet<String> segments = new HashSet<>();
            int fails = 0;
            while (!done(a)) {
                try {
                    if (low.endsWith(".m3u8") || low.endsWith(".m3u")) {
                        recordHls(url, a, out, segments);    // cikerse asagida yeniden denenir
                    } else {
                        recordTs(url, a, out);
                    }
                    // Any attempt that returns without an exception resets the counter, including
                    // a plain stream that simply ended.
                    fails = 0;
                } catch (IOException e) {
                    fails++;
                    a.status = "Yeniden bağlaniyor (" + fails + ")";
                    Log.w(TAG, "kayit kesildi", e);
                    // Zamanli degilse 30 basarisiz denemeden sonra vazgec
                    if (a.stopAt == 0 && fails > 30) break;
                }
                // 2 s pause between reconnects, skipped once a stop is due.
                if (!done(a)) sleep(2000);
            }
        } catch (IOException e) {
            Log.e(TAG, "dosya acilamadi", e);
            a.status = "Hata: " + e.getMessage();
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignore) {}
        }
    }

    /** Surekli akis: tek uzun TS akisi. */
    private void recordTs(String url, Recorder.Active a, OutputStream out) throws IOException {
        HttpURLConnection c = Http.open(url, 15000);
        InputStream in = Http.stream(c);
        a.status = "Kaydediliyor";
        byte[] buf = new byte[65536];
        try {
            // Stop is checked between reads, so it takes effect once the current read returns.
            while (!done(a)) {
                int n = in.read(buf);
                // Returning here sends control back to record, which reconnects after the 2 s
                // pause.
                if (n == -1) break; // akis bitti - yeniden baglanilacak
                out.write(buf, 0, n);
                a.bytes += n;
            }
        } finally {
            try { in.close(); } catch (IOException ignore) {}
            c.disconnect();
        }
    }

    private void recordHls(String url, Recorder.Active a, OutputStream out, HashSet<String> written)
            throws IOException {
        // Varyans listesi mi yoksa direkt medya listesi mi?
        List<String> lines = readLines(url);
        String mediaUrl = url;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("#EXT-X-STREAM-INF")) {
                for (int j = i + 1; j < lines.size(); j++) {
                    String l = lines.get(j).trim();
                    if (!l.isEmpty() && !l.startsWith("#")) {
                        mediaUrl = new URL(new URL(url), l).toString();
                        break;
                    }
                }
                break;
            }
        }

        // written: yazilan segment URL'leri
        byte[] buf = new byte[65536];
        a.status = "Kaydediliyor (HLS)";
        while (!done(a)) {
            boolean ended = false;
            HashSet<String> listed = new HashSet<>();
            // The media playlist is fetched again on every pass, which is how a live playlist
            // picks up new segments.
            for (String line : readLines(mediaUrl)) {
                if (done(a)) break;
                String l = line.trim();
                // The end marker is noted, but segments listed in this same fetch are still
                // downloaded before returning.
                if (l.startsWith("#EXT-X-ENDLIST")) ended = true;
                if (l.isEmpty() || l.startsWith("#")) continue;
                // Relative segment URIs are resolved against the media playlist URL, not the
                // master URL.
                String segUrl = new URL(new URL(mediaUrl), l).toString();
                listed.add(segUrl);
                // add returns false for a URL already in the set, so that segment is skipped.
                if (!written.add(segUrl)) continue;
                // An IOException from a segment propagates to record, which counts it as a failure
                // and reconnects.
                HttpURLConnection c = Http.open(segUrl, 15000);
                InputStream in = Http.stream(c);
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        a.bytes += n;
                    }
                } finally {
                    in.close();
                    c.disconnect();
                }
            }
            // liste bittiyse kayit tamamlanir
            if (ended) {
                // Setting stop also makes record's outer loop exit instead of reconnecting.
                a.stop = true;
                return;
            }
            // Only segments still in the playlist are kept, so the set does not grow without limit.
            if (written.size() > 5000) written.retainAll(listed); // asiri buyumesin
            // canli yayinda listeyi tekrar cekmeden once bekle
            sleep(3000);
        }
    }

    private static List<String> readLines(String url) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        // Reads the entire playlist into memory as UTF-8 lines.
        BufferedReader r = new BufferedReader(new InputStreamReader(Http.getStream(url), "UTF-8"));
        try {
            String l;
            while ((l = r.readLine()) != null) lines.add(l);
        } finally {
            r.close();
        }
        return lines;
    }

    private static void sleep(long ms) {
        // Interrupts are swallowed; the loops end only through done().
        try { Thread.sleep(ms); } catch (InterruptedException ignore) {}
    }

    /**
     * Releases the relay, the wake lock and the foreground notification, then stops the service,
     * but only once no recording remains.
     */
    private void stopIfIdle() {
        if (Recorder.ACTIVE.isEmpty()) {
            LocalRelay.stop();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            stopForeground(true);
            stopSelf();
        }
    }

    // ---------- tamamlandı bildirimi ----------

    /** Kayit bitince sonucu gosteren, dokununca kayitlari acan bildirim. */
    private void notifyDone(boolean ok, String title, long bytes) {
        String msg = bytes > 0 ? ("Boyut: " + Recorder.size(bytes)) : "";
        Notification n = ok
                ? doneNotification("Kayıt tamamlandı: " + title, msg)
                : doneNotification("Kayıt başarısız", title);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id, so each completion notice replaces the previous one.
        if (nm != null) nm.notify(NOTIF_ID_DONE, n);
    }

    @SuppressWarnings("deprecation")
    private Notification doneNotification(String text, String sub) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once. Its default importance makes completion notices
            // more prominent than the low-importance ongoing one.
            if (nm != null && nm.getNotificationChannel(CHANNEL_DONE) == null)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_DONE, "Kayıt tamamlandı",
                        NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(this, CHANNEL_DONE);
        } else b = new Notification.Builder(this);
        int piFlags = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 1, unlike the 0 in notification(), keeps the two PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, RecordingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags);
        b.setContentTitle(text).setContentText(sub)
         .setSmallIcon(R.drawable.ic_notif).setContentIntent(open).setAutoCancel(true); // dokununca kapanir
        // getNotification is the deprecated name for build, hence the suppression.
        return b.getNotification();
    }

    // ---------- bildirim (Android 8+ icin on plan zorunlulugu) ----------

    @SuppressWarnings("deprecation")
    private Notification notification(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Kayit",
                        NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL);
        } else b = new Notification.Builder(this);

        int piFlags = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, RecordingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags);
        b.setContentTitle("Mara IPTV - Kayit").setContentText(text)
         .setSmallIcon(R.drawable.ic_notif).setContentIntent(open).setOngoing(true);
        return b.getNotification();
    }

    private void updateNotification() {
        Map<Long, Recorder.Active> m = Recorder.ACTIVE;
        // One recording shows its title; more show a count, e.g. "3 kayit devam ediyor".
        String text = m.size() == 0 ? "Kayit yok"
                : m.size() == 1 ? "Kaydediliyor: " + m.values().iterator().next().title
                : m.size() + " kayit devam ediyor";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Nothing is posted when the map is empty, because stopIfIdle removes the foreground
        // notification.
        if (nm != null && m.size() > 0) nm.notify(NOTIF_ID, notification(text));
    }

    /**
     * Not bindable; the service is driven only by start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        // Releases the relay and the wake lock even if the service is destroyed without going
        // through stopIfIdle.
        LocalRelay.stop();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
