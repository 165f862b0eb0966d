/*
 * Part of the shop server stand-in (see ShopServer): checkout and pay (issue 8).
 *
 * Orders are made by one method that every area may call, also from tests:
 *
 *   OrderApi.place(store, user, rows, addrId, kid, usePoints, cod, note) -> the new "orders" row
 *
 * - rows: cart-shaped rows {car_id (absent for buy-now), goodsId, count, propertiesName, price
 *   (the unit price), flash}; the cart rows with a car_id are removed from the cart.
 * - addrId: the user's "addresses" row (addr_id); kid: a "userCoupons" row of the user (by id, or
 *   else by its template kid; one with a "rate" is a discount), or null/"" for none;
 * - usePoints: take the points deduction; cod: cash on delivery (the order then skips payment
 *   and waits to be shipped, status "1").
 * It takes the goods' stock (the spec's stock too, and the flash sale's number for flash rows),
 * adds to sales, and computes the money as JieSuan does: goods total = sum of price * count;
 * minus the coupon (refused with flash goods or under its threshold), minus the points money
 * when chosen; shipping (the sum of the rows' freight) is free when what is left reaches the
 * seed's checkout.freeShippingOver; pay = what is left + shipping. It starts unpaid ("0").
 *
 * The points money (a row's "jifen") is at most checkout.pointsShare of the row's amount, in
 * whole yuan, while the user's points last at checkout.pointsPerYuan points a yuan.
 */
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class OrderApi {

    private OrderApi() {
    }

    static void register(ShopServer server) {
        server.route("atOnceBuy", OrderApi::atOnceBuy);
        server.route("panicBuy", OrderApi::panicBuy);
        server.route("newOrder", OrderApi::newOrder);
        server.route("atOnceBalance", OrderApi::atOnceBalance);
        server.route("createOrder", OrderApi::createOrder);
        server.route("getFull", OrderApi::getFull);
        server.route("validata", OrderApi::validata);
        server.route("payMoney", OrderApi::payMoney);
        server.route("buyShopping", OrderApi::buyShopping);
    }

    // ---- the order ----

    /** Makes the order (see the top of this file) and adds it to the "orders" table. */
    public static JSONObject place(Store store, JSONObject user, List<JSONObject> rows, String addrId, String kid,
                                   boolean usePoints, boolean cod, String note) {
        if (rows.isEmpty()) {
            throw new Refusal("0", "请选择商品");
        }
        JSONObject address = null;
        for (JSONObject a : store.rows("addresses", user)) {
            if (a.getString("addr_id").equals(addrId)) {
                address = a;
            }
        }
        if (address == null) {
            throw new Refusal("0", "请填写收货地址");
        }
        boolean flash = false;
        double goodsTotal = 0;
        JSONArray lines = new JSONArray();
        for (JSONObject row : rows) {
            JSONObject g = store.goods(row.getString("goodsId"));
            int count = row.getIntValue("count");
            if (count < 1 || count > stock(g, row)) {
                throw new Refusal("0", g.getString("name") + "库存不足");
            }
            if (cod && !"1".equals(cod(g, row))) {
                throw new Refusal("0", g.getString("name") + "不支持货到付款");
            }
            flash |= row.getBooleanValue("flash");
            goodsTotal += row.getDoubleValue("price") * count;
            JSONObject line = new JSONObject(true);
            line.put("goodsId", g.getString("goods_id"));
            line.put("name", g.getString("name"));
            line.put("thumbnail", g.getString("thumbnail"));
            line.put("propertiesName", row.getString("propertiesName") == null ? "" : row.getString("propertiesName"));
            line.put("price", row.getDoubleValue("price"));
            line.put("count", count);
            line.put("commented", false);
            lines.add(line);
        }
        JSONObject coupon = null;
        if (kid != null && !kid.isEmpty() && !"null".equals(kid)) {
            if (flash) {
                throw new Refusal("0", "抢购商品不支持优惠券");
            }
            coupon = coupon(store, user, kid, goodsTotal);
        }
        // a coupon with a rate (0.8 = 8折) takes off the rest of the goods total, as MyQuanActivity shows it
        double couponMoney = coupon == null ? 0 : coupon.getDoubleValue("rate") > 0
                ? round(goodsTotal * (1 - coupon.getDoubleValue("rate"))) : coupon.getDoubleValue("money");
        double integralMoney = usePoints ? sum(points(store, user, rows)) : 0;
        int integralUsed = (int) Math.round(integralMoney * checkout(store).getIntValue("pointsPerYuan"));
        double rest = round(goodsTotal - couponMoney - integralMoney);
        double sa = checkout(store).getDoubleValue("freeShippingOver");
        double freight = 0;
        for (JSONObject row : rows) {
            freight += postage(store.goods(row.getString("goodsId")), row);
        }
        if (sa != 0 && rest >= sa) {
            freight = 0;
        }
        // the order holds: take what it uses
        for (JSONObject row : rows) {
            take(store.goods(row.getString("goodsId")), row);
            if (row.getString("car_id") != null) {
                store.table("cart").remove(row);
            }
        }
        String now = Store.now();
        if (coupon != null) {
            coupon.put("used", "1");
        }
        JSONObject order = new JSONObject(true);
        order.put("orderNumber", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + store.nextId());
        if (integralUsed > 0) {
            user.put("integral", user.getIntValue("integral") - integralUsed);
            log(store, "integralLog", user, "integral", -integralUsed, "消费", "订单" + order.getString("orderNumber"));
        }
        order.put("user", user.getString("phone"));
        order.put("status", cod ? "1" : "0");
        order.put("refund", "0");
        order.put("createTime", now);
        order.put("lines", lines);
        order.put("goodsTotal", round(goodsTotal));
        order.put("freight", round(freight));
        order.put("couponMoney", couponMoney);
        order.put("kuponkiId", coupon == null ? "" : coupon.getString("id"));
        order.put("integralUsed", integralUsed);
        order.put("integralMoney", integralMoney);
        order.put("pay", round(rest + freight));
        order.put("payType", cod ? "cod" : "");
        order.put("note", note == null ? "" : note);
        JSONObject addr = new JSONObject(true);
        for (String k : new String[]{"name", "phone", "area", "addr"}) {
            addr.put(k, address.getString(k));
        }
        order.put("address", addr);
        store.table("orders").add(order);
        return order;
    }

    /** The unused, current coupon of the user that kid names, if the goods total reaches it. */
    private static JSONObject coupon(Store store, JSONObject user, String kid, double goodsTotal) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (String field : new String[]{"id", "kid"}) {
            for (JSONObject c : store.rows("userCoupons", user)) {
                if (kid.equals(c.getString(field)) && "0".equals(c.getString("used"))
                        && c.getString("start").compareTo(today) <= 0 && c.getString("end").compareTo(today) >= 0) {
                    if (c.getDoubleValue("full") > goodsTotal) {
                        throw new Refusal("0", "未满" + c.getDoubleValue("full") + "元，不能使用该优惠券");
                    }
                    return c;
                }
            }
        }
        throw new Refusal("0", "优惠券不可用");
    }

    /** Each row's points money ("jifen"), while the user's points last. */
    private static List<Double> points(Store store, JSONObject user, List<JSONObject> rows) {
        JSONObject rule = checkout(store);
        double left = user.getIntValue("integral") / rule.getDoubleValue("pointsPerYuan");
        List<Double> each = new ArrayList<Double>();
        for (JSONObject row : rows) {
            double most = row.getBooleanValue("flash") ? 0
                    : Math.floor(row.getDoubleValue("price") * row.getIntValue("count") * rule.getDoubleValue("pointsShare"));
            double jifen = Math.max(0, Math.min(most, Math.floor(left)));
            left -= jifen;
            each.add(jifen);
        }
        return each;
    }

    private static double sum(List<Double> values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum;
    }

    /** The seed's checkout rules: freeShippingOver, pointsPerYuan, pointsShare. */
    private static JSONObject checkout(Store store) {
        return store.seed.getJSONObject("checkout");
    }

    /** The row's spec, or null when it names none of the goods' specs. */
    private static JSONObject spec(JSONObject g, JSONObject row) {
        for (Object s : g.getJSONArray("specs")) {
            if (((JSONObject) s).getString("name").equals(row.getString("propertiesName"))) {
                return (JSONObject) s;
            }
        }
        return null;
    }

    /** How many of the row's goods can be had. */
    private static int stock(JSONObject g, JSONObject row) {
        int stock = g.getIntValue("stock");
        JSONObject spec = spec(g, row);
        if (spec != null) {
            stock = Math.min(stock, spec.getIntValue("stock"));
        }
        if (row.getBooleanValue("flash") && g.getJSONObject("flash") != null) {
            stock = Math.min(stock, g.getJSONObject("flash").getIntValue("number"));
        }
        return "0".equals(g.getString("shelves")) ? 0 : stock;
    }

    private static void take(JSONObject g, JSONObject row) {
        int count = row.getIntValue("count");
        g.put("stock", g.getIntValue("stock") - count);
        g.put("sales", g.getIntValue("sales") + count);
        JSONObject spec = spec(g, row);
        if (spec != null) {
            spec.put("stock", spec.getIntValue("stock") - count);
        }
        if (row.getBooleanValue("flash") && g.getJSONObject("flash") != null) {
            g.getJSONObject("flash").put("number", g.getJSONObject("flash").getIntValue("number") - count);
        }
    }

    /** "1" when the row may be paid on delivery: never for flash goods. */
    private static String cod(JSONObject g, JSONObject row) {
        return row.getBooleanValue("flash") ? "0" : g.getString("cashOnDelivery");
    }

    private static double postage(JSONObject g, JSONObject row) {
        return row.getBooleanValue("flash") || "1".equals(g.getString("freeShipping")) ? 0 : g.getDoubleValue("freight");
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static void log(Store store, String table, JSONObject user, String field, Object amount, String type, String note) {
        JSONObject row = new JSONObject(true);
        row.put("user", user.getString("phone"));
        row.put(field, amount);
        row.put("type", type);
        row.put("time", Store.now());
        row.put("note", note);
        store.table(table).add(row);
    }

    // ---- checkout screens ----

    /** A buy-now row, at the price the goods page shows (GoodsApi's rules); a flash buy needs the flash sale on. */
    private static JSONObject buyRow(Store store, String goodsId, String propertiesName, String count, boolean flash) {
        JSONObject g = store.goods(goodsId);
        if (flash && GoodsApi.flash(store, g) == null) {
            throw new Refusal("0", "该商品不在抢购中");
        }
        JSONObject row = new JSONObject(true);
        row.put("goodsId", goodsId);
        row.put("count", Integer.parseInt(count.trim()));
        row.put("propertiesName", propertiesName == null ? "" : propertiesName);
        // without a spec of its own, a goods with specs sells at its lowest
        row.put("price", spec(g, row) == null && !g.getJSONArray("specs").isEmpty() ? GoodsApi.fromPrice(store, g)
                : GoodsApi.unitPrice(store, g, row.getString("propertiesName")));
        row.put("flash", GoodsApi.flash(store, g) != null);
        if (row.getIntValue("count") > stock(g, row)) {
            throw new Refusal("0", "库存不足");
        }
        return row;
    }

    /** addrStatus and, when there is one, the default (or else first) address as the app reads it. */
    private static void address(Store store, JSONObject user, JSONObject into) {
        List<JSONObject> all = store.rows("addresses", user);
        into.put("addrStatus", all.isEmpty() ? "0" : "1");
        JSONObject pick = all.isEmpty() ? null : all.get(0);
        for (JSONObject a : all) {
            if ("1".equals(a.getString("defau"))) {
                pick = a;
            }
        }
        if (pick != null) {
            JSONObject addr = new JSONObject(true);
            addr.put("addrId", pick.getString("addr_id"));
            for (String k : new String[]{"name", "phone", "area", "addr"}) {
                addr.put(k, pick.getString(k));
            }
            into.put("addr", addr);
        }
    }

    /** One checkout row as newOrder and atOnceBuy answer it. */
    private static JSONObject checkoutRow(JSONObject g, JSONObject row, double jifen) {
        int stock = stock(g, row);
        JSONObject r = new JSONObject(true);
        r.put("goodsId", g.getString("goods_id"));
        r.put("name", g.getString("name"));
        r.put("subtitle", g.getString("name"));
        r.put("thumbnail", g.getString("thumbnail"));
        r.put("count", String.valueOf(row.getIntValue("count")));
        r.put("propertiesName", row.getString("propertiesName") == null ? "" : row.getString("propertiesName"));
        r.put("price", String.valueOf(row.getDoubleValue("price")));
        r.put("vip", String.valueOf(row.getDoubleValue("price")));
        double postage = postage(g, row);
        r.put("postage", postage == 0 ? "0" : String.valueOf(postage));
        r.put("jifen", String.valueOf(jifen));
        r.put("invoice", "1");
        r.put("COD", cod(g, row));
        r.put("ifBack", "1");
        r.put("integralGive", g.getString("integral"));
        r.put("qianggou", row.getBooleanValue("flash") ? "1" : "0");
        r.put("manjian", "0");
        r.put("full", new JSONArray());
        r.put("leastFrequency", "1");
        r.put("mostFrequency", String.valueOf(stock));
        r.put("mostsFrequency", String.valueOf(stock));
        return r;
    }

    static Object atOnceBuy(Req req) {
        JSONObject user = req.user();
        JSONObject row = buyRow(req.store(), req.str("goodsId"), req.get("propertiesName"), req.str("count"), false);
        JSONObject data = new JSONObject(true);
        address(req.store(), user, data);
        data.put("data", checkoutRow(req.store().goods(row.getString("goodsId")), row,
                points(req.store(), user, Arrays.asList(row)).get(0)));
        data.put("sa", String.valueOf(checkout(req.store()).getDoubleValue("freeShippingOver")));
        return Store.ok("data", data);
    }

    static Object panicBuy(Req req) {
        JSONObject user = req.user();
        JSONObject row = buyRow(req.store(), req.str("goodsId"), req.get("properties"), req.str("count"), true);
        JSONObject g = req.store().goods(row.getString("goodsId"));
        JSONObject answer = Store.ok();
        address(req.store(), user, answer);
        JSONObject q = new JSONObject(true);
        q.put("goodsId", g.getString("goods_id"));
        q.put("name", g.getString("name"));
        q.put("thumbnail", g.getString("thumbnail"));
        q.put("number", String.valueOf(g.getJSONObject("flash").getIntValue("number")));
        q.put("stock", String.valueOf(g.getJSONObject("flash").getIntValue("stock")));
        q.put("originalPrice", String.valueOf(g.getDoubleValue("price")));
        q.put("price", String.valueOf(row.getDoubleValue("price")));
        q.put("vip", String.valueOf(row.getDoubleValue("price")));
        q.put("state", "1");
        q.put("invoice", "1");
        q.put("integralGive", g.getString("integral"));
        q.put("ifBack", "1");
        answer.put("qianggou", q);
        return answer;
    }

    /** The cart rows that shopcarId names ("id1,id2"), the user's own. */
    private static List<JSONObject> cartRows(Req req, JSONObject user) {
        List<String> ids = Arrays.asList(req.str("shopcarId").split(","));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject c : req.store().rows("cart", user)) {
            if (ids.contains(c.getString("car_id"))) {
                rows.add(c);
            }
        }
        if (rows.isEmpty()) {
            throw new Refusal("0", "请选择商品");
        }
        return rows;
    }

    static Object newOrder(Req req) {
        JSONObject user = req.user();
        List<JSONObject> rows = cartRows(req, user);
        List<Double> jifen = points(req.store(), user, rows);
        JSONObject data = new JSONObject(true);
        address(req.store(), user, data);
        JSONArray list = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            list.add(checkoutRow(req.store().goods(rows.get(i).getString("goodsId")), rows.get(i), jifen.get(i)));
        }
        data.put("data", list);
        data.put("sa", String.valueOf(checkout(req.store()).getDoubleValue("freeShippingOver")));
        data.put("full", new JSONArray());
        return Store.ok("data", data);
    }

    /** Points were asked for when a goods row sends a "dikou" above 0. */
    private static boolean dikou(JSONArray goods) {
        for (int i = 0; i < goods.size(); i++) {
            if (goods.getJSONObject(i).getDoubleValue("dikou") > 0) {
                return true;
            }
        }
        return false;
    }

    static Object atOnceBalance(Req req) {
        JSONObject user = req.user();
        JSONObject sent = JSON.parseObject(req.str("goods"));
        JSONObject row = buyRow(req.store(), sent.getString("goodsId"), sent.getString("properties"), sent.getString("count"), false);
        JSONObject order = place(req.store(), user, Arrays.asList(row), req.str("addrId"), req.get("kid"),
                dikou(new JSONArray().fluentAdd(sent)), "1".equals(req.get("mode")), req.get("desces"));
        return Store.ok("orderNumber", order.getString("orderNumber"), "msg", "下单成功");
    }

    static Object createOrder(Req req) {
        JSONObject user = req.user();
        JSONObject order = place(req.store(), user, cartRows(req, user), req.str("addrId"), req.get("kid"),
                dikou(JSON.parseArray(req.str("goods"))), "1".equals(req.get("mode")), req.get("desces"));
        return Store.ok("orderNumber", order.getString("orderNumber"), "msg", "下单成功");
    }

    /** The page about the checkout's offers (HtmlPop shows it). */
    static Object getFull(Req req) {
        JSONObject rule = checkout(req.store());
        return Store.html("优惠活动", "<p>全场满" + rule.getDoubleValue("freeShippingOver") + "元包邮。</p>"
                + "<p>积分抵现：" + rule.getIntValue("pointsPerYuan") + "积分抵1元，最多抵商品金额的"
                + Math.round(rule.getDoubleValue("pointsShare") * 100) + "%。</p>"
                + "<p>抢购商品不支持优惠券与积分抵现。</p>");
    }

    // ---- pay ----

    static Object validata(Req req) {
        JSONObject user = req.user();
        if (user.getString("payPassword") == null || user.getString("payPassword").isEmpty()) {
            throw new Refusal("0", "请先设置支付密码");
        }
        if (!user.getString("payPassword").equals(req.get("payPassword"))) {
            throw new Refusal("0", "支付密码错误");
        }
        return Store.ok("msg", "验证成功");
    }

    /** The user's order of that number, still to pay. */
    private static JSONObject unpaid(Req req, JSONObject user) {
        for (JSONObject o : req.store().rows("orders", user)) {
            if (o.getString("orderNumber").equals(req.get("orderNumber"))) {
                if (!"0".equals(o.getString("status"))) {
                    throw new Refusal("0", "订单已支付");
                }
                return o;
            }
        }
        throw new Refusal("0", "订单不存在");
    }

    /** Pays the order from the balance: the balance falls by the order's amount. */
    static Object payMoney(Req req) {
        JSONObject user = req.user();
        JSONObject order = unpaid(req, user);
        double pay = order.getDoubleValue("pay");
        if (user.getDoubleValue("balance") < pay) {
            throw new Refusal("0", "余额不足");
        }
        user.put("balance", round(user.getDoubleValue("balance") - pay));
        log(req.store(), "moneyLog", user, "money", -pay, "消费", "订单" + order.getString("orderNumber"));
        order.put("status", "1");
        order.put("payType", "balance");
        return Store.ok("msg", "支付成功");
    }

    /** The Alipay order string for an unpaid order; the order stays unpaid until Alipay says paid. */
    static Object buyShopping(Req req) {
        JSONObject user = req.user();
        JSONObject order = unpaid(req, user);
        order.put("payType", "alipay");
        String info = "app_id=shop&method=alipay.trade.app.pay&out_trade_no=" + order.getString("orderNumber")
                + "&total_amount=" + order.getDoubleValue("pay") + "&subject=" + order.getString("orderNumber");
        return Store.ok("data", info);
    }
}
