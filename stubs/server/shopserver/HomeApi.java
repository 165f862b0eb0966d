/*
 * Part of the shop server stand-in (see ShopServer): the home tab (allData), the categories, the
 * goods lists by category, by word and by kind (new / hot / cheap), with their sorts and paging.
 * Lists hold the goods on the shelf only; a page is [start, limit) (or [start, end)).
 */
package shopserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public final class HomeApi {

    /** How many goods each home grid shows. */
    static final int HOME_GRID = 4;

    private HomeApi() {
    }

    static void register(ShopServer server) {
        server.route("allData", HomeApi::allData);
        server.route("categoryList", req -> Store.ok("data", req.store().seed.getJSONArray("categories")));
        server.route("goodsByCateId", HomeApi::goodsByCateId);
        server.route("search", HomeApi::search);
        server.route("getAllNewGood", req -> kind(req, "isNew", false));
        server.route("getAllHotGood", req -> kind(req, "isHot", false));
        server.route("getAllCheap", req -> kind(req, "isCheap", true));
    }

    static Object allData(Req req) {
        Store store = req.store();
        JSONObject answer = Store.ok();
        answer.put("new", items(store, sorted(store, shelf(g -> g.getBooleanValue("isNew")), "newDown", false), 0, HOME_GRID, false));
        answer.put("art", pick(store.seed.getJSONArray("articles"), "artid", "title"));
        answer.put("lunbo", pick(store.seed.getJSONArray("banners"), "img", "goodsId", "type"));
        answer.put("hot", items(store, sorted(store, shelf(g -> g.getBooleanValue("isHot")), "salesVolume", false), 0, HOME_GRID, false));
        answer.put("cheap", items(store, sorted(store, shelf(g -> g.getBooleanValue("isCheap")), "sort", true), 0, HOME_GRID, true));
        JSONArray qianggou = new JSONArray();
        for (JSONObject g : flashGoods(store)) {
            JSONObject flash = g.getJSONObject("flash");
            JSONObject item = new JSONObject(true);
            item.put("goodsId", g.getString("goods_id"));
            item.put("name", g.getString("name"));
            item.put("thumbnail", g.getString("thumbnail"));
            item.put("originalPrice", Store.money(g.getDoubleValue("originalPrice")));
            item.put("price", Store.money(flash.getDoubleValue("price")));
            item.put("number", flash.getIntValue("number"));
            item.put("stock", flash.getIntValue("stock"));
            qianggou.add(item);
        }
        answer.put("qianggou", qianggou);
        JSONArray type = new JSONArray();
        for (Object c : store.seed.getJSONArray("categories")) {
            JSONObject cell = new JSONObject(true);
            cell.put("typeId", ((JSONObject) c).getString("type_id"));
            cell.put("name", ((JSONObject) c).getString("name"));
            cell.put("icon", ((JSONObject) c).getString("icon"));
            type.add(cell);
        }
        answer.put("type", type);
        JSONArray nice = pick(store.seed.getJSONArray("goodGoods"), "gid", "goodsId", "title", "image");
        for (Object n : nice) {
            ((JSONObject) n).put("count", count(store.table("likes"), "gid", ((JSONObject) n).getString("gid")));
        }
        answer.put("nice", nice);
        answer.put("miao", secondsToNextSlot(store, LocalTime.now()));
        return answer;
    }

    /** Goods of a category, or of any of its subcategories. */
    static Object goodsByCateId(Req req) {
        String typeId = req.str("typeId");
        List<String> types = new ArrayList<String>();
        types.add(typeId);
        for (Object c : req.store().seed.getJSONArray("categories")) {
            if (((JSONObject) c).getString("type_id").equals(typeId)) {
                for (Object sub : ((JSONObject) c).getJSONArray("subcategories")) {
                    types.add(((JSONObject) sub).getString("type_id"));
                }
            }
        }
        return page(req, shelf(g -> types.contains(g.getString("type_id"))), "limit", false);
    }

    /** Goods whose name holds the word, whatever its case. */
    static Object search(Req req) {
        String word = req.str("word").trim().toLowerCase();
        return page(req, shelf(g -> g.getString("name").toLowerCase().contains(word)), "limit", false);
    }

    static Object kind(Req req, String flag, boolean cheap) {
        return page(req, shelf(g -> g.getBooleanValue(flag)), "end", cheap);
    }

    private static Object page(Req req, Predicate<JSONObject> which, String endParam, boolean cheap) {
        int start = req.integer("start", 0);
        int end = req.integer(endParam, start + 10);
        List<JSONObject> goods = sorted(req.store(), which, req.str("sort"), cheap);
        return Store.ok("data", items(req.store(), goods, start, end, cheap));
    }

    private static Predicate<JSONObject> shelf(Predicate<JSONObject> which) {
        return g -> "1".equals(g.getString("shelves")) && which.test(g);
    }

    /**
     * The goods that pass, in the order of a sort: sort (the shop's own order), newDown,
     * commentDown, salesVolume, priceUp, priceDown (by the price the list shows).
     */
    static List<JSONObject> sorted(Store store, Predicate<JSONObject> which, String sort, boolean cheap) {
        List<JSONObject> goods = new ArrayList<JSONObject>();
        for (Object g : store.goods) {
            if (which.test((JSONObject) g)) {
                goods.add((JSONObject) g);
            }
        }
        Comparator<JSONObject> order;
        switch (sort) {
            case "newDown":
                order = Comparator.comparing((JSONObject g) -> g.getString("createTime")).reversed();
                break;
            case "commentDown":
                order = Comparator.comparingInt((JSONObject g) -> countCom(store, g)).reversed();
                break;
            case "salesVolume":
                order = Comparator.comparingInt((JSONObject g) -> g.getIntValue("sales")).reversed();
                break;
            case "priceUp":
                order = Comparator.comparingDouble(g -> shownPrice(g, cheap));
                break;
            case "priceDown":
                order = Comparator.comparingDouble((JSONObject g) -> shownPrice(g, cheap)).reversed();
                break;
            default:
                return goods;
        }
        goods.sort(order);
        return goods;
    }

    /** The rows [from, to) of the goods as the lists read them (both id spellings). */
    private static JSONArray items(Store store, List<JSONObject> goods, int from, int to, boolean cheap) {
        JSONArray items = new JSONArray();
        for (JSONObject g : Store.page(goods, from, to - from)) {
            JSONObject item = new JSONObject(true);
            item.put("goods_id", g.getString("goods_id"));
            item.put("goodsId", g.getString("goods_id"));
            item.put("name", g.getString("name"));
            item.put("thumbnail", g.getString("thumbnail"));
            item.put("countCom", countCom(store, g));
            item.put("ifAttribute", g.getJSONArray("specs").isEmpty() ? "0" : "1");
            item.put("price", Store.money(g.getDoubleValue("price")));
            item.put("ifPrice", Store.money(shownPrice(g, false)));
            item.put("cxPrice", Store.money(g.getDoubleValue("cxPrice")));
            item.put("originalPrice", Store.money(g.getDoubleValue("originalPrice")));
            items.add(item);
        }
        return items;
    }

    /** The cheap list shows cxPrice; goods with specs show their lowest spec price. */
    private static double shownPrice(JSONObject g, boolean cheap) {
        if (cheap) {
            return g.getDoubleValue("cxPrice");
        }
        double price = g.getJSONArray("specs").isEmpty() ? g.getDoubleValue("price") : Double.MAX_VALUE;
        for (Object spec : g.getJSONArray("specs")) {
            price = Math.min(price, ((JSONObject) spec).getDoubleValue("price"));
        }
        return price;
    }

    /** The seed's comment count plus the comments written since. */
    static int countCom(Store store, JSONObject g) {
        return g.getIntValue("countCom") + count(store.table("comments"), "goodsId", g.getString("goods_id"));
    }

    private static int count(JSONArray rows, String field, String value) {
        int n = 0;
        for (Object row : rows) {
            n += value.equals(((JSONObject) row).getString(field)) ? 1 : 0;
        }
        return n;
    }

    private static JSONArray pick(JSONArray rows, String... fields) {
        JSONArray picked = new JSONArray();
        for (Object row : rows) {
            JSONObject copy = new JSONObject(true);
            for (String field : fields) {
                copy.put(field, ((JSONObject) row).get(field));
            }
            picked.add(copy);
        }
        return picked;
    }


    /**
     * The flash-sale slot running at that time: the last one begun today, or before the first,
     * yesterday's last (the seed's slots are in time order).
     */
    static JSONObject currentSlot(Store store, LocalTime now) {
        JSONArray slots = store.seed.getJSONArray("slots");
        JSONObject current = slots.getJSONObject(slots.size() - 1);
        for (Object slot : slots) {
            if (!LocalTime.parse(((JSONObject) slot).getString("time")).isAfter(now)) {
                current = (JSONObject) slot;
            }
        }
        return current;
    }

    /** Seconds until the next slot begins, when the flash sale changes. */
    static long secondsToNextSlot(Store store, LocalTime now) {
        JSONArray slots = store.seed.getJSONArray("slots");
        int next = (slots.indexOf(currentSlot(store, now)) + 1) % slots.size();
        long left = LocalTime.parse(slots.getJSONObject(next).getString("time")).toSecondOfDay() - now.toSecondOfDay();
        return left > 0 ? left : left + 24 * 3600;
    }

    /** The goods on flash sale in the running slot. */
    public static List<JSONObject> flashGoods(Store store) {
        return flashGoods(store, currentSlot(store, LocalTime.now()).getString("slot"));
    }

    /** The goods on flash sale in that slot. */
    static List<JSONObject> flashGoods(Store store, String slot) {
        List<JSONObject> goods = new ArrayList<JSONObject>();
        for (Object g : store.goods) {
            JSONObject flash = ((JSONObject) g).getJSONObject("flash");
            if (flash != null && slot.equals(flash.getString("slot"))) {
                goods.add((JSONObject) g);
            }
        }
        return goods;
    }
}
