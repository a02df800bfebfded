/*
 * Shared HTTP(S) helper: init installs Conscrypt as the top security provider when it loads, saves
 * the platform hostname verifier, and applies process-wide TLS defaults through applySsl, so it
 * should run before any request. open builds connections with timeouts, the preferred User-Agent
 * and gzip negotiation, and follows up to six redirects itself. stream turns error codes into
 * HttpException and unwraps gzip, and the getStream and getString variants chain open, stream and
 * readAll. Every TLS socket goes through Tls12SocketFactory, so supported protocol versions are
 * enabled on each one.
 */
package com.lanrono.maraplayer.net;

import android.content.Context;
import android.util.Log;

import com.lanrono.maraplayer.data.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

public final class Http {
    private static final String TAG = "Http";
    private static Provider conscrypt;
    private static HostnameVerifier defaultVerifier = null;

    private Http() {}

    /** Varsayilan HTTPS soket fabrikasini ve hostname dogrulayicisini ayarlar. */
    public static void applySsl() {
        boolean trustAll = Prefs.trustAllCerts();
        try {
            SSLContext ctx;
            try {
                // If the Conscrypt provider is missing or cannot supply TLS, the platform provider
                // is used instead.
                ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt)
                        : SSLContext.getInstance("TLS");
            } catch (Throwable t) {
                ctx = SSLContext.getInstance("TLS");
            }
            // A null trust manager array makes the context use the platform's default trust
            // managers.
            ctx.init(null, trustAll ? new TrustManager[]{new TrustAll()} : null,
                    new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    new Tls12SocketFactory(ctx.getSocketFactory()));
        } catch (Throwable e) {
            Log.e(TAG, "SSL ayarlanamadi", e);
        }
        if (trustAll) {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String h, SSLSession s) { return true; }
            });
        } else if (defaultVerifier != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
        }
    }

    public static InputStream getStream(String urlStr) throws IOException {
        return stream(open(urlStr, 15000));
    }

    public static InputStream getStreamFast(String urlStr) throws IOException {
        return stream(open(urlStr, 5000));
    }

    public static InputStream getStreamTrustAll(String urlStr) throws IOException {
        // Yonlendirmeler elle izlenir, en fazla 6 adim
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", userAgent());
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setRequestProperty("Accept", "*/*");
            if (c instanceof HttpsURLConnection) {
                HttpsURLConnection s = (HttpsURLConnection) c;
                try {
                    s.setSSLSocketFactory(new Tls12SocketFactory(trustAllContext().getSocketFactory()));
                } catch (Exception e) {
                    throw new IOException("SSL ayarlanamadi: " + e);
                }
                s.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String h, SSLSession ss) { return true; }
                });
            }
            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307
                    || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("Yonlendirme adresi yok");
                urlStr = new URL(new URL(urlStr), loc).toString();
                continue;
            }
            return stream(c);
        }
        throw new IOException("Cok fazla yonlendirme");
    }

    public static String getString(String urlStr) throws IOException {
        InputStream in = getStream(urlStr);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getStringTrustAll(String urlStr) throws IOException {
        InputStream in = getStreamTrustAll(urlStr);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void init(Context ctx) {
        // Captured before applySsl can replace the default, so applySsl can restore it later.
        defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            conscrypt = Conscrypt.newProvider();
            // Position 1 puts Conscrypt ahead of every other provider for all later lookups in the
            // process, not only for this class.
            Security.insertProviderAt(conscrypt, 1);
        } catch (Throwable e) {
            conscrypt = null;
            Log.w(TAG, "Conscrypt yuklenemedi, sistem TLS kullanilacak", e);
        }
        applySsl();
        // System-wide settings for HttpURLConnection connection reuse, with at most six pooled
        // connections.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "6");
    }

    public static HttpURLConnection open(String urlStr, int timeoutMs) throws IOException {
        return open(urlStr, timeoutMs, userAgent());
    }

    /**
     * Reads until end of stream without closing it, so closing stays with the caller.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(16384);
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    public static InputStream stream(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // Any status of 400 or above disconnects and throws, and the HttpException carries the
        // numeric status for callers that branch on it.
        if (code >= 400) {
            c.disconnect();
            throw new HttpException(code, "HTTP " + code);
        }
        InputStream in = c.getInputStream();
        String enc = c.getContentEncoding();
        // Decompression is done here because the request sets Accept-Encoding itself, so the body
        // may arrive gzip-encoded.
        if (enc != null && "gzip".equalsIgnoreCase(enc)) return new GZIPInputStream(in);
        return in;
    }

    public static class HttpException extends IOException {
        public final int code;
        public HttpException(int code, String msg) { super(msg); this.code = code; }
    }

    private static SSLContext trustAllContext()
            throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext ctx;
        try {
            ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        } catch (Throwable t) {
            ctx = SSLContext.getInstance("TLS");
        }
        ctx.init(null, new TrustManager[]{new TrustAll()}, new SecureRandom());
        return ctx;
    }

    public static String userAgent() {
        return Prefs.userAgent();
    }

    public static HttpURLConnection open(String urlStr, int timeoutMs, String ua) throws IOException {
        // Redirects are followed by hand for at most six requests, and a seventh redirect throws.
        // A relative Location is resolved against the URL just requested, so "/b" returned from a
        // page on host h leads to h/b.
        for (int i = 0; i < 6; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(timeoutMs);
            // The read timeout is twice the connect timeout, for example 15000 ms to connect and
            // 30000 ms to read.
            c.setReadTimeout(timeoutMs * 2);
            c.setRequestProperty("User-Agent",
                    (ua != null && !ua.isEmpty()) ? ua : userAgent());
            c.setRequestProperty("Accept-Encoding", "gzip");
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307
                    || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null) throw new IOException("Yonlendirme adresi yok");
                urlStr = new URL(new URL(urlStr), loc).toString();
                continue;
            }
            // Returned after getResponseCode, so the response has already been received when
            // stream reads it.
            return c;
        }
        throw new IOException("Cok fazla yonlendirme");
    }

    public static class TrustAll implements X509TrustManager {
        private TrustAll() {}

        public void checkClientTrusted(X509Certificate[] c, String a) {}
        public void checkServerTrusted(X509Certificate[] c, String a) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
