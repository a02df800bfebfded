/*
 * Wraps another SSLSocketFactory: every createSocket overload delegates to the wrapped factory and
 * then passes the new socket through patch. patch enables every protocol from TLSv1.3 down to
 * TLSv1 that the socket reports as supported, so versions a platform supports but leaves disabled
 * by default become usable. Cipher suite queries pass straight through unchanged.
 */
package com.lanrono.maraplayer.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Olusturulan soketlerde desteklenen TLS surumlerini acikca etkinlestiren
 * SSLSocketFactory sarmalayici.
 */
public class Tls12SocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory base;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.base = base;
    }

    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return patch(base.createSocket(socket, host, port, autoClose));
    }

    public Socket createSocket() throws IOException {
        // The unconnected socket is patched too, so protocols are already set when the caller
        // connects it later.
        return patch(base.createSocket());
    }

    public Socket createSocket(String host, int port) throws IOException {
        return patch(base.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(base.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(base.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return patch(base.createSocket(address, port, localAddress, localPort));
    }

    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) s;
            try {
                String[] desired = {"TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"};
                // The desired order is kept in the result, and only names the socket lists as
                // supported are enabled, since unknown names would make setEnabledProtocols throw.
                List<String> supported =
                        Arrays.asList(ssl.getSupportedProtocols());
                List<String> chosen = new ArrayList<>();
                for (String p : desired)
                    if (supported.contains(p)) chosen.add(p);
                // If none match, the socket keeps its own defaults. Any error while setting
                // protocols is ignored, and the socket is still returned.
                if (!chosen.isEmpty())
                    ssl.setEnabledProtocols(chosen.toArray(new String[0]));
            } catch (Throwable ignored) {
            }
        }
        return s;
    }
}
