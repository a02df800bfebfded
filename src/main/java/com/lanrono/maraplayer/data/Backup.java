/*
 * Writes the three database tables and all shared preferences into one JSON file in app-private
 * storage, and reads that file back to replace them. write dumps each table row by row and tags
 * each preference with a short type code, so restore can call the matching typed setter. restore
 * empties and refills every table found in the file inside one transaction, then commits the
 * preferences and drops the repository cache and the session unlocks. Both methods are
 * synchronized on the class, so a write and a restore never interleave.
 */
package com.lanrono.maraplayer.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrono.maraplayer.net.Http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * JSON yedek: profiller (id ve şifreleriyle), favoriler, devam kayıtları ve ayarlar
 * (türleriyle). Geri yüklemede profil kimlikleri korunur, çünkü favoriler, devam kayıtları
 * ve birçok ayar anahtarı profil kimliğini taşır.
 */
public final class Backup {
    private Backup() {}

    private static final String[] TABLES = {"profiles", "favorites", "resume"};

    /** Önbellekler ve geçici anahtarlar yedeğe girmez. */
    private static boolean skipped(String key) {
        // Prefix tests drop whole key families, for example every key that starts with
        // match_alarm_. The equality tests drop only the two named keys.
        return key.startsWith("tv_cache2") || key.startsWith("sports_cache") || key.startsWith("match_alarm_")
                || key.equals("update_download_id") || key.equals("update_apk_name");
    }

    public static File file(Context ctx) {
        return new File(ctx.getFilesDir(), "mara-backup.json");
    }

    /** Son yedek; yoksa null. */
    public static File latest(Context ctx) {
        File f = file(ctx);
        // A missing path, or a directory at that path, gives null, so callers treat only a regular
        // file as a backup.
        return f.isFile() ? f : null;
    }

    public static synchronized File write(Context ctx) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("created", System.currentTimeMillis());
        SQLiteDatabase db = Db.get().getReadableDatabase();
        for (String table : TABLES) {
            JSONArray rows = new JSONArray();
            Cursor c = db.rawQuery("SELECT * FROM " + table, null);
            try {
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // Integer columns keep their numeric type as a long. Other non-null
                        // columns are stored as text through getString. Null columns are left out
                        // of the row, so restore does not insert them and the column default
                        // applies.
                        if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(c.getColumnName(i), c.getLong(i));
                        else if (!c.isNull(i)) row.put(c.getColumnName(i), c.getString(i));
                    }
                    rows.put(row);
                }
            } finally {
                c.close();
            }
            root.put(table, rows);
        }
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : Prefs.sp().getAll().entrySet()) {
            Object v = e.getValue();
            if (skipped(e.getKey()) || v == null) continue;
            // Type codes are b for boolean, i for int, l for long, f for float, set for a string
            // set, and s for anything else. The if-chain in restore must read the same codes.
            String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long ? "l"
                    : v instanceof Float ? "f" : v instanceof Set ? "set" : "s";
            // A string set is written as a JSON array; any other value is stored unchanged under
            // v, for example {"t":"i","v":3}.
            prefs.put(e.getKey(), new JSONObject().put("t", type)
                    .put("v", v instanceof Set ? new JSONArray((Set<?>) v) : v));
        }
        root.put("prefs", prefs);

        File f = file(ctx);
        // The JSON goes first to a .tmp sibling file and is then renamed to the real name, so an
        // interrupted write never leaves a partial file under the backup name. A false rename
        // result becomes an IOException.
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        // toString(1) indents the JSON by one space per level, and the bytes are UTF-8, which
        // restore decodes the same way.
        try { out.write(root.toString(1).getBytes(StandardCharsets.UTF_8)); } finally { out.close(); }
        if (!tmp.renameTo(f)) throw new IOException("Yedek yazılamadı: " + f);
        return f;
    }

    /** Yedeği geri yükler; geri gelen profil sayısını döndürür. */
    public static synchronized int restore(Context ctx, File f) throws IOException, JSONException {
        byte[] data;
        FileInputStream in = new FileInputStream(f);
        try { data = Http.readAll(in); } finally { in.close(); }
        JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));

        SQLiteDatabase db = Db.get().getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                JSONArray rows = root.optJSONArray(table);
                // A table missing from the file is left untouched. A table that is present, even
                // as an empty array, is cleared first, so restore replaces rows and does not merge
                // them.
                if (rows == null) continue;
                db.delete(table, null, null);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                        String k = it.next();
                        Object v = row.get(k);
                        // JSON numbers are inserted as long and everything else as its string
                        // form. This mirrors write, which stores integer columns as numbers and
                        // all others as text. Id columns are inserted explicitly, so profile ids
                        // keep their values.
                        if (v instanceof Number) cv.put(k, ((Number) v).longValue());
                        else cv.put(k, String.valueOf(v));
                    }
                    // With CONFLICT_REPLACE, a duplicate key inside the backup makes the later row
                    // win instead of aborting the whole transaction.
                    db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Any exception in the loop skips this call, so endTransaction rolls back and the
            // previous table contents remain.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        JSONObject prefs = root.optJSONObject("prefs");
        if (prefs != null) {
            // Values are written over existing keys. Keys that are not in the backup are kept, not
            // removed.
            SharedPreferences.Editor ed = Prefs.sp().edit();
            for (Iterator<String> it = prefs.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject e = prefs.getJSONObject(k);
                String t = e.getString("t");
                if ("b".equals(t)) ed.putBoolean(k, e.getBoolean("v"));
                else if ("i".equals(t)) ed.putInt(k, e.getInt("v"));
                else if ("l".equals(t)) ed.putLong(k, e.getLong("v"));
                else if ("f".equals(t)) ed.putFloat(k, (float) e.getDouble("v"));
                else if ("set".equals(t)) {
                    Set<String> s = new HashSet<>();
                    JSONArray a = e.getJSONArray("v");
                    for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
                    ed.putStringSet(k, s);
                } else ed.putString(k, e.getString("v"));
            }
            // commit stores the values synchronously, so they are in place before the caches are
            // cleared below.
            ed.commit();
        }
        // In-memory data and unlocks granted in this session may refer to the replaced rows, so
        // both are dropped.
        Repo.clearCache();
        Prefs.clearSessionUnlocks();
        JSONArray profiles = root.optJSONArray("profiles");
        // The result counts the profile entries in the file, not the rows actually inserted. It is
        // 0 when the section is absent.
        return profiles == null ? 0 : profiles.length();
    }
}
