/*
 * Runs a loopback-only HTTP server on a system-chosen port that streams an in-progress recording
 * file to local players. ensureStarted opens the socket and an accept thread. Each connection gets
 * its own daemon thread that reads the request line, looks up the recording in Recorder.ACTIVE by
 * its numeric id, and tails the file until the recording ends. The static server field, guarded by
 * the class lock, is the only shared state; stop closes it, which ends the accept loop.
 */
package com.lanrono.maraplayer.record;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Kayit surerken dosyayi 127.0.0.1 uzerinden yayinlar: ayni kanal ikinci bir saglayici
 * baglantisi acmadan izlenir. GET /rec/<id>.ts dosyayi bastan verir ve kayit bitene kadar
 * buyudukce izler.
 */
final class LocalRelay {
    private LocalRelay() {}

    private static ServerSocket server;

    static synchronized void ensureStarted() {
        if (server != null) return;
        try {
            final ServerSocket s = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            server = s;
            Thread t = new Thread(new Runnable() {
                @Override public void run() { accept(s); }
            }, "mara-relay");
            // Daemon threads do not keep the process alive on their own.
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            server = null;
        }
    }

    static synchronized void stop() {
        if (server == null) return;
        try { server.close(); } catch (IOException ignored) {}
        server = null;
    }

    static synchronized boolean isRunning() { return server != null; }

    static synchronized String url(long activeId) {
        // Returns null while the server is stopped. The port is read on each call, so the URL
        // changes after a restart.
        return server == null ? null
                : "http://127.0.0.1:" + server.getLocalPort() + "/rec/" + activeId + ".ts";
    }

    private static void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                final Socket c = s.accept();
                Thread t = new Thread(new Runnable() {
                    @Override public void run() { serve(c); }
                }, "mara-relay-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
            String line = in.readLine();
            // Header lines are read and discarded up to the blank line. Range and every other
            // header are ignored, so each response starts at byte 0 of the file.
            while (true) {
                String h = in.readLine();
                if (h == null || h.isEmpty()) break;
            }
            OutputStream out = c.getOutputStream();
            Recorder.Active a = null;
            String[] parts = line == null ? new String[0] : line.split(" ");
            if (parts.length >= 2 && parts[1].startsWith("/rec/") && parts[1].endsWith(".ts")) {
                // For /rec/42.ts, the substring between index 5 and length minus 3 is 42. A
                // non-numeric id leaves a null here and produces a 404.
                try { a = Recorder.ACTIVE.get(Long.parseLong(parts[1].substring(5, parts[1].length() - 3))); }
                catch (NumberFormatException ignored) {}
            }
            if (a == null || a.file == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // No Content-Length is sent because the file is still growing; the body ends when the
            // socket is closed.
            out.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            tail(a, out);
        } catch (IOException ignored) {
        } finally {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

    /** Dosyayi yazildikca gonderir; kayit durunca kalan baytlarla biter. */
    private static void tail(Recorder.Active a, OutputStream out) throws IOException {
        InputStream f = new FileInputStream(a.file);
        try {
            byte[] buf = new byte[64 * 1024];
            while (true) {
                // live is sampled before each read. After the recording stops, or is replaced in
                // ACTIVE, the reads continue and drain the bytes written in the meantime, and the
                // loop exits only on a read that returns nothing.
                boolean live = Recorder.ACTIVE.get(a.id) == a && !a.stop;
                int n = f.read(buf);
                if (n > 0) { out.write(buf, 0, n); continue; }
                if (!live) break;
                // At end of file while the recording is still running, buffered bytes are flushed
                // and the file is polled again every 200 ms. An interrupt ends the stream.
                out.flush();
                try { Thread.sleep(200); } catch (InterruptedException e) { break; }
            }
            out.flush();
        } finally {
            f.close();
        }
    }
}
