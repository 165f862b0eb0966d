/*
 * Part of the shop server stand-in (see ShopServer): one request's parameters, from the query
 * and from a form or multipart body (a multipart file part is kept as its bytes).
 */
package shopserver;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {

    private final ShopServer server;
    private final Map<String, String> params = new HashMap<String, String>();
    /** The URL's own query, null when it has none. */
    public final String query;
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();

    Req(ShopServer server, String query, String contentType, byte[] body) throws UnsupportedEncodingException {
        this.server = server;
        this.query = query;
        form(query);
        if (contentType != null && contentType.startsWith("multipart/")) {
            multipart(contentType.substring(contentType.indexOf("boundary=") + 9), body);
        } else {
            form(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void form(String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private void multipart(String boundary, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*\")?");
        for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher m = name.matcher(part.substring(0, split));
            if (!m.find()) {
                continue;
            }
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (m.group(2) != null) {
                files.put(m.group(1), bytes);
            } else {
                params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** The parameter, or null when it was not sent. */
    public String get(String name) {
        return params.get(name);
    }

    /** The parameter, or "" when it was not sent. */
    public String str(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public int integer(String name, int orElse) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return orElse;
        }
    }

    /** The account that phone and token name; status -1 when the token is missing or wrong. */
    public JSONObject user() {
        JSONObject user = server.store.users.get(str("phone"));
        if (user == null || user.getString("token") == null || !user.getString("token").equals(get("token"))) {
            throw new Refusal("-1", "登录已过期，请重新登录");
        }
        return user;
    }

    public Store store() {
        return server.store;
    }
}
