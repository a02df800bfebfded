package com.lanrono.maraplayer.web;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanrono.maraplayer.BuildConfig;
import com.lanrono.maraplayer.data.AppEvents;
import com.lanrono.maraplayer.data.Backup;
import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.data.Source;
import com.lanrono.maraplayer.data.Sources;
import com.lanrono.maraplayer.data.XmlTv;
import com.lanrono.maraplayer.data.XtreamApi;
import com.lanrono.maraplayer.net.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Yerel agdaki tarayicidan cocuk kilitlerini, profilleri, EPG'yi ve yedegi yoneten basit HTTP paneli.
 *  Tek ornek calisir.
 *
 *  Rotalar: / → panel, /backup.json (oturum gerekli) → yedek JSON, /api/login disindaki /api/* oturum ister. */
public final class WebServer {

    private static final String TAG = "WebPanel";
    /**
     * The one live server; read and replaced under the class lock in start, stop, isRunning and
     * the accept thread's finally block.
     */
    private static WebServer instance;

    private final Context ctx;
    /**
     * At most four requests run at once; further accepted sockets wait in the pool queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Tokens issued by login; only /api/logout removes one, so a token stays valid until logout or
     * until this server object is dropped.
     */
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /**
     * volatile because stop() clears it from another thread while the accept loop reads it.
     */
    private volatile boolean running;
    private ServerSocket server;
    /**
     * Login throttle state; failCount and lockedUntil are only touched inside the synchronized
     * login method.
     */
    private int failCount;
    private long lockedUntil;

    /**
     * Keeps the application context, which is later used for assets and for writing the backup.
     */
    private WebServer(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    // ---------------- yasam dongusu ----------------

    public static synchronized boolean isRunning() { return instance != null && instance.running; }

    /**
     * Does nothing when an instance exists or the web panel preference is off; the instance is
     * published before begin() starts the accept thread.
     */
    public static synchronized void start(Context ctx) {
        if (instance != null || !Prefs.webPanel()) return;
        instance = new WebServer(ctx);
        instance.begin();
    }

    public static synchronized void stop() {
        if (instance == null) return;
        // Clearing running before closing the socket makes the accept thread treat the resulting
        // exception as a normal stop and skip the error log.
        instance.running = false;
        try {
            if (instance.server != null) instance.server.close();
        } catch (IOException ignored) {}
        // Queued connections that have not started yet are not run.
        instance.pool.shutdownNow();
        instance = null;
    }

    /** Paneli acmak icin erisim adresi; yerel IP bulunamazsa null. */
    public static String address() {
        String ip = localIp();
        return ip == null ? null : "http://" + ip + ":" + Prefs.WEB_PORT;
    }

    /** Tercihen eth/wlan arayuzunun IPv4 adresi; yoksa ilk bulunan IPv4, hic yoksa null. */
    public static String localIp() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if (ifs == null) return null;
            String fallback = null;
            for (NetworkInterface ni : Collections.list(ifs)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String ip = a.getHostAddress();
                    String name = ni.getName().toLowerCase(Locale.US);
                    if (name.startsWith("eth") || name.startsWith("wlan")) return ip;
                    if (fallback == null) fallback = ip;
                }
            }
            return fallback;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Binding happens on the new thread, so start() returns before the port is bound; a bind
     * failure ends the thread, and the finally block clears the instance.
     */
    private void begin() {
        running = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    server = new ServerSocket();
                    // Must be set before bind so a restarted server can take the port while old
                    // connections linger in TIME_WAIT.
                    server.setReuseAddress(true);
                    server.bind(new InetSocketAddress(Prefs.WEB_PORT));
                    while (running) {
                        final Socket s = server.accept();
                        pool.execute(new Runnable() { @Override public void run() { handle(s); } });
                    }
                } catch (Exception e) {
                    if (running) Log.e(TAG, "web panel durdu", e);
                } finally {
                    running = false;
                    // The identity check stops a thread from an earlier server from clearing a
                    // newer instance created by stop() and then start().
                    synchronized (WebServer.class) { if (instance == WebServer.this) instance = null; }
                }
            }
        }, "web-panel").start();
    }

    // ---------------- istekler ----------------

    private void handle(final Socket s) {
        try {
            // A client silent for 20 s makes a read throw a timeout, which the outer catch
            // swallows before the socket is closed.
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            Req req = parse(in);
            // Null means an empty or malformed request line; nothing is written and the socket is
            // just closed.
            if (req == null) return;
            try {
                route(req, out);
            } catch (Exception e) {
                Log.w(TAG, "istek hatasi", e);
                // A failing handler becomes a 500 JSON reply carrying the exception message, or
                // the exception's toString when there is no message.
                sendJson(out, 500, err(e.getMessage() == null ? e.toString() : e.getMessage()));
            }
            out.flush();
        } catch (Exception e) {
            // kopan/kapanan baglantilar sessizce gecilir
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Checks run in a fixed order: public assets, then /backup.json with its own token check, then
     * a 404 for non-API paths, then body parsing, login and the token gate. The HTTP method is
     * never checked, so GET and POST behave the same.
     */
    private void route(final Req req, final OutputStream out) throws IOException, JSONException {
        String path = req.path;

        if (path.equals("/") || path.equals("/index.html")) {
            send(out, 200, "text/html; charset=utf-8", asset("panel.html"), null);
            return;
        }
        if (path.equals("/logo.png") || path.equals("/logo_text.png") || path.equals("/favicon.ico")) {
            // Gorseller icin token kontrolu yok.
            try {
                // /favicon.ico reuses logo.png; other paths drop the leading slash, so
                // /logo_text.png reads the asset logo_text.png. A missing asset gives an empty
                // 404.
                send(out, 200, "image/png",
                        asset(path.equals("/favicon.ico") ? "logo.png" : path.substring(1)),
                        "Cache-Control: max-age=86400\r\n");
            } catch (IOException e) {
                send(out, 404, "text/plain", new byte[0], null);
            }
            return;
        }
        if (path.equals("/backup.json")) {
            String tk = token(req);
            if (tk == null || !tokens.contains(tk)) {
                send(out, 401, "text/plain; charset=utf-8",
                        "Oturum gerekli: once panelden giris yapin".getBytes("UTF-8"), null);
                return;
            }
            backup(out);
            return;
        }
        if (!path.startsWith("/api/")) {
            send(out, 404, "text/plain; charset=utf-8", "Bulunamadi".getBytes("UTF-8"), null);
            return;
        }

        // A body that is not JSON throws here, before login or the token check, and handle turns
        // it into a 500.
        JSONObject body = req.body.isEmpty() ? new JSONObject() : new JSONObject(req.body);

        if (path.equals("/api/login")) {
            login(body, out);
            return;
        }

        // All remaining API routes require a token from the issued set.
        String tk = token(req);
        if (tk == null || !tokens.contains(tk)) {
            sendJson(out, 401, err("Oturum gerekli"));
            return;
        }

        switch (path) {
            case "/api/status":
                sendJson(out, 200, status());
                break;
            case "/api/logout":
                tokens.remove(tk);
                sendJson(out, 200, ok());
                break;
            case "/api/pin":
                sendJson(out, 200, changePin(body));
                break;
            case "/api/parental":
                // Only keys that are present change; session unlocks are cleared even when neither
                // key is sent.
                if (body.has("enabled")) Prefs.setParental(body.getBoolean("enabled"));
                if (body.has("adultAutolock")) Prefs.setAdultAutoLock(body.getBoolean("adultAutolock"));
                Prefs.clearSessionUnlocks();
                sendJson(out, 200, ok());
                break;
            case "/api/locks/reset":
                Prefs.clearAllLocks();
                Prefs.clearSessionUnlocks();
                sendJson(out, 200, ok());
                break;
            case "/api/categories": {
                try {
                    // Query values are parsed with XtreamApi.toInt. The type is a small index;
                    // saveProfile clears cache keys for types 0 to 2.
                    long pid = XtreamApi.toInt(req.query.get("pid"));
                    int type = XtreamApi.toInt(req.query.get("type"));
                    List<Models.Category> cats = loadCategories(pid, type);
                    if (cats == null) cats = new ArrayList<>();
                    JSONArray arr = new JSONArray();
                    for (Models.Category c : cats) {
                        // Each entry starts from ok(), so it also carries ok:true next to id, name
                        // and the hidden, locked and adult flags read from Prefs.
                        arr.put(ok().put("id", c.id).put("name", c.name)
                                .put("hidden", Prefs.isHidden(pid, type, c.id))
                                .put("locked", Prefs.isLockedPermanent(pid, type, c.id, c.name))
                                .put("adult", Prefs.looksAdult(c.name)));
                    }
                    sendJson(out, 200, ok().put("categories", arr).put("count", cats.size()));
                } catch (Exception e) {
                    Log.e(TAG, "kategori hatasi: pid=" + req.query.get("pid") + " type=" + req.query.get("type"), e);
                    sendJson(out, 500, err("Kategori alinamadi: "
                            + (e.getMessage() == null ? e.toString() : e.getMessage())));
                }
                break;
            }
            case "/api/category":
                sendJson(out, 200, setCategory(body));
                break;
            case "/api/categories/bulk":
                sendJson(out, 200, bulk(body));
                break;
            case "/api/profile/save":
                sendJson(out, 200, saveProfile(body));
                break;
            case "/api/profile/test":
                sendJson(out, 200, testProfile(body));
                break;
            case "/api/profile/delete":
                // getLong throws when id is missing, which handle reports as a 500 before anything
                // is deleted.
                Db.get().deleteProfile(body.getLong("id"));
                AppEvents.profilesChanged(body.getLong("id"), false);
                sendJson(out, 200, ok());
                break;
            case "/api/epg/update":
                sendJson(out, 200, updateEpg(body));
                break;
            case "/api/backup": {
                backup(out);
                break;
            }
            default:
                sendJson(out, 404, err("Bilinmeyen istek"));
        }
    }

    // ---------------- API isleyicileri ----------------

    private synchronized void login(JSONObject body, OutputStream out) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        if (now < lockedUntil) {
            long sn = (lockedUntil - now) / 1000 + 1;
            sendJson(out, 429, err("Cok fazla hatali deneme. " + sn + " sn bekleyin."));
            return;
        }
        String pin = body.optString("pin", "").trim();
        if (!Prefs.checkPin(pin)) {
            failCount++;
            if (failCount >= 5) { lockedUntil = now + 60000; failCount = 0; }
            sendJson(out, 401, err("PIN hatali"));
            return;
        }
        failCount = 0;
        // 16 random bytes, each written as two hex digits, give a 32-character token; & 0xff keeps
        // negative bytes from printing as sign-extended values.
        byte[] buf = new byte[16];
        new SecureRandom().nextBytes(buf);
        StringBuilder sb = new StringBuilder();
        for (byte b : buf) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        String tk = sb.toString();
        tokens.add(tk);
        // The token is returned both in the JSON and as the mara cookie that token() also accepts.
        send(out, 200, "application/json; charset=utf-8", ok().put("token", tk).toString().getBytes("UTF-8"),
                "Set-Cookie: mara=" + tk + "; Path=/; HttpOnly; SameSite=Strict\r\n");
    }

    /**
     * The current PIN must pass checkPin first. The new one must be digits only and at least 4
     * long: "123" and "12a4" are rejected, "0420" is accepted.
     */
    private JSONObject changePin(JSONObject body) {
        String old = body.optString("old", "").trim();
        String nw = body.optString("new", "").trim();
        if (!Prefs.checkPin(old)) return err("Mevcut PIN hatali");
        if (nw.length() < 4 || !nw.matches("\\d+")) return err("Yeni PIN en az 4 rakam olmali");
        Prefs.setPin(nw);
        return ok();
    }

    /** Uygulama, cihaz, tum profiller ve ebeveyn denetimi durumunu verir. */
    private JSONObject status() throws JSONException {
        // Passwords are never sent, only a hasPass flag; the EPG count is queried separately for
        // each profile.
        JSONObject st = ok();
        st.put("app", "Mara IPTV Player");
        st.put("edition", BuildConfig.EDITION);
        st.put("version", BuildConfig.VERSION_NAME);
        st.put("device", Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")");
        st.put("activeProfile", Repo.pid());
        st.put("lastProfile", Prefs.lastProfile());
        JSONArray profs = new JSONArray();
        for (Models.Profile p : Db.get().profiles()) {
            JSONObject po = new JSONObject();
            po.put("id", p.id);
            po.put("name", p.name);
            po.put("type", p.type);
            po.put("url", p.url);
            po.put("user", p.user);
            po.put("hasPass", !p.pass.isEmpty());
            po.put("epgUrl", p.epgUrl);
            po.put("lastUsed", p.lastUsed);
            po.put("epgCount", Db.get().epgCount(p.id));
            profs.put(po);
        }
        st.put("profiles", profs);
        JSONObject pa = new JSONObject();
        pa.put("enabled", Prefs.parentalEnabled());
        pa.put("adultAutolock", Prefs.adultAutoLock());
        // True while the stored PIN is still the literal "0000".
        pa.put("defaultPin", "0000".equals(Prefs.pin()));
        st.put("parental", pa);
        return st;
    }

    /**
     * pid, type and id are required and throw when absent; name defaults to empty and is passed
     * only to setLocked.
     */
    private JSONObject setCategory(JSONObject b) throws JSONException {
        long pid = b.getLong("pid");
        int type = b.getInt("type");
        String catId = b.getString("id");
        String name = b.optString("name", "");
        if (b.has("hidden")) Prefs.setHidden(pid, type, catId, b.getBoolean("hidden"));
        if (b.has("locked")) Prefs.setLocked(pid, type, catId, name, b.getBoolean("locked"));
        Prefs.clearSessionUnlocks(); // oturumluk kilit acmalari sifirlanir
        return ok();
    }

    /**
     * An unknown action changes no category but still clears session unlocks and returns ok. A
     * failing category load throws IOException, which handle reports as a 500.
     */
    private JSONObject bulk(JSONObject b) throws IOException, JSONException {
        long pid = b.getLong("pid");
        int type = b.getInt("type");
        String action = b.getString("action");
        List<Models.Category> cats = loadCategories(pid, type);
        for (Models.Category c : cats) {
            switch (action) {
                case "hideAll": Prefs.setHidden(pid, type, c.id, true); break;
                case "showAll": Prefs.setHidden(pid, type, c.id, false); break;
                case "lockAll": Prefs.setLocked(pid, type, c.id, c.name, true); break;
                case "unlockAll": Prefs.setLocked(pid, type, c.id, c.name, false); break;
                default: break;
            }
        }
        Prefs.clearSessionUnlocks();
        return ok();
    }

    /**
     * For an existing id, a blank password keeps the stored one, so the panel can edit a profile
     * without re-entering it. The URL is always required, and user and password are required for
     * non-M3U profiles. An id not found in Db is reset to 0 and saved as a new profile. p.id is
     * read after saving for the cache keys and the reply.
     */
    private JSONObject saveProfile(JSONObject b) throws JSONException {
        Models.Profile p = fromJson(b);
        if (p.id > 0 && p.pass.isEmpty()) {
            Models.Profile old = Db.get().profile(p.id);
            if (old != null) p.pass = old.pass;
        }
        if (p.url.isEmpty()) return err("Sunucu / liste adresi gerekli");
        if (!p.isM3u() && (p.user.isEmpty() || p.pass.isEmpty())) return err("Kullanici adi ve sifre gerekli");
        if (p.name.isEmpty()) p.name = p.isM3u() ? "M3U listesi" : p.user;
        if (p.id > 0 && Db.get().profile(p.id) == null) p.id = 0;
        boolean added = p.id <= 0;
        Db.get().saveProfile(p);
        // Categories cached from the profile's old address are dropped.
        synchronized (catCache) { for (int t = 0; t < 3; t++) catCache.remove(p.id + ":" + t); }
        AppEvents.profilesChanged(p.id, added);
        return ok().put("id", p.id);
    }

    /**
     * Uses the same stored-password fallback as saveProfile but saves nothing; any login exception
     * becomes ok:false with its message.
     */
    private JSONObject testProfile(JSONObject b) {
        Models.Profile p = fromJson(b);
        if (p.id > 0 && p.pass.isEmpty()) {
            Models.Profile old = Db.get().profile(p.id);
            if (old != null) p.pass = old.pass;
        }
        try {
            Models.Account acc = Sources.create(p).login();
            return ok().put("status", acc.status).put("expDate", acc.expDate)
                    .put("maxConnections", acc.maxConnections).put("activeConnections", acc.activeConnections);
        } catch (Exception e) {
            return err(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Profilin kategorilerini bulur: aktif oturumsa Repo'dan, degilse onbellekten ya da kaynaktan. */
    private List<Models.Category> loadCategories(long pid, int type) throws IOException {
        // For the active profile with a live session, Repo's list is returned and not cached here.
        // Other results are cached under "pid:type", for example "7:1". The fetch runs outside the
        // lock, so two concurrent misses may both fetch, and the later put wins.
        if (pid == Repo.pid() && Repo.hasSession()) return Repo.categories(type);
        String key = pid + ":" + type;
        synchronized (catCache) {
            List<Models.Category> c = catCache.get(key);
            if (c != null) return c;
        }
        List<Models.Category> c = sourceFor(pid).categories(type);
        synchronized (catCache) { catCache.put(key, c); }
        return c;
    }

    /** Profil ve tur bazinda kategori onbellegi. */
    private final Map<String, List<Models.Category>> catCache = new HashMap<>();

    /**
     * Throws when the id is not in Db; the message reaches the client through the 500 replies.
     */
    private Source sourceFor(long pid) throws IOException {
        Models.Profile p = Db.get().profile(pid);
        if (p == null) throw new IOException("Profil bulunamadı");
        return Sources.create(p);
    }

    /** Profildeki EPG'yi arka planda gunceller. */
    private JSONObject updateEpg(JSONObject b) throws IOException, JSONException {
        // Missing pid throws; an unknown profile or an update already running returns ok:false.
        final long pid = b.getLong("pid");
        Models.Profile p = Db.get().profile(pid);
        if (p == null) return err("Profil bulunamadı");
        if (XmlTv.isRunning()) return err("EPG guncellemesi zaten suruyor");

        final Source api;
        // The active session's Source is reused. Otherwise a new one is built, and an M3U profile
        // without its own EPG URL is logged in before urlFor is asked for the address.
        if (pid == Repo.pid() && Repo.hasSession()) {
            api = Repo.api();
        } else {
            api = Sources.create(p);
            if (p.isM3u() && (p.epgUrl == null || p.epgUrl.isEmpty())) api.login();
        }
        final String url = XmlTv.urlFor(p, api);
        if (url.isEmpty()) return err("Bu profil icin XMLTV adresi yok (hesabi duzenleyip XMLTV adresi ekleyin)");

        // The download runs on its own thread, so the reply only confirms the start; failures are
        // logged and never reach the client.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    XmlTv.update(pid, url);
                } catch (Exception e) {
                    Log.w(TAG, "EPG guncellenemedi", e);
                }
            }
        }, "xmltv-web").start();
        return ok().put("message", "EPG guncellemesi baslatildi");
    }

    // ---------------- yedek indirme ----------------

    private void backup(OutputStream out) throws IOException, JSONException {
        // Backup.write produces a file that is read fully into memory so Content-Length is known
        // before the headers go out.
        File f = Backup.write(ctx);
        byte[] data;
        FileInputStream fis = new FileInputStream(f);
        try { data = Http.readAll(fis); } finally { fis.close(); }
        send(out, 200, "application/json; charset=utf-8", data,
                "Content-Disposition: attachment; filename=\"mara-backup.json\"\r\nCache-Control: no-store\r\n");
    }

    // ---------------- yardimcilar ----------------

    private Models.Profile fromJson(JSONObject b) {
        Models.Profile p = new Models.Profile();
        p.id = b.optLong("id", 0);
        // Any type value other than the M3U constant, including a missing one, becomes Xtream;
        // only Xtream URLs are normalized.
        p.type = Models.Profile.TYPE_M3U.equals(b.optString("type")) ? Models.Profile.TYPE_M3U : Models.Profile.TYPE_XTREAM;
        // Missing fields become empty strings after trimming, and a missing id becomes 0.
        p.name = b.optString("name", "").trim();
        p.url = b.optString("url", "").trim();
        p.user = b.optString("user", "").trim();
        p.pass = b.optString("pass", "").trim();
        p.epgUrl = b.optString("epgUrl", "").trim();
        if (!p.isM3u()) p.url = XtreamApi.normalizeUrl(p.url);
        return p;
    }

    /**
     * Looks in the x-token header first, then the mara cookie, then the query parameter t. For the
     * cookie "theme=dark; mara=ab12" the result is "ab12". Header names were lowercased in parse,
     * so the lookups use lowercase keys.
     */
    private String token(Req req) {
        String h = req.headers.get("x-token");
        if (h != null) return h;
        String cookie = req.headers.get("cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("mara=")) return part.substring(5);
            }
        }
        return req.query.get("t");
    }

    /**
     * "movie" maps to 1 and "series" to 2; anything else, including null, maps to 0.
     */
    private static int typeOf(String s) {
        if ("movie".equals(s)) return 1;
        if ("series".equals(s)) return 2;
        return 0;
    }

    // ---------------- HTTP ----------------

    public static class Req {
        /**
         * Defaults stand until parse fills the fields; headers are keyed by lowercase name.
         */
        String method = "GET";
        String path = "/";
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        String body = "";

        private Req() {}
    }

    private static Req parse(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        // The line is split on single spaces: "GET /api/status?t=ab HTTP/1.1" gives method GET,
        // path /api/status and query t=ab.
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        Req req = new Req();
        req.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int qm = target.indexOf('?');
        req.path = qm >= 0 ? target.substring(0, qm) : target;
        if (qm >= 0) {
            for (String kv : target.substring(qm + 1).split("&")) {
                int eq = kv.indexOf('=');
                // Pairs with no '=' or an empty name are skipped, and a repeated name keeps its
                // last value.
                if (eq > 0) req.query.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
            }
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int c = line.indexOf(':');
            // Lines without a colon are ignored, and a repeated header keeps its last value.
            if (c > 0) req.headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
        }
        int len = 0;
        // A missing or non-numeric Content-Length counts as 0, and the body is then left empty.
        try { len = Integer.parseInt(req.headers.containsKey("content-length") ? req.headers.get("content-length") : "0"); }
        catch (NumberFormatException ignored) {}
        if (len > 0) {
            // Bodies over 1 MiB are rejected with IOException, so handle closes the socket without
            // replying.
            if (len > 1024 * 1024) throw new IOException("istek cok buyuk");
            byte[] body = new byte[len];
            int off = 0;
            while (off < len) {
                int r = in.read(body, off, len - off);
                // On an early end of stream, the body keeps only the bytes actually received.
                if (r < 0) break;
                off += r;
            }
            req.body = new String(body, 0, off, "UTF-8");
        }
        return req;
    }

    /**
     * Malformed percent escapes leave the text raw; URLDecoder also turns '+' into a space.
     */
    private static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }

    /**
     * Reads one byte at a time so nothing past the header lines is consumed, which leaves the
     * stream at the body's first byte for parse. CR is dropped and LF ends the line. Lines longer
     * than 8192 bytes throw. Null is returned only at end of stream with nothing read, so an
     * unterminated last line is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
            if (b.size() > 8192) throw new IOException("satir cok uzun");
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    private byte[] asset(String name) throws IOException {
        InputStream in = ctx.getAssets().open(name);
        try { return Http.readAll(in); } finally { in.close(); }
    }

    private static void send(OutputStream out, int code, String type, byte[] body, String extra) throws IOException {
        // Only 200, 401, 404 and 429 get their own reason phrase; 500 and any other code are sent
        // as "Error".
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" :
                code == 404 ? "Not Found" : code == 429 ? "Too Many Requests" : "Error";
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Cache-Control: no-store\r\n");
        h.append("X-Content-Type-Options: nosniff\r\n");
        // Every response announces Connection: close, matching handle closing the socket after one
        // reply.
        h.append("Connection: close\r\n");
        // Each extra header must end with CRLF. Extras follow the defaults, so image and backup
        // replies carry a second Cache-Control line.
        if (extra != null) h.append(extra);
        h.append("\r\n");
        out.write(h.toString().getBytes("UTF-8"));
        out.write(body);
    }

    /**
     * Accepts any object whose toString is JSON, such as a JSONObject or JSONArray.
     */
    private static void sendJson(OutputStream out, int code, Object json) throws IOException {
        send(out, code, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"), null);
    }

    /**
     * Each call returns a fresh object, so callers can add fields freely.
     */
    private static JSONObject ok() { try { return new JSONObject().put("ok", true); } catch (Exception e) { return new JSONObject(); } }
    private static JSONObject err(String m) { try { return new JSONObject().put("ok", false).put("error", m); } catch (Exception e) { return new JSONObject(); } }

}
