/*
 * Part of the shop server stand-in (see ShopServer): the orders after checkout, refunds, comments
 * and the logistics page (issue 9).
 *
 * An order of the shared "orders" table moves between its statuses only as MOVES says; move()
 * refuses any other move with a message. The pay (0 -> 1) is OrderApi's. The moves the shop itself
 * makes (ship, agree, refuse, refunded) have no endpoint: tests make them through move().
 *
 *   0 to pay      --cancel-->   7 closed (stock, coupon and points given back)
 *   1 to ship     --refund-->   4 with refund "1"        --ship-->  2 to receive
 *   2 to receive  --confirm-->  3 to comment
 *   3 to comment  --comment-->  6 done, once every goods line is commented
 *   4, refund "1" --agree-->    refund "2"; --refuse--> refund "3"
 *   4, refund "2" --refunded--> 5 (the money back to the balance when it was paid from it)
 *   3, 5, 6, 7    --remove-->   the row goes
 *
 * Comments are rows of the shared "comments" table, with the line's propertiesName and count too.
 */
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class AfterSaleApi {

    /** name, from (status/refund, a pattern), to status, to refund (null: as it is), refusal. */
    private static final String[][] MOVES = {
            {"cancel", "0/.*", "7", null, "只有待付款的订单可以取消"},
            {"refund", "1/.*", "4", "1", "只有待发货的订单可以申请退款"},
            {"ship", "1/.*", "2", null, "该订单不是待发货"},
            {"confirm", "2/.*", "3", null, "该订单不是待收货"},
            {"comment", "3/.*", "6", null, "该订单不是待评价"},
            {"agree", "4/1", "4", "2", "该订单没有待处理的退款申请"},
            {"refuse", "4/1", "4", "3", "该订单没有待处理的退款申请"},
            {"refunded", "4/2", "5", null, "该订单的退款未获同意"},
            {"remove", "[3567]/.*", null, null, "该订单不能删除"},
    };

    private AfterSaleApi() {
    }

    static void register(ShopServer server) {
        server.route("allOrder", req -> orders(req, o -> true));
        server.route("showSomeOrder", req -> orders(req, o -> o.getString("status").equals(req.get("status"))));
        server.route("userRefund", req -> orders(req, o -> !"0".equals(o.getString("refund"))));
        server.route("cancelOrder", req -> moved(req, "cancel", "订单已取消"));
        server.route("removeOrder", req -> moved(req, "remove", "订单已删除"));
        server.route("confirm", req -> moved(req, "confirm", "已确认收货"));
        server.route("refund", AfterSaleApi::refund);
        server.route("commentOrder", AfterSaleApi::commentOrder);
        server.route("orderDetail", AfterSaleApi::orderDetail);
        server.route("myAssess", AfterSaleApi::myAssess);
        server.route("expressInfo", AfterSaleApi::expressInfo);
    }


    /** The user's order of that number, or a refusal. */
    static JSONObject order(Store store, JSONObject user, String orderNumber) {
        for (JSONObject o : store.rows("orders", user)) {
            if (o.getString("orderNumber").equals(orderNumber)) {
                return o;
            }
        }
        throw new Refusal("0", "订单不存在");
    }

    /** Makes the move that MOVES names on the user's order, or refuses it; the order. */
    public static JSONObject move(Store store, JSONObject user, String orderNumber, String name) {
        JSONObject order = order(store, user, orderNumber);
        for (String[] m : MOVES) {
            if (!m[0].equals(name)) {
                continue;
            }
            if (!(order.getString("status") + "/" + order.getString("refund")).matches(m[1])) {
                throw new Refusal("0", m[4]);
            }
            if ("cancel".equals(name)) {
                giveBack(store, user, order);
            } else if ("refunded".equals(name) && "balance".equals(order.getString("payType"))) {
                user.put("balance", OrderApi.round(user.getDoubleValue("balance") + order.getDoubleValue("pay")));
                OrderApi.log(store, "moneyLog", user, "money", order.getDoubleValue("pay"), "退款", "订单" + orderNumber);
            } else if ("remove".equals(name)) {
                store.table("orders").remove(order);
            }
            order.put(name + "Time", Store.now());
            if (m[2] != null) {
                order.put("status", m[2]);
            }
            if (m[3] != null) {
                order.put("refund", m[3]);
            }
            return order;
        }
        throw new IllegalArgumentException("no move " + name);
    }

    /** What a closed order took goes back: stock, sales, its coupon and its points. */
    private static void giveBack(Store store, JSONObject user, JSONObject order) {
        for (Object l : order.getJSONArray("lines")) {
            JSONObject line = (JSONObject) l;
            JSONObject g = store.goods(line.getString("goodsId"));
            int count = line.getIntValue("count");
            g.put("stock", g.getIntValue("stock") + count);
            g.put("sales", g.getIntValue("sales") - count);
            JSONArray specs = g.getJSONArray("specs");
            for (int i = 0; specs != null && i < specs.size(); i++) {
                if (specs.getJSONObject(i).getString("name").equals(line.getString("propertiesName"))) {
                    specs.getJSONObject(i).put("stock", specs.getJSONObject(i).getIntValue("stock") + count);
                }
            }
        }
        for (JSONObject c : store.rows("userCoupons", user)) {
            if (c.getString("id").equals(order.getString("kuponkiId"))) {
                c.put("used", "0");
            }
        }
        int points = order.getIntValue("integralUsed");
        if (points > 0) {
            user.put("integral", user.getIntValue("integral") + points);
            OrderApi.log(store, "integralLog", user, "integral", points, "退还", "订单" + order.getString("orderNumber") + "取消");
        }
    }

    private static Object moved(Req req, String name, String msg) {
        move(req.store(), req.user(), req.str("orderNumber"), name);
        return Store.ok("msg", msg);
    }

    /** The order's goods lines as the order lists read them; the order's own values on each. */
    private static JSONArray lines(Store store, JSONObject order) {
        JSONArray lines = new JSONArray();
        for (Object l : order.getJSONArray("lines")) {
            JSONObject line = (JSONObject) l;
            JSONObject g = store.goods(line.getString("goodsId"));
            JSONObject r = new JSONObject(true);
            r.put("orderNumber", order.getString("orderNumber"));
            r.put("goodsId", line.getString("goodsId"));
            r.put("img", line.getString("thumbnail"));
            r.put("good_name", line.getString("name"));
            r.put("properties", line.getString("propertiesName"));
            r.put("price", g.getString("originalPrice"));
            r.put("vip", line.getString("price"));
            r.put("count", line.getString("count"));
            r.put("coupon", order.getString("pay"));
            r.put("status", order.getString("status"));
            r.put("refund", order.getString("refund"));
            lines.add(r);
        }
        return lines;
    }

    /** The user's orders that match, newest first, from start to end when they are sent. */
    private static Object orders(Req req, Predicate<JSONObject> which) {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject o : req.store().rows("orders", req.user())) {
            if (which.test(o)) {
                mine.add(0, o);
            }
        }
        int start = req.integer("start", 0);
        JSONArray data = new JSONArray();
        for (JSONObject o : Store.page(mine, start, req.integer("end", mine.size()) - start)) {
            data.add(lines(req.store(), o));
        }
        return Store.ok("data", data);
    }

    /** The refund request of an order to ship, with its reason. */
    static Object refund(Req req) {
        JSONObject user = req.user();
        if (req.str("reason").trim().isEmpty()) {
            throw new Refusal("0", "请填写退款原因");
        }
        move(req.store(), user, req.str("orderNumber"), "refund").put("refundReason", req.str("reason"));
        return Store.ok("msg", "退款申请已提交");
    }

    /**
     * The comments on an order's goods: comment = [{goodsId, grade (1 good, 2 medium, 3 poor),
     * content}], and the pictures of the i-th as the files img{i}_{k}. The order is done once every
     * goods line has its comment.
     */
    static Object commentOrder(Req req) {
        JSONObject user = req.user();
        JSONObject order = order(req.store(), user, req.str("orderNumber"));
        if (!"3".equals(order.getString("status"))) {
            throw new Refusal("0", "该订单不是待评价");
        }
        JSONArray sent;
        try {
            sent = JSON.parseArray(req.str("comment"));
        } catch (JSONException e) {
            sent = null;
        }
        if (sent == null || sent.isEmpty()) {
            throw new Refusal("0", "请评价商品");
        }
        List<JSONObject> lines = new ArrayList<JSONObject>();
        for (int i = 0; i < sent.size(); i++) {
            JSONObject line = null;
            for (Object l : order.getJSONArray("lines")) {
                JSONObject one = (JSONObject) l;
                if (line == null && one.getString("goodsId").equals(sent.getJSONObject(i).getString("goodsId"))
                        && !one.getBooleanValue("commented") && lines.stream().noneMatch(x -> x == one)) {
                    line = one;
                }
            }
            if (line == null) {
                throw new Refusal("0", "该商品已评价");
            }
            lines.add(line);
        }
        boolean all = true;
        for (int i = 0; i < sent.size(); i++) {
            JSONObject c = new JSONObject(true);
            c.put("id", req.store().nextId());
            c.put("user", user.getString("phone"));
            c.put("goodsId", lines.get(i).getString("goodsId"));
            c.put("orderNumber", order.getString("orderNumber"));
            c.put("grade", sent.getJSONObject(i).getString("grade"));
            c.put("content", sent.getJSONObject(i).getString("content") == null ? "" : sent.getJSONObject(i).getString("content"));
            JSONArray imgs = new JSONArray();
            for (int k = 0; req.files.containsKey("img" + i + "_" + k); k++) {
                imgs.add("/comment/" + c.getString("id") + "_" + k + ".png");
            }
            c.put("imgs", imgs);
            c.put("time", Store.now());
            c.put("propertiesName", lines.get(i).getString("propertiesName"));
            c.put("count", lines.get(i).getIntValue("count"));
            req.store().table("comments").add(c);
            lines.get(i).put("commented", true);
        }
        for (Object l : order.getJSONArray("lines")) {
            all &= ((JSONObject) l).getBooleanValue("commented");
        }
        if (all) {
            move(req.store(), user, order.getString("orderNumber"), "comment");
        }
        return Store.ok("msg", "评价成功");
    }

    /** One order whole: its values, its address's and its goods lines (as the lists give them). */
    static Object orderDetail(Req req) {
        JSONObject order = order(req.store(), req.user(), req.str("orderNumber"));
        JSONObject data = new JSONObject(true);
        data.putAll(order);
        data.remove("user");
        data.remove("address");
        data.putAll(order.getJSONObject("address"));
        data.put("lines", lines(req.store(), order));
        return Store.ok("data", data);
    }

    /** The user's comments, newest first, paged one by one and grouped by their order. */
    static Object myAssess(Req req) {
        JSONObject user = req.user();
        List<JSONObject> mine = req.store().rows("comments", user);
        List<JSONObject> newest = new ArrayList<JSONObject>();
        for (JSONObject c : mine) {
            newest.add(0, c);
        }
        int start = req.integer("start", 0);
        JSONArray data = new JSONArray();
        JSONArray group = null;
        String last = null;
        for (JSONObject c : Store.page(newest, start, req.integer("end", start + 10) - start)) {
            if (!c.getString("orderNumber").equals(last)) {
                group = new JSONArray();
                data.add(group);
                last = c.getString("orderNumber");
            }
            JSONObject g = req.store().goods(c.getString("goodsId"));
            JSONObject r = new JSONObject(true);
            r.put("orderNumber", last);
            r.put("goodsId", c.getString("goodsId"));
            r.put("goodName", g.getString("name"));
            r.put("img", g.getString("thumbnail"));
            r.put("properties", c.getString("propertiesName") == null ? "" : c.getString("propertiesName"));
            r.put("count", c.getString("count") == null ? "1" : c.getString("count"));
            r.put("comment", c.getString("content"));
            r.put("image", c.getJSONArray("imgs"));
            r.put("time", c.getString("time"));
            r.put("ling", "");
            group.add(r);
        }
        JSONObject who = new JSONObject(true);
        who.put("headimg", user.getString("headimg"));
        who.put("nickName", user.getString("nickName"));
        return Store.ok("user", who, "data", data);
    }

    /** The logistics page of an order (the WebView asks without a token): its steps so far. */
    static Object expressInfo(Req req) {
        JSONObject order = null;
        for (Object o : req.store().table("orders")) {
            if (((JSONObject) o).getString("orderNumber").equals(req.get("orderNumber"))) {
                order = (JSONObject) o;
            }
        }
        StringBuilder page = new StringBuilder();
        if (order == null) {
            return Store.html("物流信息", "<p>没有该订单的物流信息</p>");
        }
        JSONObject a = order.getJSONObject("address");
        page.append("<p>订单编号：").append(order.getString("orderNumber")).append("</p><p>收货人：")
                .append(a.getString("name")).append(" ").append(a.getString("phone")).append("<br>")
                .append(a.getString("area")).append(a.getString("addr")).append("</p><ul>");
        String[][] steps = {{"confirmTime", "已签收"}, {"shipTime", "已发货"}, {"createTime", "已下单"}};
        for (String[] step : steps) {
            if (order.getString(step[0]) != null) {
                page.append("<li>").append(order.getString(step[0])).append(" ").append(step[1]).append("</li>");
            }
        }
        if (order.getString("shipTime") == null) {
            page.append("<li>商家尚未发货</li>");
        }
        return Store.html("物流信息", page.append("</ul>").toString());
    }
}
