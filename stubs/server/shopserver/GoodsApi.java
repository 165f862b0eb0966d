/*
 * Part of the shop server stand-in (see ShopServer): a goods' details, specs and pages, the cart,
 * and the goods' comments (issue 7).
 *
 * Price rules, in this order: a goods on promotion (isCheap) sells at cxPrice, and each of its
 * specs at the spec's price cut in the same ratio; a goods in the flash sale of the slot running
 * now, while some of its number is left, sells at flash.price out of that number; a spec sells at
 * its own price and stock; a goods without specs at price and stock.
 */
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class GoodsApi {

    private GoodsApi() {
    }

    static void register(ShopServer server) {
        server.route("goodsDatails", GoodsApi::details);
        server.route("propertiesList", GoodsApi::properties);
        server.route("goodsPropertiesByName", GoodsApi::spec);
        server.route("addShopCar", GoodsApi::addShopCar);
        server.route("shopcarList", GoodsApi::shopcarList);
        server.route("shopcarNumberChange", GoodsApi::numberChange);
        server.route("deleteShopcar", GoodsApi::deleteShopcar);
        server.route("goodComment", GoodsApi::comments);
        server.route("goodsDesc", GoodsApi::desc);
        server.route("goodsParameter", GoodsApi::parameter);
        server.route("getlargess", GoodsApi::largess);
        server.route("getLabel", GoodsApi::label);
        server.route("balanceBack", GoodsApi::balanceBack);
        server.route("share", GoodsApi::share);
    }

    /* ---------- price rules ---------- */

    static boolean promotion(JSONObject g) {
        return g.getBooleanValue("isCheap");
    }

    /** The goods' flash sale while its slot runs and some of its number is left, unless on promotion. */
    static JSONObject flash(Store store, JSONObject g) {
        JSONObject flash = g.getJSONObject("flash");
        return flash == null || promotion(g) || flash.getIntValue("number") <= 0
                || !HomeApi.flashGoods(store).contains(g) ? null : flash;
    }

    /** The goods' spec of that name; a goods without specs takes none. */
    static JSONObject spec(JSONObject g, String name) {
        if (g.getJSONArray("specs").isEmpty()) {
            return null;
        }
        for (Object s : g.getJSONArray("specs")) {
            if (((JSONObject) s).getString("name").equals(name)) {
                return (JSONObject) s;
            }
        }
        throw new Refusal("0", "请选择属性");
    }

    static double unitPrice(Store store, JSONObject g, String specName) {
        JSONObject spec = spec(g, specName);
        if (promotion(g)) {
            return spec == null ? g.getDoubleValue("cxPrice")
                    : Math.round(spec.getDoubleValue("price") * g.getDoubleValue("cxPrice") / g.getDoubleValue("price") * 100) / 100.0;
        }
        if (flash(store, g) != null) {
            return flash(store, g).getDoubleValue("price");
        }
        return (spec != null ? spec : g).getDoubleValue("price");
    }

    static int stock(Store store, JSONObject g, String specName) {
        JSONObject spec = spec(g, specName);
        if (flash(store, g) != null) {
            return flash(store, g).getIntValue("number");
        }
        return (spec != null ? spec : g).getIntValue("stock");
    }

    /** The price a goods is shown at before a spec is chosen: its lowest. */
    static double fromPrice(Store store, JSONObject g) {
        double least = g.getJSONArray("specs").isEmpty() ? unitPrice(store, g, "") : Double.MAX_VALUE;
        for (Object s : g.getJSONArray("specs")) {
            least = Math.min(least, unitPrice(store, g, ((JSONObject) s).getString("name")));
        }
        return least;
    }

    /* ---------- details and specs ---------- */

    static Object details(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        JSONArray specs = g.getJSONArray("specs");
        JSONObject d = new JSONObject(true);
        d.put("name", g.getString("name"));
        d.put("subtitle", category(req.store(), g.getString("type_id")));
        d.put("ifAttribute", specs.isEmpty() ? "0" : "1");
        d.put("cuxiao", promotion(g) ? Store.money(g.getDoubleValue("cxPrice")) : "");
        d.put("stock", g.getString("stock"));
        JSONObject flash = flash(req.store(), g);
        if (flash != null) {
            JSONObject q = new JSONObject(true);
            q.put("goodsId", g.getString("goods_id"));
            q.put("price", Store.money(flash.getDoubleValue("price")));
            q.put("stock", flash.getString("number"));
            d.put("qianggou", q);
            d.put("haveTime", String.valueOf(HomeApi.secondsToNextSlot(req.store(), LocalTime.now())));
        } else {
            d.put("qianggou", "");
        }
        d.put("ifPrice", Store.money(fromPrice(req.store(), g)));
        d.put("price", Store.money(g.getDoubleValue("price")));
        d.put("originalPrice", Store.money(g.getDoubleValue("originalPrice")));
        d.put("img", String.join("|", g.getJSONArray("imgs").toJavaList(String.class)));
        d.put("thumbnail", g.getString("thumbnail"));
        d.put("salesVolume", g.getString("sales"));
        JSONArray labels = new JSONArray();
        for (Object name : req.store().seed.getJSONArray("labels")) {
            labels.add(new JSONObject().fluentPut("name", name));
        }
        d.put("label", labels);
        d.put("balanceBack", g.getDoubleValue("cashBack") > 0 ? Store.money(g.getDoubleValue("cashBack")) : "");
        List<JSONObject> comments = goodsComments(req.store(), g.getString("goods_id"));
        int good = 0;
        for (JSONObject c : comments) {
            good += "1".equals(c.getString("grade")) ? 1 : 0;
        }
        d.put("countCom", String.valueOf(HomeApi.countCom(req.store(), g)));
        d.put("haoping", comments.isEmpty() ? "" : String.valueOf((double) good / comments.size()));
        JSONObject latest = comments.isEmpty() ? null : comments.get(0);
        d.put("nickName", latest == null ? "" : req.store().users.get(latest.getString("user")).getString("nickName"));
        d.put("time", latest == null ? "" : latest.getString("time"));
        d.put("comment", latest == null ? "" : latest.getString("content"));
        return Store.ok("data", d);
    }

    /** The category and its parent, such as "绿茶 · 龙井". */
    private static String category(Store store, String typeId) {
        for (Object c : store.seed.getJSONArray("categories")) {
            for (Object sub : ((JSONObject) c).getJSONArray("subcategories")) {
                if (((JSONObject) sub).getString("type_id").equals(typeId)) {
                    return ((JSONObject) c).getString("name") + " · " + ((JSONObject) sub).getString("name");
                }
            }
        }
        return "";
    }

    /** One attribute, 规格, whose options are the specs' names. */
    static Object properties(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        JSONArray property = new JSONArray();
        if (!g.getJSONArray("specs").isEmpty()) {
            JSONArray names = new JSONArray();
            for (Object s : g.getJSONArray("specs")) {
                names.add(((JSONObject) s).getString("name"));
            }
            property.add(new JSONObject().fluentPut("规格", names));
        }
        return Store.ok("data", new JSONObject().fluentPut("property", property));
    }

    /** The price and stock of the spec chosen (attrname). */
    static Object spec(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        JSONObject d = new JSONObject(true);
        d.put("price", Store.money(unitPrice(req.store(), g, req.str("attrname"))));
        d.put("stock", String.valueOf(stock(req.store(), g, req.str("attrname"))));
        return Store.ok("data", d);
    }

    /* ---------- the cart ---------- */

    static Object addShopCar(Req req) {
        JSONObject user = req.user();
        JSONObject g = req.store().goods(req.str("goodsId"));
        String spec = g.getJSONArray("specs").isEmpty() ? "" : req.str("propertiesName");
        int count = req.integer("count", 0);
        if ("0".equals(g.getString("shelves"))) {
            throw new Refusal("0", "商品已下架");
        }
        if (count < 1) {
            throw new Refusal("0", "购买数量不正确");
        }
        JSONObject row = null;
        for (JSONObject r : req.store().rows("cart", user)) {
            if (r.getString("goodsId").equals(g.getString("goods_id")) && r.getString("propertiesName").equals(spec)) {
                row = r;
            }
        }
        int total = count + (row == null ? 0 : row.getIntValue("count"));
        if (total > stock(req.store(), g, spec)) {
            throw new Refusal("0", "库存不足");
        }
        if (row == null) {
            row = new JSONObject(true);
            row.put("car_id", req.store().nextId());
            row.put("user", user.getString("phone"));
            row.put("goodsId", g.getString("goods_id"));
            row.put("propertiesName", spec);
            req.store().table("cart").add(row);
        }
        row.put("count", total);
        row.put("price", unitPrice(req.store(), g, spec));
        row.put("flash", flash(req.store(), g) != null);
        return Store.ok("msg", "加入购物车成功");
    }

    /** The stock a cart row can take: what is left of the flash sale for a flash row. */
    private static int rowStock(JSONObject row, JSONObject g) {
        if (row.getBooleanValue("flash")) {
            return g.containsKey("flash") ? g.getJSONObject("flash").getIntValue("number") : 0;
        }
        JSONObject spec = spec(g, row.getString("propertiesName"));
        return (spec != null ? spec : g).getIntValue("stock");
    }

    static Object shopcarList(Req req) {
        JSONArray cars = new JSONArray();
        for (JSONObject row : req.store().rows("cart", req.user())) {
            JSONObject g = req.store().goods(row.getString("goodsId"));
            JSONObject car = new JSONObject(true);
            car.put("car_id", row.getString("car_id"));
            car.put("count_car", row.getString("count"));
            car.put("thumbnail", g.getString("thumbnail"));
            car.put("name", g.getString("name"));
            car.put("goodsId", g.getString("goods_id"));
            car.put("propertiesName", row.getString("propertiesName"));
            car.put("shelves", g.getString("shelves"));
            car.put("ifAttribute", g.getJSONArray("specs").isEmpty() ? "0" : "1");
            car.put("price", row.getString("price"));
            car.put("stock", String.valueOf(rowStock(row, g)));
            car.put("ifStock", String.valueOf(rowStock(row, g)));
            if (row.getBooleanValue("flash")) {
                car.put("qianggou", new JSONObject(true).fluentPut("price", row.getString("price"))
                        .fluentPut("number", String.valueOf(rowStock(row, g))));
            }
            cars.add(car);
        }
        return Store.ok("data", new JSONObject(true).fluentPut("count", String.valueOf(cars.size())).fluentPut("cars", cars));
    }

    static Object numberChange(Req req) {
        JSONObject row = null;
        for (JSONObject r : req.store().rows("cart", req.user())) {
            if (r.getString("car_id").equals(req.str("shopcarId"))) {
                row = r;
            }
        }
        if (row == null) {
            throw new Refusal("0", "购物车中没有这件商品");
        }
        int number = req.integer("number", 0);
        if (number < 1) {
            throw new Refusal("0", "购买数量不正确");
        }
        if (number > rowStock(row, req.store().goods(row.getString("goodsId")))) {
            throw new Refusal("0", "库存不足");
        }
        row.put("count", number);
        return Store.ok("msg", "修改成功");
    }

    static Object deleteShopcar(Req req) {
        List<String> ids = Arrays.asList(req.str("carIds").split(","));
        List<JSONObject> mine = req.store().rows("cart", req.user());
        for (Iterator<Object> it = req.store().table("cart").iterator(); it.hasNext(); ) {
            Object row = it.next();
            if (mine.contains(row) && ids.contains(((JSONObject) row).getString("car_id"))) {
                it.remove();
            }
        }
        return Store.ok("msg", "删除成功");
    }

    /* ---------- comments ---------- */

    /** The goods' comments, newest first. */
    private static List<JSONObject> goodsComments(Store store, String goodsId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (Object c : store.table("comments")) {
            if (goodsId.equals(((JSONObject) c).getString("goodsId"))) {
                list.add(0, (JSONObject) c);
            }
        }
        list.sort((a, b) -> b.getString("time").compareTo(a.getString("time")));
        return list;
    }

    /** Each comment of the goods with who wrote it, the spec bought and its pictures. */
    static Object comments(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        JSONArray data = new JSONArray();
        for (JSONObject c : goodsComments(req.store(), g.getString("goods_id"))) {
            JSONObject writer = req.store().users.get(c.getString("user"));
            JSONObject item = new JSONObject(true);
            item.put("nickName", writer.getString("nickName"));
            item.put("headimg", writer.getString("headimg"));
            item.put("grade", c.getString("grade"));
            item.put("comment", c.getString("content"));
            item.put("time", c.getString("time"));
            item.put("image", c.getJSONArray("imgs") == null ? new JSONArray() : c.getJSONArray("imgs"));
            item.put("properties", bought(req.store(), c));
            item.put("goodsId", g.getString("goods_id"));
            item.put("goodName", g.getString("name"));
            item.put("img", g.getString("thumbnail"));
            item.put("ling", "");
            data.add(item);
        }
        return Store.ok("data", data);
    }

    /** The spec of the order line that the comment is about. */
    private static String bought(Store store, JSONObject comment) {
        for (Object o : store.table("orders")) {
            if (((JSONObject) o).getString("orderNumber").equals(comment.getString("orderNumber"))) {
                for (Object line : ((JSONObject) o).getJSONArray("lines")) {
                    if (((JSONObject) line).getString("goodsId").equals(comment.getString("goodsId"))) {
                        return ((JSONObject) line).getString("propertiesName");
                    }
                }
            }
        }
        return "";
    }

    /* ---------- pages ---------- */


    static Object desc(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        StringBuilder body = new StringBuilder("<p>" + Store.escape(g.getString("name")) + "</p>");
        for (Object img : g.getJSONArray("imgs")) {
            body.append("<img style=\"width:100%\" src=\"/files").append(img).append("\"/>");
        }
        return Store.html("图文详情", body.toString());
    }

    static Object parameter(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        List<String> specs = new ArrayList<String>();
        for (Object s : g.getJSONArray("specs")) {
            specs.add(((JSONObject) s).getString("name"));
        }
        String[][] rows = {
                {"品名", g.getString("name")},
                {"分类", category(req.store(), g.getString("type_id"))},
                {"规格", specs.isEmpty() ? "无" : String.join("、", specs)},
                {"货到付款", "1".equals(g.getString("cashOnDelivery")) ? "支持" : "不支持"},
                {"运费", "1".equals(g.getString("freeShipping")) ? "包邮" : "￥" + g.getString("freight")},
                {"赠送积分", g.getString("integral")}};
        StringBuilder body = new StringBuilder("<table>");
        for (String[] row : rows) {
            body.append("<tr><td>").append(row[0]).append("</td><td>").append(Store.escape(row[1])).append("</td></tr>");
        }
        return Store.html("产品参数", body.append("</table>").toString());
    }

    static Object largess(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        return Store.html("赠品", "<p>" + Store.escape(g.getString("name")) + " 暂无赠品</p>");
    }

    static Object label(Req req) {
        req.store().goods(req.str("goodId"));
        StringBuilder body = new StringBuilder("<ul>");
        for (Object name : req.store().seed.getJSONArray("labels")) {
            body.append("<li>").append(Store.escape(String.valueOf(name))).append("</li>");
        }
        return Store.html("服务说明", body.append("</ul>").toString());
    }

    static Object balanceBack(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        double back = g.getDoubleValue("cashBack");
        return Store.html("返现", back > 0
                ? "<p>每购买一件" + Store.escape(g.getString("name")) + "，确认收货后返" + Store.money(back) + "元到余额</p>"
                : "<p>本商品暂无返现</p>");
    }

    static Object share(Req req) {
        JSONObject g = req.store().goods(req.str("goodsId"));
        return Store.html(g.getString("name"), "<img style=\"width:100%\" src=\"/files" + g.getString("thumbnail") + "\"/><p>￥"
                + Store.money(fromPrice(req.store(), g)) + "</p><p>我在示例店铺发现了一个不错的商品，赶快来看看吧！</p>");
    }
}
