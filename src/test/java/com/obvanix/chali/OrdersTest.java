/*
 * Builds orders for the seed account directly in the server's store, then checks the order screens
 * the app shows for them. The `order` helper places an order through OrderApi and walks it to a
 * status with AfterSaleApi moves. The other helpers open MyDingDanActivity from the my tab, switch
 * its ViewPager tabs and wait until each list holds the expected rows. Tests cover listing, row
 * buttons, refunds, comments with pictures, paging, and how lists behave when a server answer
 * fails or cannot be read. Each wait polls the main looper, so row views are read from the
 * adapters only after the loads have finished.
 */
package com.obvanix.chali;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.activity.home.FuKuan;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.my.MyDingDanActivity;
import com.obvanix.chali.activity.my.MyPingLun;
import com.obvanix.chali.activity.my.Tuikuan;
import com.obvanix.chali.activity.my.WuLiu;
import com.obvanix.chali.activity.shopping.AllPingLun;
import com.obvanix.chali.activity.shopping.DingXiang;
import com.obvanix.chali.activity.shopping.PingJiaActivity;
import com.obvanix.chali.activity.shopping.PingLun;
import com.obvanix.chali.fragment.dingdan.AllFragment;
import com.obvanix.chali.fragment.dingdan.DaiFaFragment;
import com.obvanix.chali.fragment.dingdan.DaiFuFragment;
import com.obvanix.chali.fragment.dingdan.DaiPingFragment;
import com.obvanix.chali.fragment.dingdan.DaiShouFragment;
import com.obvanix.chali.fragment.main.MyFragment;
import com.obvanix.chali.utils.NameSpace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import shopserver.AfterSaleApi;
import shopserver.OrderApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 orders and J22 refunds and comments, then the rules of the order tabs and comments. */
public class OrdersTest extends ShopTest {

    /** The stand-in's moves that bring a new order (cash on delivery for 1 to 6) to each status. */
    private static final String[] MOVES = {"", "", "ship", "ship confirm", "refund", "refund agree refunded",
            "ship confirm comment", "cancel"};
    /**
     * Indexed by the same status as MOVES: LABELS[s] is the status text a row shows for an order
     * made with order(s).
     */
    private static final String[] LABELS = {"待付款", "待发货", "待收货", "待评价", "退款中", "退款完成", "交易成功", "交易关闭"};
    /**
     * Indexed by myOrders's key: 0 is the 更多订单 entry, and 1 to 4 open the order screen on that
     * tab.
     */
    private static final int[] MY_ORDERS = {R.id.ll_geng_duo, R.id.ll_1, R.id.ll_2, R.id.ll_3, R.id.ll_4};

    private JSONObject user() {
        return server.store.users.get(PHONE);
    }

    /** An order of the seed user, made and moved by the stand-in's own order logic. */
    private String order(int status, String... goodsIds) {
        // A default address is added only when the user has none, so repeated calls in one test
        // share a single address row.
        if (server.store.rows("addresses", user()).isEmpty()) {
            JSONObject a = new JSONObject();
            a.put("addr_id", "1");
            a.put("user", PHONE);
            a.put("name", "张三");
            a.put("phone", PHONE);
            a.put("area", "浙江省杭州市西湖区");
            a.put("addr", "龙井路1号");
            a.put("defau", "1");
            server.store.table("addresses").add(a);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (String id : goodsIds) {
            JSONObject row = new JSONObject();
            row.put("goodsId", id);
            row.put("count", 1);
            row.put("propertiesName", "");
            // Each line takes the goods' seed price at a count of 1; for goods 102 this gives the
            // 88 in goods that the detail screen shows.
            row.put("price", server.store.goods(id).getDoubleValue("price"));
            rows.add(row);
        }
        // The seventh argument is true for statuses 1 to 6, so those orders are placed as cash on
        // delivery; status 0 and status 7 (cancel) start unpaid.
        String no = OrderApi.place(server.store, user(), rows, "1", null, false, status > 0 && status < 7, "")
                .getString("orderNumber");
        // MOVES entries are space-separated and applied in order. For example, status 6 runs ship,
        // then confirm, then comment; the empty entries for 0 and 1 split to a single empty
        // string, which is skipped.
        for (String move : MOVES[status].split(" ")) {
            if (!move.isEmpty()) {
                AfterSaleApi.move(server.store, user(), no, move);
            }
        }
        return no;
    }

    /** Logs in and opens 我的订单 from the my tab: key 0 through 更多订单, 1 to 4 through its tab. */
    private static MyDingDanActivity myOrders(int key) {
        return myOrders(login(PHONE, PASSWORD), key);
    }

    private static MyDingDanActivity myOrders(MainActivity main, int key) {
        // The row must be clicked in the my fragment's own view, which only exists once my() has
        // shown the tab.
        my(main).findViewById(MY_ORDERS[key]).performClick();
        return follow(main, MyDingDanActivity.class);
    }

    /** The my tab's page, shown. */
    private static View my(MainActivity main) {
        click(main, R.id.ll_4);
        // Looks the fragment up by type because the main pager's fragments are not identified here
        // in any other way.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no my tab");
    }

    private static Fragment tab(MyDingDanActivity orders, int tab) {
        ViewPager pager = (ViewPager) orders.findViewById(R.id.vp_ding_dan);
        // Setting the page alone does not draw the fragment; idling the main looper lets it create
        // its view and start its lazy load before the item is returned.
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
    }

    private static ListView listOf(Fragment fragment, int tab) {
        View page = fragment.getView();
        // Tab 0 wraps its ListView in a PullToRefreshListView; tab 2 uses the id listview, and the
        // other tabs use a plain lv_show.
        return tab == 0 ? ((PullToRefreshListView) page.findViewById(R.id.lv_show)).getRefreshableView()
                : (ListView) page.findViewById(tab == 2 ? R.id.listview : R.id.lv_show);
    }

    /**
     * Shows a tab and waits for all its loads (全部 loads twice when first shown, by its refresh and
     * its lazy load, and the later answer sets the list); then for that many orders.
     */
    private static ListView list(MyDingDanActivity orders, int tab, int count) {
        ViewPager pager = (ViewPager) orders.findViewById(R.id.vp_ding_dan);
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        // The old adapter is remembered only when the tab already has a view and is not the
        // current page; in that case switching to it must set a new adapter. Otherwise before is
        // null, and any adapter counts as new.
        Object before = fragment.getView() == null || pager.getCurrentItem() == tab ? null : listOf(fragment, tab).getAdapter();
        tab(orders, tab);
        waitForRequests();
        ListView list = listOf(fragment, tab);
        // Requiring a new adapter stops an old list of the right length from passing early. Tab 0
        // skips this check because it loads twice on first show, as its doc says.
        waitFor(count + " orders on tab " + tab, () -> (tab == 0 || list.getAdapter() != before) && count(list) == count);
        return list;
    }

    /** The list's own adapter, without the pull-to-refresh header. */
    private static Adapter rows(AdapterView<?> list) {
        Adapter adapter = list.getAdapter();
        // The pull-to-refresh list wraps its adapter with a header, so counts and row views are
        // taken from the wrapped adapter to keep row indexes free of the header.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static int count(AdapterView<?> list) {
        // Returns -1 while no adapter is set, so a wait for 0 orders passes only after a load has
        // set an empty adapter.
        return rows(list) == null ? -1 : rows(list).getCount();
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter (no convertView) rather than reading an
        // on-screen child, so rows off screen can be checked too.
        return rows(list).getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A pull on the list: down from its top, or up past its last row. */
    private static void pull(PullToRefreshListView ptr, boolean up) {
        ListView list = ptr.getRefreshableView();
        // The list is first scrolled to the end the pull starts from, because the pull-down and
        // pull-up gestures only take effect at the list's top or bottom.
        list.setSelection(up ? list.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float from = up ? 300 : 50;
        // The four y values follow down, move, move, up: a pull down from 50 goes 50, 100, 250,
        // 250, and a pull up from 300 goes 300, 250, 100, 100, which makes a 200-pixel drag.
        float[] ys = {from, from + (up ? -50 : 50), from + (up ? -200 : 200), from + (up ? -200 : 200)};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10, ys[i], 0));
        }
    }

    @Test
    public void j21_ordersListOpenAndMove() {
        String toPay = order(0, "102");
        order(0, "102");
        String toReceive = order(2, "102");
        MyDingDanActivity orders = myOrders(0);
        // The list is newest first: row 0 is toReceive, row 1 is the second unpaid order and row 2
        // is toPay.
        ListView all = list(orders, 0, 3);
        View row = row(all, 2);
        assertEquals("订单编号：" + toPay, text(row, R.id.tv_bian_hao));
        assertEquals("待付款", text(row, R.id.tv_zhuang_tai));
        // 98.0 is the 88 of goods plus the 10 of freight, as the detail screen breaks it down
        // below.
        assertEquals("共1件商品   总计：￥98.0", text(row, R.id.tv_zong));

        ((ListView) row.findViewById(R.id.nlv_show)).performItemClick(null, 0, 0);
        DingXiang detail = follow(orders, DingXiang.class);
        waitFor("the order's detail", () -> text(detail, R.id.tv_zhuang_tai).equals("待付款"));
        assertEquals("收货地址：浙江省杭州市西湖区龙井路1号", text(detail, R.id.tv_di_zhi));
        assertEquals("商品金额：￥88\n运费：￥10\n优惠券：-￥0\n积分抵扣：-￥0\n实付款：￥98", text(detail, R.id.tv_jin_e));

        // On a 待收货 row, btn_two opens WuLiu with the order number appended to
        // NameSpace.EXPRESSINFO.
        row(all, 0).findViewById(R.id.btn_two).performClick();
        WuLiu wuLiu = follow(orders, WuLiu.class);
        assertEquals(NameSpace.EXPRESSINFO + toReceive, shadowOf((WebView) wuLiu.findViewById(R.id.web_show)).getLastLoadedUrl());

        // Confirming toReceive and then cancelling the unpaid order each take that row out of the
        // shown list, which leaves only toPay (count 1) before its pay button is tried.
        row(all, 0).findViewById(R.id.btn_three).performClick();
        waitForToast("已确认收货");
        row(all, 0).findViewById(R.id.btn_two).performClick();
        waitForToast("订单已取消");
        assertEquals(1, count(all));
        row(all, 0).findViewById(R.id.btn_three).performClick();
        FuKuan pay = follow(orders, FuKuan.class);
        assertEquals(toPay, pay.getIntent().getStringExtra("orderNumber"));
        assertEquals("￥98.0", text(pay, R.id.tv_money));

        // A pull down reloads tab 0 from the server, so all three orders come back with their new
        // statuses: toReceive now 待评价 and the cancelled order 交易关闭.
        pull((PullToRefreshListView) tab(orders, 0).getView().findViewById(R.id.lv_show), false);
        waitFor("reload", () -> count(all) == 3 && text(row(all, 2), R.id.tv_zhuang_tai).equals("待付款"));
        assertEquals("待评价", text(row(all, 0), R.id.tv_zhuang_tai));
        assertEquals("交易关闭", text(row(all, 1), R.id.tv_zhuang_tai));
        // On a closed order btn_three deletes it, which drops the list back to 2 rows.
        row(all, 1).findViewById(R.id.btn_three).performClick();
        waitForToast("订单已删除");
        assertEquals(2, count(all));
    }

    @Test
    public void j22_refundAndComment() {
        String toShip = order(1, "102");
        String toComment = order(3, "102");
        MainActivity main = login(PHONE, PASSWORD);
        // Key 2 opens the order screen on tab 2, which lists only toShip (status 1).
        MyDingDanActivity orders = myOrders(main, 2);
        row(list(orders, 2, 1), 0).findViewById(R.id.btn_three).performClick();
        PingLun refund = follow(orders, PingLun.class);
        // btn_three on a 待发货 row opens PingLun as the refund form, which the title shows.
        assertEquals("申请退款", text(refund, R.id.tv_title));
        type(refund, R.id.ed_text, "不想要了");
        click(refund, R.id.tv_commit);
        waitForToast("退款申请已提交");
        assertTrue(refund.isFinishing());

        // ll_5 on the my tab opens Tuikuan, the list of this user's refunds.
        my(main).findViewById(R.id.ll_5).performClick();
        Tuikuan tuikuan = follow(main, Tuikuan.class);
        ListView refunds = ((PullToRefreshListView) tuikuan.findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
        waitFor("the refund", () -> count(refunds) == 1);
        assertEquals("订单编号：" + toShip, text(row(refunds, 0), R.id.tv_bian_hao));
        assertEquals("已提交申请", text(row(refunds, 0), R.id.btn_three));

        // Tab 0 now shows both orders, newest first: row 0 is toComment and row 1 is toShip, whose
        // button text changes to 已申请 once the refund is recorded.
        ListView all = list(orders, 0, 2);
        waitFor("the refund on 全部", () -> text(row(all, 1), R.id.btn_three).equals("已申请"));
        row(all, 0).findViewById(R.id.btn_three).performClick();
        PingLun comment = follow(orders, PingLun.class);
        // tv_zhong is one of the rating choices; the other test shows that it is stored as grade
        // 2.
        click(comment, R.id.tv_zhong);
        type(comment, R.id.ed_text, "香气一般");
        click(comment, R.id.tv_commit);
        waitForToast("评价成功");

        ((ListView) my(main).findViewById(R.id.nlv_show)).performItemClick(null, 4, 4);
        MyPingLun mine = follow(main, MyPingLun.class);
        ListView comments = ((PullToRefreshListView) mine.findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
        waitFor("my comment", () -> count(comments) == 1);
        assertEquals("香气一般", text(row(comments, 0), R.id.tv_content));
        assertEquals("碧螺春 新茶", text(row(comments, 0), R.id.tv_good_name));
        // The comment is stored against the order it was made from, not only against the goods.
        assertEquals(toComment, server.store.table("comments").getJSONObject(0).getString("orderNumber"));

        // The goods link in my comment leads to GoodsDetails, whose full comment list must show
        // the same text.
        row(comments, 0).findViewById(R.id.ll_xiang).performClick();
        GoodsDetails details = follow(mine, GoodsDetails.class);
        click(details, R.id.tv_all_ping);
        ListView theirs = (ListView) follow(details, AllPingLun.class).findViewById(R.id.lv_show);
        waitFor("the goods' comments", () -> count(theirs) == 1);
        assertEquals("香气一般", text(row(theirs, 0), R.id.tv_content));
    }

    @Test
    public void eachTabListsOnlyItsStatus() {
        // no[s] holds the number of the order made with status s, for s from 0 to 7.
        String[] no = new String[8];
        for (int s = 0; s < 8; s++) {
            no[s] = order(s, "102");
        }
        MyDingDanActivity orders = myOrders(0);
        ListView all = list(orders, 0, 8);
        for (int i = 0; i < 8; i++) {
            View row = row(all, i);
            // Tab 0 lists newest first, so row i is the order made with status 7 - i.
            assertEquals("订单编号：" + no[7 - i], text(row, R.id.tv_bian_hao));
            assertEquals(LABELS[7 - i], text(row, R.id.tv_zhuang_tai));
        }
        for (int tab = 1; tab <= 4; tab++) {
            // Tabs 1 to 4 show statuses 0 to 3 in turn, so tab t lists only the order made with
            // status t - 1.
            assertEquals("订单编号：" + no[tab - 1], text(row(list(orders, tab, 1), 0), R.id.tv_bian_hao));
        }
    }

    @Test
    public void rowButtonsMoveOrdersAsTheStandInRulesAndRefusalsShowTheirMessage() {
        order(0, "102");
        String toPay = order(0, "102");
        String toReceive = order(2, "102");
        MyDingDanActivity orders = myOrders(1);
        ListView daiFu = list(orders, 1, 2);
        // toPay is cancelled on the server after the list is shown, so the row still offers
        // cancel; the server refuses it, and both rows stay.
        AfterSaleApi.move(server.store, user(), toPay, "cancel");
        row(daiFu, 0).findViewById(R.id.btn_two).performClick();
        waitForToast("只有待付款的订单可以取消");
        assertEquals(2, count(daiFu));
        row(daiFu, 1).findViewById(R.id.btn_three).performClick();
        assertEquals("￥98.0", text(follow(orders, FuKuan.class), R.id.tv_money));

        ListView daiShou = list(orders, 3, 1);
        row(daiShou, 0).findViewById(R.id.btn_three).performClick();
        waitForToast("已确认收货");
        // After confirming, the only 待收货 order leaves tab 3 and shows up on tab 4 (待评价).
        assertEquals(0, count(daiShou));
        assertEquals("订单编号：" + toReceive, text(row(list(orders, 4, 1), 0), R.id.tv_bian_hao));
        // Reloading tab 3 with no orders must show the empty view ll_zan_wu.
        list(orders, 3, 0);
        assertEquals(View.VISIBLE, tab(orders, 3).getView().findViewById(R.id.ll_zan_wu).getVisibility());

        order(2, "104");
        // Moving to another tab first makes the later list call wait for a fresh load of tab 3,
        // which must now show the new order and hide the empty view.
        tab(orders, 2);
        ListView shown = list(orders, 3, 1);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, tab(orders, 3).getView().findViewById(R.id.ll_zan_wu).getVisibility());
    }

    @Test
    public void allOrdersComeTenAPage() {
        for (int i = 0; i < 12; i++) {
            order(1, "102");
        }
        MyDingDanActivity orders = myOrders(0);
        // Tab 0 shows the first 10 orders; the pull up past the last row loads the remaining 2,
        // for 12 in all.
        ListView all = list(orders, 0, 10);
        pull((PullToRefreshListView) tab(orders, 0).getView().findViewById(R.id.lv_show), true);
        waitFor("the next page", () -> count(all) == 12);
    }

    /** Opens the comment screen of the first order on the 待评价 tab. */
    private static PingJiaActivity commentScreen(MyDingDanActivity orders) {
        // Key 4 opens the 待评价 tab, and btn_three on its first row starts PingJiaActivity; idling
        // lets the screen lay out its goods rows.
        row(list(orders, 4, 1), 0).findViewById(R.id.btn_three).performClick();
        PingJiaActivity pingJia = follow(orders, PingJiaActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return pingJia;
    }

    @Test
    public void severalGoodsAreCommentedAtOnceWithPictures() {
        String no = order(3, "102", "104");
        MainActivity main = login(PHONE, PASSWORD);
        MyDingDanActivity orders = myOrders(main, 4);
        PingJiaActivity pingJia = commentScreen(orders);
        ListView goods = (ListView) pingJia.findViewById(R.id.lv_show);
        // One goods row for each goods in the order, so 102 and 104 give 2 rows.
        assertEquals(2, goods.getChildCount());
        int[] pictures = {2, 1};
        for (int i = 0; i < 2; i++) {
            View line = goods.getChildAt(i);
            // Row 0 takes tv_zhong and row 1 takes tv_cha, which the server stores as grades 2 and
            // 3.
            line.findViewById(i == 0 ? R.id.tv_zhong : R.id.tv_cha).performClick();
            ((TextView) line.findViewById(R.id.ed_text)).setText("第" + i + "件");
            for (int k = 0; k < pictures[i]; k++) {
                AdapterView<?> grid = (AdapterView<?>) line.findViewById(R.id.ggv_show);
                // Tapping grid cell k asks for a picture with ACTION_PICK. The test registers
                // three bytes of content under a unique uri and returns that uri as the pick
                // result.
                grid.performItemClick(null, k, k);
                ShadowActivity.IntentForResult pick = shadowOf(pingJia).getNextStartedActivityForResult();
                assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
                Uri uri = Uri.parse("content://pictures/" + i + k);
                shadowOf(pingJia.getContentResolver()).registerInputStreamSupplier(uri,
                        () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
                shadowOf(pingJia).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
            }
            // The grid holds one more cell than the pictures picked, so 2 pictures show 3 cells
            // and 1 shows 2.
            assertEquals(pictures[i] + 1, count((AdapterView<?>) line.findViewById(R.id.ggv_show)));
        }
        click(pingJia, R.id.tv_commit);
        waitForToast("评价成功");
        assertEquals(2, server.store.table("comments").size());
        for (int i = 0; i < 2; i++) {
            JSONObject c = server.store.table("comments").getJSONObject(i);
            assertEquals(no, c.getString("orderNumber"));
            assertEquals(i == 0 ? "2" : "3", c.getString("grade"));
            assertEquals("第" + i + "件", c.getString("content"));
            assertEquals(pictures[i], c.getJSONArray("imgs").size());
        }
        // The visible tab is changed first so that returning to tab 4 waits for a new load, which
        // must list no orders now that they are commented.
        tab(orders, 3);
        list(orders, 4, 0);

        ((ListView) my(main).findViewById(R.id.nlv_show)).performItemClick(null, 4, 4);
        MyPingLun mine = follow(main, MyPingLun.class);
        ListView comments = ((PullToRefreshListView) mine.findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
        waitFor("my comments", () -> count(comments) == 2);
        for (int i = 0; i < 2; i++) {
            // My comments list newest first, so the comment of goods i is on row 1 - i.
            View row = row(comments, 1 - i);
            assertEquals("第" + i + "件", text(row, R.id.tv_content));
            assertEquals(pictures[i], count((AdapterView<?>) row.findViewById(R.id.ggv_show)));
        }
    }

    @Test
    public void aTabEmptyAtFirstShowsTheOrdersOfALaterLoad() {
        MyDingDanActivity orders = myOrders(0);
        list(orders, 0, 0);
        list(orders, 2, 0);
        order(1, "102");
        assertTrue(list(orders, 0, 1).isShown());
        assertTrue(list(orders, 2, 1).isShown());
    }

    @Test
    public void aTabShownHiddenAndShownBeforeItHasAPageLoadsNothingYet() {
        // Each tab fragment is toggled visible, hidden, visible before it is attached or has a
        // view; the test passes as long as none of these calls throws.
        for (Fragment tab : new Fragment[]{new AllFragment(), new DaiFuFragment(), new DaiFaFragment(),
                new DaiShouFragment(), new DaiPingFragment()}) {
            tab.setUserVisibleHint(true);
            tab.setUserVisibleHint(false);
            tab.setUserVisibleHint(true);
        }
    }

    @Test
    public void anUnreadableAnswerToARowMoveClosesTheDialogAndSaysSo() {
        order(0, "102");
        order(2, "104");
        MyDingDanActivity orders = myOrders(0);
        server.route("cancelOrder", req -> "not json");
        server.route("confirm", req -> "not json");
        // Row 1 is the older order, the unpaid 102, and btn_two cancels it; the unreadable answer
        // must give the busy toast and close the progress dialog.
        row(list(orders, 0, 2), 1).findViewById(R.id.btn_two).performClick();
        waitForToast("服务器繁忙，请稍后重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clears the toasts already shown so that the next wait can only match a toast from the
        // confirm attempt.
        ShadowToast.reset();
        row(list(orders, 3, 1), 0).findViewById(R.id.btn_three).performClick();
        waitForToast("服务器繁忙，请稍后重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The 待收货 order whose confirm failed stays on tab 3.
        assertEquals(1, count(listOf(tab(orders, 3), 3)));
    }

    @Test
    public void anUnreadableRefreshKeepsTheOrdersShown() {
        order(0, "102");
        order(1, "104");
        MainActivity main = login(PHONE, PASSWORD);
        my(main).findViewById(R.id.ll_geng_duo).performClick();
        // The order screen is built from the intent through a controller, so the test can later
        // pause, stop, restart and resume it.
        ActivityController<MyDingDanActivity> orders =
                Robolectric.buildActivity(MyDingDanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView all = list(orders.get(), 0, 2);
        // From here the all-orders route answers in a different shape, with data holding an array
        // of arrays; on the reload after restart, the two rows already shown must stay.
        server.route("allOrder", req -> JSONObject.parseObject("{\"status\":\"1\",\"data\":[[{\"orderNumber\":\"1\"}]]}"));
        orders.pause().stop().restart().resume();
        waitForRequests();
        assertEquals(2, count(all));
    }

    /** A finger drawn over the list from one height to another, from where it stands. */
    private static void drag(PullToRefreshListView ptr, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // For example, a drag from 50 to 250 sends y = 50, 100, 250, 250 for down, move, move and
        // up.
        float[] ys = {from, from + (to - from) / 4, to, to};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10, ys[i], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refundsScrolledWhileTheyReloadShowNoStaleRows() {
        for (int i = 0; i < 10; i++) {
            // Ten orders in 退款中 fill the Tuikuan refund list.
            order(4, "102");
        }
        MainActivity main = login(PHONE, PASSWORD);
        my(main).findViewById(R.id.ll_5).performClick();
        PullToRefreshListView ptr = (PullToRefreshListView) follow(main, Tuikuan.class).findViewById(R.id.pull_to_refresh_list);
        waitFor("the refunds", () -> count(ptr.getRefreshableView()) == 10);
        CountDownLatch scrolled = new CountDownLatch(1);
        // The next refund request blocks until the scroll below is done (at most 10 seconds) and
        // then fails.
        server.route("userRefund", req -> {
            scrolled.await(10, TimeUnit.SECONDS);
            throw new IllegalStateException("busy");
        });
        // A drag down starts a refresh, and the drag up then scrolls the list while that refresh
        // is still waiting on the server.
        drag(ptr, 50, 250);
        assertTrue(ptr.isRefreshing());
        drag(ptr, 300, 50);
        scrolled.countDown();
        waitForRequests();
        // After the refresh fails, the list holds no rows at all.
        assertEquals(0, count(ptr.getRefreshableView()));
    }

    @Test
    public void myCommentsStopRefreshingWhenTheServerFails() {
        MainActivity main = login(PHONE, PASSWORD);
        // Every request for my comments fails, so the first load must still end the refreshing
        // state.
        server.route("myAssess", req -> {
            throw new IllegalStateException("busy");
        });
        ((ListView) my(main).findViewById(R.id.nlv_show)).performItemClick(null, 4, 4);
        MyPingLun mine = follow(main, MyPingLun.class);
        waitForRequests();
        assertFalse(((PullToRefreshListView) mine.findViewById(R.id.pull_to_refresh_list)).isRefreshing());
    }

    @Test
    public void aRatingPickedOnAGoodsKeepsWhenItsRowScrollsBack() {
        // Four goods make a list long enough that row 0's view can be reused when row 3 is
        // scrolled into view.
        order(3, "102", "104", "109", "110");
        PingJiaActivity pingJia = commentScreen(myOrders(login(PHONE, PASSWORD), 4));
        ListView goods = (ListView) pingJia.findViewById(R.id.lv_show);
        goods.getChildAt(0).findViewById(R.id.tv_zhong).performClick();
        // Scrolling to row 3 and back makes the list rebind row 0; the grade picked before must
        // still be sent as 2 (tv_zhong).
        goods.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        goods.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(pingJia, R.id.tv_commit);
        waitForToast("评价成功");
        assertEquals("2", server.store.table("comments").getJSONObject(0).getString("grade"));
    }
}
