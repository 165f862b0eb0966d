/*
 * Part of the shop server stand-in (see ShopServer): flash-sale slots, good goods and their likes,
 * tea-culture articles and the messages (issue 6).
 * - slots: the seed's "slots" ("HH:00"); a goods is on sale in a slot through its "flash" field
 *   {slot, price, number (left), stock (offered)};
 * - likes: table "likes" {user, gid}, one a user and good goods;
 * - messages: the seed's "messages", shown to every logged-in user; a message's msgid is its
 *   index in that list.
 */
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

final class BrowseApi {

    private BrowseApi() {
    }

    static void register(ShopServer server) {
        server.route("getTime", BrowseApi::getTime);
        server.route("getBanicBuy", BrowseApi::getBanicBuy);
        server.route("goodGoods", BrowseApi::goodGoods);
        server.route("afterLoginGG", BrowseApi::afterLoginGG);
        server.route("like", BrowseApi::like);
        server.route("goodDetail", BrowseApi::goodDetail);
        server.route("allArt", BrowseApi::allArt);
        server.route("getArt", BrowseApi::getArt);
        server.route("getMsg", BrowseApi::getMsg);
        server.route("getMessageDetails", BrowseApi::getMessageDetails);
    }

    /**
     * The slots from the running one on, which the app labels 立即抢购 (the ones after it 暂未开始):
     * the hour ("8") and the slot's start in ms, each start after the one before it (the slots
     * before the running one begin tomorrow).
     */
    static Object getTime(Req req) {
        JSONArray slots = req.store().seed.getJSONArray("slots");
        LocalDateTime now = LocalDateTime.now();
        int running = slots.indexOf(HomeApi.currentSlot(req.store(), now.toLocalTime()));
        LocalDateTime start = null;
        JSONArray times = new JSONArray();
        for (int i = 0; i < slots.size(); i++) {
            LocalTime hour = LocalTime.parse(slots.getJSONObject((running + i) % slots.size()).getString("time"));
            LocalDateTime at = (start == null ? now : start).toLocalDate().atTime(hour);
            if (start == null ? at.isAfter(now) : !at.isAfter(start)) {
                at = at.plusDays(start == null ? -1 : 1);
            }
            start = at;
            JSONObject time = new JSONObject(true);
            time.put("time", String.valueOf(hour.getHour()));
            time.put("unix", String.valueOf(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
            times.add(time);
        }
        return Store.ok("time", times);
    }

    /** The goods on sale in the slot that starts at time ("HH:00"). */
    static Object getBanicBuy(Req req) {
        String slot = null;
        for (Object o : req.store().seed.getJSONArray("slots")) {
            if (((JSONObject) o).getString("time").equals(req.str("time"))) {
                slot = ((JSONObject) o).getString("slot");
            }
        }
        if (slot == null) {
            throw new Refusal("0", "没有这个场次");
        }
        JSONArray goods = new JSONArray();
        for (JSONObject g : HomeApi.flashGoods(req.store(), slot)) {
            JSONObject flash = g.getJSONObject("flash");
            JSONObject item = new JSONObject(true);
            item.put("goodsId", g.getString("goods_id"));
            item.put("name", g.getString("name"));
            item.put("thumbnail", g.getString("thumbnail"));
            item.put("originalPrice", g.getString("originalPrice"));
            item.put("price", flash.getString("price"));
            item.put("number", flash.getString("number"));
            item.put("stock", flash.getString("stock"));
            goods.add(item);
        }
        return Store.ok("qianggou", goods);
    }

    /** Good goods from start to end, each with its like count. */
    static Object goodGoods(Req req) {
        int start = req.integer("start", 0);
        JSONArray data = new JSONArray();
        for (Object o : Store.page(req.store().seed.getJSONArray("goodGoods"), start, req.integer("end", start + 10) - start)) {
            JSONObject g = (JSONObject) o;
            JSONObject item = new JSONObject(true);
            item.put("gid", g.getString("gid"));
            item.put("goodsId", g.getString("goodsId"));
            item.put("title", g.getString("title"));
            item.put("image", g.getString("image"));
            item.put("count", String.valueOf(likes(req.store(), g.getString("gid"), null)));
            data.add(item);
        }
        return Store.ok("data", data);
    }

    /** The like count of a good goods and whether this user liked it. */
    static Object afterLoginGG(Req req) {
        JSONObject user = req.user();
        String gid = goodGoods(req.store(), req.str("gid")).getString("gid");
        JSONObject data = new JSONObject(true);
        data.put("COUNT", String.valueOf(likes(req.store(), gid, null)));
        data.put("state", likes(req.store(), gid, user) > 0 ? "1" : "0");
        return Store.ok("data", data);
    }

    /** One like a user and good goods. */
    static Object like(Req req) {
        JSONObject user = req.user();
        String gid = goodGoods(req.store(), req.str("gid")).getString("gid");
        if (likes(req.store(), gid, user) > 0) {
            throw new Refusal("0", "您已经赞过了");
        }
        JSONObject like = new JSONObject(true);
        like.put("user", user.getString("phone"));
        like.put("gid", gid);
        req.store().table("likes").add(like);
        return Store.ok("msg", "点赞成功");
    }

    static Object goodDetail(Req req) {
        JSONObject g = goodGoods(req.store(), req.str("gid"));
        return Store.html(g.getString("title"), "<img src=\"/files" + g.getString("image") + "\"><p>" + Store.escape(g.getString("content")) + "</p>");
    }

    /** The tea-culture articles, newest first. */
    static Object allArt(Req req) {
        JSONArray data = new JSONArray();
        for (Object o : req.store().seed.getJSONArray("articles")) {
            data.add(0, pick((JSONObject) o, "artid", "title", "subtitle", "img", "createDate"));
        }
        return Store.ok("data", data);
    }

    static Object getArt(Req req) {
        for (Object o : req.store().seed.getJSONArray("articles")) {
            JSONObject a = (JSONObject) o;
            if (a.getString("artid").equals(req.str("artid"))) {
                return Store.html(a.getString("title"), "<p>" + Store.escape(a.getString("createDate")) + "</p><p>" + Store.escape(a.getString("content")) + "</p>");
            }
        }
        return Store.html("文章不存在", "");
    }

    /** The messages from start on, ten a page. */
    static Object getMsg(Req req) {
        req.user();
        JSONArray data = new JSONArray();
        for (Object o : Store.page(req.store().seed.getJSONArray("messages"), req.integer("start", 0), 10)) {
            data.add(pick((JSONObject) o, "title", "subtitle", "createTime"));
        }
        return Store.ok("data", data);
    }

    static Object getMessageDetails(Req req) {
        List<Object> messages = req.store().seed.getJSONArray("messages");
        int msgid = req.integer("msgid", -1);
        if (msgid < 0 || msgid >= messages.size()) {
            return Store.html("消息不存在", "");
        }
        JSONObject m = (JSONObject) messages.get(msgid);
        return Store.html(m.getString("title"), "<p>" + Store.escape(m.getString("createTime")) + "</p><p>" + Store.escape(m.getString("content")) + "</p>");
    }

    private static JSONObject goodGoods(Store store, String gid) {
        for (Object o : store.seed.getJSONArray("goodGoods")) {
            if (((JSONObject) o).getString("gid").equals(gid)) {
                return (JSONObject) o;
            }
        }
        throw new Refusal("0", "好货不存在");
    }

    /** The likes of a good goods, all or one user's. */
    private static int likes(Store store, String gid, JSONObject user) {
        int n = 0;
        for (Object o : store.table("likes")) {
            JSONObject like = (JSONObject) o;
            if (gid.equals(like.getString("gid")) && (user == null || user.getString("phone").equals(like.getString("user")))) {
                n++;
            }
        }
        return n;
    }

    /** Those fields of a row, as text. */
    private static JSONObject pick(JSONObject row, String... keys) {
        JSONObject item = new JSONObject(true);
        for (String key : keys) {
            item.put(key, row.getString(key));
        }
        return item;
    }

}
