/*
 * Provides a channel and video catalogue from a single M3U playlist fetched from the profile's
 * URL. The first call that needs data downloads and parses the whole playlist into two item lists,
 * a category map per type, and a map from item id to stream URL. Later calls reuse these, because
 * the loaded flag stays set. Each entry gets a sequential id, and the URL methods look that id up
 * and ignore their other arguments. Guide data is read from the XmlTv cache for the profile id.
 */
package com.lanrono.maraplayer.data;

import com.lanrono.maraplayer.net.Http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// M3U çalma listesi kaynağı; Source arayüzünü uygular
public class M3uSource implements Source {

    /**
     * Matches key="value" pairs such as tvg-logo="...". A value cannot contain a double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9_-]+)=\"([^\"]*)\"");

    private final Models.Profile profile;
    private final List<Models.Item> live = new ArrayList<>();
    private final List<Models.Item> movies = new ArrayList<>();
    /**
     * Maps each item id (the entry's sequence number) to its raw URL line.
     */
    private final Map<String, String> urls = new HashMap<>();
    /**
     * Maps each type to its categories, from category id to display name. LinkedHashMap keeps them
     * in the order first seen in the playlist.
     */
    private final Map<Integer, Map<String, String>> groups = new HashMap<>();
    private String urlTvg = "";
    private boolean loaded;

    public M3uSource(Models.Profile profile) {
        this.profile = profile;
    }

    /**
     * Unlike the null check in Db, this one also trims whitespace.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }

    private static Map<String, String> attrs(String line) {
        Map<String, String> out = new HashMap<>();
        Matcher m = ATTR.matcher(line);
        while (m.find()) out.put(m.group(1).toLowerCase(), m.group(2));
        return out;
    }

    private static String fullUrl(String u) {
        if (u == null) u = "";
        u = u.trim();
        if (!u.isEmpty() && !u.startsWith("http://") && !u.startsWith("https://") && !u.startsWith("file:")) {
            u = "http://" + u;
        }
        return u;
    }

    /**
     * The flag is checked under the same lock that parseStream holds, so concurrent callers parse
     * the playlist only once.
     */
    private synchronized void ensureLoaded() throws IOException {
        if (loaded) return;
        parseStream(Http.getStream(fullUrl(profile.url)));
    }

    private synchronized void parseStream(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"), 65536);
        try {
            // Fresh group maps and cleared lists mean a reparse starts from an empty state.
            groups.put(Models.LIVE, new LinkedHashMap<String, String>());
            groups.put(Models.MOVIE, new LinkedHashMap<String, String>());
            live.clear();
            movies.clear();
            urls.clear();

            String curName = null, curIcon = "", curEpg = "", curGroup = "";
            int curChno = 0, lineNo = 0;
            boolean first = true;
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (first) {
                    first = false;
                    // The byte-order mark is stripped only from the first line, where it can
                    // appear.
                    if (line.startsWith("\ufeff")) line = line.substring(1);
                    if (line.startsWith("#EXTM3U")) {
                        Map<String, String> a = attrs(line);
                        String tvg = a.get("url-tvg");
                        if (tvg == null) tvg = a.get("x-tvg-url");
                        // Only the first entry of a comma-separated guide list is kept. For
                        // example, "a.xml,b.xml" gives "a.xml".
                        if (tvg != null) urlTvg = tvg.split(",")[0].trim();
                        continue;
                    }
                }
                if (line.isEmpty()) continue;
                if (line.startsWith("#EXTINF")) {
                    Map<String, String> a = attrs(line);
                    // The display name is the text after the last comma. If that is empty,
                    // tvg-name is used instead.
                    int i = line.lastIndexOf(',');
                    curName = i >= 0 ? line.substring(i + 1).trim() : "";
                    if (curName.isEmpty() && a.get("tvg-name") != null) curName = a.get("tvg-name");
                    curIcon = nz(a.get("tvg-logo"));
                    curEpg = nz(a.get("tvg-id"));
                    curGroup = nz(a.get("group-title"));
                    curChno = XtreamApi.toInt(a.get("tvg-chno"));
                } else if (line.startsWith("#EXTGRP:")) {
                    // The group from group-title is set when #EXTINF is read, so an #EXTGRP line
                    // after it overrides that group.
                    curGroup = line.substring(8).trim();
                } else if (line.startsWith("#")) {
                    continue;
                } else if (curName != null) {
                    lineNo++;
                    String lower = line.toLowerCase();
                    // Paths containing /movie/ or /series/ become videos; everything else is live.
                    int type = (lower.contains("/movie/") || lower.contains("/series/")) ? Models.MOVIE : Models.LIVE;
                    String group = curGroup;
                    if (group.isEmpty()) group = type == Models.LIVE ? "Diğer" : "Filmler";

                    Models.Item it = new Models.Item();
                    it.type = type;
                    it.id = String.valueOf(lineNo);
                    it.name = curName.isEmpty() ? "Kanal " + lineNo : curName;
                    it.icon = curIcon;
                    it.epgId = curEpg;
                    // Uses tvg-chno when it is positive. Otherwise a live item gets its 1-based
                    // position in the live list and a video gets 0.
                    int no = curChno > 0 ? curChno : (type == Models.LIVE ? live.size() + 1 : 0);
                    it.num = no;
                    // The type prefix keeps a group such as "News" distinct between live and video
                    // categories.
                    it.categoryId = type + "_" + group;
                    int dot = lower.lastIndexOf('.');
                    if (dot > lower.lastIndexOf('/')) it.ext = lower.substring(dot + 1);

                    groups.get(type).put(it.categoryId, group);
                    urls.put(it.id, line);
                    if (type == Models.LIVE) live.add(it);
                    else movies.add(it);

                    // The per-entry state is reset, so the next URL needs its own #EXTINF.
                    curName = null;
                    curIcon = curEpg = curGroup = "";
                    curChno = 0;
                }
            }
        } finally {
            br.close();
        }
        // The flag is set only after the stream has been read without an exception, so a failed
        // parse is attempted again on the next call.
        loaded = true;
    }

    private Models.Account validAccount() throws IOException {
        // An empty catalogue is reported as an error, not as a working account.
        if (live.isEmpty() && movies.isEmpty()) {
            throw new IOException("Çalma listesi boş veya geçersiz");
        }
        Models.Account a = new Models.Account();
        a.status = "M3U (" + live.size() + " kanal, " + movies.size() + " video)";
        return a;
    }

    @Override
    public Models.Account login() throws IOException {
        ensureLoaded();
        return validAccount();
    }

    @Override
    public synchronized Models.Account loginFast() throws IOException {
        if (loaded) return validAccount();
        // Same parse as login but fetched with Http.getStreamFast. Both share the loaded flag, so
        // whichever call loads first serves the other.
        parseStream(Http.getStreamFast(fullUrl(profile.url)));
        return validAccount();
    }

    @Override
    public List<Models.Category> categories(int type) throws IOException {
        ensureLoaded();
        List<Models.Category> out = new ArrayList<>();
        Map<String, String> g = groups.get(type);
        // Types other than live and movie have no map and get an empty list.
        if (g == null) return out;
        for (Map.Entry<String, String> e : g.entrySet()) {
            out.add(new Models.Category(e.getKey(), e.getValue(), type));
        }
        return out;
    }

    @Override
    public List<Models.Item> items(int type, String categoryId) throws IOException {
        ensureLoaded();
        List<Models.Item> src = type == Models.LIVE ? live : (type == Models.MOVIE ? movies : new ArrayList<Models.Item>());
        // A null category returns a copy of every item of that type.
        if (categoryId == null) return new ArrayList<>(src);
        List<Models.Item> out = new ArrayList<>();
        for (Models.Item it : src) {
            if (categoryId.equals(it.categoryId)) out.add(it);
        }
        return out;
    }

    private String url(String id) {
        String u = urls.get(id);
        return u == null ? "" : u;
    }

    @Override
    public String liveUrl(String streamId, String ext) { return url(streamId); }

    @Override
    public String movieUrl(String id, String ext) { return url(id); }

    @Override
    public String episodeUrl(String id, String ext) { return url(id); }

    /**
     * Catch-up returns the same URL as live playback for the stream.
     */
    @Override
    public String catchupUrl(String streamId, String start, int m, String f) { return url(streamId); }

    @Override
    public String defaultXmltvUrl() { return urlTvg; }

    @Override
    public List<Models.Epg> shortEpg(String streamId, String epgId, int limit) {
        // Reads the guide cached for this profile by tvg-id; streamId is not used.
        return XmlTv.shortEpg(profile.id, epgId, limit);
    }

    @Override
    public List<Models.Epg> fullEpg(String streamId, String epgId) {
        return XmlTv.fullEpg(profile.id, epgId);
    }

    @Override
    public Models.VodInfo vodInfo(String vodId) {
        Models.VodInfo info = new Models.VodInfo();
        // Scans the movies list without loading it first, so before a load it returns an empty
        // info object.
        for (Models.Item it : movies) {
            if (it.id.equals(vodId)) {
                info.name = it.name;
                info.image = it.icon;
                info.ext = it.ext;
                break;
            }
        }
        return info;
    }

    @Override
    public Models.SeriesInfo seriesInfo(String seriesId) {
        // Playlists carry no series data, so an empty object is returned.
        return new Models.SeriesInfo();
    }
}
