/*
 * Static hub shared by the UI, the scheduler and RecordingService. It picks where recordings are
 * stored, lists and deletes finished .ts files along with their .meta duration files, and sends
 * start, stop and scheduled requests to RecordingService. ACTIVE is the shared state: the service
 * adds an Active entry when a recording begins and removes it when that recording's thread ends,
 * while the lookups here read it from other threads. A manual stop only sets a flag that the
 * recording thread polls. A scheduled recording is stored in Db first, then an alarm is set to
 * wake the service shortly before its start.
 */
package com.lanrono.maraplayer.record;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import app.notification.AlarmCompatLegacy;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Kayit motorunun (yonetici) ortak tarafi - UI, servis ve zamanlayiciyi baglar.
 *
 * Kaynak destegi: HLS (.m3u8/.m3u) ve dogrudan akis (indir).
 */
public final class Recorder {
    /**
     * Only static members; never instantiated.
     */
    private Recorder() {}

    /** Aktif kayitlar: id -> Active. Servis ve yonetici ortak kullanir. */
    static final Map<Long, Active> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Per-recording state shared between its recording thread and readers. bytes, stop and status
     * are volatile so progress and stop requests cross threads without locking. stopAt is an
     * epoch-millisecond deadline.
     */
    public static class Active {
        public long id;
        public String streamId;
        public String url;
        public String title;
        public File file;
        public volatile long bytes;
        public long startedAt;
        public long stopAt;            // 0 = manuel durdurulana kadar
        public volatile boolean stop;
        public volatile String status = "Baslatiliyor";
    }

    // ---------- kayit kütüphanesi dizini ----------

    /**
     * Kayit klasoru. Dizin seçimi ayar:
     *  - "internal": her zaman ilk dizin.
     *  - diger: kullanılabilir alanı en çok olan dizin.
     */
    public static File targetDir(Context c) {
        List<File> dirs = dirs(c);
        File best = dirs.get(0);
        // For any setting other than "internal", each candidate is created first so getUsableSpace
        // reports real space. Only a strictly larger value replaces best, so on a tie the earlier
        // directory wins.
        if (!"internal".equals(Prefs.recStorage())) {
            for (File d : dirs) {
                d.mkdirs();
                if (d.getUsableSpace() > best.getUsableSpace()) best = d;
            }
        }
        // Needed again because the "internal" path skips the loop that creates directories.
        best.mkdirs();
        return best;
    }

    public static boolean lowSpace(Context c) {
        // Checks the same directory targetDir would pick, so the warning matches where the next
        // recording will be written.
        return targetDir(c).getUsableSpace() < 300L * 1024 * 1024; // 300 MB
    }

    /**
     * Kayit dizinleri: harici depolamalardaki Movies klasorleri; hic yoksa
     * dahili bellekteki "kayit" klasoru.
     */
    public static List<File> dirs(Context c) {
        List<File> dirs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] ext = c.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            // The returned array can hold null entries for volumes that are not available; those
            // are skipped.
            if (ext != null) for (File d : ext) if (d != null) dirs.add(d);
        } else {
            File e = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (e != null) dirs.add(e);
        }
        // Fallback in app-internal storage, which guarantees the list is never empty; targetDir
        // relies on this for dirs.get(0).
        if (dirs.isEmpty()) dirs.add(new File(c.getFilesDir(), "kayit"));
        return dirs;
    }

    /** Yeni → eski. Sadece .ts dosyaları (orphan .meta göstermemek için). */
    public static List<File> recordings(Context c) {
        List<File> out = new ArrayList<>();
        for (File d : dirs(c)) {
            File[] fs = d.listFiles();
            if (fs != null) out.addAll(Arrays.asList(fs));
        }
        List<File> files = new ArrayList<>();
        // Only names ending in ".ts" count, so .meta files and anything else in the folders are
        // skipped.
        for (File f : out) if (f.isFile() && f.getName().endsWith(".ts")) files.add(f);
        Collections.sort(files, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                long la = a.lastModified(), lb = b.lastModified();
                // Newest first. The comparison is explicit rather than a subtraction cast to int,
                // so large timestamps cannot overflow. Example: la=5, lb=3 gives -1, so a comes
                // first.
                return la > lb ? -1 : la == lb ? 0 : 1;
            }
        });
        return files;
    }

    public static void deleteRecording(File f) {
        f.delete();
        // The .meta file is deleted even if the recording itself could not be deleted.
        metaFile(f).delete();
    }

    /** Kaydin yanina yazilan meta dosyasi (sure bilgisi). */
    public static File metaFile(File recording) { return new File(recording.getParentFile(), recording.getName() + ".meta"); }

    /**
     * Kaydın meta dosyasındaki süresi (ms). Meta yoksa ya da okunamazsa 0 döner.
     */
    public static long durationMs(File f) {
        File m = metaFile(f);
        if (!m.exists()) return 0;
        try {
            FileInputStream in = new FileInputStream(m);
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                String s = new String(b.toByteArray(), "UTF-8").trim();
                // The whole file is read as trimmed text. A non-numeric value throws
                // NumberFormatException, which the catch below turns into 0, the same result as a
                // missing file.
                return Long.parseLong(s);
            } finally { in.close(); }
        } catch (Exception e) { return 0; }
    }

    public static void writeMeta(File f, long start, long durationMs) {
        try {
            FileOutputStream o = new FileOutputStream(metaFile(f));
            // Only the duration is stored, as decimal text, and negatives are clamped to 0. Write
            // errors are swallowed, so a failed write just reads back later as 0.
            try { o.write(String.valueOf(Math.max(0, durationMs)).getBytes("UTF-8")); } finally { o.close(); }
        } catch (Exception ignore) {}
    }

    public static String size(long bytes) {
        // GB is used only strictly above 1 GiB. Example: 1,610,612,736 bytes gives "1.50 GB",
        // while exactly 1,073,741,824 gives "1024.0 MB". Locale.US keeps a dot as the decimal
        // separator.
        return bytes > 1024L * 1024 * 1024
                ? String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
                : String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    public static String safeName(String s) {
        if (s == null) s = "kayit";
        // Path separators, reserved filename characters, newlines and tabs become underscores, and
        // the result is capped at 60 characters. Example: "News: 9/10" becomes "News_ 9_10". A
        // blank result falls back to "kayit".
        String x = s.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim();
        if (x.length() > 60) x = x.substring(0, 60);
        return x.isEmpty() ? "kayit" : x;
    }

    // ---------- aktif kayit durumu ----------

    /** Bu streamId icin suren kaydin id'si (yoksa -1). */
    public static long activeId(String streamId) {
        if (streamId == null) return -1;
        // Returns the first match in map iteration order; ids come from the service and start at
        // 1, so -1 cannot collide.
        for (Active a : ACTIVE.values()) if (streamId.equals(a.streamId)) return a.id;
        return -1;
    }

    // ---------- kontrol ----------

    /** Kaydi baslatir. maxMin > 0 ise o kadar dakika sonra otomatik biter (0 = suresiz). */
    public static void start(Context c, String streamId, String url, String title, int maxMin) {
        // The deadline is absolute. Example: maxMin=90 gives now + 5,400,000 ms. The 60_000L keeps
        // the product in long. A maxMin of zero or below sends 0, which means no deadline.
        Intent i = new Intent(c, RecordingService.class).setAction(RecordingService.ACTION_START)
                .putExtra("streamId", streamId).putExtra("url", url).putExtra("title", title)
                .putExtra("stopAt", maxMin > 0 ? System.currentTimeMillis() + maxMin * 60_000L : 0L);
        startService(c, i);
    }

    public static void stop(Context c, long id) {
        Active a = ACTIVE.get(id);
        // Only sets the flag. The thread stops at its next done() check, and an unknown id is
        // ignored.
        if (a != null) a.stop = true;
    }

    /** Kayit servisini baslatir; Android 8+ icin on plan servisi olarak. */
    public static void startService(Context c, Intent i) {
        // On API 26+ the request goes through SystemCompat.startForegroundServiceCompat.
        // RecordingService therefore calls startForeground first thing in onStartCommand.
        if (Build.VERSION.SDK_INT >= 26) SystemCompat.startForegroundServiceCompat(c, i);
        else c.startService(i);
    }

    /** Zamanlamıyı kurar: baslangictan 1 dk once servis hazir olur. */
    public static void schedule(Context c, Db.Scheduled s) {
        // The row is stored before the alarm is set, because the alarm's PendingIntent carries
        // only s.id and the service loads the row by that id.
        Db.get().addSchedule(s);
        setAlarm(c, s);
    }

    public static void cancel(Context c, long id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // pending() rebuilds an equal PendingIntent (same component, action and request code),
        // which is what lets AlarmManager find and remove the alarm.
        if (am != null) am.cancel(pending(c, id));
        Db.get().deleteSchedule(id);
    }

    /** Bekleyen zamanlamalari yeniden kurar; bitmis olanlari siler. */
    public static void rescheduleAll(Context c) {
        // Schedule times are in epoch seconds, so now is converted to match.
        long now = System.currentTimeMillis() / 1000;
        for (Db.Scheduled s : Db.get().schedules()) {
            if (s.stop <= now) { Db.get().deleteSchedule(s.id); continue; }
            // Setting an alarm with the same PendingIntent replaces any existing one, so re-arming
            // an already set schedule does not duplicate it.
            setAlarm(c, s);
        }
    }

    /** Kayit surerken yerel relay uzerinden oynatma URL'si (yoksa null). */
    public static String relayUrl(String streamId) {
        if (streamId == null || streamId.isEmpty() || !LocalRelay.isRunning()) return null;
        for (Active a : ACTIVE.values()) {
            if (streamId.equals(a.streamId) && a.file != null) {
                // HLS kaynaklarda relay kullanilmaz.
                String src = a.url == null ? null : a.url.toLowerCase(Locale.US);
                // Matches ".m3u8" or ".m3u" anywhere in the URL, including the query string.
                if (src != null && src.contains(".m3u")) return null;
                // The relay serves recordings by recording id, not by stream id.
                return LocalRelay.url(a.id);
            }
        }
        return null;
    }

    public static boolean isRecording(String title) {
        // Exact title match. The service never stores a null title because begin falls back to a
        // default.
        for (Active a : ACTIVE.values()) if (a.title.equals(title)) return true;
        return false;
    }

    /** Bu kanal su an kaydediliyor mu (başlığa bakmadan). */
    public static boolean isRecordingStream(String streamId) {
        if (streamId == null) return false;
        for (Active a : ACTIVE.values()) if (streamId.equals(a.streamId)) return true;
        return false;
    }

    /**
     * A snapshot copy, so callers can iterate while recordings are added or removed.
     */
    public static List<Active> active() { return new ArrayList<>(ACTIVE.values()); }

    // ---------- ic ----------

    private static PendingIntent pending(Context c, long schedId) {
        Intent i = new Intent(c, RecordingService.class).setAction(RecordingService.ACTION_SCHEDULED)
                .putExtra("scheduleId", schedId);
        int flags = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The schedule id, cast to int, is the request code, giving one distinct PendingIntent per
        // schedule. On API 26+ the alarm starts the service as a foreground service.
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(c, (int) schedId, i, flags)
                : PendingIntent.getService(c, (int) schedId, i, flags);
    }

    private static void setAlarm(Context c, Db.Scheduled s) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Fires one minute before the start (start is in seconds). Example: start=1,000 gives
        // 940,000 ms. If that moment has already passed, the alarm fires 2 s from now instead.
        long at = Math.max(System.currentTimeMillis() + 2000, s.start * 1000L - 60_000L);
        PendingIntent pi = pending(c, s.id);
        // Exact alarm on API 19+, going through compat helpers chosen by API level; older versions
        // use the plain inexact set.
        if (Build.VERSION.SDK_INT >= 23) PlatformCompat.scheduleExactAlarm(am, at, pi);
        else if (Build.VERSION.SDK_INT >= 19) AlarmCompatLegacy.setExact(am, at, pi);
        else am.set(AlarmManager.RTC_WAKEUP, at, pi);
    }
}
