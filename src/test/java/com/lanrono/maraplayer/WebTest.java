package com.lanrono.maraplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrono.maraplayer.data.Db;
import com.lanrono.maraplayer.data.Models;
import com.lanrono.maraplayer.data.Prefs;
import com.lanrono.maraplayer.data.Repo;
import com.lanrono.maraplayer.ui.HomeActivity;
import com.lanrono.maraplayer.web.WebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs 37-40: the web panel over HTTP, as a browser uses it. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Fixed address where the panel is expected to listen.
     */
    private static final String BASE = "http://127.0.0.1:8765";
    /**
     * Null until login(); JUnit makes a new instance for each test, so every test starts without a
     * token.
     */
    private String token;

    @Before
    public void restartPanel() throws Exception {
        // The panel is one static server per process: once the running one has bound (a stop while
        // it still binds would leave its port taken), start it again for this test's application,
        // again after a failed bind, until the panel that listens is the one started here.
        TestEnv.until("panel bound", () -> !WebServer.isRunning() || bound());
        // Stops only after the earlier panel has bound or stopped, as the comment above requires.
        WebServer.stop();
        TestEnv.until("panel up", () -> {
            // Starts only when nothing runs, so a failed bind leads to a new start on the next
            // poll, never a second server.
            if (!WebServer.isRunning()) WebServer.start(RuntimeEnvironment.getApplication());
            return bound();
        });
    }

    /**
     * Reads the static instance and its server socket by reflection; the panel counts as up only
     * when the socket exists, is bound and is not closed.
     */
    private static boolean bound() {
        try {
            Field f = WebServer.class.getDeclaredField("instance");
            f.setAccessible(true);
            Object panel = f.get(null);
            ServerSocket s = panel == null ? null : TestEnv.field(panel, "server");
            // A null instance or socket counts as not bound.
            return WebServer.isRunning() && s != null && s.isBound() && !s.isClosed();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private static class Res { int code; String body; }

    private Res call(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (token != null) c.setRequestProperty("x-token", token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        Res r = new Res();
        r.code = c.getResponseCode();
        // Codes from 400 up keep their body on the error stream, which can be null; a null stream
        // gives an empty body.
        try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return r;
    }

    private void login() throws Exception {
        // Logs in with the stored PIN, and the token from the reply is sent with every later call.
        Res r = call("/api/login", "{\"pin\":\"" + Prefs.pin() + "\"}");
        assertEquals(200, r.code);
        token = new JSONObject(r.body).getString("token");
    }

    @Test
    public void pageIsServedAndPinLoginLocksOutAfterFiveMisses() throws Exception {
        Res page = call("/", null);
        assertEquals(200, page.code);
        assertTrue(page.body.contains("/api/login") && page.body.contains("Web Paneli"));
        assertEquals(200, call("/logo.png", null).code);
        assertEquals(401, call("/api/status", "{}").code);
        // Five wrong PINs each get 401.
        for (int i = 0; i < 5; i++) assertEquals(401, call("/api/login", "{\"pin\":\"9999\"}").code);
        // The sixth attempt is refused with 429 even with the right PIN.
        assertEquals(429, call("/api/login", "{\"pin\":\"" + Prefs.pin() + "\"}").code);
    }

    @Test
    public void profileSavedFromThePanelIsListedAndTheOpenScreenSwitchesToIt() throws Exception {
        TestEnv.session();
        // Home is open so the panel's profile save can switch the open screen.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        login();
        JSONObject p = new JSONObject().put("type", "xtream").put("name", "Panelden").put("url", TestEnv.provider().base())
                .put("user", "demo").put("pass", "demo123");
        Res saved = call("/api/profile/save", p.toString());
        long id = new JSONObject(saved.body).getLong("id");
        JSONArray profs = new JSONObject(call("/api/status", "{}").body).getJSONArray("profiles");
        // Two profiles: the session's and the one just saved.
        assertEquals(2, profs.length());
        // The switch happens on the main thread, so the test waits for Repo.pid to become the new
        // id.
        TestEnv.until("home switched", () -> Repo.pid() == id);
        assertTrue(new JSONObject(call("/api/profile/test", p.toString()).body).getBoolean("ok"));
        assertEquals(200, call("/api/logout", "{}").code);
        // After logout the same token is refused.
        assertEquals(401, call("/api/status", "{}").code);
    }

    @Test
    public void profileEditedInThePanelListsTheCategoriesOfItsNewAddress() throws Exception {
        TestEnv.session();
        login();
        Models.Profile other = new Models.Profile();
        other.name = "Diğer";
        other.type = "xtream";
        other.url = TestEnv.provider().base();
        other.user = "demo";
        other.pass = "demo123";
        Db.get().saveProfile(other);
        // Type 0 lists live categories of the other profile.
        String list = "/api/categories?pid=" + other.id + "&type=0";
        assertEquals("1", new JSONObject(call(list, null).body).getJSONArray("categories").getJSONObject(0).getString("id"));
        // Saving under the same id as an m3u profile makes the categories come from the playlist,
        // whose first id is "0_Ulusal" instead of "1".
        call("/api/profile/save", new JSONObject().put("id", other.id).put("type", "m3u").put("name", "Liste")
                .put("url", TestEnv.provider().base() + "/get.php?username=demo&password=demo123").toString());
        assertEquals("0_Ulusal", new JSONObject(call(list, null).body).getJSONArray("categories").getJSONObject(0).getString("id"));
    }

    @Test
    public void categoriesLockedAndHiddenFromThePanelAndBulkAndReset() throws Exception {
        Models.Profile p = TestEnv.session();
        login();
        JSONArray cats = new JSONObject(call("/api/categories?pid=" + p.id + "&type=0", null).body).getJSONArray("categories");
        // The provider has four live categories.
        assertEquals(4, cats.length());
        call("/api/category", "{\"pid\":" + p.id + ",\"type\":0,\"id\":\"2\",\"name\":\"Spor\",\"locked\":true}");
        assertTrue(Prefs.isLocked(p.id, 0, "2", "Spor"));
        // Hiding category "1" leaves three visible.
        call("/api/category", "{\"pid\":" + p.id + ",\"type\":0,\"id\":\"1\",\"hidden\":true}");
        assertEquals(3, Repo.visibleCategories(0).size());
        // lockAll locks every category of the type, including "3".
        call("/api/categories/bulk", "{\"pid\":" + p.id + ",\"type\":0,\"action\":\"lockAll\"}");
        assertTrue(Prefs.isLocked(p.id, 0, "3", "Çocuk"));
        // Resetting clears all locks, including the one set by hand.
        call("/api/locks/reset", "{}");
        assertFalse(Prefs.isLocked(p.id, 0, "2", "Spor"));
        call("/api/parental", "{\"enabled\":false}");
        assertFalse(Prefs.parentalEnabled());
        // A wrong old PIN gives ok false; "0000" is accepted and sets "5555".
        assertFalse(new JSONObject(call("/api/pin", "{\"old\":\"1\",\"new\":\"5555\"}").body).getBoolean("ok"));
        assertTrue(new JSONObject(call("/api/pin", "{\"old\":\"0000\",\"new\":\"5555\"}").body).getBoolean("ok"));
        assertTrue(Prefs.checkPin("5555"));
    }

    @Test
    public void epgUpdateAndBackupDownload() throws Exception {
        Models.Profile p = TestEnv.session();
        // The backup needs a login: without a token it returns 401.
        assertEquals(401, call("/backup.json", null).code);
        login();
        assertTrue(new JSONObject(call("/api/epg/update", "{\"pid\":" + p.id + "}").body).getBoolean("ok"));
        TestEnv.until("epg stored", () -> Db.get().epgCount(p.id) > 0);
        // The token is also passed as the t query parameter, the form a browser download link can
        // carry.
        Res backup = call("/backup.json?t=" + token, null);
        assertEquals(200, backup.code);
        // The first profile in the backup includes its pass field as stored.
        assertEquals("demo123", new JSONObject(backup.body).getJSONArray("profiles").getJSONObject(0).getString("pass"));
    }
}
