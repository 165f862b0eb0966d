/*
 * Part of the shop server stand-in (see ShopServer): its in-memory state, seeded from
 * stubs/server/seed.json (or the file that -Dshop.seed names).
 *
 * The model every Api shares:
 * - users: by phone, fastjson objects with phone, password, token, nickName, sex, headimg,
 *   balance (double), integral (int), payPassword ("" when none);
 * - goods: the seed's goods, as they are there (stock and sales change as orders take them);
 * - tables: named lists that the Apis make as they need them (cart, orders, addresses, ...); a row
 *   belongs to a user through its "user" field, the user's phone.
 */
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Store {

    public final JSONObject seed;
    public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    public final JSONArray goods;
    private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
    private int lastId = 1000;

    private Store(JSONObject seed) {
        this.seed = seed;
        goods = seed.getJSONArray("goods");
        for (Object user : seed.getJSONArray("users")) {
            users.put(((JSONObject) user).getString("phone"), (JSONObject) user);
        }
    }

    static Store seeded() {
        try {
            String path = System.getProperty("shop.seed", "stubs/server/seed.json");
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new Store(JSON.parseObject(text, Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("no seed data", e);
        }
    }

    /** A named list of rows, made empty on first use. */
    public JSONArray table(String name) {
        JSONArray table = tables.get(name);
        if (table == null) {
            table = new JSONArray();
            tables.put(name, table);
        }
        return table;
    }

    /** The rows of a table that belong to a user. */
    public List<JSONObject> rows(String table, JSONObject user) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Object row : table(table)) {
            if (user.getString("phone").equals(((JSONObject) row).getString("user"))) {
                rows.add((JSONObject) row);
            }
        }
        return rows;
    }

    /** A user's new phone: the account and every row it owns move to it. */
    public void moveUser(String from, String to) {
        JSONObject user = users.remove(from);
        user.put("phone", to);
        users.put(to, user);
        for (JSONArray table : tables.values()) {
            for (Object row : table) {
                if (from.equals(((JSONObject) row).getString("user"))) {
                    ((JSONObject) row).put("user", to);
                }
            }
        }
    }

    public String nextId() {
        return String.valueOf(++lastId);
    }

    /** The goods with that id, or a refusal. */
    public JSONObject goods(String id) {
        for (Object g : goods) {
            if (((JSONObject) g).getString("goods_id").equals(id)) {
                return (JSONObject) g;
            }
        }
        throw new Refusal("0", "商品不存在");
    }

    /** A status "1" answer with the given keys and values. */
    public static JSONObject ok(Object... keysAndValues) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "1");
        answer.put("msg", "成功");
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return answer;
    }

    /** The page of rows from offset on, size rows at most. */
    public static <T> List<T> page(List<T> rows, int offset, int size) {
        int from = Math.min(Math.max(offset, 0), rows.size());
        return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    /** An amount as the app shows it, two decimals. */
    public static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    /** The time now, as the app shows times. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** An HTML page for the WebView endpoints: the title (escaped) over the body (sent as it is). */
    public static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h3>" + escape(title) + "</h3>" + body + "</body></html>";
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small solid PNG, for every image path. */
    static byte[] image() {
        int w = 16;
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (1 + 3 * w) + 1 + 3 * x;
                raw[at] = (byte) 0x6a;
                raw[at + 1] = (byte) 0x9a;
                raw[at + 2] = (byte) 0x5b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] packed = new byte[raw.length + 64];
        int size = deflater.deflate(packed);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        byte[] data = new byte[size];
        System.arraycopy(packed, 0, data, 0, size);
        chunk(png, "IDAT", data);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] head = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        png.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        png.write(head, 0, 4);
        png.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(data);
        long c = crc.getValue();
        png.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }
}
