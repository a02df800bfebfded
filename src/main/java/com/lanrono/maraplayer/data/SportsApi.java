/*
 * Builds a list of upcoming and in-progress football matches for a fixed set of leagues from a
 * JSON scoreboard, making one request per calendar day. fetch runs one dayMatches task per day on
 * a thread pool, merges the days, drops duplicates, sorts by start time and passes the result to
 * saveCache. saveCache keeps the list in memory and writes it to SharedPreferences as
 * pipe-separated lines. cached returns that list while it is younger than CACHE_MS, reloading it
 * from preferences when memory is empty, and favoriteMatchToday picks one of today's matches from
 * it. A failed day is skipped; fetch throws only when every day fails.
 */
package com.lanrono.maraplayer.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.lanrono.maraplayer.net.Http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ESPN scoreboard verisinden seçili liglerin yaklaşan ve canlı futbol maçları.
 * Bitmiş maçlar elenir; liste önbelleğe alınır.
 */
public final class SportsApi {
    private SportsApi() {}

    /**
     * The system property "mara.sports.base" can replace the base URL; dayMatches appends the
     * scoreboard path to it.
     */
    private static final String BASE =
            System.getProperty("mara.sports.base", "https://site.api.espn.com/apis/site/v2/sports/soccer/");

    /**
     * Each row holds an id as it appears after "~l:" in an event uid, a display name and a logo
     * URL.
     */
    private static final String[][] LEAGUES = {
            { "3946", "Süper Lig",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/18.png" },
            { "775",  "Şampiyonlar Ligi",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/2.png" },
            { "776",  "Avrupa Ligi",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/2310.png" },
            { "700",  "Premier League",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/23.png" },
            { "740",  "La Liga",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/15.png" },
            { "730",  "Serie A",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/12.png" },
            { "720",  "Bundesliga",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/10.png" },
            { "710",  "Ligue 1",
              "https://a.espncdn.com/i/leaguelogos/soccer/500/9.png" },
    };

    /**
     * LEAGUE_NAMES maps id to name, while LEAGUE_LOGOS maps name to logo, so a logo is found from
     * a Match's league name.
     */
    private static final Map<String, String> LEAGUE_NAMES = new HashMap<>();
    private static final Map<String, String> LEAGUE_LOGOS = new HashMap<>();
    static {
        for (String[] l : LEAGUES) { LEAGUE_NAMES.put(l[0], l[1]); LEAGUE_LOGOS.put(l[1], l[2]); }
    }

    /** Bundan eski başlangıçlı maçlar artık yaklaşan/canlı sayılmaz. */
    private static final long LIVE_GRACE_MS = 3L * 3600 * 1000;
    /** Önbellek ömrü. */
    private static final long CACHE_MS = 3L * 3600 * 1000;

    /**
     * Preference keys for the serialized list and the time it was saved, in milliseconds.
     */
    private static final String KEY_DATA = "sports_cache";
    private static final String KEY_AT   = "sports_cache_at";

    /**
     * Fields default to empty strings, so a team or logo missing from the data is "" rather than
     * null.
     */
    public static class Match {
        public String league = "";
        public String leagueLogo = "";
        public String home = "";
        public String away = "";
        public String homeLogo = "";
        public String awayLogo = "";
        /** ms, UTC. */
        public long start;
        /** "pre" | "in" | "post". */
        public String status = "";
        /** Takım skorları "-" ile birleşik; yoksa boş. */
        public String score = "";

        public boolean live() { return "in".equals(status); }
    }

    /** Önbellekteki listeyi döner; yoksa ya da eskimişse null. */
    public static synchronized List<Match> cached() {
        // Memory is empty after a restart, so the list is read back from preferences once. cacheAt
        // comes from the saved time, so the age check still counts from the original fetch.
        if (cache == null) loadCache();
        if (cache == null) return null;
        if (System.currentTimeMillis() - cacheAt > CACHE_MS) return null;
        return cache;
    }

    /**
     * Days start at local midnight today, and at least one is requested. Example: days 3 asks for
     * today, tomorrow and the day after, each formatted as yyyyMMdd in the device time zone.
     */
    public static List<Match> fetch(final int days) {
        final ArrayList<Callable<List<Match>>> tasks = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int i = 0; i < Math.max(1, days); i++) {
            final String date = df.format(cal.getTime());
            tasks.add(new Callable<List<Match>>() {
                public List<Match> call() { return dayMatches(date); }
            });
            cal.add(Calendar.DATE, 1);
        }
        // Up to four days are requested at once; shutdownNow in finally stops the pool even if
        // collecting results throws.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Match> merged = new ArrayList<>();
        int okDays = 0;
        IOException lastError = null;
        try {
            ArrayList<Future<List<Match>>> futures = new ArrayList<>();
            for (Callable<List<Match>> t : tasks)
                futures.add(pool.submit(t));
            // Futures are read in submission order, so merged lists matches day by day.
            for (Future<List<Match>> f : futures) {
                try {
                    List<Match> day = f.get();
                    // dayMatches returns null for a day it could not fetch or read, and an empty
                    // list for a day without matches, which still counts. okDays stays 0 only if
                    // every day failed.
                    if (day != null) { merged.addAll(day); okDays++; }
                } catch (Exception e) {
                    // Any exception from a task is kept as an IOException with its message, or
                    // with its toString when there is no message; only the last one is thrown.
                    String msg = e.getMessage();
                    lastError = new IOException(msg == null ? e.toString() : msg);
                }
            }
        } finally {
            pool.shutdownNow();
        }
        // Passed through sneakyThrow, so a checked IOException leaves a method that declares none.
        if (okDays == 0) {
            throw sneakyThrow(lastError != null ? lastError
                    : new IOException("Spor verisi alınamadı"));
        }
        // başlangıç ve takımlara göre tekilleştir
        LinkedHashMap<String, Match> uniq = new LinkedHashMap<>();
        // A match with the same start and teams reported on two days is kept once, as the first
        // copy seen.
        for (Match m : merged) {
            String key = m.start + "|" + m.home + "|" + m.away;
            if (!uniq.containsKey(key)) uniq.put(key, m);
        }
        List<Match> out = new ArrayList<>(uniq.values());
        // Ascending start time; the sort is stable, so matches with equal starts keep their merged
        // order.
        Collections.sort(out, new Comparator<Match>() {
            public int compare(Match a, Match b) {
                return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
            }
        });
        // Only a fetch with at least one successful day reaches the cache.
        saveCache(out);
        return out;
    }

    /**
     * Returns null when the request or the JSON parse fails, and an empty list for a day with no
     * events, so fetch can tell a failed day from an empty one.
     */
    private static List<Match> dayMatches(String date) {
        ArrayList<Match> out = new ArrayList<>();
        String json;
        try {
            // günün tüm ligleri tek istekte
            json = get(BASE + "all/scoreboard?dates=" + date);
        } catch (Exception e) {
            // bir gün düşerse diğerleri yine gelsin
            Log.d("MaraSports", "gun alinamadi " + date + ": " + e);
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            JSONArray events = root.optJSONArray("events");
            if (events == null) return out;

            long now = System.currentTimeMillis();
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.optJSONObject(i);
                if (ev == null) continue;

                // maçın ligi uid'den
                String uid = ev.optString("uid", "");
                // Events from leagues not in LEAGUES are skipped here.
                String lid = leagueId(uid);
                String league = LEAGUE_NAMES.get(lid);
                if (league == null) continue; // önemsediğimiz ligler

                Match m = new Match();
                m.league = league;
                m.leagueLogo = LEAGUE_LOGOS.containsKey(league)
                        ? LEAGUE_LOGOS.get(league) : "";

                m.start = parseIso(ev.optString("date", ""));
                // parseIso gives 0 for a missing or unreadable date, so such events are skipped.
                if (m.start <= 0) continue;

                // Status comes from status.type.state and is "" when absent, which the next check
                // rejects.
                m.status = state(ev);
                // yalnızca başlamamış ve canlı maçlar
                if (!"pre".equals(m.status) && !"in".equals(m.status)) continue;
                // çok önce başlamış maçları at
                if (m.start < now - LIVE_GRACE_MS) continue;

                // Only the first competition of an event is read.
                JSONArray comps = ev.optJSONArray("competitions");
                if (comps == null || comps.length() == 0) continue;
                JSONObject comp = comps.optJSONObject(0);
                JSONArray teams = comp == null ? null : comp.optJSONArray("competitors");
                if (teams == null) continue;
                // Each competitor fills home or away by its homeAway field; anything other than
                // "home" counts as away.
                for (int k = 0; k < teams.length(); k++) {
                    JSONObject c = teams.optJSONObject(k);
                    if (c == null) continue;
                    JSONObject tm = c.optJSONObject("team");
                    String name = tm == null ? "" : tm.optString("displayName", "");
                    String logo = tm == null ? "" : tm.optString("logo", "");
                    if ("home".equals(c.optString("homeAway"))) {
                        m.home = name; m.homeLogo = logo;
                    } else {
                        m.away = name; m.awayLogo = logo;
                    }
                    String sc = c.optString("score", "");
                    if (!sc.isEmpty()) {
                        // Scores join in competitor order, not home first. Example: scores "2"
                        // then "1" give "2-1".
                        m.score = m.score.isEmpty() ? sc : (m.score + "-" + sc);
                    }
                }
                // An event whose competitors all lack names is dropped.
                if (!m.home.isEmpty() || !m.away.isEmpty()) out.add(m);
            }
        } catch (Exception e) {
            Log.d("MaraSports", "gun alinamadi " + date + ": " + e);
            return null;
        }
        return out;
    }

    /** Bugün favori takımlardan birinin maçı; canlı varsa o, yoksa en erken başlayan. */
    public static Match favoriteMatchToday(Set<String> teams) {
        // Returns null when there are no teams or when cached() has no list or a stale one; it
        // never fetches.
        if (teams == null || teams.isEmpty()) return null;
        List<Match> list = cached();
        if (list == null || list.isEmpty()) return null;
        // Today is the local day from midnight up to the next midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long dayStart = cal.getTimeInMillis();
        cal.add(Calendar.DATE, 1);
        long dayEnd = cal.getTimeInMillis();
        long now = System.currentTimeMillis();

        Match best = null;
        for (Match m : list) {
            // Team names must match displayName exactly.
            if (!teams.contains(m.home) && !teams.contains(m.away)) continue;
            if (m.start < dayStart || m.start >= dayEnd) continue;
            // canlı değilse ve çok önce başlamışsa atla
            if (!m.live() && m.start < now - LIVE_GRACE_MS) continue;
            // A live match beats a non-live one; among matches of equal liveness the earlier start
            // wins. Example: a live match at 19:00 is chosen over a pre-match one at 15:00.
            if (best == null) { best = m; continue; }
            // canlı olan öne geçer; aksi halde erken başlayan
            if (m.live() && !best.live()) { best = m; continue; }
            if (m.live() == best.live() && m.start < best.start) best = m;
        }
        return best;
    }

    /** uid içindeki "~l:" sonrasındaki lig kimliği. */
    private static String leagueId(String uid) {
        // Example: "a~l:700~b" gives "700"; with no later '~' the rest of the string is taken, and
        // without "~l:" the result is "" and matches no league.
        int k = uid.indexOf("~l:");
        if (k < 0) return "";
        int s = k + 3;
        int e = uid.indexOf('~', s);
        return e < 0 ? uid.substring(s) : uid.substring(s, e);
    }

    private static String state(JSONObject ev) {
        JSONObject status = ev.optJSONObject("status");
        JSONObject type = status == null ? null : status.optJSONObject("type");
        return type == null ? "" : type.optString("state", "");
    }

    private static long parseIso(String s) {
        // Sixteen characters is the length of a date plus hours and minutes, the shortest text
        // either pattern can match.
        if (s == null || s.length() < 16) return 0;
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
        };
        // The minutes-only pattern is tried first; if it fails, the pattern with seconds is tried.
        // Both read the time as UTC.
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = f.parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Written only by saveCache and loadCache, both reached under the class lock.
     */
    private static List<Match> cache;
    private static long cacheAt;

    private static synchronized void saveCache(List<Match> out) {
        cache = out;
        cacheAt = System.currentTimeMillis();
        // The memory copy is set before this check, so a missing preferences store still leaves
        // the list usable until restart.
        SharedPreferences sp = Prefs.sp();
        if (sp == null) return;
        StringBuilder sb = new StringBuilder();
        for (Match m : out) {
            if (sb.length() > 0) sb.append('\n');
            // Nine fields per line in a fixed order that loadCache reads by position; clean
            // removes separators from the values so the fields stay aligned.
            sb.append(m.start).append('|')
                    .append(clean(m.league)).append('|')
                    .append(clean(m.home)).append('|')
                    .append(clean(m.away)).append('|')
                    .append(clean(m.homeLogo)).append('|')
                    .append(clean(m.awayLogo)).append('|')
                    .append(clean(m.status)).append('|')
                    .append(clean(m.score)).append('|')
                    .append(clean(m.leagueLogo));
        }
        sp.edit().putString(KEY_DATA, sb.toString())
                .putLong(KEY_AT, cacheAt).apply();
    }

    private static void loadCache() {
        SharedPreferences sp = Prefs.sp();
        if (sp == null) return;
        String data = sp.getString(KEY_DATA, "");
        if (data == null || data.isEmpty()) return;
        ArrayList<Match> out = new ArrayList<>();
        for (String line : data.split("\n")) {
            // The limit -1 keeps trailing empty fields, so a line with an empty score or logo
            // still has all nine parts.
            String[] p = line.split("\\|", -1);
            // Score and league logo are optional, so lines with seven or eight fields still load.
            if (p.length < 7) continue; // eksik kayıt bozuk — at
            try {
                Match m = new Match();
                m.start = Long.parseLong(p[0]);
                m.league = p[1];
                m.home = p[2];
                m.away = p[3];
                m.homeLogo = p[4];
                m.awayLogo = p[5];
                m.status = p[6];
                // A line whose start is not a number throws and is skipped alone.
                m.score = p.length > 7 ? p[7] : "";
                m.leagueLogo = p.length > 8 ? p[8] : "";
                // amblem yoksa bilinen ligden tamamla
                if (m.leagueLogo.isEmpty()) {
                    String known = LEAGUE_LOGOS.get(m.league);
                    if (known != null) m.leagueLogo = known;
                }
                out.add(m);
            } catch (Exception ignored) {}
        }
        // If no line could be read, cache stays null and cached() returns null.
        if (!out.isEmpty()) {
            cache = out;
            cacheAt = sp.getLong(KEY_AT, 0);
        }
    }

    /**
     * Replaces '|' and line breaks with spaces, so one value cannot split a line or a field.
     */
    private static String clean(String s) {
        return s == null ? "" : s.replace('|', ' ').replace('\n', ' ');
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; the stream is closed and the
     * connection dropped even on failure.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection c = Http.open(url, 8000);
        InputStream in = null;
        try {
            in = Http.stream(c);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(16 * 1024);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            c.disconnect();
        }
    }

    /** Kontrollü istisnayı imzada bildirmeden fırlatır. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception is thrown as is. Callers of fetch
        // cannot write catch (IOException) for it and must catch Exception to handle it.
        throw (T) thrown;
    }
}
