/*
 * Downloads an XMLTV guide, optionally gzip-compressed, and stores its programmes in the epg table
 * for one profile, then answers time-window queries on that table. update streams the XML through
 * a pull parser inside one database transaction, replacing all earlier rows for the profile, and
 * records the finish time in Prefs. updateIfStale uses that time and the row count to decide
 * whether to call update, and urlFor picks the source URL. The static running flag lets other code
 * see that an import is in progress.
 */
package com.lanrono.maraplayer.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Xml;

import com.lanrono.maraplayer.net.Http;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlTv {
    private static final String TAG = "XmlTv";
    /**
     * Volatile so that a thread polling isRunning sees the change made by the importing thread
     * without locking.
     */
    private static volatile boolean running = false;

    private XmlTv() {}

    /**
     * Returns epoch seconds, or 0 for null or unparsable input. A value of 20 or more characters
     * is read as 14 digits, one separator character that is skipped, and a zone offset; for
     * example 14 digits plus " +0200" becomes the digits, a space and +0200 for the zoned format.
     * A value of 14 to 19 characters is read from its first 14 digits as UTC.
     */
    private static long parse(String s, SimpleDateFormat tz, SimpleDateFormat utc) {
        if (s == null) return 0;
        s = s.trim();
        try {
            if (s.length() >= 20) {
                String t = s.substring(0, 14) + " " + s.substring(15).trim();
                return tz.parse(t).getTime() / 1000L;
            }
            if (s.length() >= 14) {
                return utc.parse(s.substring(0, 14)).getTime() / 1000L;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    public static List<Models.Epg> fullEpg(long profileId, String epgId) {
        long now = System.currentTimeMillis() / 1000L;
        // Covers 7 days back and 4 days ahead of now, capped at 800 rows.
        return Db.get().epgQuery(profileId, epgId, now - 7 * 24 * 3600L, now + 4 * 24 * 3600L, 800);
    }

    public static boolean isRunning() { return running; }

    public static List<Models.Epg> shortEpg(long profileId, String epgId, int count) {
        // Shifts "now" back by the user's offset, then asks for at least one row from the next 48
        // hours, because a count of 0 or less is raised to 1.
        long now = System.currentTimeMillis() / 1000L - Prefs.epgOffsetSec();
        return Db.get().epgQuery(profileId, epgId, now,
                now + 48 * 3600L, Math.max(1, count));
    }

    /**
     * Synchronized so that two imports never interleave their delete and insert steps on the same
     * table.
     */
    public static synchronized int update(long profileId, String url)
            throws IOException, XmlPullParserException {
        running = true;
        SQLiteDatabase db = Db.get().getWritableDatabase();
        InputStream raw = null;
        try {
            raw = Http.stream(Http.open(url, 30000));
            BufferedInputStream b = new BufferedInputStream(raw, 65536);
            // Peeks at the first two bytes and then rewinds, so the gzip magic number (1f 8b) can
            // choose the decoder without losing any data.
            b.mark(4);
            int m0 = b.read(), m1 = b.read();
            b.reset();
            InputStream is = m0 == 0x1f && m1 == 0x8b ? new GZIPInputStream(b, 65536) : b;

            XmlPullParser x = Xml.newPullParser();
            x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            x.setInput(is, null);
            long now = System.currentTimeMillis() / 1000L;
            // Programmes are kept only if they overlap the window from 8 days before now to 8 days
            // after now.
            long lo = now - 8 * 24 * 3600L, hi = now + 8 * 24 * 3600L;
            SimpleDateFormat tzFmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            SimpleDateFormat utcFmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            utcFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            int count = 0;

            // If any parse or database error escapes, endTransaction rolls back without
            // setTransactionSuccessful, so the delete below is undone and the old guide survives.
            db.beginTransaction();
            SQLiteStatement ins = null;
            try {
                db.delete("epg", "profile_id=?", new String[]{String.valueOf(profileId)});
                ins = db.compileStatement(
                        "INSERT INTO epg(profile_id,channel,start,stop,title,descr) VALUES (?,?,?,?,?,?)");
                // The current programme's fields carry over between parser events until its end
                // tag arrives.
                String cid = null, title = null, desc = null;
                long s = 0, e = 0;
                boolean inProgramme = false;
                for (int ev = x.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = x.next()) {
                    if (ev == XmlPullParser.START_TAG) {
                        String tag = x.getName();
                        if ("programme".equals(tag)) {
                            inProgramme = true;
                            cid = x.getAttributeValue(null, "channel");
                            s = parse(x.getAttributeValue(null, "start"), tzFmt, utcFmt);
                            e = parse(x.getAttributeValue(null, "stop"), tzFmt, utcFmt);
                            title = null;
                            desc = null;
                        } else if (inProgramme && "title".equals(tag) && title == null) {
                            title = x.nextText();
                        } else if (inProgramme && "desc".equals(tag) && desc == null) {
                            desc = x.nextText();
                        }
                    } else if (ev == XmlPullParser.END_TAG && "programme".equals(x.getName())) {
                        // A row needs a channel and a positive, non-empty time span that overlaps
                        // the window; for example, a programme that stops at exactly lo is
                        // dropped.
                        if (cid != null && s > 0 && e > s && e > lo && s < hi) {
                            ins.clearBindings();
                            ins.bindLong(1, profileId);
                            ins.bindString(2, cid);
                            ins.bindLong(3, s);
                            ins.bindLong(4, e);
                            ins.bindString(5, title == null ? "" : title.trim());
                            ins.bindString(6, desc == null ? "" : desc.trim());
                            ins.executeInsert();
                            count++;
                        }
                        inProgramme = false;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (ins != null) ins.close();
                db.endTransaction();
            }
            // Reached only after a successful commit, so a failed import leaves the last time
            // unchanged and updateIfStale will try again.
            Prefs.setXmltvLast(profileId, System.currentTimeMillis());
            return count;
        } finally {
            // Cleared on every exit path, including exceptions.
            running = false;
            if (raw != null) try { raw.close(); } catch (IOException ignored) {}
        }
    }

    public static void updateIfStale(Models.Profile p, Source epgFallback) {
        // Without an explicit EPG URL, an import happens only for M3U profiles or when either
        // XMLTV preference is on.
        boolean wants = p.isM3u() || Prefs.epgXmltvOnly() || Prefs.xmltvAuto();
        if (!wants && (p.epgUrl == null || p.epgUrl.trim().isEmpty())) return;
        long last = Prefs.xmltvLast(p.id);
        boolean stale = System.currentTimeMillis() - last >= 24 * 60 * 60 * 1000L;
        // A fresh import is skipped only when the last one is under 24 hours old and the profile
        // already has rows, so an empty table always triggers a fetch.
        if (!stale && Db.get().epgCount(p.id) > 0) return;
        String url = urlFor(p, epgFallback);
        if (url.isEmpty()) return;
        try {
            update(p.id, url);
        } catch (Exception e) {
            Log.w(TAG, "XMLTV guncellenemedi", e);
        }
    }

    public static String urlFor(Models.Profile p, Source epgFallback) {
        // A non-blank profile URL wins after trimming; otherwise the fallback source supplies the
        // URL, or an empty string means nothing to fetch.
        if (p.epgUrl != null && !p.epgUrl.trim().isEmpty()) return p.epgUrl.trim();
        return epgFallback == null ? "" : epgFallback.defaultXmltvUrl();
    }
}
