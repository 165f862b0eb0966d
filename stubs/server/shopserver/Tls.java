/*
 * Part of the shop server stand-in: TLS for the https URLs the app names. The JDK's keytool makes a
 * certificate for the host that NameSpace names, once a JVM; the stand-in serves HTTPS with it, and
 * a CONNECT tunnel, which the JVM's https.proxyHost / https.proxyPort point at, relays each
 * connection to that HTTPS listener. useAsProxy() makes the JVM trust the certificate.
 */
package shopserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class Tls {
    /** The host of NameSpace.IP, which the certificate names. */
    static final String HOST = "www.teashop.example";
    static final String PASSWORD = "stand-in";
    static File keyStore;
    private static SSLContext context;

    /** Both sides of the stand-in's TLS: its key, and trust in its certificate alone. */
    static synchronized SSLContext context() throws Exception {
        if (context == null) {
            keyStore = File.createTempFile("shopserver", ".p12");
            keyStore.delete();
            keyStore.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-alias", "shop", "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-validity", "30").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            context = tls;
        }
        return context;
    }

    /** Listens on a free loopback port for CONNECT requests, relaying each connection to the target port. */
    static ServerSocket tunnel(int target) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    daemon(() -> connect(client, target));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return server;
    }

    private static void connect(Socket client, int target) {
        try {
            InputStream in = client.getInputStream();
            for (int b, tail = 0; tail != 0x0d0a0d0a; tail = tail << 8 | b) {
                if ((b = in.read()) < 0) {
                    client.close();
                    return;
                }
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
            client.setTcpNoDelay(true);
            server.setTcpNoDelay(true);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> relay(server, client));
            relay(client, server);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies one way until either side ends, then closes both. */
    private static void relay(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ended) {
            // either side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "shopserver-tunnel");
        thread.setDaemon(true);
        thread.start();
    }
}
