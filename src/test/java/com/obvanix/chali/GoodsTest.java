/*
 * Robolectric tests that drive the goods details, spec sheet, cart tab and cart screen against the
 * in-process test server, then check both the widgets and the rows the server's store holds. The
 * private helpers open a screen or pop, wait for its requests and views, and return the widgets
 * the tests read or tap. Several tests change the store's goods before a screen opens, because
 * each screen reads the goods when it loads. Every details screen a test opens goes into the
 * static opened list, and endCountdowns stops those screens after each test.
 */
package com.obvanix.chali;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.home.JieSuan;
import com.obvanix.chali.activity.home.ShopActivity;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.activity.shopping.AllPingLun;
import com.obvanix.chali.fragment.main.HomeFragment;
import com.obvanix.chali.fragment.main.ShoppingFragment;

import shopserver.HomeApi;
import shopserver.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 goods details, J17 add to cart, J18 cart, and the price, stock and cart rules. */
public class GoodsTest extends ShopTest {

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, so a wrong id fails
     * loudly instead of reading empty text.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Runs the action and waits for the toast it brings; returns its text. */
    private static String toastOf(Runnable action) {
        // The count is taken before the action so that a toast left over from an earlier step
        // cannot satisfy the wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A page the app shows in a WebView, fetched as the WebView would. */
    private static String page(WebView web) throws Exception {
        // Reads the URL the shadow recorded as last loaded, so after a tab switch this returns the
        // newly loaded page, not the first one.
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Static, so it holds across test instances; shown adds to it and endCountdowns empties it
     * after each test.
     */
    private static final List<GoodsDetails> opened = new ArrayList<GoodsDetails>();

    /** Ends the flash sales' countdown threads, so that none posts into the next test. */
    @After
    public void endCountdowns() {
        for (GoodsDetails d : opened) {
            // Sets the private running field by reflection on every details screen opened during
            // the test.
            ReflectionHelpers.setField(d, "running", false);
        }
        opened.clear();
    }

    /** The goods' details, once its data and specs have come. */
    private static GoodsDetails shown(GoodsDetails d) {
        opened.add(d);
        // Both the title text and the private list field must be set, so the goods data and its
        // spec data have both arrived before a test taps anything.
        waitFor("goods details", () -> text(d, R.id.tv_biao_ti).length() > 0 && ReflectionHelpers.getField(d, "list") != null);
        return d;
    }

    /**
     * The intent carries only the goods_id extra; setup() runs the create through resume steps
     * before the wait.
     */
    private static GoodsDetails open(Activity from, String goodsId) {
        return shown(Robolectric.buildActivity(GoodsDetails.class,
                new Intent(from, GoodsDetails.class).putExtra("goods_id", goodsId)).setup().get());
    }

    /** The details that a tap on a goods of one of the home tab's grids opens. */
    private static GoodsDetails fromHome(MainActivity main, int grid, int position) {
        // Clicks in every HomeFragment found; the item click passes a null view and the position
        // as the row id.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                AdapterView<?> goods = (AdapterView<?>) f.getView().findViewById(grid);
                waitFor("the home tab", () -> goods.getAdapter() != null);
                goods.performItemClick(null, position, position);
            }
        }
        // follow is handed the main activity, since the item click starts the details screen from
        // there.
        return shown(follow(main, GoodsDetails.class));
    }

    /** The view of the pop that the activity shows with that tag. */
    private static View pop(FragmentActivity a, String tag) {
        // Both checks are needed: the fragment is found by tag as soon as it is added, but its
        // view exists only after it has been created.
        waitFor("pop " + tag, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static View sheet(GoodsDetails d) {
        // The spec sheet and the cash-back pop share this tag, so this returns whichever of them
        // is showing.
        return pop(d, "activity_goods_details");
    }

    /** Taps a spec tag of the spec sheet and waits for the spec's answer and stock; checks its price. */
    private static void pick(View sheet, int tag, String price, String stock) {
        // Only the first attribute row of the sheet's list is used, and tag is the index of the
        // chip within that row.
        ListView rows = (ListView) sheet.findViewById(R.id.lv_show);
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.tfl_show)).getChildAt(tag).performClick();
        // The pick sends a request for the spec's data, so the stock text is read only after it
        // settles; a null price skips the price check.
        waitForRequests();
        waitFor("spec stock " + stock, () -> text(sheet, R.id.tv_ku_cun).equals(stock));
        if (price != null) {
            assertEquals(price, text(sheet, R.id.tv_show));
        }
    }

    /** Puts the goods' flash sale into the slot running now. */
    private void flashNow(String goodsId) {
        // Sets the slot on the stored goods object itself, so the contains check below sees the
        // change. If no slot matches, the goods keeps the last slot tried.
        JSONObject g = server.store.goods(goodsId);
        for (Object slot : server.store.seed.getJSONArray("slots")) {
            g.getJSONObject("flash").put("slot", ((JSONObject) slot).getString("slot"));
            if (HomeApi.flashGoods(server.store).contains(g)) {
                return;
            }
        }
    }

    /** Adds the goods to the cart through its details: with the spec tag given, through the sheet. */
    private static void add(Activity from, String goodsId, int specTag, String stock) {
        // A specTag below zero means the add button puts the goods into the cart directly, with no
        // sheet, and the toast comes from that button.
        GoodsDetails d = open(from, goodsId);
        if (specTag < 0) {
            assertEquals("加入购物车成功", toastOf(() -> d.findViewById(R.id.btn_jia_ru).performClick()));
            return;
        }
        click(d, R.id.btn_jia_ru);
        View sheet = sheet(d);
        pick(sheet, specTag, null, stock);
        assertEquals("加入购物车成功", toastOf(() -> sheet.findViewById(R.id.tv_ok).performClick()));
    }

    /** The screen the activity starts next, once it has started one. */
    private static Intent started(Activity a) {
        // A one-element array holds the result because the lambda cannot assign a local.
        // getNextStartedActivity takes each intent off the queue, so polling consumes it.
        Intent[] next = new Intent[1];
        waitFor("a screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The cart's checkout button (the rows have a tv_num of their own). */
    private static TextView checkout(View page) {
        // Scoping the lookup to ll_jie_suan keeps a row's own tv_num from being matched first.
        return (TextView) page.findViewById(R.id.ll_jie_suan).findViewById(R.id.tv_num);
    }

    private static ListView list(View page) {
        ListView list = (ListView) page.findViewById(R.id.lv_show);
        // Waits until every adapter row has a child view, so getChildAt(i) works for any row index
        // the tests use.
        waitFor("cart rows", () -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    private static View row(View page, int i) {
        return list(page).getChildAt(i);
    }

    private static void check(View page, int i) {
        row(page, i).findViewById(R.id.check_box).performClick();
    }

    /** The cart tab, loaded. */
    private static View cartTab(MainActivity main) {
        // ll_2 is the bottom tab that brings up the cart fragment. An AssertionError is thrown
        // when no ShoppingFragment exists after the tap.
        click(main, R.id.ll_2);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShoppingFragment) {
                waitFor("cart tab", () -> ((ListView) f.getView().findViewById(R.id.lv_show)).getAdapter() != null);
                return f.getView();
            }
        }
        throw new AssertionError("no cart tab");
    }

    private JSONObject comment(String goodsId, String grade, String content, String time) {
        // The order number is empty and there is one image path; each call takes a fresh id from
        // the store.
        JSONObject c = new JSONObject().fluentPut("id", server.store.nextId()).fluentPut("user", PHONE)
                .fluentPut("goodsId", goodsId).fluentPut("orderNumber", "").fluentPut("grade", grade)
                .fluentPut("content", content).fluentPut("imgs", new JSONArray().fluentAdd("/comment/1.png"))
                .fluentPut("time", time);
        // Added straight into the store's comments table, so it shows up when a screen next loads
        // comments.
        server.store.table("comments").add(c);
        return c;
    }

    @Test
    public void j16DetailsShowTheGoodsItsPagesShareCallAndAllComments() throws Exception {
        // Two comments on goods 101. The details screen shows only the later one, and the rating
        // line counts one of the two, giving 50.0%.
        comment("101", "1", "香气清幽，回甘明显", "2026-12-01 10:00:00");
        comment("101", "2", "还行", "2026-12-02 10:00:00");
        GoodsDetails d = fromHome(start(), R.id.ggv_cu_xiao, 0);
        assertEquals("西湖龙井 明前特级", text(d, R.id.tv_biao_ti));
        assertEquals("绿茶 · 龙井", text(d, R.id.tv_content));
        assertEquals("￥168.00", text(d, R.id.tv_new));
        assertEquals("促销价", text(d, R.id.tv_old));
        assertEquals("库存50", text(d, R.id.tv_ku_cun));
        assertEquals("已售120", text(d, R.id.tv_yi_shou));
        assertEquals("正品保证", text(d, R.id.tv_one));
        assertEquals("七天退换", text(d, R.id.tv_two));
        assertEquals("买一件返5.00元", text(d, R.id.tv_fan_xian));
        assertEquals("共2人参与评价", text(d, R.id.tv_zong));
        assertEquals("好评率50.0%", text(d, R.id.tv_ping));
        assertEquals("茶友", text(d, R.id.tv_name));
        assertEquals("还行", text(d, R.id.tv_ping_lun));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_shu_xing).getVisibility());
        // The banner view holds a ViewPager as its first child; the count of 2 is the number of
        // goods images.
        assertEquals(2, ((ViewPager) ((ViewGroup) d.findViewById(R.id.rpv_show)).getChildAt(0)).getAdapter().getCount());

        WebView web = (WebView) d.findViewById(R.id.web_show);
        assertTrue(page(web).contains("/files/goods/101b.png"));
        // The parameters tab loads a new page into the same WebView, and page() reads whatever was
        // loaded last.
        click(d, R.id.tv_can_shu);
        assertTrue(page(web).contains("250g、500g"));
        click(d, R.id.ll_fan_xian);
        // The cash-back pop uses the same tag as the spec sheet, and it has its own web_show.
        assertTrue(page((WebView) pop(d, "activity_goods_details").findViewById(R.id.web_show)).contains("返5.00元"));

        click(d, R.id.iv_zhuan);
        // The share button starts a chooser, and the SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(d).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/apishare/share?goodsId=101"));

        click(d, R.id.tv_ke_fu);
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the call dialog starts a tel: intent for the shop's number.
        assertEquals("tel:13000000000", started(d).getDataString());

        click(d, R.id.tv_all_ping);
        AllPingLun all = follow(d, AllPingLun.class);
        ListView comments = (ListView) all.findViewById(R.id.lv_show);
        waitFor("comments", () -> comments.getAdapter().getCount() == 2 && comments.getChildCount() == 2);
        // Child 1 holds the comment added first, so the newer comment is expected in the top row.
        View first = comments.getChildAt(1);
        assertEquals("茶友", text(first, R.id.tv_name));
        // startsWith is used because the time view may show more text after the stored time.
        assertTrue(text(first, R.id.tv_time).startsWith("2026-12-01 10:00:00"));
        assertEquals("香气清幽，回甘明显", text(first, R.id.tv_content));
        assertEquals(1, ((GridView) first.findViewById(R.id.ggv_show)).getAdapter().getCount());
    }

    @Test
    public void j17AddsGoodsWithAndWithoutSpecAndInFlashSaleToTheCart() {
        // 103 goes into the running flash slot before the home tab loads its flash goods.
        flashNow("103");
        MainActivity main = login(PHONE, PASSWORD);
        GoodsDetails d = fromHome(main, R.id.ggv_cu_xiao, 0);
        click(d, R.id.btn_jia_ru);
        View sheet = sheet(d);
        // Spec 0 of goods 101 is priced 168.00 with a stock of 30. After the pick, the details
        // page's attribute line shows the spec's name.
        pick(sheet, 0, "￥168.00", "库存30");
        assertEquals("250g", text(d, R.id.tv_shu_xing));
        assertEquals("加入购物车成功", toastOf(() -> sheet.findViewById(R.id.tv_ok).performClick()));
        // The second promotion item and the first hot item have no spec sheet, so the add button
        // puts them straight into the cart.
        for (GoodsDetails plain : new GoodsDetails[]{fromHome(main, R.id.ggv_cu_xiao, 1), fromHome(main, R.id.ggv_re_xiao, 0)}) {
            assertEquals("加入购物车成功", toastOf(() -> plain.findViewById(R.id.btn_jia_ru).performClick()));
        }

        click(d, R.id.tv_gou);
        ShopActivity cart = follow(d, ShopActivity.class);
        View page = cart.getWindow().getDecorView();
        assertEquals(3, list(page).getCount());
        assertEquals("250g", text(row(page, 0), R.id.tv_color_size));
        // Cart prices are printed with one decimal, while the details page prints two.
        assertEquals("￥168.0", text(row(page, 0), R.id.tv_price));
        assertEquals("￥78.0", text(row(page, 1), R.id.tv_price));
        assertEquals("￥99.0", text(row(page, 2), R.id.tv_price));
        assertEquals("x1", text(row(page, 2), R.id.tv_buy_num));
        // The store must hold a row for each of the three adds.
        assertEquals(3, server.store.rows("cart", server.store.users.get(PHONE)).size());
    }

    @Test
    public void j18CartTabSelectsChangesAndChecksOutIntoJieSuan() {
        MainActivity main = login(PHONE, PASSWORD);
        // Cart: 102 at 78 with no spec, then 105 with its first spec at 30. Selecting all gives 78
        // + 30 = 108 for two rows.
        add(main, "102", -1, null);
        add(main, "105", 0, "库存100");
        // Visits ll_4 first, so the cart tab has to reload its rows when it is shown.
        click(main, R.id.ll_4);
        View tab = cartTab(main);
        assertEquals(2, list(tab).getCount());
        tab.findViewById(R.id.all_chekbox).performClick();
        assertEquals("合计：￥108.0", text(tab, R.id.tv_money));
        assertEquals("结算(2)", checkout(tab).getText().toString());

        tab.findViewById(R.id.tv_right).performClick();
        assertEquals("完成", text(tab, R.id.tv_right));
        assertEquals(View.VISIBLE, row(tab, 0).findViewById(R.id.ll_edtor).getVisibility());
        // Raising row 0, goods 102, to 2 gives 2 × 78 + 30 = 186; lowering it again gives back
        // 108.
        assertEquals("修改成功", toastOf(() -> row(tab, 0).findViewById(R.id.tv_add).performClick()));
        assertEquals("2", text(row(tab, 0), R.id.tv_num));
        assertEquals("合计：￥186.0", text(tab, R.id.tv_money));
        assertEquals("修改成功", toastOf(() -> row(tab, 0).findViewById(R.id.tv_reduce).performClick()));
        assertEquals("合计：￥108.0", text(tab, R.id.tv_money));
        tab.findViewById(R.id.tv_right).performClick();
        // Leaving edit mode shows the checkout bar again, in place of the edit bar.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_jie_suan).getVisibility());

        checkout(tab).performClick();
        Intent jieSuan = started(main);
        assertEquals(JieSuan.class.getName(), jieSuan.getComponent().getClassName());
        StringBuilder ids = new StringBuilder();
        // The expected shopcarId is the car_id of each selected row, joined by commas in the
        // store's row order.
        for (JSONObject r : server.store.rows("cart", server.store.users.get(PHONE))) {
            ids.append(ids.length() == 0 ? "" : ",").append(r.getString("car_id"));
        }
        assertEquals(ids.toString(), jieSuan.getStringExtra("shopcarId"));
    }

    @Test
    public void priceTakesPromotionThenFlashSaleThenSpecPrice() {
        // 104 is both on promotion and in a flash slot. Its details show the promotion price and
        // label, so promotion wins over the flash sale.
        flashNow("103");
        flashNow("104");
        // Taking 101 off promotion makes its details show spec prices, 198.00 as the new price and
        // 258.00 as the old one.
        server.store.goods("101").put("isCheap", false);
        MainActivity main = start();
        GoodsDetails promoted = open(main, "104");
        assertEquals("￥148.00", text(promoted, R.id.tv_new));
        assertEquals("促销价", text(promoted, R.id.tv_old));
        GoodsDetails flash = open(main, "103");
        assertEquals("￥99.00", text(flash, R.id.tv_new));
        assertEquals("抢购价", text(flash, R.id.tv_old));
        // The flash goods shows the flash stock, 15, not its own.
        assertEquals("库存15", text(flash, R.id.tv_ku_cun));
        GoodsDetails specs = open(main, "101");
        assertEquals("￥198.00", text(specs, R.id.tv_new));
        assertEquals("￥258.00", text(specs, R.id.tv_old));
        GoodsDetails promotedSpecs = open(main, "105");
        assertEquals("￥30.00", text(promotedSpecs, R.id.tv_new));
        click(promotedSpecs, R.id.tv_shu_xing);
        // Promoted goods 105 opens at 30.00. Picking its second spec shows that spec's own price,
        // 35.00, and a stock of 0.
        pick(sheet(promotedSpecs), 1, "￥35.00", "库存0");
    }

    @Test
    public void specChoiceSetsPriceAndStockAndQuantityStaysWithinStock() {
        MainActivity main = login(PHONE, PASSWORD);
        GoodsDetails d = open(main, "101");
        click(d, R.id.tv_shu_xing);
        View sheet = sheet(d);
        // Adding before any spec is chosen is refused with a toast.
        assertEquals("请选择属性", toastOf(() -> sheet.findViewById(R.id.tv_jia_ru).performClick()));
        pick(sheet, 0, "￥168.00", "库存30");
        // Choosing the second chip deselects the first, as the next checks show; this spec has a
        // stock of 2.
        pick(sheet, 1, "￥312.24", "库存2");
        assertEquals("500g", text(sheet, R.id.tv_yi_xuan));
        ViewGroup tags = (ViewGroup) ((ListView) sheet.findViewById(R.id.lv_show)).getChildAt(0).findViewById(R.id.tfl_show);
        assertEquals(false, tags.getChildAt(0).isSelected());
        // The first + raises the quantity to the stock of 2. A second + is refused, and the
        // quantity stays at 2.
        sheet.findViewById(R.id.tv_add).performClick();
        assertEquals("库存不足", toastOf(() -> sheet.findViewById(R.id.tv_add).performClick()));
        assertEquals("2", text(sheet, R.id.tv_num));
        assertEquals("加入购物车成功", toastOf(() -> sheet.findViewById(R.id.tv_jia_ru).performClick()));
        assertEquals(2, server.store.rows("cart", server.store.users.get(PHONE)).get(0).getIntValue("count"));
        click(d, R.id.tv_shu_xing);
        // The same spec cannot be added again once the cart holds 2 of its stock of 2.
        assertEquals("库存不足", toastOf(() -> sheet.findViewById(R.id.tv_jia_ru).performClick()));

        click(d, R.id.tv_gou);
        View cart = follow(d, ShopActivity.class).getWindow().getDecorView();
        cart.findViewById(R.id.tv_right).performClick();
        // In the cart, + at the stock limit changes neither the shown count nor the stored count
        // of 2. Only its toast is awaited, not checked.
        toastOf(() -> row(cart, 0).findViewById(R.id.tv_add).performClick());
        assertEquals("2", text(row(cart, 0), R.id.tv_num));
        assertEquals(2, server.store.rows("cart", server.store.users.get(PHONE)).get(0).getIntValue("count"));
        assertEquals("修改成功", toastOf(() -> row(cart, 0).findViewById(R.id.tv_reduce).performClick()));
        // A second − at a count of 1 leaves the count at 1.
        row(cart, 0).findViewById(R.id.tv_reduce).performClick();
        assertEquals("1", text(row(cart, 0), R.id.tv_num));
    }

    @Test
    public void cartTotalCountsTheSelectedRowsOnly() {
        MainActivity main = login(PHONE, PASSWORD);
        add(main, "102", -1, null);
        // Rows are 102 at 78, 105 spec 0 at 30 and 104 at 148. Rows 0 and 2 give 78 + 148 = 226,
        // all three give 256, and unchecking row 1 gives 226 again.
        add(main, "105", 0, "库存100");
        add(main, "104", -1, null);
        View tab = cartTab(main);
        check(tab, 0);
        assertEquals("合计：￥78.0", text(tab, R.id.tv_money));
        check(tab, 2);
        assertEquals("合计：￥226.0", text(tab, R.id.tv_money));
        assertEquals("结算(2)", checkout(tab).getText().toString());
        tab.findViewById(R.id.all_chekbox).performClick();
        assertEquals("合计：￥256.0", text(tab, R.id.tv_money));
        check(tab, 1);
        assertEquals("合计：￥226.0", text(tab, R.id.tv_money));
        // Unchecking a single row must also clear the select-all box.
        assertEquals(false, ((CheckBox) tab.findViewById(R.id.all_chekbox)).isChecked());
    }

    @Test
    public void checkoutRefusesNothingSelectedOffShelfAndNoStockButNotForUnselectedRows() {
        MainActivity main = login(PHONE, PASSWORD);
        add(main, "102", -1, null);
        add(main, "101", 0, "库存30");
        add(main, "104", -1, null);
        // The changes are made after the adds, so the cart loads row 0 as off the shelf and row 1,
        // whose spec now has 0 stock, as out of stock.
        server.store.goods("102").put("shelves", "0");
        server.store.goods("101").getJSONArray("specs").getJSONObject(0).put("stock", 0);
        View tab = cartTab(main);
        assertEquals("请选择要结算的商品", toastOf(() -> checkout(tab).performClick()));
        String[] refusals = {"您选购的商品已下架", "您选购的商品暂无货"};
        // Each problem row is checked on its own, its refusal toast is read, and then it is
        // unchecked again, so the next round starts with nothing selected.
        for (int i = 0; i < refusals.length; i++) {
            check(tab, i);
            assertEquals(refusals[i], toastOf(() -> checkout(tab).performClick()));
            check(tab, i);
        }
        assertEquals(R.drawable.xia_jia, shadowOf(((ImageView) row(tab, 0).findViewById(R.id.iv_wuhuo))
                .getDrawable()).getCreatedFromResId());
        // With only the sound row 2 selected, checkout goes through even though the bad rows
        // remain in the cart.
        check(tab, 2);
        checkout(tab).performClick();
        assertEquals(server.store.rows("cart", server.store.users.get(PHONE)).get(2).getString("car_id"),
                started(main).getStringExtra("shopcarId"));
    }

    @Test
    public void deletingRemovesTheSelectedRowsInEditMode() {
        MainActivity main = login(PHONE, PASSWORD);
        add(main, "102", -1, null);
        add(main, "105", 0, "库存100");
        // The off-shelf row 0 is the one deleted, which leaves only 105.
        server.store.goods("102").put("shelves", "0");
        GoodsDetails d = open(main, "105");
        click(d, R.id.tv_gou);
        View cart = follow(d, ShopActivity.class).getWindow().getDecorView();
        cart.findViewById(R.id.tv_right).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.ll_shar).getVisibility());
        // Deleting with nothing selected is refused before any confirmation dialog opens.
        assertEquals("请选择要移除的商品", toastOf(() -> cart.findViewById(R.id.tv_delete).performClick()));
        check(cart, 0);
        cart.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the row to go", () -> list(cart).getCount() == 1);
        assertEquals("105", server.store.rows("cart", server.store.users.get(PHONE)).get(0).getString("goodsId"));
        assertEquals(1, server.store.rows("cart", server.store.users.get(PHONE)).size());
        assertEquals("白瓷品茗杯", text(row(cart, 0), R.id.tv_intro));
        // The row left is in stock and on the shelf, and its title is expected in plain black.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.black),
                ((TextView) row(cart, 0).findViewById(R.id.tv_intro)).getCurrentTextColor());
    }

    /**
     * Builds and sets up the screen from the application context without waiting for any data, so
     * a test can check it while loads fail.
     */
    private static ActivityController<GoodsDetails> page(String goodsId) {
        return Robolectric.buildActivity(GoodsDetails.class, new Intent(RuntimeEnvironment.getApplication(),
                GoodsDetails.class).putExtra("goods_id", goodsId)).setup();
    }

    @Test
    public void addAndBuyDoNothingUntilTheGoodsAndItsSpecsHaveCome() {
        login(PHONE, PASSWORD);
        // With the spec list route failing, the details load but their specs never do, so the add
        // button must not open the sheet.
        server.route("propertiesList", req -> {
            throw new IllegalStateException("down");
        });
        GoodsDetails noSpecs = page("101").get();
        waitForRequests();
        click(noSpecs, R.id.btn_jia_ru);
        // With the details route failing too, neither the add button nor the buy button may start
        // a screen or show the sheet.
        server.route("goodsDatails", req -> {
            throw new IllegalStateException("down");
        });
        GoodsDetails nothing = page("102").get();
        waitForRequests();
        click(nothing, R.id.btn_jia_ru);
        click(nothing, R.id.btn_mai);
        waitForRequests();
        assertEquals(null, shadowOf(nothing).getNextStartedActivity());
        assertEquals(null, noSpecs.getSupportFragmentManager().findFragmentByTag("activity_goods_details"));
    }

    @Test
    public void specSheetStaysClosedWhenThePageComesBackAndOutlivesItsRecreation() {
        ActivityController<GoodsDetails> page = page("101");
        GoodsDetails d = shown(page.get());
        click(d, R.id.tv_shu_xing);
        View sheet = sheet(d);
        Dialog dialog = ((DialogFragment) d.getSupportFragmentManager().findFragmentByTag("activity_goods_details")).getDialog();
        sheet.findViewById(R.id.iv_back).performClick();
        // Runs the screen through a full stop and restart; a sheet closed with its back button
        // must not show again.
        page.pause().stop().restart().start().resume();
        assertFalse(dialog.isShowing());
        click(d, R.id.tv_shu_xing);
        sheet(d);
        // Recreated while the sheet is open, the new screen's sheet must still take a pick and set
        // the page's attribute line.
        page.recreate();
        GoodsDetails again = shown(page.get());
        pick(sheet(again), 0, "￥168.00", "库存30");
        assertEquals("250g", text(again, R.id.tv_shu_xing));
    }

    @Test
    public void buyNowOfTheSpecSheetChecksSpecLoginAndStockAndTakesFlashSales() {
        // Gives 103 a single spec priced 128.00 with a stock of 40, so the flash check below can
        // tell flash values apart from spec values.
        server.store.goods("103").put("specs", JSONArray.parseArray("[{\"name\":\"罐装\",\"price\":128.0,\"stock\":40}]"));
        flashNow("103");
        MainActivity main = start();
        GoodsDetails d = open(main, "105");
        click(d, R.id.tv_shu_xing);
        View sheet = sheet(d);
        assertEquals("请选择属性", toastOf(() -> sheet.findViewById(R.id.tv_pay).performClick()));
        pick(sheet, 0, "￥30.00", "库存100");
        // Buy now runs its checks in this order: spec chosen, then login, then stock. Before
        // login, it starts the login screen.
        sheet.findViewById(R.id.tv_pay).performClick();
        assertEquals(LoginActivity.class.getName(), started(d).getComponent().getClassName());
        login(PHONE, PASSWORD);
        pick(sheet, 1, "￥35.00", "库存0");
        assertEquals("库存不足", toastOf(() -> sheet.findViewById(R.id.tv_pay).performClick()));
        pick(sheet, 0, "￥30.00", "库存100");
        sheet.findViewById(R.id.tv_pay).performClick();
        Intent buy = started(d);
        // Key 1 marks a normal purchase, and the price goes along as a two-decimal string with the
        // spec's name.
        assertEquals(1, buy.getIntExtra("key", 0));
        assertEquals("30.00", buy.getStringExtra("price"));
        assertEquals("白色", buy.getStringExtra("propertiesName"));

        GoodsDetails flash = open(main, "103");
        click(flash, R.id.tv_shu_xing);
        // The flash goods' spec shows the flash price, 99.00, and stock, 15, instead of the spec's
        // 128.00 and 40, and buy now passes key 2.
        pick(sheet(flash), 0, "￥99.00", "库存15");
        sheet(flash).findViewById(R.id.tv_pay).performClick();
        assertEquals(2, started(flash).getIntExtra("key", 0));
    }

    @Test
    public void aSpecSheetWithoutAttributeRowsSellsTheGoodsAtItsPriceAndStock() {
        // The spec list returns no attribute rows, so the sheet sells the goods at its own price
        // and stock.
        server.route("propertiesList", req -> Store.ok("data", new JSONObject().fluentPut("property", new JSONArray())));
        MainActivity main = login(PHONE, PASSWORD);
        GoodsDetails d = open(main, "101");
        // The specs are emptied only after the details have loaded.
        server.store.goods("101").put("specs", new JSONArray());
        click(d, R.id.btn_jia_ru);
        assertEquals("加入购物车成功", toastOf(() -> sheet(d).findViewById(R.id.tv_ok).performClick()));
        click(d, R.id.btn_mai);
        sheet(d).findViewById(R.id.tv_ok).performClick();
        Intent buy = started(d);
        assertEquals(JieSuan.class.getName(), buy.getComponent().getClassName());
        assertEquals("168.00", buy.getStringExtra("price"));
    }

    @Test
    public void cartTotalsShowTheSumToTheCent() {
        // As doubles, 0.1 + 0.2 is 0.30000000000000004. Both cart views are expected to show the
        // sum as ￥0.3.
        server.store.goods("102").put("cxPrice", 0.1);
        server.store.goods("104").put("cxPrice", 0.2);
        MainActivity main = login(PHONE, PASSWORD);
        add(main, "102", -1, null);
        add(main, "104", -1, null);
        View tab = cartTab(main);
        tab.findViewById(R.id.all_chekbox).performClick();
        assertEquals("合计：￥0.3", text(tab, R.id.tv_money));
        // A cart screen built on its own must total the same as the cart tab.
        View cart = Robolectric.buildActivity(ShopActivity.class).setup().get().getWindow().getDecorView();
        list(cart);
        cart.findViewById(R.id.all_chekbox).performClick();
        assertEquals("合计：￥0.3", text(cart, R.id.tv_money));
    }

    @Test
    public void cartTabWorksAfterTheShellIsRecreated() {
        login(PHONE, PASSWORD);
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        waitForRequests();
        // After recreate, the new shell's cart tab must still load; the user's cart is empty here,
        // so it holds 0 rows.
        shell.recreate();
        assertEquals(0, list(cartTab(shell.get())).getCount());
    }
}
