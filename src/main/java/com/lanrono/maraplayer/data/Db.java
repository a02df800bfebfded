/*
 * Stores the player's local state in one SQLite file: connection profiles, per-profile favorites,
 * playback positions for resuming, a cached programme guide and scheduled recordings. One
 * process-wide instance is created by init and returned by get, so init must run before any get
 * call or get returns null. Most read methods run a query, copy each row into a plain object
 * (mostly turning null text into empty strings) and close the cursor in a finally block. The
 * favorites, resume, epg and rec_schedule tables are keyed by profile_id, and deleteProfile clears
 * those rows together with the profile.
 */
package com.lanrono.maraplayer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

// SQLite veritabanı: profiller, favoriler, devam ettiğin, EPG önbelleği, kayıtlar
public final class Db extends SQLiteOpenHelper {

    /**
     * Set only by init and null until then; calling init again replaces it.
     */
    private static Db instance;

    private Db(Context c) {
        // Stored as version 2 of "mara.db". When the file on disk has a lower version, the
        // framework calls onUpgrade with that version as oldV.
        super(c, "mara.db", null, 2);
    }

    public static Db get() { return instance; }

    public static void init(Context c) {
        // Uses the application context, so the static instance does not hold a reference to the
        // component that was passed in.
        instance = new Db(c.getApplicationContext());
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets reads run while a write is in progress. It is enabled in
        // onConfigure so that it applies each time the database is opened.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate writes only the version 1 tables and then runs the upgrade step itself.
        db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, user TEXT, pass TEXT, last_used INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE favorites (profile_id INTEGER, type INTEGER, item_id TEXT, name TEXT, icon TEXT, category_id TEXT, ext TEXT, epg_id TEXT, archive INTEGER, archive_days INTEGER, num INTEGER, added_at INTEGER, PRIMARY KEY(profile_id, type, item_id))");
        db.execSQL("CREATE TABLE resume (profile_id INTEGER, rkey TEXT, type INTEGER, item_id TEXT, name TEXT, subtitle TEXT, icon TEXT, ext TEXT, series_id TEXT, series_name TEXT, position INTEGER, duration INTEGER, updated_at INTEGER, PRIMARY KEY(profile_id, rkey))");
        // Reusing the upgrade step gives a fresh install the same columns and tables as a version
        // 1 install that was upgraded.
        onUpgrade(db, 1, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Runs for databases stored at version 1 and for a database just built by onCreate.
        // Existing profile rows get 'xtream' and '' from the column defaults.
        if (oldV < 2) {
            db.execSQL("ALTER TABLE profiles ADD COLUMN type TEXT DEFAULT 'xtream'");
            db.execSQL("ALTER TABLE profiles ADD COLUMN epg_url TEXT DEFAULT ''");
            db.execSQL("CREATE TABLE epg (profile_id INTEGER, channel TEXT, start INTEGER, stop INTEGER, title TEXT, descr TEXT)");
            // The index matches epgQuery, which filters on profile_id and channel and orders by
            // start.
            db.execSQL("CREATE INDEX epg_idx ON epg(profile_id, channel, start)");
            db.execSQL("CREATE TABLE rec_schedule (id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER, stream_id TEXT, channel TEXT, title TEXT, url TEXT, start INTEGER, stop INTEGER)");
        }
    }

    /**
     * Turns null column values into empty strings, so the objects that are returned need no null
     * checks on these fields.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    public List<Models.Profile> profiles() {
        ArrayList<Models.Profile> out = new ArrayList<>();
        // Lists the most recently used profiles first. Ties, such as profiles never touched with
        // last_used 0, fall back to id order, which is insertion order.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,name,url,user,pass,last_used,type,epg_url FROM profiles ORDER BY last_used DESC, id", null);
        try {
            while (c.moveToNext()) {
                Models.Profile p = new Models.Profile();
                p.id = c.getLong(0);
                p.name = nz(c.getString(1));
                p.url = nz(c.getString(2));
                p.user = nz(c.getString(3));
                p.pass = nz(c.getString(4));
                p.lastUsed = c.getLong(5);
                // A NULL type maps to TYPE_XTREAM, matching the value that the column default
                // gives old rows.
                p.type = c.isNull(6) ? Models.Profile.TYPE_XTREAM : c.getString(6);
                p.epgUrl = nz(c.getString(7));
                out.add(p);
            }
        } finally {
            c.close();
        }
        return out;
    }

    public Models.Profile profile(long id) {
        // Loads every profile and scans them in Java instead of using a WHERE clause. Returns null
        // when no id matches.
        for (Models.Profile p : profiles()) {
            if (p.id == id) return p;
        }
        return null;
    }

    /**
     * An id above 0 updates that row. Otherwise the method inserts a row and writes the new row id
     * back into p.id, which becomes -1 if the insert fails. The last_used column is set only by
     * touchProfile.
     */
    public long saveProfile(Models.Profile p) {
        ContentValues cv = new ContentValues();
        cv.put("name", p.name);
        cv.put("url", p.url);
        cv.put("user", p.user);
        cv.put("pass", p.pass);
        cv.put("type", p.type == null ? Models.Profile.TYPE_XTREAM : p.type);
        cv.put("epg_url", p.epgUrl == null ? "" : p.epgUrl);
        SQLiteDatabase db = getWritableDatabase();
        if (p.id > 0) db.update("profiles", cv, "id=?", new String[]{String.valueOf(p.id)});
        else p.id = db.insert("profiles", null, cv);
        return p.id;
    }

    /**
     * Stamps the current time, so profiles() lists this profile first.
     */
    public void touchProfile(long id) {
        ContentValues cv = new ContentValues();
        cv.put("last_used", System.currentTimeMillis());
        getWritableDatabase().update("profiles", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes the profile and its rows in the four per-profile tables. Each delete runs as its own
     * statement, in this order.
     */
    public void deleteProfile(long id) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {String.valueOf(id)};
        db.delete("profiles", "id=?", args);
        db.delete("favorites", "profile_id=?", args);
        db.delete("resume", "profile_id=?", args);
        db.delete("epg", "profile_id=?", args);
        db.delete("rec_schedule", "profile_id=?", args);
    }

    // ---- Favoriler ----
    public boolean isFavorite(long profileId, int type, String itemId) {
        // Only whether a row exists matters. The selected constant is never read.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM favorites WHERE profile_id=? AND type=? AND item_id=?",
                new String[]{String.valueOf(profileId), String.valueOf(type), itemId});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Returns the new state: false after removing the favorite, true after adding it. The match
     * uses the same three columns as the table's primary key.
     */
    public boolean toggleFavorite(long profileId, Models.Item it) {
        if (isFavorite(profileId, it.type, it.id)) {
            getWritableDatabase().delete("favorites",
                    "profile_id=? AND type=? AND item_id=?",
                    new String[]{String.valueOf(profileId), String.valueOf(it.type), it.id});
            return false;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("profile_id", profileId);
            cv.put("type", it.type);
            cv.put("item_id", it.id);
            cv.put("name", it.name);
            cv.put("icon", it.icon);
            cv.put("category_id", it.categoryId);
            cv.put("ext", it.ext);
            cv.put("epg_id", it.epgId);
            cv.put("archive", it.archive ? 1 : 0);
            cv.put("archive_days", it.archiveDays);
            cv.put("num", it.num);
            cv.put("added_at", System.currentTimeMillis());
            // CONFLICT_REPLACE overwrites any row with the same profile, type and item id, and
            // resets added_at to now.
            getWritableDatabase().insertWithOnConflict("favorites", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        }
    }

    public List<Models.Item> favorites(long profileId, int type) {
        ArrayList<Models.Item> out = new ArrayList<>();
        // Oldest favorites come first, because rows are sorted by the time they were added.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT item_id,name,icon,category_id,ext,epg_id,archive,archive_days,num FROM favorites " +
                        "WHERE profile_id=? AND type=? ORDER BY added_at",
                new String[]{String.valueOf(profileId), String.valueOf(type)});
        try {
            while (c.moveToNext()) {
                Models.Item it = new Models.Item();
                // The type column is not selected; the argument is used instead, since the query
                // already filters on it.
                it.type = type;
                it.id = nz(c.getString(0));
                it.name = nz(c.getString(1));
                it.icon = nz(c.getString(2));
                it.categoryId = nz(c.getString(3));
                it.ext = nz(c.getString(4));
                it.epgId = nz(c.getString(5));
                // The flag is stored as 1 or 0 by toggleFavorite, so any other value reads as
                // false.
                it.archive = c.getInt(6) == 1;
                it.archiveDays = c.getInt(7);
                it.num = c.getInt(8);
                out.add(it);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // ---- İzlemeye devam ----
    public List<Resume> continueWatching(long profileId, int limit) {
        // Skips entries whose position is 30000 or less. It fetches twice the limit because
        // finished entries are dropped afterwards. For example, with limit 10 it reads up to 20
        // newest rows, skips the finished ones and stops once 10 are kept.
        List<Resume> list = queryResume("profile_id=? AND position > 30000",
                new String[]{String.valueOf(profileId)}, limit * 2);
        ArrayList<Resume> out = new ArrayList<>();
        for (Resume r : list) {
            if (!r.finished()) out.add(r);
            // The check runs after each add, so the loop never returns more than limit entries.
            if (out.size() >= limit) break;
        }
        return out;
    }

    public Resume resume(long profileId, String key) {
        List<Resume> r = queryResume("profile_id=? AND rkey=?",
                new String[]{String.valueOf(profileId), key}, 1);
        // Returns null when this profile has no entry under the key.
        return r.isEmpty() ? null : r.get(0);
    }

    public List<Resume> resumeForSeries(long profileId, String seriesId) {
        // Caps the result at the 1000 most recently updated episodes of the series.
        return queryResume("profile_id=? AND series_id=?",
                new String[]{String.valueOf(profileId), seriesId}, 1000);
    }

    public void deleteResume(long profileId, String key) {
        getWritableDatabase().delete("resume", "profile_id=? AND rkey=?",
                new String[]{String.valueOf(profileId), key});
    }

    public void saveResume(long profileId, Models.PlayItem it, long position, long duration) {
        // Items whose resumeKey is null are not stored at all.
        String key = it.resumeKey();
        if (key == null) return;
        ContentValues cv = new ContentValues();
        cv.put("profile_id", profileId);
        cv.put("rkey", key);
        cv.put("type", it.type);
        cv.put("item_id", it.id);
        cv.put("name", it.title);
        cv.put("subtitle", it.subtitle);
        cv.put("icon", it.icon);
        cv.put("ext", it.ext);
        cv.put("series_id", it.seriesId);
        cv.put("series_name", it.seriesName);
        cv.put("position", position);
        cv.put("duration", duration);
        cv.put("updated_at", System.currentTimeMillis());
        // Replacing on the (profile_id, rkey) key keeps one row per item, holding the latest
        // position and time.
        getWritableDatabase().insertWithOnConflict("resume", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The where clause and limit are pasted into the SQL text, while values go through args as ?
     * placeholders. Rows come back newest first.
     */
    private List<Resume> queryResume(String where, String[] args, int limit) {
        ArrayList<Resume> out = new ArrayList<>();
        String sql = "SELECT rkey,type,item_id,name,subtitle,icon,ext,series_id,series_name,position,duration,updated_at " +
                "FROM resume WHERE " + where + " ORDER BY updated_at DESC LIMIT " + limit;
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                Resume r = new Resume();
                // The key is not passed through nz, so a NULL key stays null.
                r.key = c.getString(0);
                r.type = c.getInt(1);
                r.itemId = nz(c.getString(2));
                r.name = nz(c.getString(3));
                r.subtitle = nz(c.getString(4));
                r.icon = nz(c.getString(5));
                r.ext = nz(c.getString(6));
                r.seriesId = nz(c.getString(7));
                r.seriesName = nz(c.getString(8));
                r.position = c.getLong(9);
                r.duration = c.getLong(10);
                r.updatedAt = c.getLong(11);
                out.add(r);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // ---- EPG ----
    public int epgCount(long profileId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM epg WHERE profile_id=?", new String[]{String.valueOf(profileId)});
        try {
            // Returns 0 when the profile has no cached guide entries.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Replaces a profile's whole guide in one transaction. If any step throws, endTransaction runs
     * without setTransactionSuccessful and rolls back, so the old rows stay. The two lists are
     * parallel: channels.get(i) is the channel of epgs.get(i).
     */
    public void epgReplace(long profileId, List<Models.Epg> epgs, List<String> channels) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("epg", "profile_id=?", new String[]{String.valueOf(profileId)});
            // A single compiled insert is reused for every row, with its bindings cleared before
            // each one.
            SQLiteStatement st = db.compileStatement(
                    "INSERT INTO epg(profile_id,channel,start,stop,title,descr) VALUES (?,?,?,?,?,?)");
            for (int i = 0; i < epgs.size(); i++) {
                Models.Epg p = epgs.get(i);
                st.clearBindings();
                st.bindLong(1, profileId);
                st.bindString(2, channels.get(i));
                st.bindLong(3, p.start);
                st.bindLong(4, p.stop);
                // Null title or description is stored as an empty string, because bindString does
                // not accept null.
                st.bindString(5, p.title != null ? p.title : "");
                st.bindString(6, p.description != null ? p.description : "");
                st.executeInsert();
            }
            st.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Selects programmes that overlap the range [from, to). For example, with from at 10:00 and to
     * at 11:00, a 9:30–10:15 show is included, but an 11:00–12:00 show is not, because its start
     * is not before to.
     */
    public List<Models.Epg> epgQuery(long profileId, String channel, long from, long to, int limit) {
        ArrayList<Models.Epg> out = new ArrayList<>();
        // A null or empty channel returns an empty list without querying.
        if (channel == null || channel.isEmpty()) return out;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT start,stop,title,descr FROM epg WHERE profile_id=? AND channel=? AND stop>? AND start<? ORDER BY start LIMIT " + limit,
                new String[]{String.valueOf(profileId), channel, String.valueOf(from), String.valueOf(to)});
        try {
            while (c.moveToNext()) {
                Models.Epg e = new Models.Epg();
                e.start = c.getLong(0);
                e.stop = c.getLong(1);
                e.title = nz(c.getString(2));
                e.description = nz(c.getString(3));
                out.add(e);
            }
        } finally {
            c.close();
        }
        return out;
    }

    // ---- Kayıt planlama ----
    public static class Scheduled {
        public long id;
        public long profileId;
        public String streamId;
        public String channel;
        public String title;
        public String url;
        public long start;
        public long stop;
    }

    public long addSchedule(Scheduled s) {
        ContentValues cv = new ContentValues();
        cv.put("profile_id", s.profileId);
        cv.put("stream_id", s.streamId);
        cv.put("channel", s.channel);
        cv.put("title", s.title);
        cv.put("url", s.url);
        cv.put("start", s.start);
        cv.put("stop", s.stop);
        // The insert's return value, which is -1 on failure, is stored in s.id and returned.
        long id = getWritableDatabase().insert("rec_schedule", null, cv);
        s.id = id;
        return id;
    }

    public List<Scheduled> schedules() {
        ArrayList<Scheduled> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,profile_id,stream_id,channel,title,url,start,stop FROM rec_schedule ORDER BY start", null);
        try {
            while (c.moveToNext()) {
                Scheduled s = new Scheduled();
                s.id = c.getLong(0);
                s.profileId = c.getLong(1);
                s.streamId = nz(c.getString(2));
                s.channel = nz(c.getString(3));
                s.title = nz(c.getString(4));
                s.url = nz(c.getString(5));
                s.start = c.getLong(6);
                s.stop = c.getLong(7);
                out.add(s);
            }
        } finally {
            c.close();
        }
        return out;
    }

    public Scheduled schedule(long id) {
        // Scans all schedules and returns null when the id is absent.
        for (Scheduled s : schedules()) {
            if (s.id == id) return s;
        }
        return null;
    }

    public void deleteSchedule(long id) {
        getWritableDatabase().delete("rec_schedule", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Holds one resume row as read by queryResume.
     */
    public static class Resume {
        public String key;
        public int type;
        public String itemId;
        public String name;
        public String subtitle;
        public String icon;
        public String ext;
        public String seriesId;
        public String seriesName;
        public long position;
        public long duration;
        public long updatedAt;

        public boolean finished() {
            // Counts as finished at 93% of the duration. For example, a duration of 3,600,000 is
            // finished from a position of 3,348,000. A duration of 0 is never finished.
            return duration > 0 && position >= duration * 0.93;
        }

        public int percent() {
            // Integer division truncates, and the result is capped at 100. For example, 1,800,000
            // of 3,600,000 gives 50. A duration of 0 gives 0.
            return duration > 0 ? (int) Math.min(100, position * 100 / duration) : 0;
        }
    }
}
