/*
 * Part of the shop server stand-in (see ShopServer): wallet and recharge, points and level,
 * coupons, delivery addresses (issue 10).
 * - Balance history is the table "moneyLog", points history "integralLog" (note: the order
 *   number, "订单" before it or not); the seed's sections of those names start them.
 * - A claimed coupon is a "userCoupons" row, copied from the seed coupon (kid) with its dates; a
 *   coupon with a "rate" (0.8 = 8折) is a discount, otherwise it takes off "money".
 * - A recharge asked for through Alipay is a "recharges" row; it stays unpaid, as Alipay does here.
 */
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

final class WalletApi {

    private WalletApi() {
    }

    static void register(ShopServer server) {
        for (String log : new String[]{"moneyLog", "integralLog"}) {
            JSONArray seeded = server.store.seed.getJSONArray(log);
            if (seeded != null) {
                server.store.table(log).addAll(seeded);
            }
        }
        server.route("userMoney", WalletApi::userMoney);
        server.route("recharge", WalletApi::recharge);
        server.route("change", WalletApi::change);
        server.route("userIntegral", WalletApi::userIntegral);
        server.route("myLevel", WalletApi::myLevel);
        server.route("kuponki", WalletApi::kuponki);
        server.route("getKuponki", WalletApi::getKuponki);
        server.route("userKuponki", WalletApi::userKuponki);
        server.route("addrList", WalletApi::addrList);
        server.route("addAddr", WalletApi::addAddr);
        server.route("modifyAddr", WalletApi::modifyAddr);
        server.route("deleteAddr", WalletApi::deleteAddr);
        server.route("modifyDefau", WalletApi::modifyDefau);
    }


    /** The user's rows of a table, newest first. */
    private static List<JSONObject> newest(Req req, String table, JSONObject user) {
        List<JSONObject> rows = req.store().rows(table, user);
        Collections.reverse(rows);
        return rows;
    }

    /** Balance, and the history rows from start to end; a spending shows as 消费. */
    static Object userMoney(Req req) {
        JSONObject user = req.user();
        int start = req.integer("start", 0);
        JSONArray data = new JSONArray();
        for (JSONObject row : Store.page(newest(req, "moneyLog", user), start, req.integer("end", start + 10) - start)) {
            double amount = row.getDoubleValue("money");
            JSONObject item = new JSONObject(true);
            item.put("fangshi", amount < 0 ? "消费" : row.getString("type"));
            item.put("coupon", Store.money(Math.abs(amount)));
            item.put("time", row.getString("time"));
            data.add(item);
        }
        return Store.ok("money", Store.money(user.getDoubleValue("balance")), "data", data);
    }

    /** The recharge tiers: pay full, get disc more. */
    static Object recharge(Req req) {
        req.user();
        JSONArray data = new JSONArray();
        for (Object o : req.store().seed.getJSONArray("rechargeTiers")) {
            JSONObject tier = (JSONObject) o;
            JSONObject item = new JSONObject(true);
            item.put("full", tier.getDouble("money"));
            item.put("disc", tier.getDouble("give"));
            item.put("state", "0");
            data.add(item);
        }
        return Store.ok("address", "/images/recharge.png", "data", data);
    }

    /** /ali/change: an unpaid recharge and the Alipay order string that pays it. */
    static Object change(Req req) {
        JSONObject user = req.user();
        double amount;
        try {
            amount = Double.parseDouble(req.str("money").trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0)) {
            throw new Refusal("0", "请输入充值金额");
        }
        JSONObject row = new JSONObject(true);
        row.put("tradeNo", "CZ" + req.store().nextId());
        row.put("user", user.getString("phone"));
        row.put("money", amount);
        row.put("paid", false);
        req.store().table("recharges").add(row);
        String order = "app_id=shop&method=alipay.trade.app.pay&out_trade_no=" + row.getString("tradeNo")
                + "&total_amount=" + Store.money(amount) + "&subject=充值";
        return Store.ok("data", order);
    }

    /** Points, and their history: 获得 for points earned, 抵扣 for points spent. */
    static Object userIntegral(Req req) {
        JSONObject user = req.user();
        JSONArray data = new JSONArray();
        for (JSONObject row : newest(req, "integralLog", user)) {
            int points = row.getIntValue("integral");
            JSONObject item = new JSONObject(true);
            item.put("fangshi", points > 0 ? "获得" : "抵扣");
            item.put("orderNumber", row.getString("note").replaceFirst("^订单", ""));
            item.put("time", row.getString("time"));
            item.put("coupon", String.valueOf(Math.abs(points)));
            data.add(item);
        }
        return Store.ok("points", String.valueOf(user.getIntValue("integral")), "data", data);
    }

    /** The level page (HTML): the level grows one a 500 points. */
    static Object myLevel(Req req) {
        JSONObject user = req.user();
        int points = user.getIntValue("integral");
        return Store.html("我的等级", "<h2>" + user.getString("nickName") + "</h2><p>当前等级：LV" + AccountApi.level(user) + "</p>"
                + "<p>当前积分：" + points + "</p><p>距下一等级还需 " + (500 - points % 500) + " 积分</p>"
                + "<p>每满500积分升一级，购物即可获得积分。</p>");
    }

    /** A coupon as both coupon lists show it; status "1" marks a discount, whose mode is the rate. */
    private static JSONObject coupon(JSONObject c, String kid, String due) {
        double rate = c.getDoubleValue("rate");
        JSONObject item = new JSONObject(true);
        item.put("mode", String.valueOf(rate > 0 ? rate : c.getDoubleValue("money")));
        item.put("due_time", due);
        item.put("condition", String.valueOf(c.getDoubleValue("full")));
        item.put("kid", kid);
        item.put("status", rate > 0 ? "1" : "0");
        return item;
    }

    private static JSONObject claimed(Req req, JSONObject user, String kid) {
        for (JSONObject row : req.store().rows("userCoupons", user)) {
            if (row.getString("kid").equals(kid)) {
                return row;
            }
        }
        return null;
    }

    /** The coupons still to claim: one of each for an account. */
    static Object kuponki(Req req) {
        JSONObject user = req.user();
        JSONArray data = new JSONArray();
        for (Object o : req.store().seed.getJSONArray("coupons")) {
            JSONObject c = (JSONObject) o;
            if (claimed(req, user, c.getString("kid")) == null) {
                data.add(coupon(c, c.getString("kid"), LocalDate.now().plusDays(c.getIntValue("days")).toString()));
            }
        }
        return Store.ok("data", data);
    }

    static Object getKuponki(Req req) {
        JSONObject user = req.user();
        for (Object o : req.store().seed.getJSONArray("coupons")) {
            JSONObject c = (JSONObject) o;
            if (c.getString("kid").equals(req.str("id"))) {
                if (claimed(req, user, c.getString("kid")) != null) {
                    throw new Refusal("0", "您已领取过该优惠券");
                }
                JSONObject row = new JSONObject(true);
                row.put("id", req.store().nextId());
                row.put("user", user.getString("phone"));
                row.put("kid", c.getString("kid"));
                row.put("full", c.getDoubleValue("full"));
                row.put("money", c.getDoubleValue("money"));
                row.put("rate", c.getDoubleValue("rate"));
                row.put("start", LocalDate.now().toString());
                row.put("end", LocalDate.now().plusDays(c.getIntValue("days")).toString());
                row.put("used", "0");
                req.store().table("userCoupons").add(row);
                return Store.ok("msg", "领取成功");
            }
        }
        throw new Refusal("0", "优惠券不存在");
    }

    /** My coupons; state "1" usable, "2" expired, "3" used. */
    static Object userKuponki(Req req) {
        JSONObject user = req.user();
        JSONArray data = new JSONArray();
        for (JSONObject row : req.store().rows("userCoupons", user)) {
            JSONObject item = coupon(row, row.getString("kid"), row.getString("end"));
            item.put("state", "1".equals(row.getString("used")) ? "3"
                    : LocalDate.parse(row.getString("end")).isBefore(LocalDate.now()) ? "2" : "1");
            data.add(item);
        }
        return Store.ok("data", data);
    }

    static Object addrList(Req req) {
        JSONObject user = req.user();
        JSONArray data = new JSONArray();
        for (JSONObject row : req.store().rows("addresses", user)) {
            JSONObject item = new JSONObject(true);
            for (String key : new String[]{"addr_id", "name", "phone", "area", "addr", "defau"}) {
                item.put(key, row.getString(key));
            }
            data.add(item);
        }
        if (data.isEmpty()) {
            throw new Refusal("0", "暂无收货地址");
        }
        return Store.ok("data", data);
    }

    private static JSONObject address(Req req, JSONObject user) {
        for (JSONObject row : req.store().rows("addresses", user)) {
            if (row.getString("addr_id").equals(req.str("id"))) {
                return row;
            }
        }
        throw new Refusal("0", "地址不存在");
    }

    /** Makes the row the user's one default address. */
    private static void makeDefault(Req req, JSONObject user, JSONObject chosen) {
        for (JSONObject row : req.store().rows("addresses", user)) {
            row.put("defau", row == chosen ? "1" : "0");
        }
    }

    /** Takes name, addrPhone, area and addr from the request into the row. */
    private static void fill(Req req, JSONObject row) {
        for (String key : new String[]{"name", "addrPhone", "area", "addr"}) {
            if (req.str(key).trim().isEmpty()) {
                throw new Refusal("0", "请填写完整的收货地址");
            }
        }
        row.put("name", req.str("name"));
        row.put("phone", req.str("addrPhone"));
        row.put("area", req.str("area"));
        row.put("addr", req.str("addr"));
    }

    /** A new address; the first one, or one marked so, becomes the default. */
    static Object addAddr(Req req) {
        JSONObject user = req.user();
        JSONObject row = new JSONObject(true);
        row.put("addr_id", req.store().nextId());
        row.put("user", user.getString("phone"));
        fill(req, row);
        row.put("defau", "0");
        boolean first = req.store().rows("addresses", user).isEmpty();
        req.store().table("addresses").add(row);
        if (first || "1".equals(req.str("defau"))) {
            makeDefault(req, user, row);
        }
        return Store.ok("msg", "添加成功");
    }

    static Object modifyAddr(Req req) {
        JSONObject user = req.user();
        JSONObject row = address(req, user);
        fill(req, row);
        if ("1".equals(req.str("defau"))) {
            makeDefault(req, user, row);
        }
        return Store.ok("msg", "修改成功");
    }

    /** Deletes an address; when it was the default, the first one left takes its place. */
    static Object deleteAddr(Req req) {
        JSONObject user = req.user();
        JSONObject row = address(req, user);
        req.store().table("addresses").remove(row);
        List<JSONObject> left = req.store().rows("addresses", user);
        if ("1".equals(row.getString("defau")) && !left.isEmpty()) {
            makeDefault(req, user, left.get(0));
        }
        return Store.ok("msg", "删除成功");
    }

    static Object modifyDefau(Req req) {
        JSONObject user = req.user();
        makeDefault(req, user, address(req, user));
        return Store.ok("msg", "设置成功");
    }
}
