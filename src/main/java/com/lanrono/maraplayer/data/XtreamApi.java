/*
 * Talks to an Xtream Codes style panel: it builds player_api.php query URLs and playback URLs from
 * a normalized base URL plus trimmed credentials, then streams each JSON response through a
 * lenient JsonReader into Models objects. Every request goes through readUrl, and list endpoints
 * go through readList, with str, toInt and toLong absorbing values that come back as strings,
 * numbers, booleans or nulls. items() for live streams records stream-to-EPG ids in epgIds, which
 * shortEpg and fullEpg consult when no EPG id is passed. So those lookups only resolve an id after
 * a live list has been loaded. EPG requests fall back to XmlTv lookups keyed by the profile id
 * when the API yields nothing or the XMLTV-only preference is set.
 */
package com.lanrono.maraplayer.data;

import android.net.Uri;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lanrono.maraplayer.net.Http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Xtream Codes API istemcisi.
 */
public class XtreamApi implements Source {

    /**
     * Fixed at construction; base never ends in '/', so every URL builder appends paths starting
     * with '/'.
     */
    private final String base, user, pass;
    /**
     * Profile id, passed to the XmlTv calls so guide lookups are scoped to this profile.
     */
    private final long pid;
    /** stream_id -> epg_channel_id eslesmesi. */
    private final Map<String, String> epgIds = new HashMap<>();

    /**
     * p.user and p.pass must be non-null because they are trimmed here; p.url may be null, since
     * normalizeUrl turns that into an empty base.
     */
    public XtreamApi(Models.Profile p) {
        base = normalizeUrl(p.url);
        user = p.user.trim();
        pass = p.pass.trim();
        pid = p.id;
    }

    /** URL'ye kodlanmis kullanici/sifre yol parcasi. */
    private String creds() {
        // Uri.encode percent-encodes each credential as a path segment, so a user "a b" becomes
        // "a%20b". The trailing '/' lets callers append the next segment directly.
        return Uri.encode(user) + "/" + Uri.encode(pass) + "/";
    }

    /** player_api.php icin URL insasi. */
    private String api(String action, String extra) {
        // Query values go through enc (form encoding, where a space becomes '+'), unlike the path
        // encoding in creds. action is appended raw, and extra must already start with '&' and be
        // encoded. For example, api("get_vod_info", "&vod_id=5") gives
        // base/player_api.php?username=u&password=p&action=get_vod_info&vod_id=5.
        StringBuilder sb = new StringBuilder(base).append("/player_api.php")
                .append("?username=").append(enc(user))
                .append("&password=").append(enc(pass));
        if (action != null) sb.append("&action=").append(action);
        if (extra != null) sb.append(extra);
        return sb.toString();
    }

    /**
     * Calls player_api.php with no action, which answers with the account object. Fields are taken
     * from user_info and server_info, and an IOException is thrown unless auth was seen as "1" or
     * "true". A JSON boolean true also passes, because str maps it to "1".
     */
    @Override public Models.Account login() throws IOException {
        return readUrl(api(null, null), r -> {
            // A top-level array or scalar is rejected up front instead of failing later inside
            // beginObject.
            if (r.peek() != JsonToken.BEGIN_OBJECT) throw new IOException("Geçersiz sunucu yanıtı");
            Models.Account a = new Models.Account();
            boolean auth = false;
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                // The peek guard sends a user_info that is not an object (for example false) to
                // skipValue, so the reader stays aligned.
                if ("user_info".equals(key) && r.peek() == JsonToken.BEGIN_OBJECT) {
                    r.beginObject();
                    while (r.hasNext()) {
                        // str consumes every value, including arrays and objects it cannot use, so
                        // the default branch needs no skipValue of its own.
                        String k = r.nextName(), v = str(r);
                        switch (k) {
                            case "auth": auth = "1".equals(v) || "true".equals(v); break;
                            case "status": a.status = v; break;
                            case "exp_date": a.expDate = toLong(v); break;
                            case "is_trial": a.trial = "1".equals(v); break;
                            case "max_connections": a.maxConnections = toInt(v); break;
                            case "active_cons": a.activeConnections = toInt(v); break;
                            case "message": a.message = v; break;
                            default: break;
                        }
                    }
                    r.endObject();
                } else if ("server_info".equals(key) && r.peek() == JsonToken.BEGIN_OBJECT) {
                    r.beginObject();
                    while (r.hasNext()) {
                        String k = r.nextName(), v = str(r);
                        if ("timezone".equals(k)) a.timezone = v;
                        else if ("timestamp_now".equals(k)) a.serverTimeNow = toLong(v);
                    }
                    r.endObject();
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
            // The auth check comes after endObject, so the whole response is consumed even when
            // the login is refused.
            if (!auth) throw new IOException("Kullanıcı adı veya şifre hatalı");
            return a;
        });
    }

    /**
     * Same request through Http.getStreamFast, but only user_info is read: it also records
     * username, and it ignores server_info and message. It opens and closes its own reader instead
     * of using readUrl, so an IllegalStateException from malformed JSON propagates unchanged
     * instead of being wrapped in IOException.
     */
    @Override public Models.Account loginFast() throws IOException {
        InputStream in = Http.getStreamFast(api(null, null));
        JsonReader r = new JsonReader(new InputStreamReader(in, "UTF-8"));
        r.setLenient(true);
        try {
            if (r.peek() != JsonToken.BEGIN_OBJECT) throw new IOException("Geçersiz sunucu yanıtı");
            Models.Account a = new Models.Account();
            boolean auth = false;
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                if ("user_info".equals(key) && r.peek() == JsonToken.BEGIN_OBJECT) {
                    r.beginObject();
                    while (r.hasNext()) {
                        String k = r.nextName(), v = str(r);
                        switch (k) {
                            case "auth": auth = "1".equals(v) || "true".equals(v); break;
                            case "status": a.status = v; break;
                            case "username": a.user = v; break;
                            case "exp_date": a.expDate = toLong(v); break;
                            case "is_trial": a.trial = "1".equals(v); break;
                            case "max_connections": a.maxConnections = toInt(v); break;
                            case "active_cons": a.activeConnections = toInt(v); break;
                            default: break;
                        }
                    }
                    r.endObject();
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
            if (!auth) throw new IOException("Oturum açılamadı: yetkisiz hesap");
            return a;
        } finally {
            // Close failures are swallowed so they cannot hide the result or the original
            // exception.
            try { r.close(); in.close(); } catch (Exception ignore) {}
        }
    }

    /** URL'yi lenient JsonReader ile dogrudan akis uzerinden okur. */
    private <T> T readUrl(String url, ObjReader<T> parser) throws IOException {
        // Lenient mode accepts panels that emit non-strict JSON. The reader decodes UTF-8 directly
        // from the stream, so the body is never buffered whole.
        InputStream in = Http.getStream(url);
        JsonReader r = new JsonReader(new InputStreamReader(in, "UTF-8"));
        r.setLenient(true);
        // JsonReader throws IllegalStateException when the actual token differs from the expected
        // one, for example beginObject on an array. Wrapping it lets callers handle only
        // IOException.
        try { return parser.read(r); }
        catch (IllegalStateException e) { throw new IOException("Sunucu yanıtı okunamadı", e); }
        finally { try { r.close(); } catch (Exception ignore) {} }
    }

    /**
     * Any type other than LIVE or MOVIE is requested as series categories. Entries without
     * category_id make the parser return null, and readList drops them.
     */
    @Override public List<Models.Category> categories(final int type) throws IOException {
        String action = type == Models.LIVE ? "get_live_categories"
                : type == Models.MOVIE ? "get_vod_categories" : "get_series_categories";
        return readList(api(action, null), r -> {
            Models.Category c = new Models.Category();
            c.type = type;
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                if ("category_id".equals(key)) c.id = str(r);
                else if ("category_name".equals(key)) c.name = str(r);
                else r.skipValue();
            }
            r.endObject();
            return c.id == null ? null : c;
        });
    }

    /**
     * Uses the same type-to-action mapping as categories; a null catFilter loads every category.
     * Series rows use series_id and cover while stream rows use stream_id and stream_icon, so both
     * spellings feed the same fields.
     */
    @Override public List<Models.Item> items(final int t, String catFilter) throws IOException {
        String act = t == Models.LIVE ? "get_live_streams"
                : t == Models.MOVIE ? "get_vod_streams" : "get_series";
        String extra = catFilter == null ? null : "&category_id=" + enc(catFilter);
        return readList(api(act, extra), r -> {
            Models.Item it = new Models.Item();
            it.type = t;
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                switch (key) {
                    case "stream_id": case "series_id": it.id = str(r); break;
                    case "name": it.name = str(r).trim(); break;
                    case "stream_icon": case "cover": it.icon = str(r); break;
                    case "category_id": it.categoryId = str(r); break;
                    case "epg_channel_id": it.epgId = str(r); break;
                    case "added": case "last_modified":
                        // Keeps the larger of added and last_modified whatever their order. With
                        // added "1600000000" and last_modified "1700000000", the result is
                        // 1700000000.
                        it.added = Math.max(it.added, toLong(str(r))); break;
                    case "rating": it.rating = str(r); break;
                    case "container_extension": it.ext = str(r); break;
                    case "num": it.num = toInt(str(r)); break;
                    case "tv_archive": it.archive = "1".equals(str(r)); break;
                    case "tv_archive_duration": it.archiveDays = toInt(str(r)); break;
                    case "year": case "release_date": case "releaseDate": {
                        String y = str(r);
                        // The first of year, release_date or releaseDate with at least four
                        // characters wins, and only its first four are kept, so "2019-05-01"
                        // becomes "2019".
                        if (y.length() >= 4 && it.year.isEmpty()) it.year = y.substring(0, 4);
                        break;
                    }
                    case "plot": it.plot = str(r); break;
                    case "genre": it.genre = str(r); break;
                    default: r.skipValue();
                }
            }
            r.endObject();
            // Rows without an id are dropped by returning null to readList.
            if (it.id.isEmpty()) return null;
            // Only live channels that carry an EPG id are cached, so epgIdOf has nothing for
            // movies, series or live channels without an EPG id.
            if (t == Models.LIVE && !it.epgId.isEmpty()) {
                synchronized (epgIds) { epgIds.put(it.id, it.epgId); }
            }
            return it;
        });
    }

    /**
     * A blank epgId is resolved from the cache filled by items(). Any IOException or empty API
     * result falls back to XmlTv, so this method never throws IOException. If the stream was never
     * listed, XmlTv receives an empty id.
     */
    @Override public List<Models.Epg> shortEpg(String streamId, String epgId, int limit) {
        if (empty(epgId)) epgId = epgIdOf(streamId);
        if (Prefs.epgXmltvOnly()) return XmlTv.shortEpg(pid, epgId, limit);
        List<Models.Epg> list;
        try {
            list = epg(api("get_short_epg",
                    "&stream_id=" + enc(streamId) + "&limit=" + limit));
        } catch (IOException e) { list = new ArrayList<>(); }
        if (list.isEmpty()) list = XmlTv.shortEpg(pid, epgId, limit);
        return list;
    }

    /**
     * Same flow as shortEpg, but it uses get_simple_data_table with no limit, which asks for the
     * channel's whole listing.
     */
    @Override public List<Models.Epg> fullEpg(String streamId, String epgId) {
        if (empty(epgId)) epgId = epgIdOf(streamId);
        if (Prefs.epgXmltvOnly()) return XmlTv.fullEpg(pid, epgId);
        List<Models.Epg> list;
        try {
            list = epg(api("get_simple_data_table", "&stream_id=" + enc(streamId)));
        } catch (IOException e) { list = new ArrayList<>(); }
        if (list.isEmpty()) list = XmlTv.fullEpg(pid, epgId);
        return list;
    }

    /** EPG listelerini akisla ayristirir; gecersiz zaman araliklarini atar, baslangica gore siralar. */
    private List<Models.Epg> epg(String url) throws IOException {
        // Expects an object holding an epg_listings array; other top-level keys and non-object
        // entries are skipped. A non-object response yields an empty list, which makes the callers
        // fall back to XmlTv.
        List<Models.Epg> list = readUrl(url, r -> {
            List<Models.Epg> out = new ArrayList<>();
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); return out; }
            r.beginObject();
            while (r.hasNext()) {
                if (!"epg_listings".equals(r.nextName())
                        || r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); continue; }
                r.beginArray();
                while (r.hasNext()) {
                    if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                    Models.Epg e = new Models.Epg();
                    // The raw end string is kept only long enough to derive stop when
                    // stop_timestamp is absent.
                    String endRaw = "";
                    r.beginObject();
                    while (r.hasNext()) {
                        switch (r.nextName()) {
                            // Titles and descriptions usually arrive base64 encoded; b64 returns
                            // the original text when decoding does not give readable UTF-8.
                            case "title": e.title = b64(str(r)); break;
                            case "description": e.description = b64(str(r)); break;
                            case "start_timestamp": e.start = toLong(str(r)); break;
                            case "stop_timestamp": e.stop = toLong(str(r)); break;
                            case "start": e.startRaw = str(r); break;
                            case "end": endRaw = str(r); break;
                            case "has_archive": e.hasArchive = "1".equals(str(r)); break;
                            default: r.skipValue();
                        }
                    }
                    r.endObject();
                    // Numeric timestamps take precedence. The "start"/"end" strings are parsed
                    // only when a timestamp is missing or 0, and they are read in the device's
                    // default time zone.
                    if (e.start == 0) e.start = parseDate(e.startRaw);
                    if (e.stop == 0) e.stop = parseDate(endRaw);
                    // Drops entries with no usable start or with a stop not after the start, for
                    // example start 1000 with stop 1000.
                    if (e.start > 0 && e.stop > e.start) out.add(e);
                }
                r.endArray();
            }
            r.endObject();
            return out;
        });
        // Explicit comparison instead of subtracting the longs, because casting a long difference
        // to int could flip the sign.
        Collections.sort(list, new Comparator<Models.Epg>() {
            public int compare(Models.Epg a, Models.Epg b) {
                return a.start < b.start ? -1 : a.start == b.start ? 0 : 1;
            }
        });
        return list;
    }

    /**
     * A non-object response returns an empty VodInfo instead of throwing. Within info, aliased
     * keys only overwrite when non-empty: plot "x" followed by description "" keeps "x".
     * Single-key fields simply take the last value.
     */
    @Override public Models.VodInfo vodInfo(String vodId) throws IOException {
        return readUrl(api("get_vod_info", "&vod_id=" + enc(vodId)), r -> {
            Models.VodInfo v = new Models.VodInfo();
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); return v; }
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                if ("info".equals(key) && r.peek() == JsonToken.BEGIN_OBJECT) {
                    r.beginObject();
                    while (r.hasNext()) {
                        String k = r.nextName();
                        switch (k) {
                            case "plot": case "description": { String s = str(r); if (!s.isEmpty()) v.plot = s; break; }
                            case "cast": case "actors": { String s = str(r); if (!s.isEmpty()) v.cast = s; break; }
                            case "genre": v.genre = str(r); break;
                            case "director": v.director = str(r); break;
                            case "country": v.country = str(r); break;
                            case "releasedate": case "release_date": { String s = str(r); if (!s.isEmpty()) v.releaseDate = s; break; }
                            case "rating": v.rating = str(r); break;
                            case "duration": v.duration = str(r); break;
                            case "movie_image": case "cover_big": { String s = str(r); if (!s.isEmpty()) v.image = s; break; }
                            // backdrop_path may be a single value or an array; firstString takes
                            // the first non-empty entry.
                            case "backdrop_path": v.backdrop = firstString(r); break;
                            case "name": v.name = str(r); break;
                            case "youtube_trailer": v.trailer = str(r); break;
                            default: r.skipValue();
                        }
                    }
                    r.endObject();
                } else if ("movie_data".equals(key) && r.peek() == JsonToken.BEGIN_OBJECT) {
                    r.beginObject();
                    while (r.hasNext()) {
                        String k = r.nextName();
                        if ("container_extension".equals(k)) v.ext = str(r);
                        else if ("name".equals(k)) { String s = str(r); if (v.name.isEmpty()) v.name = s; }
                        else r.skipValue();
                    }
                    r.endObject();
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
            return v;
        });
    }

    /**
     * Seasons are collected in a map keyed by season number, and both the seasons array and the
     * episodes section fill it in whatever order they appear. Afterwards only seasons that
     * received episodes are returned, sorted by number, each with its episodes sorted by number.
     */
    @Override public Models.SeriesInfo seriesInfo(String seriesId) throws IOException {
        return readUrl(api("get_series_info", "&series_id=" + enc(seriesId)), r -> {
            Models.SeriesInfo s = new Models.SeriesInfo();
            Map<Integer, Models.Season> map = new HashMap<>();
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); return s; }
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                if ("info".equals(key) && r.peek() == JsonToken.BEGIN_OBJECT) {
                    r.beginObject();
                    while (r.hasNext()) {
                        String k = r.nextName();
                        switch (k) {
                            case "name": s.name = str(r); break;
                            case "plot": s.plot = str(r); break;
                            case "cast": s.cast = str(r); break;
                            case "director": s.director = str(r); break;
                            case "genre": s.genre = str(r); break;
                            case "releaseDate": case "release_date": s.releaseDate = str(r); break;
                            case "rating": s.rating = str(r); break;
                            case "cover": s.cover = str(r); break;
                            case "backdrop_path": s.backdrop = firstString(r); break;
                            case "youtube_trailer": s.trailer = str(r); break;
                            default: r.skipValue();
                        }
                    }
                    r.endObject();
                } else if ("seasons".equals(key) && r.peek() == JsonToken.BEGIN_ARRAY) {
                    r.beginArray();
                    while (r.hasNext()) {
                        if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                        Models.Season ss = new Models.Season();
                        r.beginObject();
                        while (r.hasNext()) {
                            String k = r.nextName();
                            if ("season_number".equals(k)) ss.number = toInt(str(r));
                            else if ("name".equals(k)) ss.name = str(r);
                            else if ("cover".equals(k) || "cover_big".equals(k)) {
                                String c = str(r);
                                if (!c.isEmpty()) ss.cover = c;
                            } else r.skipValue();
                        }
                        r.endObject();
                        // When a season number is already present, either from a duplicate entry
                        // or from episodes read earlier, its name and cover are overwritten and
                        // any episodes already attached stay.
                        Models.Season ex = map.get(ss.number);
                        if (ex == null) map.put(ss.number, ss);
                        else { ex.name = ss.name; ex.cover = ss.cover; }
                    }
                    r.endArray();
                } else if ("episodes".equals(key)) {
                    // Episodes come either as an object keyed by season number, such as {"1":
                    // [...]}, or as a plain array of arrays whose season is unknown (-1). A
                    // non-numeric key becomes season 0 through toInt.
                    if (r.peek() == JsonToken.BEGIN_OBJECT) {
                        r.beginObject();
                        while (r.hasNext()) {
                            int snum = toInt(r.nextName());
                            readEpisodeArray(r, map, snum);
                        }
                        r.endObject();
                    } else if (r.peek() == JsonToken.BEGIN_ARRAY) {
                        r.beginArray();
                        while (r.hasNext()) readEpisodeArray(r, map, -1);
                        r.endArray();
                    } else {
                        r.skipValue();
                    }
                } else {
                    r.skipValue();
                }
            }
            r.endObject();
            List<Models.Season> seasons = new ArrayList<>();
            // Seasons listed without any episodes are dropped. A season without a name gets "Sezon
            // " plus its number, for example "Sezon 3".
            for (Models.Season ss : map.values()) if (!ss.episodes.isEmpty()) {
                Collections.sort(ss.episodes, new Comparator<Models.Episode>() {
                    public int compare(Models.Episode a, Models.Episode b) { return a.number - b.number; }
                });
                if (ss.name.isEmpty()) ss.name = "Sezon " + ss.number;
                seasons.add(ss);
            }
            // Sorted after filtering, so seasons appear in ascending order regardless of the order
            // in the map or the response.
            Collections.sort(seasons, new Comparator<Models.Season>() {
                public int compare(Models.Season a, Models.Season b) { return a.number - b.number; }
            });
            s.seasons.addAll(seasons);
            return s;
        });
    }

    /** Bolum dizisini akisla okur; sezonu bilinmeyen bolumler 1. sezona eklenir. */
    private void readEpisodeArray(JsonReader r, Map<Integer, Models.Season> map, int snumDefault)
            throws IOException {
        // Each element must be an object with an id. Episodes are attached to map entries, and a
        // season missing from the map is created on demand.
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return; }
        r.beginArray();
        while (r.hasNext()) {
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
            Models.Episode e = new Models.Episode();
            e.season = snumDefault;
            r.beginObject();
            while (r.hasNext()) {
                String k = r.nextName();
                switch (k) {
                    case "id": e.id = str(r); break;
                    case "episode_num": e.number = toInt(str(r)); break;
                    case "title": e.title = str(r); break;
                    case "container_extension": e.ext = str(r); break;
                    case "season": {
                        int sn = toInt(str(r));
                        // A positive "season" field overrides the default from the object key, and
                        // a non-positive one is used only when there was no key. Under key "2", a
                        // "season" of "0" keeps 2; in the plain-array form, "3" gives season 3.
                        if (sn > 0 || e.season < 0) e.season = sn;
                        break;
                    }
                    case "info":
                        if (r.peek() == JsonToken.BEGIN_OBJECT) {
                            r.beginObject();
                            while (r.hasNext()) {
                                String ek = r.nextName();
                                switch (ek) {
                                    case "plot": e.plot = str(r); break;
                                    case "duration": e.duration = str(r); break;
                                    case "duration_secs": e.durationSecs = toInt(str(r)); break;
                                    case "rating": e.rating = str(r); break;
                                    case "movie_image": e.image = str(r); break;
                                    default: r.skipValue();
                                }
                            }
                            r.endObject();
                        } else r.skipValue();
                        break;
                    default: r.skipValue();
                }
            }
            r.endObject();
            // Episodes without an id cannot form a playback URL and are skipped.
            if (e.id.isEmpty()) continue;
            // Only a still-unknown season (-1) falls back to 1; an explicit season 0 is kept as 0.
            if (e.season < 0) e.season = 1;
            Models.Season ss = map.get(e.season);
            // Episodes can reference seasons that the seasons array never listed; such seasons
            // start without a name or cover.
            if (ss == null) { ss = new Models.Season(); ss.number = e.season; map.put(ss.number, ss); }
            ss.episodes.add(e);
        }
        r.endArray();
    }

    /**
     * Produces base/live/user/pass/id.ext; unlike movieUrl and episodeUrl, ext is used as given,
     * with no default.
     */
    @Override public String liveUrl(String id, String ext) {
        return base + "/live/" + creds() + id + "." + ext;
    }

    @Override public String movieUrl(String id, String ext) {
        // A blank extension defaults to "mp4".
        return base + "/movie/" + creds() + id + "." + (empty(ext) ? "mp4" : ext);
    }

    @Override public String episodeUrl(String id, String ext) {
        // Same pattern as movieUrl under /series/, with the same "mp4" default.
        return base + "/series/" + creds() + id + "." + (empty(ext) ? "mp4" : ext);
    }

    @Override public String catchupUrl(String streamId, String startRaw, int durationMin, String ext) {
        // startRaw: "yyyy-MM-dd HH:mm:ss" -> /timeshift/user/pass/dakika/yyyy-MM-dd:HH-mm/id.ext
        String st = startRaw.trim();
        // Relies on fixed positions: characters 0-9 are the date, 11-12 the hour and 14-15 the
        // minute, and the seconds are dropped. A string shorter than 16 characters passes through
        // unchanged.
        if (st.length() >= 16) {
            st = st.substring(0, 10) + ":" + st.substring(11, 13) + "-" + st.substring(14, 16);
        }
        return base + "/timeshift/" + creds() + durationMin + "/" + st + "/" + streamId + "." + ext;
    }

    @Override public String defaultXmltvUrl() {
        // Uses the same form-encoded credentials as the API queries, so it matches what api()
        // would send.
        return base + "/xmltv.php?username=" + enc(user) + "&password=" + enc(pass);
    }

    // ---------------- yardimcilar ----------------

    /** Temel URL normalizasyonu. */
    public static String normalizeUrl(String raw) {
        String u = raw == null ? "" : raw.trim();
        if (u.isEmpty()) return u;
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        String[] tails = {"player_api.php", "get.php", "xmltv.php", "panel_api.php"};
        // Each known endpoint name is checked in turn against the already shortened URL before
        // trailing slashes are trimmed.
        for (String tail : tails) if (u.endsWith(tail)) u = u.substring(0, u.length() - tail.length());
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** JSON string yoksa bos; sayi/bool dizeye cevrilir. */
    public static String str(JsonReader r) throws IOException {
        // Always consumes exactly one value, so callers can call it for any key without losing
        // their position. Booleans become "1"/"0", null becomes "", and arrays or objects are
        // skipped and give "".
        switch (r.peek()) {
            case STRING: case NUMBER: return r.nextString();
            case BOOLEAN: return r.nextBoolean() ? "1" : "0";
            case NULL: r.nextNull(); return "";
            default: r.skipValue(); return "";
        }
    }

    /** "backdrop_path" alaninda hem dizi hem tek deger olabilir; ilk degeri doner. */
    public static String firstString(JsonReader r) throws IOException {
        // Every array element is read so the reader ends after the array; the first non-empty
        // value is returned, or "" if there is none.
        if (r.peek() != JsonToken.BEGIN_ARRAY) return str(r);
        r.beginArray();
        String first = "";
        while (r.hasNext()) { String v = str(r); if (first.isEmpty()) first = v; }
        r.endArray();
        return first;
    }

    /**
     * Treats null and whitespace-only strings alike.
     */
    public static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    public static int toInt(String s) {
        // Parsing through Double accepts "3.0" or "1e3" and truncates toward zero, so "7.9" gives
        // 7. Out-of-range values saturate at the int limits, and null, empty or unparseable input
        // gives 0.
        try { return s == null || s.isEmpty() ? 0 : (int) Double.parseDouble(s.trim()); }
        catch (Exception e) { return 0; }
    }

    public static long toLong(String s) {
        // Same rules as toInt with a long result, which timestamps like exp_date need.
        try { return s == null || s.isEmpty() ? 0 : (long) Double.parseDouble(s.trim()); }
        catch (Exception e) { return 0; }
    }

    public static String enc(String s) {
        // Form encoding for query values: a space becomes '+', and '&' and '=' are escaped so
        // credentials cannot break the query string.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { return s; }
    }

    /** Xtream "YYYY-MM-DD HH:mm:ss" -> epoch saniyesi. Parse edilemezse 0. */
    private static long parseDate(String raw) {
        // At least 19 characters are required, and anything after them (for example a zone suffix)
        // is cut off. Because no zone is set, the text is read in the device's default time zone,
        // and the result is in seconds. A new formatter per call avoids sharing SimpleDateFormat,
        // which is not thread-safe.
        if (raw == null || raw.length() < 19) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return f.parse(raw.substring(0, 19)).getTime() / 1000L;
        } catch (Exception e) { return 0; }
    }

    /** base64 dekodlama; gecerli okunur UTF-8 metin uretmiyorsa orijinali doner. */
    public static String b64(String s) {
        // The decoded text is accepted only if it contains no control characters except newline,
        // CR and tab, and no U+FFFD, which marks bytes that are not valid UTF-8. Otherwise, or if
        // decoding throws, the input is returned as plain text.
        if (s == null || s.isEmpty()) return "";
        try {
            byte[] b = Base64.decode(s, Base64.DEFAULT);
            String out = new String(b, "UTF-8");
            for (int i = 0; i < out.length(); i++) {
                char c = out.charAt(i);
                if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') return s;
                if (c == 0xFFFD) return s;
            }
            return out;
        } catch (Exception e) { return s; }
    }

    /** stream_id -> epg_channel_id eslesmesi. */
    private String epgIdOf(String streamId) {
        // Returns "" for streams never seen in a live list, which is the same value shortEpg and
        // fullEpg get for a blank id.
        synchronized (epgIds) {
            String s = epgIds.get(streamId);
            return s == null ? "" : s;
        }
    }

    /** Dizi ya da nesne seklindeki listeleri ayristirir; null donen ogeler atlanir. */
    private <T> List<T> readList(String url, final ObjReader<T> itemParser) throws IOException {
        // Accepts either an array of objects or an object whose values are objects, ignoring its
        // keys. Non-object entries are skipped and null results dropped, and any other top-level
        // value gives an empty list. itemParser must consume exactly one object.
        return readUrl(url, r -> {
            List<T> out = new ArrayList<>();
            JsonToken p = r.peek();
            if (p == JsonToken.BEGIN_ARRAY) {
                r.beginArray();
                while (r.hasNext()) {
                    if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                    T val = itemParser.read(r);
                    if (val != null) out.add(val);
                }
                r.endArray();
            } else if (p == JsonToken.BEGIN_OBJECT) {
                r.beginObject();
                while (r.hasNext()) {
                    r.nextName();
                    if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                    T val = itemParser.read(r);
                    if (val != null) out.add(val);
                }
                r.endObject();
            } else {
                r.skipValue();
            }
            return out;
        });
    }

    /**
     * Parser contract used by readUrl and readList: it reads from the reader's current position,
     * and any IOException it throws passes through to the caller.
     */
    public interface ObjReader<T> { T read(JsonReader r) throws IOException; }
}
