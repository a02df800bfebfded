/*
 * Loads cover and icon images into ImageViews through a memory LRU cache, a disk cache under the
 * app cache directory, and network download on a three-thread pool. load() answers from memory
 * when it can; otherwise it shows the placeholder and queues fetch(), which fills the disk cache
 * if needed and decodes a subsampled bitmap. The bitmap is cached in memory and posted to the view
 * only if the view still shows the same URL. init() must run before get() returns a non-null
 * instance, and trimDisk bounds disk use by evicting the least recently touched files.
 */
package com.lanrono.maraplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.lanrono.maraplayer.net.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Kapak/ikon resimleri: indirir, diskte ve bellekte (LRU) önbellekler.
 */
public final class ImageLoader {

    private static ImageLoader instance;

    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mem;
    private final File dir;
    private final Set<String> failed = new HashSet<String>();

    public static ImageLoader get() { return instance; }

    public static void init(Context ctx) {
        instance = new ImageLoader(ctx.getApplicationContext());
    }

    private ImageLoader(Context ctx) {
        // bellek önbelleği: heap'in %12.5'i
        final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        // Capacity and sizeOf are both in kilobytes. A 256 MB heap gives 262144 / 8 = 32768 KB,
        // and a 500x750 ARGB_8888 bitmap with 2000 row bytes costs 2000*750/1024 = 1464 KB.
        mem = new LruCache<String, Bitmap>(maxKb / 8) {
            @Override public int sizeOf(String k, Bitmap v) { return v.getRowBytes() * v.getHeight() / 1024; }
        };
        dir = new File(ctx.getCacheDir(), "img");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // başlangıçta disk önbelleğini 60 MB sınıra indir (arka planda)
        pool.execute(new Runnable() { public void run() { trimDisk(60L * 1024 * 1024); } });
    }

    /** imageView'e url'yi yükler; placeholder gösterir. */
    public void load(final ImageView iv, final String url, final int placeholderRes, final int reqW, final int reqH) {
        // The URL is stored as the view's tag first, so later background steps can tell whether a
        // recycled view now shows another image.
        iv.setTag(url);
        if (url == null || url.trim().isEmpty() || !url.startsWith("http")) {
            iv.setImageResource(placeholderRes);
            return;
        }
        // Only the requested width is part of the key, so the same URL at one width but different
        // heights shares an entry.
        final String key = url + "#" + reqW;
        Bitmap b = mem.get(key);
        if (b != null) { iv.setImageBitmap(b); return; }
        iv.setImageResource(placeholderRes);
        // A URL that failed once keeps its placeholder and is not retried until clearDisk empties
        // the set.
        synchronized (failed) { if (failed.contains(url)) return; } // başarısız URL'yi tekrar deneme
        pool.execute(new Runnable() {
            public void run() {
                // Skips the download if the view was rebound to another URL while the task waited
                // in the queue.
                if (!url.equals(iv.getTag())) return; // bu arada başka öğeye kaydırılmış
                final Bitmap bmp = fetch(url, reqW, reqH);
                if (bmp == null) {
                    synchronized (failed) { failed.add(url); }
                    return;
                }
                mem.put(key, bmp);
                main.post(new Runnable() {
                    public void run() { if (url.equals(iv.getTag())) iv.setImageBitmap(bmp); }
                });
            }
        });
    }

    private Bitmap fetch(String url, int reqW, int reqH) {
        // The disk file is named by the MD5 hex of the URL, giving a fixed-length name for any
        // URL.
        File f = new File(dir, md5(url));
        try {
            if (!f.exists() || f.length() == 0) {
                HttpURLConnection c = Http.open(url, 8000);
                InputStream in;
                try {
                    in = Http.stream(c);
                } catch (IOException e) {
                    c.disconnect();
                    throw e;
                }
                // Downloads into a .tmp file and renames it only after the copy completes, so a
                // partial body is never read as a cached image.
                File tmp = new File(dir, f.getName() + ".tmp");
                FileOutputStream out;
                try {
                    out = new FileOutputStream(tmp);
                } catch (IOException e) {
                    in.close();
                    c.disconnect();
                    throw e;
                }
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    long total = 0;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        total += n;
                        // A body over 4 MB aborts the copy, and the exception makes fetch return
                        // null, which marks the URL as failed.
                        if (total > 4L * 1024 * 1024) throw new IOException("resim cok buyuk"); // 4 MB sınırı
                    }
                } finally { out.close(); in.close(); c.disconnect(); }
                tmp.renameTo(f);
            } else {
                // Touching a cache hit's modification time makes trimDisk treat it as recently
                // used.
                f.setLastModified(System.currentTimeMillis());
            }
            // örneklemeli decode (RAM tasarrufu)
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            // If the bounds pass yields no width, the file is not a readable image and is deleted.
            if (o.outWidth <= 0) { f.delete(); return null; }
            int sample = 1;
            while (o.outWidth / (sample * 2) >= reqW && o.outHeight / (sample * 2) >= reqH) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(f.getPath(), o2);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    /** Disk önbelleğini sınıra indirir: en eski dosyalardan silerek. */
    private void trimDisk(long maxBytes) {
        try {
            File[] files = dir.listFiles();
            if (files == null) return;
            long total = 0;
            // Modification times are captured once, so the sort compares fixed values even if
            // files are touched meanwhile.
            final HashMap<File, Long> modified = new HashMap<File, Long>();
            for (File f : files) {
                total += f.length();
                modified.put(f, f.lastModified());
            }
            if (total <= maxBytes) return;
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    long la = modified.get(a), lb = modified.get(b);
                    return la < lb ? -1 : (la == lb ? 0 : 1);
                }
            });
            for (File f : files) {
                // Once over the limit, the oldest files are deleted until usage is at most 70
                // percent of it, for example 42 MB for the 60 MB startup limit.
                if (total <= maxBytes * 0.7) break; // %70'e in
                total -= f.length();
                f.delete();
            }
        } catch (Throwable e) { /* disk önbelleği opsiyonel */ }
    }

    /** Tüm kapak/ikon önbelleğini temizler (diskten de silinir). */
    public void clearDisk() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        // Emptying the failed set lets previously failed URLs be tried again.
        synchronized (failed) { failed.clear(); }
    }

    public void clearMemory() { mem.evictAll(); }
}
