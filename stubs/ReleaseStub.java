/*
 * Rereads the data file on every request and keeps its last line that is neither empty nor a
 * comment as the release, so editing or deleting release.tsv takes effect without a restart.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the release server that UpdateChecker asks: GET .../releases/latest returns the
 * release described in a data file (release.tsv: tag, name, notes, APK file in media/), and
 * /download/<file> serves that APK. A missing data file means no release (404).
 * Point mara.update.api at http://host:port/releases/latest.
 *
 * Run: java stubs/ReleaseStub.java stubs/release.tsv 8082
 */
public class ReleaseStub {
    public File data;
    HttpServer server;

    public ReleaseStub(File data) { this.data = data; }

    public static void main(String[] args) throws IOException {
        ReleaseStub s = new ReleaseStub(new File(args.length > 0 ? args[0] : "stubs/release.tsv"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        System.out.println("Release stand-in on " + s.base() + "/releases/latest");
    }

    public ReleaseStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] rel = null;
        if (data.isFile()) {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
                if (!line.isEmpty() && !line.startsWith("#")) rel = line.split("\t", -1);
        }
        File apk = rel == null ? null : new File(new File(data.getParentFile(), "media"), rel[3]);
        byte[] body;
        if (rel != null && path.endsWith("/releases/latest")) {
            String url = base() + "/download/" + rel[3];
            body = ("{\"tag_name\":\"" + rel[0] + "\",\"name\":\"" + rel[1] + "\",\"body\":\"" + rel[2]
                    + "\",\"assets\":[{\"name\":\"" + rel[3] + "\",\"size\":" + apk.length()
                    + ",\"browser_download_url\":\"" + url + "\"}]}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        } else if (rel != null && path.equals("/download/" + rel[3])) {
            body = Files.readAllBytes(apk.toPath());
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
