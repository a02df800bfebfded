/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, grouped by
 * feature: appearance, playback, parental locks, last channel and recents, guide reminders, match
 * alarms, favourite teams and network options. Most methods read the static sp field, so init must
 * run first or they throw NullPointerException. Per-profile data lives under keys ending in the
 * profile id, such as "hidden_3" or "last_channel_3". Set-valued entries are always read through
 * set(), which returns a copy that callers change and write back; id and reminder lists are stored
 * as comma- or semicolon-joined strings. Category locks combine a stored locked set, an adult-name
 * heuristic with a stored exception set, and an in-memory per-session unlock set.
 */
package com.lanrono.maraplayer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class Prefs {
    /**
     * Null until init assigns it; as a static field it stays set for the rest of the process.
     */
    private static SharedPreferences sp;

    public static final int WEB_PORT = 8765;

    private Prefs() {}

    public static void init(Context c) {
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static SharedPreferences sp() {
        return sp;
    }

    // ---- appearance ----
    public static String language() {
        return sp.getString("lang", "tr");
    }

    public static boolean preview() {
        return sp.getBoolean("preview", true);
    }

    public static boolean pipOnHome() {
        return sp.getBoolean("pip_home", true);
    }

    public static boolean autoLogin() {
        return sp.getBoolean("auto_login", true);
    }

    public static boolean kidsMode() {
        return sp.getBoolean("kids_mode", false);
    }

    public static void setKidsMode(boolean v) {
        sp.edit().putBoolean("kids_mode", v).apply();
    }

    // ---- live playback ----
    public static int aspect() {
        try {
            // The value is stored as a string and parsed here; a missing or non-numeric value
            // yields 0.
            return Integer.parseInt(sp.getString("aspect", "0"));
        } catch (Exception e) {
            return 0;
        }
    }

    public static String liveFormat() {
        return sp.getString("live_format", "ts");
    }

    public static String buffer() {
        return sp.getString("buffer", "normal");
    }

    public static boolean autoNext() {
        return sp.getBoolean("auto_next", true);
    }

    public static boolean externalPlayer() {
        // Only the exact value "external" returns true; a missing value or any other value returns
        // false.
        return "external".equals(sp.getString("engine", "exo"));
    }

    // ---- parental / hidden ----
    public static boolean parentalEnabled() {
        return sp.getBoolean("parental", true);
    }

    public static void setParental(boolean v) {
        sp.edit().putBoolean("parental", v).apply();
    }

    public static boolean adultAutoLock() {
        return sp.getBoolean("adult_autolock", true);
    }

    public static void setAdultAutoLock(boolean v) {
        sp.edit().putBoolean("adult_autolock", v).apply();
    }

    public static String pin() {
        // Falls back to "0000" when no PIN has been saved, so checkPin accepts that value until
        // setPin stores another.
        return sp.getString("pin", "0000");
    }

    public static void setPin(String p) {
        sp.edit().putString("pin", p).apply();
    }

    public static boolean checkPin(String p) {
        return p != null && p.equals(pin());
    }

    // ---- kid-safety heuristics ----
    private static final Pattern ADULT = Pattern.compile(
            "(adult|xxx|porn|\\+18|18\\+|erotic|erotik|yeti[sş]kin|for adults|\\bsex)",
            Pattern.CASE_INSENSITIVE);
    /**
     * The pattern is matched with find() on the normalised text, so any substring hit counts. For
     * example, "Disney Junior HD" matches via "disney", and short words such as "toon" or "dora"
     * also match inside longer names.
     */
    private static final Pattern KIDS = Pattern.compile(
            "(cocuk|çocuk|kids?|cartoon|çizgi|cizgi|animasyon|animation|junior|baby|bebek|minika|disney|"
                    + "nickelodeon|nick jr|boomerang|cartoon network|trt cocuk|trt çocuk|"
                    + "cocuklar|çocuklar|family|aile|masal|fabrika|"
                    + "pijamaskeliler|kukuli|niloya|rafadan|pepee|ege ile gaga|elif'in|kral şakir|kral sakir|"
                    + "toon|anime|cocomelon|paw patrol|peppa|dora|sünger|spongebob|temel reis|"
                    + "tom ve jerry|looney)",
            Pattern.CASE_INSENSITIVE);

    public static boolean looksAdult(String s) {
        // The text is lowercased with Locale.US so the result does not depend on the device
        // locale; the combining dot that this leaves after a dotted capital İ is dropped. A null
        // name never counts as adult.
        return s != null && ADULT.matcher(s.toLowerCase(Locale.US).replace("\u0307", "")).find();
    }

    /**
     * Applies the same lowercasing and dot removal as looksAdult before matching the kids pattern;
     * null returns false.
     */
    public static boolean looksKids(String s) {
        return s != null && KIDS.matcher(s.toLowerCase(Locale.US).replace("\u0307", "")).find();
    }

    private static String catKey(int type, String id) {
        // Builds the category key used inside a profile's sets: type 0 and id "12" give "0:12".
        // The type prefix keeps equal ids of different content types apart.
        return type + ":" + id;
    }

    public static boolean isHidden(long profile, int type, String catId) {
        // Hidden categories are stored per profile in the set "hidden_<profile>"; a null id is
        // never hidden.
        return catId != null && set("hidden_" + profile).contains(catKey(type, catId));
    }

    public static void setHidden(long profile, int type, String catId, boolean hidden) {
        // Edits a copy from set() and then writes the whole set back.
        Set<String> s = set("hidden_" + profile);
        if (hidden) s.add(catKey(type, catId)); else s.remove(catKey(type, catId));
        sp.edit().putStringSet("hidden_" + profile, s).apply();
    }

    public static boolean isLocked(long profile, int type, String catId, String catName) {
        // With parental control off, every category is unlocked, including adult-named ones,
        // before any stored state is consulted.
        if (!parentalEnabled() || catId == null) return false;
        String key = catKey(type, catId);
        // Bu oturumda açılmış kategoriler kilitli sayılmaz.
        if (sessionUnlocked.contains(profile + "/" + key)) return false;
        return isLockedPermanent(profile, type, catId, catName);
    }

    /** Kalıcı kilit durumu: oturum içi açılımlar dahil DEĞİL. */
    public static boolean isLockedPermanent(long profile, int type, String catId, String catName) {
        if (catId == null) return false;
        String key = catKey(type, catId);
        // An explicit lock wins even if the key also sits in the unlocked exception set.
        if (set("locked_" + profile).contains(key)) return true;
        // adult auto-lock: yetişkin içerik varsayılan kilitli; kullanıcı açtıysa 'unlocked'
        if (adultAutoLock() && looksAdult(catName) && !set("unlocked_" + profile).contains(key)) {
            return true;
        }
        return false;
    }

    /** Oturum-içi açılmış kategoriler ("profil/tür:id"). */
    private static final Set<String> sessionUnlocked = new HashSet<>();

    /** Kategoriyi clearSessionUnlocks çağrılana kadar açık say. */
    public static void unlockForSession(long profile, int type, String catId) {
        // The unlock is kept only in memory and ends with the process or with clearSessionUnlocks.
        // Profile 3, type 0 and id "12" give the key "3/0:12".
        sessionUnlocked.add(profile + "/" + catKey(type, catId));
    }

    public static void clearSessionUnlocks() {
        // Drops the session unlocks of all profiles at once; stored locks are untouched.
        sessionUnlocked.clear();
    }

    /** kilit aç/kapat: PIN doğrulaması çağıran tarafta yapılmalı */
    public static void setLocked(long profile, int type, String catId, String catName, boolean locked) {
        // Keeps both sets consistent with the adult heuristic. Locking clears any exception and
        // adds an explicit lock only when auto-lock would not already lock the name. Unlocking
        // removes the explicit lock and, for an adult-looking name while auto-lock is on, records
        // an exception. An adult category locked while auto-lock is on therefore has no explicit
        // entry, and its lock follows the auto-lock setting later.
        String key = catKey(type, catId);
        Set<String> a = set("locked_" + profile);
        Set<String> u = set("unlocked_" + profile);
        if (locked) {
            u.remove(key);
            if (!adultAutoLock() || !looksAdult(catName)) a.add(key);
        } else {
            a.remove(key);
            if (adultAutoLock() && looksAdult(catName)) u.add(key);
        }
        // Both sets go through one editor, so they are applied together.
        sp.edit().putStringSet("locked_" + profile, a).putStringSet("unlocked_" + profile, u).apply();
    }

    /** Tüm profillerin locked_/unlocked_ anahtarlarını temizle. */
    public static void clearAllLocks() {
        SharedPreferences.Editor ed = sp.edit();
        // Scans every stored key because lock sets are kept per profile; hidden sets and in-memory
        // session unlocks are not affected.
        for (String k : sp.getAll().keySet()) {
            if (k.startsWith("locked_") || k.startsWith("unlocked_")) ed.remove(k);
        }
        ed.apply();
    }

    // ---- last channel resume ----
    public static String lastChannel(long profile) {
        // Returns null when nothing has been saved for the profile.
        return sp.getString("last_channel_" + profile, null);
    }

    public static String lastChannelName(long profile) {
        return sp.getString("last_channel_name_" + profile, null);
    }

    public static void setLastChannel(long profile, String id) {
        setLastChannel(profile, id, null);
    }

    /** id + ad birlikte; ad boşsa yalnız id yazılır. */
    public static void setLastChannel(long profile, String id, String name) {
        SharedPreferences.Editor ed = sp.edit().putString("last_channel_" + profile, id);
        // An empty or null name skips the write, so the previously stored name stays and may
        // belong to an earlier channel.
        if (name != null && !name.isEmpty()) ed.putString("last_channel_name_" + profile, name);
        ed.apply();
    }

    public static String lastLiveCategory(long profile) {
        return sp.getString("last_live_cat_" + profile, null);
    }

    public static void setLastLiveCategory(long profile, String catId) {
        sp.edit().putString("last_live_cat_" + profile, catId).apply();
    }

    public static long lastProfile() {
        // -1 means no profile has been saved yet.
        return sp.getLong("last_profile", -1);
    }

    public static void setLastProfile(long id) {
        sp.edit().putLong("last_profile", id).apply();
    }

    // ---- recents ----
    public static String recentChannels(long profile) {
        return sp.getString("recent_channels_" + profile, "");
    }

    public static void addRecentChannel(long profile, String id) {
        // Null or empty ids are ignored, so the list never gains a blank entry.
        if (id == null || id.isEmpty()) return;
        String cur = sp.getString("recent_channels_" + profile, "");
        StringBuilder sb = new StringBuilder();
        // Rebuilds the list without the id and without empty pieces, then puts the id in front.
        // Current "5,7,9" with id "7" gives "7,5,9"; an empty current list gives just "7".
        for (String s : cur.split(",")) {
            if (s.equals(id) || s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        sp.edit().putString("recent_channels_" + profile, sb.length() > 0 ? id + "," + sb : id).apply();
    }

    // ---- EPG reminders ----
    public static String reminderKey(long profile, String streamId, long start) {
        // Stores one boolean key per programme: profile 3, stream "101" and start 500 give
        // "epg_rem_3_101_500".
        return "epg_rem_" + profile + "_" + streamId + "_" + start;
    }

    public static boolean hasReminder(long profile, String streamId, long start) {
        return sp.getBoolean(reminderKey(profile, streamId, start), false);
    }

    public static void setReminder(long profile, String streamId, long start, boolean on) {
        sp.edit().putBoolean(reminderKey(profile, streamId, start), on).apply();
    }

    /** alarm listesi: profil başına ';' ile ayrılmış "streamId_start_stop" girdileri */
    public static void addReminderList(long profile, String streamId, long start, long stop) {
        // Appends without checking for an existing entry, so adding the same programme twice
        // stores it twice until removeReminderList drops both.
        String cur = sp.getString("epg_rem_list_" + profile, "");
        StringBuilder sb = new StringBuilder(cur);
        if (sb.length() > 0) sb.append(';');
        sb.append(streamId).append('_').append(start).append('_').append(stop);
        sp.edit().putString("epg_rem_list_" + profile, sb.toString()).apply();
    }

    public static void removeReminderList(long profile, String streamId, long start) {
        String cur = sp.getString("epg_rem_list_" + profile, "");
        if (cur.isEmpty()) return;
        // Matches on stream id and start only, so every entry for that programme is dropped
        // whatever its stop value; an emptied list is written as "".
        String prefix = streamId + "_" + start + "_";
        StringBuilder sb = new StringBuilder();
        for (String e : cur.split(";")) {
            if (e.startsWith(prefix)) continue;
            if (sb.length() > 0) sb.append(';');
            sb.append(e);
        }
        sp.edit().putString("epg_rem_list_" + profile, sb.toString()).apply();
    }

    public static List<long[]> reminders(long profile) {
        // returns {streamIdIgnored(0), start, stop}
        List<long[]> out = new ArrayList<>();
        String cur = sp.getString("epg_rem_list_" + profile, "");
        if (cur.isEmpty()) return out;
        for (String e : cur.split(";")) {
            // An entry must split into exactly three parts on '_', so a stream id containing '_'
            // causes its entry to be skipped, as do non-numeric times. The stream id is not
            // returned; slot 0 is always 0.
            String[] p = e.split("_");
            if (p.length != 3) continue;
            try {
                out.add(new long[]{0, Long.parseLong(p[1]), Long.parseLong(p[2])});
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public static long epgOffsetSec() {
        try {
            // The stored value is in hours and is returned in seconds: "3" gives 10800 and "-2"
            // gives -7200. A non-integer value gives 0.
            return Long.parseLong(sp.getString("epg_offset", "0")) * 3600L;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static boolean xmltvAuto() {
        return sp.getBoolean("xmltv_auto", false);
    }

    public static long xmltvLast(long profile) {
        // Returns 0 when nothing has been saved for the profile.
        return sp.getLong("xmltv_last_" + profile, 0);
    }

    public static void setXmltvLast(long profile, long ts) {
        sp.edit().putLong("xmltv_last_" + profile, ts).apply();
    }

    /** "xmltv" => XMLTV-only; "auto"/diğerleri => normal */
    public static boolean epgXmltvOnly() {
        // Only the exact value "xmltv" returns true.
        return "xmltv".equals(sp.getString("epg_source", "auto"));
    }

    public static Set<String> channelLinks() {
        return set("bc_channel_links");
    }

    public static void setChannelLinks(Set<String> links) {
        // Stores a new set copied from the argument rather than the caller's own set; null stores
        // an empty set.
        sp.edit().putStringSet("bc_channel_links", links == null ? new HashSet<>() : new HashSet<>(links)).apply();
    }

    // ---- match reminders ----
    public static Set<String> matchReminders() {
        return set("match_reminders");
    }

    public static void setMatchReminders(Set<String> rk) {
        sp.edit().putStringSet("match_reminders", rk == null ? new HashSet<>() : new HashSet<>(rk)).apply();
    }

    /** Maç başlangıç hatırlatması; null değerler boş dize olarak yazılır. */
    public static void setMatchAlarm(long startMs, long pid, String rk, String title, String chanId, String chanName) {
        // Only one match alarm is kept. A new call overwrites all six values in one editor, so
        // they are applied together.
        sp.edit().putLong("match_alarm_at", startMs).putLong("match_alarm_pid", pid)
                .putString("match_alarm_key", rk == null ? "" : rk)
                .putString("match_alarm_title", title == null ? "" : title)
                .putString("match_alarm_channel", chanId == null ? "" : chanId)
                .putString("match_alarm_channel_name", chanName == null ? "" : chanName)
                .apply();
    }

    public static long matchAlarmAt() {
        return sp.getLong("match_alarm_at", 0);
    }

    public static long matchAlarmProfile() {
        // Returns -1 when no alarm has been stored.
        return sp.getLong("match_alarm_pid", -1);
    }

    public static String matchAlarmKey() {
        return sp.getString("match_alarm_key", "");
    }

    public static String matchAlarmTitle() {
        return sp.getString("match_alarm_title", "");
    }

    public static String matchAlarmChannel() {
        return sp.getString("match_alarm_channel", "");
    }

    public static String matchAlarmChannelName() {
        return sp.getString("match_alarm_channel_name", "");
    }

    public static void clearMatchAlarm() {
        sp.edit().remove("match_alarm_at").remove("match_alarm_pid").remove("match_alarm_key")
                .remove("match_alarm_title").remove("match_alarm_channel").remove("match_alarm_channel_name")
                .apply();
    }

    public static Set<String> favoriteTeams() {
        return set("fav_teams");
    }

    /** Maç otomatik hatırlatması tercihi (öntanımlı açık). */
    public static boolean autoTeamReminders() {
        return sp.getBoolean("auto_team_remind", true);
    }

    public static void setAutoTeamReminders(boolean on) {
        sp.edit().putBoolean("auto_team_remind", on).apply();
    }

    /** Takımı favorilere ekler/çıkarır; eklendiyse true döner. */
    public static boolean toggleFavoriteTeam(String team) {
        // Null or empty names are rejected and return false, the same result as a removal.
        if (team == null || team.isEmpty()) return false;
        Set<String> s = favoriteTeams();
        boolean added;
        // Toggles on membership, so calling twice with the same team first adds it and then
        // removes it.
        if (s.contains(team)) { s.remove(team); added = false; } else { s.add(team); added = true; }
        sp.edit().putStringSet("fav_teams", s).apply();
        return added;
    }

    public static boolean isFavoriteTeam(String team) {
        return team != null && !team.isEmpty() && favoriteTeams().contains(team);
    }

    // ---- recording prefs ----
    public static String recStorage() {
        return sp.getString("rec_storage", "auto");
    }

    // ---- network / diagnostics ----
    /** Takma ad ("vlc", "kodi", "chrome", "smarters", "tivimate", "exoplayer", "default") veya tam UA dizesi. */
    public static String userAgent() {
        String v = sp.getString("user_agent", "default");
        // A stored null becomes empty, and surrounding spaces are dropped before matching.
        v = v == null ? "" : v.trim();
        // Tam UA dizesi aynen kullanılır; boş veya bilinmeyen takma ad varsayılana düşer.
        if (v.isEmpty()) return "MaraIPTV/2.0 (Linux; Android)";
        // Any space, '/' or '(' marks a full user-agent string, which is returned unchanged.
        // Otherwise the value must equal one of the lower-case aliases exactly, so "VLC" is not
        // recognised and falls to the default.
        if (v.indexOf(' ') >= 0 || v.indexOf('/') >= 0 || v.indexOf('(') >= 0) return v; // tam dize
        if ("vlc".equals(v)) return "VLC/3.0.20 LibVLC/3.0.20";
        if ("kodi".equals(v)) return "Kodi/20.5 (Linux; Android 11) Android/11.0.0 Sys_CPU/armv7l App_Bitness/32";
        if ("chrome".equals(v)) return "Mozilla/5.0 (Linux; Android 11; SmartTV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
        if ("smarters".equals(v)) return "IPTVSmarters/1.0.0 (Linux; Android 9) ExoPlayerLib/2.13.2";
        if ("tivimate".equals(v)) return "TiviMate/4.7.0 (Linux; Android 9)";
        if ("exoplayer".equals(v)) return "ExoPlayerLib/2.19.1";
        return "MaraIPTV/2.0 (Linux; Android)"; // "default" ve bilinmeyen değerler
    }

    public static boolean trustAllCerts() {
        return sp.getBoolean("trust_all", false);
    }

    // ---- web panel ----
    public static boolean webPanel() {
        return sp.getBoolean("web_panel", true);
    }

    // ---- helpers ----
    private static Set<String> set(String k) {
        // Returns a copy because the set returned by getStringSet must not be modified; callers
        // edit the copy and store it again with putStringSet.
        return new HashSet<>(sp.getStringSet(k, new HashSet<>()));
    }
}
