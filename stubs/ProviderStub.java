/*
 * Loads every non-blank line not starting with # from the data file once, as tab-split rows, so
 * the file must be edited before the server starts. The handle method sends each request by path
 * to api, m3u, xmltv, a media segment or stream. The kind method picks rows by their first column,
 * and auth checks the account rows. EPG times are seconds counted from epoch, the start of the
 * current hour. Any RuntimeException becomes a 500 whose body is the exception text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for an IPTV provider (Xtream Codes panel): player_api.php, get.php (M3U playlist),
 * xmltv.php and the /live, /movie, /series, /timeshift streams, all answered from a
 * tab-separated data file (see provider.tsv). EPG times in the file are minutes relative to
 * the hour the server started, so the guide is always current.
 *
 * Run: java stubs/ProviderStub.java stubs/provider.tsv 8080
 */
public class ProviderStub {
    final List<String[]> rows = new ArrayList<>();
    final File mediaDir;
    final long epoch = System.currentTimeMillis() / 3_600_000L * 3600L;
    HttpServer server;

    public ProviderStub(File data) throws IOException {
        mediaDir = new File(data.getParentFile(), "media");
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
    }

    public static void main(String[] args) throws IOException {
        ProviderStub s = new ProviderStub(new File(args.length > 0 ? args[0] : "stubs/provider.tsv"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Provider stand-in on http://127.0.0.1:" + s.port());
    }

    public ProviderStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    List<String[]> kind(String k) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows) if (r[0].equals(k)) out.add(r);
        return out;
    }

    boolean auth(String user, String pass) {
        for (String[] a : kind("account")) if (a[1].equals(user) && a[2].equals(pass)) return true;
        return false;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String user = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
            if (path.equals("/player_api.php")) {
                send(ex, 200, "application/json", api(user, pass, q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/get.php")) {
                if (!auth(user, pass)) { send(ex, 403, "text/plain", new byte[0]); return; }
                send(ex, 200, "audio/x-mpegurl", m3u(user, pass).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/xmltv.php")) {
                if (!auth(user, pass)) { send(ex, 403, "text/plain", new byte[0]); return; }
                send(ex, 200, "application/xml", xmltv().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/seg/")) {
                File f = new File(mediaDir, path.substring(5));
                if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
                send(ex, 200, "video/mp2t", Files.readAllBytes(f.toPath()));
            } else {
                stream(ex, path.substring(1).split("/"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /live|movie|series/user/pass/id.ext and /timeshift/user/pass/min/start/id.ext */
    void stream(HttpExchange ex, String[] p) throws IOException {
        if (p.length < 4 || !auth(p[1], p[2])) { send(ex, 404, "text/plain", new byte[0]); return; }
        String file = p[p.length - 1];
        int dot = file.lastIndexOf('.');
        String id = dot > 0 ? file.substring(0, dot) : file, ext = dot > 0 ? file.substring(dot + 1) : "";
        // A timeshift URL is answered with the live channel of that id, and its duration and start
        // parts are never read, so every archive request plays the same media, unlike a real
        // timeshift, which starts playback at the requested time.
        String kind = p[0].equals("timeshift") ? "live" : p[0].equals("movie") ? "vod" : p[0].equals("series") ? "episode" : p[0];
        String media = null;
        for (String[] r : kind(kind)) {
            String rid = kind.equals("episode") ? r[4] : r[1];
            if (rid.equals(id)) media = r[r.length - 1];
        }
        if (media == null || media.isEmpty()) { send(ex, 404, "text/plain", new byte[0]); return; }
        String[] files = media.split(",");
        // The m3u8 answer is a finished playlist ending in #EXT-X-ENDLIST, with every segment
        // declared 2 seconds long, so players treat even a live channel as a fixed clip, whereas a
        // live HLS playlist has no end tag and keeps adding segments.
        if (ext.equals("m3u8")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (String f : files) sb.append("#EXTINF:2.0,\n").append(base()).append("/seg/").append(f).append('\n');
            sb.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any other extension gets all segment files joined into one finite body, where a live
        // stream keeps sending data until the client disconnects.
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (String f : files) all.write(Files.readAllBytes(new File(mediaDir, f).toPath()));
        send(ex, 200, "video/mp2t", all.toByteArray());
    }

    String api(String user, String pass, Map<String, String> q) {
        String[] acc = null;
        for (String[] a : kind("account")) if (a[1].equals(user) && a[2].equals(pass)) acc = a;
        String action = q.get("action");
        if (acc == null) return action == null ? "{\"user_info\":{\"auth\":0}}" : "[]";
        String cat = q.get("category_id");
        if (action == null) {
            // active_cons is always "0" however many streams are open, so connection counts never
            // rise here.
            return "{\"user_info\":{\"auth\":1,\"username\":" + js(user) + ",\"status\":" + js(acc[3])
                    + ",\"exp_date\":" + js(acc[4]) + ",\"is_trial\":" + js(acc[6])
                    + ",\"active_cons\":\"0\",\"max_connections\":" + js(acc[5]) + "},"
                    + "\"server_info\":{\"timezone\":\"UTC\",\"timestamp_now\":" + System.currentTimeMillis() / 1000 + "}}";
        }
        StringBuilder sb = new StringBuilder("[");
        switch (action) {
            case "get_live_categories": case "get_vod_categories": case "get_series_categories": {
                String type = action.substring(4, action.indexOf("_categories"));
                for (String[] c : kind("category")) if (c[1].equals(type))
                    sep(sb).append("{\"category_id\":").append(js(c[2])).append(",\"category_name\":").append(js(c[3])).append('}');
                break;
            }
            case "get_live_streams":
                for (String[] r : kind("live")) if (cat == null || cat.equals(r[4]))
                    sep(sb).append("{\"stream_id\":").append(r[1]).append(",\"num\":").append(r[2]).append(",\"name\":").append(js(r[3]))
                            .append(",\"category_id\":").append(js(r[4])).append(",\"epg_channel_id\":").append(js(r[5]))
                            .append(",\"tv_archive\":").append(r[6].equals("0") ? 0 : 1).append(",\"tv_archive_duration\":").append(js(r[6]))
                            .append(",\"stream_icon\":\"\",\"added\":").append(js(String.valueOf(epoch))).append('}');
                break;
            case "get_vod_streams":
                for (String[] r : kind("vod")) if (cat == null || cat.equals(r[3]))
                    sep(sb).append("{\"stream_id\":").append(r[1]).append(",\"name\":").append(js(r[2])).append(",\"category_id\":").append(js(r[3]))
                            .append(",\"added\":").append(js(r[4])).append(",\"rating\":").append(js(r[5]))
                            .append(",\"container_extension\":").append(js(r[6])).append(",\"stream_icon\":\"\"}");
                break;
            case "get_series":
                for (String[] r : kind("series")) if (cat == null || cat.equals(r[3]))
                    sep(sb).append("{\"series_id\":").append(r[1]).append(",\"name\":").append(js(r[2])).append(",\"category_id\":").append(js(r[3]))
                            .append(",\"last_modified\":").append(js(r[4])).append(",\"rating\":").append(js(r[5]))
                            .append(",\"plot\":").append(js(r[6])).append(",\"cover\":\"\"}");
                break;
            case "get_vod_info":
                for (String[] r : kind("vod")) if (r[1].equals(q.get("vod_id")))
                    return "{\"info\":{\"name\":" + js(r[2]) + ",\"plot\":" + js(r[7]) + ",\"director\":" + js(r[8]) + ",\"cast\":" + js(r[9])
                            + ",\"rating\":" + js(r[5]) + ",\"youtube_trailer\":" + js(r[10]) + "},\"movie_data\":{\"stream_id\":" + r[1]
                            + ",\"container_extension\":" + js(r[6]) + "}}";
                return "{}";
            case "get_series_info": {
                String[] s = null;
                for (String[] r : kind("series")) if (r[1].equals(q.get("series_id"))) s = r;
                if (s == null) return "{}";
                Map<String, StringBuilder> seasons = new java.util.TreeMap<>();
                for (String[] e : kind("episode")) if (e[1].equals(s[1])) {
                    StringBuilder b = seasons.computeIfAbsent(e[2], k -> new StringBuilder("["));
                    sep(b).append("{\"id\":").append(js(e[4])).append(",\"episode_num\":").append(e[3]).append(",\"title\":").append(js(e[5]))
                            .append(",\"container_extension\":").append(js(e[6])).append(",\"season\":").append(e[2]).append('}');
                }
                StringBuilder eps = new StringBuilder("{");
                for (Map.Entry<String, StringBuilder> e : seasons.entrySet()) {
                    if (eps.length() > 1) eps.append(',');
                    eps.append(js(e.getKey())).append(':').append(e.getValue()).append(']');
                }
                return "{\"info\":{\"name\":" + js(s[2]) + ",\"plot\":" + js(s[6]) + ",\"rating\":" + js(s[5]) + "},\"episodes\":" + eps + "}}";
            }
            case "get_short_epg": case "get_simple_data_table": {
                String epgId = "";
                for (String[] r : kind("live")) if (r[1].equals(q.get("stream_id"))) epgId = r[5];
                int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
                long now = System.currentTimeMillis() / 1000;
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                StringBuilder l = new StringBuilder();
                int n = 0;
                for (String[] e : kind("epg")) {
                    long start = epoch + Long.parseLong(e[2]) * 60, stop = start + Long.parseLong(e[3]) * 60;
                    if (!e[1].equals(epgId) || (action.equals("get_short_epg") && stop <= now) || n >= limit) continue;
                    n++;
                    if (l.length() > 0) l.append(',');
                    l.append("{\"title\":").append(js(b64(e[4]))).append(",\"description\":").append(js(b64(e[5])))
                            .append(",\"start\":").append(js(f.format(new Date(start * 1000)))).append(",\"end\":").append(js(f.format(new Date(stop * 1000))))
                            .append(",\"start_timestamp\":").append(js(String.valueOf(start))).append(",\"stop_timestamp\":").append(js(String.valueOf(stop)))
                            .append(",\"has_archive\":").append(stop <= now ? 1 : 0).append('}');
                }
                return "{\"epg_listings\":[" + l + "]}";
            }
            default:
                break;
        }
        return sb.append(']').toString();
    }

    String m3u(String user, String pass) {
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + base() + "/xmltv.php?username=" + user + "&password=" + pass + "\"\n");
        Map<String, String> names = new HashMap<>();
        for (String[] c : kind("category")) names.put(c[1] + c[2], c[3]);
        for (String[] r : kind("live")) {
            sb.append("#EXTINF:-1 tvg-id=\"").append(r[5]).append("\" tvg-logo=\"\" group-title=\"").append(names.get("live" + r[4]))
                    .append("\",").append(r[3]).append('\n').append(base()).append("/live/").append(user).append('/').append(pass)
                    .append('/').append(r[1]).append(".ts\n");
        }
        for (String[] r : kind("vod")) {
            sb.append("#EXTINF:-1 tvg-logo=\"\" group-title=\"").append(names.get("vod" + r[3])).append("\",").append(r[2]).append('\n')
                    .append(base()).append("/movie/").append(user).append('/').append(pass).append('/').append(r[1]).append('.').append(r[6]).append('\n');
        }
        return sb.toString();
    }

    String xmltv() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] e : kind("epg")) {
            long start = epoch + Long.parseLong(e[2]) * 60, stop = start + Long.parseLong(e[3]) * 60;
            sb.append("<programme channel=\"").append(xml(e[1])).append("\" start=\"").append(f.format(new Date(start * 1000)))
                    .append("\" stop=\"").append(f.format(new Date(stop * 1000))).append("\"><title>").append(xml(e[4]))
                    .append("</title><desc>").append(xml(e[5])).append("</desc></programme>\n");
        }
        return sb.append("</tv>\n").toString();
    }

    static StringBuilder sep(StringBuilder sb) { return sb.length() > 1 ? sb.append(',') : sb; }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
