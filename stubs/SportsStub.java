package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the two sports sources, both answered from one matches file (see matches.tsv):
 * the football scoreboard JSON per date (/all/scoreboard?dates=yyyyMMdd, point mara.sports.base
 * at http://host:port/) and the broadcast listing page (/2day.php, point mara.broadcast.url at
 * it). Kick-off times are minutes relative to the hour the server started.
 *
 * Run: java stubs/SportsStub.java stubs/matches.tsv 8081
 */
public class SportsStub {
    final List<String[]> matches = new ArrayList<>();
    final long epoch = System.currentTimeMillis() / 3_600_000L * 3_600_000L;
    HttpServer server;

    public SportsStub(File data) throws IOException {
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) matches.add(line.split("\t", -1));
        }
    }

    public static void main(String[] args) throws IOException {
        SportsStub s = new SportsStub(new File(args.length > 0 ? args[0] : "stubs/matches.tsv"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("Sports stand-in on " + s.base() + "/ and " + s.base() + "/2day.php");
    }

    public SportsStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Columns: league_id, league name, home, away, kick-off (minutes), state, home score, away score, broadcasters. */
    long start(String[] m) { return epoch + Long.parseLong(m[4]) * 60_000L; }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        if (path.endsWith("/scoreboard")) {
            String q = ex.getRequestURI().getQuery();
            String date = q != null && q.startsWith("dates=") ? q.substring(6) : "";
            body = scoreboard(date);
        } else if (path.endsWith("/2day.php")) {
            body = listing();
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".php") ? "text/html; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    String scoreboard(String date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("{\"events\":[");
        int n = 0;
        for (String[] m : matches) {
            if (!day.format(new Date(start(m))).equals(date)) continue;
            if (n++ > 0) sb.append(',');
            // The event id after e: is only the match's position in that day's answer, so it
            // shifts when matches are added, and team logos are always empty.
            sb.append("{\"uid\":\"s:600~l:").append(m[0]).append("~e:").append(n).append("\",\"date\":\"")
                    .append(iso.format(new Date(start(m)))).append("\",\"status\":{\"type\":{\"state\":\"").append(m[5])
                    .append("\"}},\"competitions\":[{\"competitors\":[")
                    .append(team("home", m[2], m[6])).append(',').append(team("away", m[3], m[7])).append("]}]}");
        }
        return sb.append("]}").toString();
    }

    static String team(String side, String name, String score) {
        return "{\"homeAway\":\"" + side + "\",\"score\":\"" + score + "\",\"team\":{\"displayName\":\"" + name + "\",\"logo\":\"\"}}";
    }

    String listing() {
        StringBuilder sb = new StringBuilder("<html><body>\n");
        String league = null;
        for (String[] m : matches) {
            if (!m[1].equals(league)) {
                league = m[1];
                sb.append("<span class=comp_head>").append(league).append("</span>\n");
            }
            // The listing writes most fixtures as "Home v Away" and Premier League ones as "Home - Away".
            sb.append("<div class=blockfix><div class=fix_text><div class=fLeft>").append(m[2]).append(m[0].equals("700") ? " - " : " v ").append(m[3])
                    .append("</div></div><div class=notes><span data-timestamp=\"").append(start(m) / 1000).append("\"></span>");
            for (String ch : m[8].split(",")) {
                if (!ch.isEmpty()) sb.append("<a class=chan_live href=\"#\">").append(ch).append("</a>");
            }
            sb.append("</div></div>\n");
        }
        return sb.append("</body></html>\n").toString();
    }
}
