package com.lanrono.maraplayer.data;

import android.content.SharedPreferences;

import com.lanrono.maraplayer.net.Http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local broadcast suggestions from liveonsat. The page is parsed competition section by
 * competition section, so a match from one section never takes a channel from another section.
 */
public final class BroadcastApi {
    private static final String URL = System.getProperty("mara.broadcast.url", "https://www.liveonsat.com/2day.php");
    private static final long CACHE_MS = 3L * 60L * 60L * 1000L;
    private static final int MAX_CHANNELS = 3;
    private static final int MAX_BROADCASTS = 6;
    private static final String KEY_DATA = "tv_cache2";
    private static final String KEY_AT = "tv_cache2_at";
    private static final String BROWSER_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    private static final Pattern COMP_HEAD = Pattern.compile(
            "<span\\s+class\\s*=\\s*comp_head\\s*>(.*?)</span>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BLOCK = Pattern.compile(
            "class\\s*=\\s*blockfix\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern FIX_TEXT = Pattern.compile(
            "class\\s*=\\s*fix_text\\b(.*?)(?=class\\s*=\\s*notes\\b|<div\\s+class\\s*=\\s*blockfix\\b|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern F_LEFT = Pattern.compile(
            "class\\s*=\\s*fLeft\\b[^>]*>(.*?)</div>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TIMESTAMP = Pattern.compile(
            "data-timestamp\\s*=\\s*[\"']?(\\d{6,})", Pattern.CASE_INSENSITIVE);
    private static final Pattern FIXTURE_SEP = Pattern.compile("\\s+(?:v|vs\\.?|ve|-|–)\\s+",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CHAN_MARK = Pattern.compile(
            "chan_live", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAGS = Pattern.compile("<[^>]+>", Pattern.DOTALL);
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern COMBINING = Pattern.compile("\\p{M}+");
    private static final Pattern QUESTION = Pattern.compile("[?]{1,}");
    private static final Set<String> FOREIGN_TAGS = new HashSet<>();
    static {
        // Country/language tags that mark a non-Turkish stream. They lower the ranking of a
        // channel but never exclude it.
        Collections.addAll(FOREIGN_TAGS, "ar", "us", "uk", "gb", "de", "fr", "it", "es", "nl",
                "pt", "ru", "pl", "gr", "al", "rs", "hr", "me", "mk", "bg", "ro", "hu", "cz",
                "sk", "sa", "ae", "qa", "eg", "ma", "dz", "tn", "ir", "il", "in", "pk", "bd",
                "ca", "au", "nz", "br", "mx", "exyu", "arabic", "balkan");
    }

    private static final String[] TEAM_SUFFIX = {
            " football club", " futbol kulubu", " futbol kulübü", " calcio", " fc", " cf", " sc",
            " ac", " afc", " sk", " fk", " if", " bk", " cd", " ud", " sv", " vfl", " vfb",
            " tsg", " spvgg", " club", " kulubu", " kulübü"
    };
    private static final Map<String, String> TEAM_ALIAS = new HashMap<>();
    static {
        // Every entry maps known spellings of a club to one canonical spelling.
        alias("manchester united", "man utd", "man united", "manchester utd");
        alias("manchester city", "man city");
        alias("inter", "inter milan", "internazionale", "internazionale milano", "fc internazionale");
        alias("milan", "ac milan");
        alias("bayern", "bayern munich", "bayern munchen", "bayern münchen", "fc bayern");
        alias("dortmund", "borussia dortmund", "bvb");
        alias("monchengladbach", "borussia monchengladbach", "borussia mönchengladbach");
        alias("psg", "paris saint germain", "paris st germain", "paris sg");
        alias("atletico", "atletico madrid", "atletico de madrid", "club atletico de madrid");
        alias("sporting", "sporting cp", "sporting lisbon", "sporting clube de portugal");
        alias("benfica", "sl benfica");
        alias("porto", "fc porto");
        alias("basaksehir", "istanbul basaksehir", "istanbul basaksehir fk", "basaksehir fk");
        alias("young boys", "bsc young boys", "yb");
        alias("crvena zvezda", "red star belgrade", "red star");
        alias("dynamo kyiv", "dynamo kiev", "fc dynamo kyiv");
        alias("slavia prague", "slavia praha", "sk slavia prague");
        alias("sparta prague", "sparta praha", "ac sparta prague");
        alias("copenhagen", "fc copenhagen", "fc kobenhavn", "kobenhavn");
        alias("club brugge", "brugge", "club brugge kv");
        alias("union sg", "union saint gilloise", "union st gilloise");
        alias("psv", "psv eindhoven");
        alias("az", "az alkmaar");
        alias("olympiacos", "olympiakos", "olympiacos piraeus");
        alias("aek", "aek athens", "aek atina");
        alias("panathinaikos", "panathinaikos athens");
        alias("ferencvaros", "ferencvaros tc", "ferencváros");
        alias("partizan", "partizan belgrade");
        alias("legia warsaw", "legia warszawa", "legia");
        alias("lech poznan", "lech poznan");
        alias("rangers", "glasgow rangers");
        alias("celtic", "celtic glasgow");

        alias("newcastle", "newcastle united", "newcastle utd");
        alias("tottenham", "tottenham hotspur", "spurs");
        alias("wolverhampton", "wolves", "wolverhampton wanderers");
        alias("brighton", "brighton hove albion");
        alias("nottingham forest", "nottm forest", "forest");
        alias("west ham", "west ham united");
        alias("leicester", "leicester city");
        alias("leeds", "leeds united");
        alias("sheffield united", "sheff utd", "sheffield utd");
        alias("sheffield wednesday", "sheff wed");

        alias("real betis", "betis");
        alias("real sociedad", "sociedad");
        alias("athletic bilbao", "athletic club", "athletic");
        alias("valencia", "valencia cf");
        alias("villarreal", "villarreal cf");
        alias("sevilla", "sevilla fc");
        alias("espanyol", "rcd espanyol");
        alias("getafe", "getafe cf");
        alias("osasuna", "ca osasuna");
        alias("alaves", "deportivo alaves", "alavés");
        alias("mallorca", "rcd mallorca");
        alias("girona", "girona fc");
        alias("celta vigo", "celta");
        alias("rayo vallecano", "rayo");
        alias("las palmas", "ud las palmas");
        alias("leganes", "cd leganes", "leganés");
        alias("valladolid", "real valladolid");
        alias("elche", "elche cf");
        alias("levante", "levante ud");
        alias("almeria", "ud almeria", "almería");
        alias("cadiz", "cadiz cf", "cádiz");
        alias("granada", "granada cf");

        alias("inter turku", "fc inter turku");
        alias("hjk", "hjk helsinki");
        alias("galatasaray", "galatasaray sk", "galatasaray istanbul");
        alias("fenerbahce", "fenerbahçe", "fenerbahce sk");
        alias("besiktas", "beşiktaş", "besiktas jk");
        alias("trabzonspor", "trabzonspor k");
        alias("adana demirspor", "adana demir");
        alias("gaziantep", "gaziantep fk", "gaziantepspor");
        alias("kayserispor", "kayseri");
        alias("konyaspor", "konya");
        alias("antalyaspor", "antalya");
        alias("sivasspor", "sivas");
        alias("alanyaspor", "alanya");
        alias("rizespor", "rize");
        alias("kasimpasa", "kasımpaşa");
        alias("hatayspor", "hatay");
        alias("samsunspor", "samsun");
        alias("goztepe", "göztepe");
        alias("eyupspor", "eyüpspor", "eyup");
        alias("bodrum", "bodrum fk", "bodrumspor");
        alias("istanbulspor", "istanbul spor");
        alias("umraniyespor", "ümraniyespor", "umraniye");
        alias("manisa", "manisa fk", "manisaspor");
        alias("boluspor", "bolu");
        alias("erzurumspor", "erzurum");
        alias("sakaryaspor", "sakarya");
        alias("amed sport", "amedspor", "amed");
        alias("keciorengucu", "keçiörengücü", "keciorengucu");
        alias("adanaspor", "adana");
        alias("sanliurfaspor", "şanlıurfaspor", "urfa");
        alias("pendikspor", "pendik");
        alias("tuzlaspor", "tuzla");
        alias("giresunspor", "giresun");
        alias("genclerbirligi", "gençlerbirliği");
        alias("altay", "altay sk");
        alias("bandirmaspor", "bandırma");
        alias("corum", "çorum fk", "corum fk");

        alias("petrolul", "petrolul ploiesti");
        alias("rapid", "rapid bucuresti", "rapid bucharest");
        alias("fcsb", "steaua bucuresti", "steaua bucharest");
        alias("cluj", "cfr cluj");
        alias("universitatea craiova", "craiova");
        alias("sheriff", "sheriff tiraspol");
        alias("maccabi", "maccabi tel aviv");
        alias("hapoel", "hapoel tel aviv");

        alias("al ahly", "ahly");
        alias("zamalek", "zamalek sc");
        alias("esperance", "esperance tunis");
        alias("wydad", "wydad casablanca");
        alias("raja", "raja casablanca");
        alias("al hilal", "hilal");
        alias("al nassr", "nassr");
        alias("al ittihad", "ittihad");
        alias("al ahli", "ahli");
        alias("shanghai port", "shanghai sipg");
        alias("shanghai shenhua", "shenhua");
        alias("kawasaki frontale", "kawasaki");
        alias("yokohama f marinos", "yokohama marinos", "yokohama fm");
        alias("vissel kobe", "kobe");
        alias("ulsan", "ulsan hyundai");
        alias("jeonbuk", "jeonbuk hyundai motors");
        alias("pohang", "pohang steelers");
        alias("buriram", "buriram united");
        alias("bangkok united", "bangkok utd");

        alias("melbourne city", "melb city");
        alias("melbourne victory", "melb victory");
        alias("western sydney", "western sydney wanderers");
        alias("newcastle jets", "newcastle united jets", "jets");
        alias("central coast", "central coast mariners");
        alias("macarthur", "macarthur fc");
        alias("wellington", "wellington phoenix");
        alias("adelaide", "adelaide united");
        alias("perth", "perth glory");
        alias("brisbane", "brisbane roar");
        alias("sydney", "sydney fc");
        alias("auckland", "auckland fc");
    }
    private static final Set<String> CH_STOP = new HashSet<>();
    static {
        // Provider and quality clutter dropped from channel names before comparison.
        Collections.addAll(CH_STOP, "hd", "fhd", "uhd", "sd", "4k", "8k", "hevc",
                "h265", "h264", "raw", "backup", "yedek", "vip", "iptv", "canli", "live", "yayin",
                "kanal", "channel", "stream", "test");
    }
    private static final String[][] CH_ALIAS = {
            {"bein sports mena", "bein sports"}, {"bein sports arabia", "bein sports"},
            {"bein connect mena", "bein connect"}, {"supersport", "super sport"},
            {"sky sports pl", "sky sports premier league"}, {"sky sports main event", "sky sports main event"},
            {"tnt sports", "tnt sports"}, {"canal plus", "canal"}, {"canal+", "canal"},
            {"movistar plus", "movistar"}, {"dazn la liga", "dazn laliga"},
            {"eleven sports", "eleven"}, {"match tv", "match"}, {"match football", "match"},
            {"match premier", "match"}, {"sport tv", "sportv"}, {"sportv", "sportv"},
            {"trt spor yildiz", "trt spor yildiz"}, {"smart spor", "smart spor"},
            {"tivibu spor", "tivibu spor"}, {"s sport", "s sport"}, {"ssport", "s sport"},
            {"tabii spor", "tabii"}, {"exxen", "exxen"}, {"bein sports max", "bein sports max"},
            {"bein sports 1", "bein sports 1"}, {"bein sports 2", "bein sports 2"},
            {"bein sports 3", "bein sports 3"}, {"bein sports 4", "bein sports 4"},
            {"bein sports 5", "bein sports 5"}
    };
    // Separates the fields of a stored channel link.
    private static final String LINK_SEP = "\u0001";

    public static class Entry {
        public long start;
        public String league = "";
        public String home = "";
        public String away = "";
        public final List<String> channels = new ArrayList<>();

        public String title() {
            return (home.isEmpty() ? "" : home + " - ") + away;
        }
    }

    public static class Candidate {
        public String broadcast;
        public String channel;
        public String channelId;
        /** Set for links the user made; these are listed before automatic matches. */
        public boolean manual;

        public Candidate(String broadcast, String channel, String channelId) {
            this.broadcast = broadcast;
            this.channel = channel;
            this.channelId = channelId;
        }
    }

    public static class MatchTv {
        /** Suggested broadcasters joined with " · ". */
        public String broadcast = "";
        /** Local playable candidates in source order. */
        public final List<Candidate> channels = new ArrayList<>();

        public String label() {
            return channels.isEmpty() ? broadcast : channels.get(0).channel;
        }

        public String rowLabel() {
            if (!channels.isEmpty()) {
                String first = channels.get(0).channel;
                return "\u25B6 " + (channels.size() > 1 ? first + " +" + (channels.size() - 1) : first);
            }
            int cut = broadcast.indexOf(" \u00B7 ");
            String shown = cut > 0 ? broadcast.substring(0, cut) : broadcast;
            return "\u2022 " + shown;
        }

    }

    public static class Link {
        public String broadcast = "";
        public String channelId = "";
        public String channelName = "";
    }

    private static List<Entry> cache;
    private static long cacheAt;

    private BroadcastApi() {}

    private static void alias(String canonical, String... aliases) {
        TEAM_ALIAS.put(canonical, canonical);
        for (String alias : aliases) TEAM_ALIAS.put(alias, canonical);
    }

    private static Entry block(String html, String league) {
        Matcher t = TIMESTAMP.matcher(html);
        if (!t.find()) return null;
        long seconds;
        try { seconds = Long.parseLong(t.group(1)); } catch (Exception e) { return null; }

        Matcher fixMatcher = FIX_TEXT.matcher(html);
        String scope = fixMatcher.find() ? fixMatcher.group(1)
                : html.substring(0, Math.min(html.length(), t.start()));
        String fixture = "";
        Matcher m = F_LEFT.matcher(scope);
        while (m.find()) {
            String value = text(m.group(1));
            if (value.length() > fixture.length() && isFixture(value)) fixture = value;
        }
        if (fixture.isEmpty()) {
            // Fall back to the part of this block before the timestamp.
            Matcher before = F_LEFT.matcher(html.substring(0, Math.min(html.length(), t.start())));
            while (before.find()) {
                String value = text(before.group(1));
                if (value.length() > fixture.length() && isFixture(value)) fixture = value;
            }
        }
        if (fixture.isEmpty()) return null;

        String home = fixture;
        String away = "";
        Matcher fixturePair = FIXTURE_SEP.matcher(fixture);
        if (fixturePair.find()) {
            home = fixture.substring(0, fixturePair.start()).trim();
            away = fixture.substring(fixturePair.end()).trim();
        }

        Entry entry = new Entry();
        entry.start = seconds * 1000L;
        entry.league = league;
        entry.home = home;
        entry.away = away;

        Matcher channels = CHAN_MARK.matcher(html);
        Set<String> visible = new HashSet<>();
        int cursor = 0;
        while (channels.find(cursor)) {
            int close = html.indexOf("</a>", channels.start());
            if (close < 0) break;
            int open = html.lastIndexOf('>', close);
            cursor = close + 4;
            if (open < channels.start()) continue;
            String name = prettyChannel(text(html.substring(open + 1, close)));
            if (!name.isEmpty() && visible.add(name.toLowerCase(Locale.US))) {
                entry.channels.add(name);
            }
        }
        return entry;
    }

    public static synchronized List<Entry> cached() {
        if (cache == null) loadCache();
        if (cache == null) return null;
        if (System.currentTimeMillis() - cacheAt > CACHE_MS) return null;
        return cache;
    }

    public static String channelKey(String name) { return normIptv(name); }

    public static int channelScore(String name) {
        String s = name.toLowerCase(Locale.US);
        int score = 0;
        if (s.contains("fhd")) score += 8;
        else if (s.contains("4k") || s.contains("uhd")) score += 6;
        else if (s.contains("hd")) score += 4;
        if (s.contains("backup") || s.contains("yedek")) score -= 6;
        // A Turkish channel gets a bonus; a foreign country tag lowers the score.
        if (s.startsWith("tr:") || s.startsWith("tr |") || s.contains("turkish") || s.contains("turk ")) {
            score += 20;
        } else if (foreignTag(s)) {
            score -= 5;
        }
        return score;
    }

    /** Whether a lower-cased name starts with a country/language-location tag. */
    private static boolean foreignTag(String s) {
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':' || c == '|' || c == ' ' || c == '-') {
                end = i;
                break;
            }
        }
        if (end == 0) return false;
        return FOREIGN_TAGS.contains(s.substring(0, end));
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace('|', ' ').replace(',', ' ')
                .replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static String decode(String s) {
        String r = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&ndash;", "–")
                .replace("&mdash;", "—").replace("&lt;", "<").replace("&gt;", ">");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(r);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            try {
                int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
                m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(code))));
            } catch (Exception e) { m.appendReplacement(out, " "); }
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Collapses whitespace and strips a leading Turkish "tr" tag with its separators from an
     * IPTV channel name. Names without such a tag are only trimmed.
     */
    public static String displayChannel(String raw) {
        if (raw == null) return "";
        String s = SPACES.matcher(raw.trim()).replaceAll(" ");
        String lower = s.toLowerCase(Locale.US);
        if (lower.startsWith("tr:") || lower.startsWith("tr |") || lower.startsWith("tr -")
                || lower.startsWith("tr|") || lower.startsWith("tr-")) {
            int cut = 2;
            while (cut < s.length() && (s.charAt(cut) == ':' || s.charAt(cut) == '|'
                    || s.charAt(cut) == '-' || s.charAt(cut) == ' ')) cut++;
            s = s.substring(cut).trim();
        }
        return s.isEmpty() ? raw.trim() : s;
    }

    /** Network fetch and cache replacement. */
    public static List<Entry> fetch() throws IOException {
        List<Entry> values = parse(get(URL));
        if (values.isEmpty()) throw new IOException("Yay\u0131n listesi okunamad\u0131");
        saveCache(values);
        return values;
    }

    private static Entry findEntry(List<Entry> entries, SportsApi.Match match) {
        Entry best = null;
        int bestScore = 0;
        for (Entry e : entries) {
            if (Math.abs(e.start - match.start) > 3L * 60L * 60L * 1000L) continue;
            int directH = teamScore(match.home, e.home);
            int directA = teamScore(match.away, e.away);
            int crossH = teamScore(match.home, e.away);
            int crossA = teamScore(match.away, e.home);
            int direct = directH + directA;
            int cross = crossH + crossA;
            int total = Math.max(direct, cross);
            if (direct == 0 && cross == 0) continue;
            if ((directH <= 0 || directA <= 0) && (crossH <= 0 || crossA <= 0)) continue;
            if (total > bestScore) { best = e; bestScore = total; }
        }
        return bestScore >= 6 ? best : null;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection c = Http.open(url, 12000, BROWSER_UA);
        InputStream in = null;
        try {
            in = Http.stream(c);
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            byte[] bytes = out.toByteArray();
            try {
                String utf8 = new String(bytes, "UTF-8");
                if (utf8.indexOf('\uFFFD') < 0) return utf8;
                return new String(bytes, "windows-1252");
            } catch (Exception e) {
                return new String(bytes, "ISO-8859-1");
            }
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            c.disconnect();
        }
    }

    private static Map<String, Models.Item> indexChannels(List<Models.Item> channels) {
        Map<String, Models.Item> out = new HashMap<>();
        Map<String, Integer> score = new HashMap<>();
        if (channels == null) return out;
        for (Models.Item item : channels) {
            if (item == null || item.id == null || item.name == null) continue;
            String key = normIptv(item.name);
            if (key.isEmpty()) continue;
            int s = channelScore(item.name);
            Integer old = score.get(key);
            if (old == null || s > old) {
                score.put(key, s);
                out.put(key, item);
            }
        }
        return out;
    }

    private static boolean isFixture(String value) {
        if (value == null || value.length() < 5 || value.length() > 90) return false;
        return FIXTURE_SEP.matcher(value).find();
    }

    private static String joinBroadcasts(List<String> values) {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (String value : values) {
            if (value == null) continue;
            String clean = value.trim();
            if (clean.isEmpty() || out.indexOf(clean) >= 0) continue;
            if (count > 0) out.append(" \u00B7 ");
            out.append(clean);
            if (++count >= MAX_BROADCASTS) break;
        }
        return out.toString();
    }

    public static String key(SportsApi.Match match) {
        return match.start + "|" + match.home + "|" + match.away;
    }

    public static synchronized List<Entry> lastKnown() {
        if (cache == null) loadCache();
        return cache;
    }

    /**
     * Remembers that a normalized broadcaster channel name is the same channel as the selected
     * provider item. Only the provider id and name are stored.
     */
    public static void link(String broadcast, String channelId, String channelName) {
        String key = normChannel(broadcast);
        if (key.isEmpty() || channelId == null || channelId.isEmpty()) return;
        Set<String> out = new HashSet<>();
        for (String existing : Prefs.channelLinks()) {
            if (existing == null || !existing.startsWith(key + LINK_SEP)) out.add(existing);
        }
        out.add(key + LINK_SEP + channelId + LINK_SEP + (channelName == null ? "" : channelName.replace(LINK_SEP, " ")));
        Prefs.setChannelLinks(out);
    }

    public static Link linkFor(String broadcast) {
        if (broadcast == null) return null;
        String key = normChannel(broadcast);
        return key.isEmpty() ? null : links().get(key);
    }

    public static Map<String, Link> links() {
        Map<String, Link> out = new HashMap<>();
        for (String raw : Prefs.channelLinks()) {
            if (raw == null) continue;
            String[] parts = raw.split(LINK_SEP, 3);
            if (parts.length < 3 || parts[0].isEmpty() || parts[1].isEmpty()) continue;
            Link link = new Link();
            link.broadcast = parts[0];
            link.channelId = parts[1];
            link.channelName = parts[2];
            out.put(link.broadcast, link);
        }
        return out;
    }

    public static List<Entry> load() throws IOException {
        List<Entry> cached = cached();
        if (cached != null) return cached;
        return fetch();
    }

    private static void loadCache() {
        SharedPreferences sp = Prefs.sp();
        if (sp == null) return;
        String raw = sp.getString(KEY_DATA, "");
        if (raw == null || raw.isEmpty()) return;
        List<Entry> loaded = new ArrayList<>();
        for (String row : raw.split("\n")) {
            // Empty trailing fields must survive the split or no-channel matches are dropped.
            String[] p = row.split("\\|", -1);
            if (p.length < 5) continue;
            try {
                Entry e = new Entry();
                e.start = Long.parseLong(p[0]);
                e.league = p[1];
                e.home = p[2];
                e.away = p[3];
                if (!p[4].isEmpty()) {
                    for (String c : p[4].split(",")) {
                        String v = c.trim();
                        if (!v.isEmpty()) e.channels.add(v);
                    }
                }
                if (e.start > 0 && (!e.home.isEmpty() || !e.away.isEmpty())) loaded.add(e);
            } catch (Exception ignored) {}
        }
        if (!loaded.isEmpty()) {
            cache = loaded;
            cacheAt = sp.getLong(KEY_AT, 0);
        }
    }

    private static String norm(String raw, boolean dropCountryPrefix) {
        if (raw == null) return "";
        String s = tokens(deburr(raw.toLowerCase(Locale.US)));
        if (dropCountryPrefix) {
            if (s.equals("tr")) s = "";
            else if (s.startsWith("tr ")) s = s.substring(3);
        }
        for (String[] a : CH_ALIAS) if (s.contains(a[0])) s = s.replace(a[0], a[1]);
        List<String> kept = new ArrayList<>();
        for (String w : words(s)) if (!CH_STOP.contains(w)) kept.add(w);
        StringBuilder out = new StringBuilder();
        for (String w : kept) {
            if (out.length() > 0) out.append(' ');
            out.append(w);
        }
        return out.toString();
    }

    private static String normChannel(String value) { return norm(value, false); }

    private static String normIptv(String value) { return norm(value, true); }

    private static String normTeam(String name) {
        if (name == null) return "";
        String s = tokens(deburr(name.toLowerCase(Locale.US)));
        String alias = TEAM_ALIAS.get(s);
        if (alias != null) return alias;
        for (String suffix : TEAM_SUFFIX) {
            if (s.endsWith(suffix)) {
                s = s.substring(0, s.length() - suffix.length()).trim();
                break;
            }
        }
        alias = TEAM_ALIAS.get(s);
        return alias != null ? alias : s;
    }

    public static List<Entry> parse(String html) {
        List<Entry> out = new ArrayList<>();
        if (html == null || html.isEmpty()) return out;
        Matcher header = COMP_HEAD.matcher(html);
        List<int[]> headers = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        while (header.find()) {
            headers.add(new int[]{header.start(), header.end()});
            labels.add(text(header.group(1)));
        }
        for (int i = 0; i < headers.size(); i++) {
            int start = headers.get(i)[1];
            int end = i + 1 < headers.size() ? headers.get(i + 1)[0] : html.length();
            String league = labels.get(i);
            String section = html.substring(start, end);
            String[] blocks = BLOCK.split(section);
            for (int j = 1; j < blocks.length; j++) {
                Entry entry = block(blocks[j], league);
                if (entry != null) out.add(entry);
            }
        }
        return out;
    }

    private static String prettyChannel(String value) {
        return SPACES.matcher(QUESTION.matcher(value).replaceAll(" ")).replaceAll(" ").trim();
    }

    /**
     * Matches sports fixtures to broadcast entries and suggests local channels for each one,
     * keyed by {@link #key(SportsApi.Match)}.
     */
    public static Map<String, MatchTv> resolve(List<SportsApi.Match> sportsMatches,
                                               List<Models.Item> liveLocal) throws IOException {
        Map<String, MatchTv> out = new HashMap<>();
        if (sportsMatches == null || sportsMatches.isEmpty()) return out;
        List<Entry> entries = load();
        if (entries == null || entries.isEmpty()) return out;
        Map<String, Models.Item> channels = indexChannels(liveLocal);
        long now = System.currentTimeMillis();
        long latestUseful = now + 48L * 60L * 60L * 1000L;
        for (SportsApi.Match m : sportsMatches) {
            if (m.start < now - 3L * 60L * 60L * 1000L || m.start > latestUseful) continue;
            Entry e = findEntry(entries, m);
            if (e == null) continue;
            MatchTv tv = new MatchTv();
            tv.broadcast = joinBroadcasts(e.channels);
            Set<String> usedIds = new HashSet<>();
            Map<String, Link> learned = links();
            if (!learned.isEmpty()) {
                for (String broadcast : e.channels) {
                    Link link = learned.get(normChannel(broadcast));
                    if (link == null || !usedIds.add(link.channelId)) continue;
                    Candidate c = new Candidate(broadcast, link.channelName, link.channelId);
                    c.manual = true;
                    tv.channels.add(c);
                }
            }
            if (!channels.isEmpty()) for (String broadcast : e.channels) {
                String key = normChannel(broadcast);
                if (key.isEmpty()) continue;
                Models.Item item = channels.get(key);
                if (item != null && usedIds.add(item.id)) {
                    tv.channels.add(new Candidate(broadcast, item.name, item.id));
                    if (tv.channels.size() >= MAX_CHANNELS) break;
                }
            }
            out.put(key(m), tv);
        }
        return out;
    }

    private static synchronized void saveCache(List<Entry> values) {
        cache = values;
        cacheAt = System.currentTimeMillis();
        SharedPreferences sp = Prefs.sp();
        if (sp == null) return;
        StringBuilder out = new StringBuilder();
        for (Entry e : values) {
            if (out.length() > 0) out.append('\n');
            out.append(e.start).append('|').append(clean(e.league)).append('|')
                    .append(clean(e.home)).append('|').append(clean(e.away)).append('|');
            for (int i = 0; i < e.channels.size(); i++) {
                if (i > 0) out.append(',');
                out.append(clean(e.channels.get(i)));
            }
        }
        sp.edit().putString(KEY_DATA, out.toString()).putLong(KEY_AT, cacheAt).apply();
    }

    private static int teamScore(String wantedRaw, String foundRaw) {
        String wanted = normTeam(wantedRaw);
        String found = normTeam(foundRaw);
        if (wanted.isEmpty() || found.isEmpty()) return 0;
        if (wanted.equals(found)) return 5;
        List<String> wantedWords = words(wanted);
        List<String> foundWords = words(found);
        Set<String> wantedSet = new HashSet<>(wantedWords);
        Set<String> foundSet = new HashSet<>(foundWords);
        if (wantedSet.equals(foundSet)) return 5;
        if ((" " + wanted + " ").contains(" " + found + " ")
                || (" " + found + " ").contains(" " + wanted + " ")) return 4;
        int common = 0;
        for (String word : wantedSet) if (foundSet.contains(word)) common++;
        int smaller = Math.min(wantedSet.size(), foundSet.size());
        if (common >= 2 && common >= smaller) return 3;
        // A single shared word only counts when it is at least four letters long.
        if (smaller == 1 && common == 1) {
            for (String word : wantedSet) {
                if (foundSet.contains(word) && word.length() >= 4) return 3;
            }
        }
        return 0;
    }

    private static String text(String html) {
        if (html == null) return "";
        return SPACES.matcher(decode(TAGS.matcher(html).replaceAll(" ")).replace('\u00A0', ' '))
                .replaceAll(" ").trim();
    }

    public static String deburr(String value) {
        // Turkish letters are mapped directly; other non-ASCII text falls back to Unicode
        // decomposition with the combining marks removed.
        StringBuilder fast = new StringBuilder(value.length());
        boolean nonAscii = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case 'ç': ch = 'c'; break;
                case 'ğ': ch = 'g'; break;
                case 'ı': ch = 'i'; break;
                case 'ö': ch = 'o'; break;
                case 'ş': ch = 's'; break;
                case 'ü': ch = 'u'; break;
                default: break;
            }
            if (ch > 0x7F) nonAscii = true;
            fast.append(ch);
        }
        if (!nonAscii) return fast.toString();
        try {
            String decomposed = Normalizer.normalize(
                    fast.toString(),
                    Normalizer.Form.NFD);
            return COMBINING.matcher(decomposed).replaceAll("");
        } catch (Exception ignored) {}
        return fast.toString();
    }

    private static String tokens(String lowerDeburred) {
        StringBuilder out = new StringBuilder(lowerDeburred.length());
        StringBuilder token = new StringBuilder();
        int parenthesis = 0;
        int square = 0;
        for (int i = 0; i < lowerDeburred.length(); i++) {
            char ch = lowerDeburred.charAt(i);
            if (ch == '(') { parenthesis++; continue; }
            if (ch == ')') { if (parenthesis > 0) parenthesis--; continue; }
            if (ch == '[') { square++; continue; }
            if (ch == ']') { if (square > 0) square--; continue; }
            // Text inside brackets is skipped but still ends the current token.
            if (parenthesis == 0 && square == 0 && ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))) {
                token.append(ch);
            } else if (token.length() > 0) {
                if (out.length() > 0) out.append(' ');
                out.append(token);
                token.setLength(0);
            }
        }
        if (token.length() > 0) {
            if (out.length() > 0) out.append(' ');
            out.append(token);
        }
        return out.toString();
    }

    public static void unlink(String broadcast) {
        String key = normChannel(broadcast);
        if (key.isEmpty()) return;
        Set<String> out = new HashSet<>();
        for (String existing : Prefs.channelLinks()) {
            if (existing == null || !existing.startsWith(key + LINK_SEP)) out.add(existing);
        }
        Prefs.setChannelLinks(out);
    }

    private static List<String> words(String value) {
        List<String> out = new ArrayList<>();
        if (value == null || value.isEmpty()) return out;
        for (String word : value.split(" ")) if (!word.isEmpty()) out.add(word);
        return out;
    }
}
