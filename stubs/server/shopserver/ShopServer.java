/*
 * Stand-in for the shop server that the app talks to (the real one can't be had here). It keeps
 * its state in memory, seeded from stubs/server/seed.json, and answers on the path alone, so any
 * host the app names reaches it once the JVM's http.proxyHost / http.proxyPort point here; https
 * URLs reach it through its CONNECT tunnel (https.proxyHost / https.proxyPort, see Tls).
 * Each endpoint is a route named after the last part of its path (login, allData, ...); the
 * *Api classes beside this one register them. A path with an image ending gets a small PNG.
 */
package shopserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ShopServer {

    /** One endpoint: answers a JSONObject (sent as JSON), a String (sent as HTML) or bytes (a PNG). */
    public interface Api {
        Object handle(Req req) throws Exception;
    }

    public final Store store = Store.seeded();
    private final Map<String, Api> routes = new HashMap<String, Api>();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket tunnel;

    public ShopServer() {
        AccountApi.register(this);
        HomeApi.register(this);
        BrowseApi.register(this);
        GoodsApi.register(this);
        OrderApi.register(this);
        AfterSaleApi.register(this);
        WalletApi.register(this);
    }

    public void route(String name, Api api) {
        routes.put(name, api);
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. HTTPS and its tunnel take free ones. */
    public ShopServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        https.createContext("/", this::serve);
        https.start();
        tunnel = Tls.tunnel(https.getAddress().getPort());
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points this JVM's HTTP and HTTPS at the server, whatever host a URL names, and trusts its certificate. */
    public ShopServer useAsProxy() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(Tls.context().getSocketFactory());
        return this;
    }

    public void stop() throws IOException {
        http.stop(0);
        https.stop(0);
        tunnel.close();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Req req = new Req(this, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), read(exchange.getRequestBody()));
            Api api = routes.get(name);
            Object answer;
            if (api != null) {
                synchronized (store) {
                    try {
                        answer = api.handle(req);
                    } catch (Refusal refusal) {
                        answer = refusal.answer();
                    }
                }
            } else if (name.matches("(?i).+\\.(png|jpe?g|gif|webp)")) {
                answer = Store.image();
            } else {
                send(exchange, 404, "text/plain", "no such endpoint: " + path);
                return;
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) answer);
            } else if (answer instanceof JSONObject) {
                send(exchange, 200, "application/json;charset=utf-8", ((JSONObject) answer).toJSONString());
            } else {
                send(exchange, 200, "text/html;charset=utf-8", String.valueOf(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A manual run: java shopserver.ShopServer [port], then point the app's JVM at it. */
    public static void main(String[] args) throws Exception {
        ShopServer server = new ShopServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop server stand-in on 127.0.0.1:" + server.port() + ", its https tunnel on 127.0.0.1:"
                + server.tunnel.getLocalPort() + ", its certificate in " + Tls.keyStore + " (password " + Tls.PASSWORD + ")");
    }
}
