/*
 * Logs in as the seed account and walks the screens behind the my tab: wallet history and top-up,
 * points and level, coupons, addresses, and checkout's address and coupon pickers. It asserts both
 * what the app renders from the local shop server and what that server's store holds afterwards.
 * Each screen is opened by taking the intent the previous screen started and building it with
 * Robolectric, so every open must follow a click that started exactly that activity. Some tests
 * seed data by posting forms straight to the server with the account's token. Others swap a route
 * to throw or to reply with non-JSON, then expect the busy toast with the loading dialog closed.
 */
package com.obvanix.chali;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obvanix.chali.activity.home.JieSuan;
import com.obvanix.chali.activity.my.LingQuan;
import com.obvanix.chali.activity.my.MyDiZhiActivity;
import com.obvanix.chali.activity.my.MyJiFenActivity;
import com.obvanix.chali.activity.my.MyLevelActivity;
import com.obvanix.chali.activity.my.MyQuanActivity;
import com.obvanix.chali.activity.my.NewDiZhiActivity;
import com.obvanix.chali.activity.my.wallet.ChongJinE;
import com.obvanix.chali.activity.my.wallet.ChongZhi;
import com.obvanix.chali.activity.my.wallet.MyWalletActivity;
import com.obvanix.chali.activity.my.wallet.TiXian;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.wheelview.WheelView;
import com.obvanix.chali.utils.wheelview.adapter.WheelTextAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import shopserver.OrderApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 to J26: wallet and recharge, points and level, coupons, addresses; then their rules. */
public class WalletTest extends ShopTest {

    /** Logs in and opens the my tab. */
    private static MainActivity myTab() {
        // login returns only after the login screen has finished, so this tab click is made as a
        // logged-in user.
        MainActivity main = login(PHONE, PASSWORD);
        click(main, R.id.ll_4);
        return main;
    }

    /** Taps a row of the my tab's list (0 wallet, 1 points, 2 level, 3 coupons, 5 addresses). */
    private static <T extends Activity> ActivityController<T> tapRow(MainActivity main, int row, Class<T> type) {
        // Every fragment the shell's manager holds is checked, and the click goes only to the
        // MyFragment's list; the row is passed as both position and id, with a null view.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.obvanix.chali.fragment.main.MyFragment) {
                ((ListView) f.getView().findViewById(R.id.nlv_show)).performItemClick(null, row, row);
            }
        }
        // The started intent is consumed here, so a second tapRow on the same shell sees only the
        // next start.
        return open(main, type);
    }

    private static <T extends Activity> ActivityController<T> fromMyTab(int row, Class<T> type) {
        // Shorthand for tests that need one screen off the my tab: a fresh login, then that row.
        return tapRow(myTab(), row, type);
    }

    /** Builds the activity started last from that one, and hands back its controller. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity, because back needs it to replay the
        // lifecycle once the child screen closes.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Comes back to an activity from the one it started. */
    private static <T extends Activity> T back(ActivityController<T> controller) {
        // Pause, stop, restart and resume replay a return from a child screen, so whatever the
        // activity reloads in those callbacks runs again.
        return controller.pause().stop().restart().resume().get();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The list's own adapter, without the header that a pull-to-refresh list adds. */
    private static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Counts and positions come from the wrapped adapter, so a count of 10 means ten data
        // rows, with no header row added.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static View row(ListView list, int position) {
        // A fresh view is built for that position with no convertView, so the text read is what
        // the adapter binds now, whatever the list has laid out.
        return adapter(list).getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        // Searching from the decor view finds the id anywhere in the window.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A slow drag from y by dy px on a view, ending still; a tap when dy is 0. */
    private static void drag(View view, int y, int dy) {
        // All three events share the down time t; the move at t+400 and the up at t+1000 sit at
        // the same y, so the gesture ends with no fling velocity. For example, drag(pull, 300,
        // -200) moves from y 300 up to y 100.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 50, y + dy, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, y + dy, 0));
        // Idling one second of looper time lets any scroll or settle animation the gesture started
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Posts a form to the stand-in for the logged-in seed account, as the app does. */
    private void post(String url, String... keysAndValues) throws Exception {
        // Each form starts with the phone and the token the store holds for PHONE; the varargs are
        // read as key, value pairs, and only the values are URL-encoded. For example, post(url,
        // "id", "4") sends phone=13800000001&token=...&id=4.
        StringBuilder form = new StringBuilder("phone=" + PHONE + "&token=" + server.store.users.get(PHONE).getString("token"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply makes the request complete, and a 4xx or 5xx status throws an
        // IOException here, which fails the test.
        read(http.getInputStream());
    }

    private static String read(InputStream in) {
        // \A matches only at the start of the input, so next() returns the whole stream as one
        // token; an empty body throws NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private void twoAddresses() throws Exception {
        // Both addresses are posted with defau 0, and the tests that use them index rows 0 and 1
        // in this posting order.
        post(NameSpace.ADD_ADDR, "name", "张三", "addrPhone", "13912345678", "area", "河南郑州金水区", "addr", "农业路1号", "defau", "0");
        post(NameSpace.ADD_ADDR, "name", "李四", "addrPhone", "13912345679", "area", "浙江杭州西湖区", "addr", "龙井路2号", "defau", "0");
    }

    private List<JSONObject> addresses() {
        // Reads the seed user's address rows straight from the server's store rather than through
        // the app.
        return server.store.rows("addresses", server.store.users.get(PHONE));
    }

    private JSONObject lastRecharge() {
        // This is the record the latest payment attempt produced; with no recharges the index is
        // -1 and the call throws.
        return server.store.table("recharges").getJSONObject(server.store.table("recharges").size() - 1);
    }

    private static PopupWindow picker(NewDiZhiActivity edit) {
        click(edit, R.id.tv_sheng_shi);
        // Idling lets the region popup be shown, and Robolectric then records it as the
        // application's latest popup window.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String current(PopupWindow picker, int id) {
        WheelView wheel = (WheelView) picker.getContentView().findViewById(id);
        // Only the label at the wheel's current index is read, so it reflects a drag only after
        // drag has idled the looper.
        return ((WheelTextAdapter) wheel.getViewAdapter()).getItemText(wheel.getCurrentItem());
    }

    @Test
    public void walletShowsBalanceAndHistoryRechargesThroughAlipayAndWithdraws() {
        MyWalletActivity wallet = fromMyTab(0, MyWalletActivity.class).get();
        // The balance is filled in by an HTTP callback, so the test polls it rather than reading
        // it once.
        waitFor("balance", () -> "500.00".equals(((TextView) wallet.findViewById(R.id.tv_num)).getText().toString()));
        // getRefreshableView returns the inner ListView, whose adapter carries the pull-to-refresh
        // header.
        ListView history = ((com.handmark.pulltorefresh.library.PullToRefreshListView) wallet.findViewById(R.id.lv_show)).getRefreshableView();
        assertEquals(10, adapter(history).getCount());
        assertEquals("消费", text(row(history, 0), R.id.tv_leibie));
        assertEquals("-50.00", text(row(history, 0), R.id.tv_num));
        assertEquals("赠送", text(row(history, 2), R.id.tv_leibie));
        assertEquals("+40.00", text(row(history, 2), R.id.tv_num));

        click(wallet, R.id.tv_chong);
        ChongJinE amounts = open(wallet, ChongJinE.class).get();
        ListView tiers = list(amounts, R.id.nlv_show);
        waitFor("tiers", () -> tiers.getAdapter().getCount() == 4);
        View first = row(tiers, 0);
        assertEquals("￥100.0", text(first, R.id.tv_two));
        assertEquals("满100.0送10元", text(first, R.id.tv_one));
        // Clicking the first tier's checkbox background selects the 100.0 tier, which ChongZhi
        // receives prefilled in ed_num.
        first.findViewById(R.id.check_box_bg).performClick();
        click(amounts, R.id.btn_ok);
        ChongZhi pay = open(amounts, ChongZhi.class).get();
        assertEquals("100.0", text(pay, R.id.ed_num));
        click(pay, R.id.btn_ok);
        // The payment ends with the 支付失败 toast, yet the server has recorded a 100.0 recharge left
        // unpaid and the balance stays 500.0.
        waitForToast("支付失败");
        assertEquals(100.0, lastRecharge().getDoubleValue("money"), 0);
        assertFalse(lastRecharge().getBooleanValue("paid"));
        assertEquals(500.0, server.store.users.get(PHONE).getDoubleValue("balance"), 0);

        // The wallet's next started activity is now the TiXian intent, since the earlier ChongJinE
        // intent was already taken by open.
        click(wallet, R.id.tv_ti_xian);
        TiXian withdraw = open(wallet, TiXian.class).get();
        assertEquals("提现", text(withdraw, R.id.tv_title));
    }

    @Test
    public void walletHistoryPagesUpAndRefreshesDown() {
        MyWalletActivity wallet = fromMyTab(0, MyWalletActivity.class).get();
        View pull = wallet.findViewById(R.id.lv_show);
        ListView history = list(wallet, android.R.id.list);
        waitFor("first page", () -> adapter(history).getCount() == 10);
        // Waiting for every request after the first page means the pull-up below starts a fresh
        // page load rather than racing the first one.
        waitForRequests();
        // Dragging up 200 px from y 300 loads the next page; the count grows from 10 to 12, so the
        // second page has two rows and the last is a 300.00 top-up.
        drag(pull, 300, -200);
        waitFor("second page", () -> adapter(history).getCount() == 12);
        assertEquals("充值", text(row(history, 11), R.id.tv_leibie));
        assertEquals("+300.00", text(row(history, 11), R.id.tv_num));
        // Dragging down 200 px from y 100 refreshes, and the list drops back to the first page's
        // 10 rows.
        drag(pull, 100, 200);
        waitFor("first page again", () -> adapter(history).getCount() == 10);
    }

    @Test
    public void aCustomRechargeAmountReachesAlipayUnpaid() {
        MyWalletActivity wallet = fromMyTab(0, MyWalletActivity.class).get();
        click(wallet, R.id.tv_chong);
        ChongJinE amounts = open(wallet, ChongJinE.class).get();
        ListView tiers = list(amounts, R.id.nlv_show);
        waitFor("tiers", () -> tiers.getAdapter().getCount() == 4);
        // Row 3 has its own amount field; typing 66 and then checking its box selects the custom
        // amount.
        View custom = row(tiers, 3);
        ((TextView) custom.findViewById(R.id.ed_chong_shu)).setText("66");
        custom.findViewById(R.id.check_box).performClick();
        click(amounts, R.id.btn_ok);
        ChongZhi pay = open(amounts, ChongZhi.class).get();
        click(pay, R.id.btn_ok);
        waitForToast("支付失败");
        assertEquals(66.0, lastRecharge().getDoubleValue("money"), 0);
        assertFalse(lastRecharge().getBooleanValue("paid"));
    }

    @Test
    public void pointsWithTheirHistoryAndTheLevelPage() throws Exception {
        MainActivity main = myTab();
        MyJiFenActivity points = tapRow(main, 1, MyJiFenActivity.class).get();
        ListView history = list(points, R.id.lv_show);
        // The adapter is set only once the points reply is handled, so a non-null adapter means
        // the data below is in place.
        waitFor("points", () -> history.getAdapter() != null);
        assertEquals("200", text(points, R.id.tv_num));
        assertEquals(3, adapter(history).getCount());
        View spent = row(history, 0);
        // Row 0 is an 18-point deduction tied to an order, and row 1 adds 98.
        assertEquals("订单20261110211003", text(spent, R.id.tv_leibie));
        assertEquals("-18", text(spent, R.id.tv_num));
        assertEquals("抵扣", text(spent, R.id.tv_type));
        assertEquals("+98", text(row(history, 1), R.id.tv_num));

        // The same shell is reused, so tapping row 2 opens the level page without another login.
        MyLevelActivity level = tapRow(main, 2, MyLevelActivity.class).get();
        String url = shadowOf((WebView) level.findViewById(R.id.web_show)).getLastLoadedUrl();
        // The WebView is asked to load MY_LEVEL with phone and token in the query, and the test
        // then fetches that same URL itself to check the page shows LV1 and 200.
        assertTrue(url.startsWith(NameSpace.MY_LEVEL + "?phone=" + PHONE + "&token="));
        String page = read(new URL(url).openStream());
        assertTrue(page, page.contains("LV1") && page.contains("200"));
    }

    @Test
    public void couponsClaimedAndListedByState() throws Exception {
        ActivityController<MyQuanActivity> mine = fromMyTab(3, MyQuanActivity.class);
        ListView coupons = list(mine.get(), R.id.lv_show);
        waitFor("my coupons", () -> coupons.getAdapter() != null);
        // The seed account starts with no coupons.
        assertEquals(0, coupons.getAdapter().getCount());
        click(mine.get(), R.id.tv_right);
        LingQuan centre = open(mine.get(), LingQuan.class).get();
        ListView offered = list(centre, R.id.lv_show);
        waitFor("coupon centre", () -> offered.getAdapter() != null && offered.getAdapter().getCount() == 4);
        assertEquals("8.0折", text(row(offered, 3), R.id.tv_money));
        assertEquals("满200.0元可用", text(row(offered, 3), R.id.tv_man));
        // Each pass claims row 0, which then leaves the centre's list, so the count goes 3, 2, 1,
        // 0; left is copied into count because the lambda needs an effectively final local.
        for (int left = 3; left >= 0; left--) {
            row(offered, 0).findViewById(R.id.tv_ok).performClick();
            int count = left;
            waitFor("claimed", () -> offered.getAdapter().getCount() == count);
            assertEquals("领取成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        click(centre, R.id.iv_left);

        post(NameSpace.ADD_ADDR, "name", "张三", "addrPhone", "13912345678", "area", "河南郑州金水区", "addr", "农业路1号");
        JSONObject tea = new JSONObject();
        tea.put("goodsId", "101");
        tea.put("count", 1);
        tea.put("price", 198.0);
        // An order placed straight through OrderApi, together with the backdated end date on row
        // 1, gives the list a used coupon and an expired one when it reloads.
        OrderApi.place(server.store, server.store.users.get(PHONE), Collections.singletonList(tea),
                addresses().get(0).getString("addr_id"), "1", false, false, "");
        // end is an ISO date string, and yesterday's date makes that coupon expired.
        server.store.rows("userCoupons", server.store.users.get(PHONE)).get(1).put("end", LocalDate.now().minusDays(1).toString());
        // Returning through back replays the lifecycle, and the reloaded list holds four coupons.
        MyQuanActivity again = back(mine);
        ListView states = list(again, R.id.lv_show);
        waitFor("states", () -> states.getAdapter() != null && states.getAdapter().getCount() == 4);
        assertEquals("已使用", text(row(states, 0), R.id.tv_time));
        assertEquals(R.drawable.guo_qi, shadowOf(((ImageView) row(states, 1).findViewById(R.id.iv_tu)).getDrawable()).getCreatedFromResId());
        assertEquals("有效期至" + LocalDate.now(), text(row(states, 2), R.id.tv_time));
        assertEquals("￥5.0元  满0.0元可用", text(row(states, 2), R.id.tv_quan));
        // The expired row cannot be clicked, while the still-valid row 3 can.
        assertFalse(states.getAdapter().isEnabled(1));
        assertTrue(states.getAdapter().isEnabled(3));
    }

    @Test
    public void pickingACouponChecksItsThresholdAndTakesOffAnAmountOrADiscount() throws Exception {
        login(PHONE, PASSWORD);
        // Coupons 1, 2 and 4 are claimed straight through the server, and they list in that order.
        for (String kid : new String[]{"1", "2", "4"}) {
            post(NameSpace.GET_KUPONKI, "id", kid);
        }
        // key 1 and a total jia of 250.0 are what make a row click either refuse with a threshold
        // toast or finish with jian and kid in the result.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), MyQuanActivity.class).putExtra("key", 1).putExtra("jia", 250.0);
        MyQuanActivity quan = Robolectric.buildActivity(MyQuanActivity.class, pick).setup().get();
        ListView coupons = list(quan, R.id.lv_show);
        waitFor("my coupons", () -> coupons.getAdapter() != null && coupons.getAdapter().getCount() == 3);
        // Row 1 needs 300.0, more than the 250.0 total, so only a toast appears and the screen
        // stays open.
        coupons.performItemClick(null, 1, 1);
        assertEquals("满300.0可用", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(quan.isFinishing());
        coupons.performItemClick(null, 2, 2);
        assertTrue(quan.isFinishing());
        // A 50.0 cut on 250.0 is what an 8.0折 coupon gives: 250.0 × (1 − 0.8) = 50.0.
        assertEquals(50.0, shadowOf(quan).getResultIntent().getDoubleExtra("jian", 0), 0);
        assertEquals("4", shadowOf(quan).getResultIntent().getStringExtra("kid"));

        // A second screen built from the same intent checks row 0, whose fixed amount takes off
        // 10.0.
        MyQuanActivity fixed = Robolectric.buildActivity(MyQuanActivity.class, pick).setup().get();
        ListView rows = list(fixed, R.id.lv_show);
        waitFor("my coupons", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        rows.performItemClick(null, 0, 0);
        assertEquals(10.0, shadowOf(fixed).getResultIntent().getDoubleExtra("jian", 0), 0);
    }

    @Test
    public void anAddressIsAddedWithTheRegionPickerAndEdited() {
        ActivityController<MyDiZhiActivity> list = fromMyTab(5, MyDiZhiActivity.class);
        // With no addresses stored, the list screen reports that by toast.
        waitForToast("暂无收货地址");
        click(list.get(), R.id.tv_right);
        NewDiZhiActivity add = open(list.get(), NewDiZhiActivity.class).get();
        type(add, R.id.ed_name, "张三");
        type(add, R.id.ed_phone, "13912345678");
        // Confirming without scrolling takes the wheels' starting values, joined into one
        // province, city and area string.
        picker(add).getContentView().findViewById(R.id.btn_sure).performClick();
        assertEquals("河南郑州金水区", text(add, R.id.tv_sheng_shi));
        type(add, R.id.ed_di_zhi, "农业路1号");
        click(add, R.id.tv_right);
        waitForToast("添加成功");
        assertTrue(add.isFinishing());

        // back resumes the list, so it reloads and shows the new address.
        MyDiZhiActivity shown = back(list);
        ListView rows = list(shown, R.id.ll_show);
        waitFor("the address", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        View row = row(rows, 0);
        assertEquals("河南郑州金水区农业路1号", text(row, R.id.tv_di_zhi));
        assertTrue(((CheckBox) row.findViewById(R.id.check_box)).isChecked());
        // ll_bian_ji starts the edit screen prefilled from that row.
        row.findViewById(R.id.ll_bian_ji).performClick();
        NewDiZhiActivity edit = open(shown, NewDiZhiActivity.class).get();
        assertEquals("张三", text(edit, R.id.ed_name));
        type(edit, R.id.ed_di_zhi, "农业路2号");
        click(edit, R.id.tv_right);
        waitForToast("修改成功");
        // Only addr changed in the store; the phone saved with the first form is kept.
        assertEquals("农业路2号", addresses().get(0).getString("addr"));
        assertEquals("13912345678", addresses().get(0).getString("phone"));
    }

    @Test
    public void addressInputsAreCheckedInOrder() {
        login(PHONE, PASSWORD);
        NewDiZhiActivity add = Robolectric.buildActivity(NewDiZhiActivity.class,
                new Intent().putExtra("status", "1")).setup().get();
        // Each save reports only the first check that fails, in the order name, phone format,
        // region, detail, and no address is stored along the way.
        click(add, R.id.tv_right);
        waitForToast("收货人不能为空");
        type(add, R.id.ed_name, "张三");
        // Eleven digits are still refused, so the phone check is more than a length check.
        type(add, R.id.ed_phone, "12345678901");
        click(add, R.id.tv_right);
        waitForToast("请输入正确的手机号");
        type(add, R.id.ed_phone, "13912345678");
        click(add, R.id.tv_right);
        waitForToast("请选择省市区");
        picker(add).getContentView().findViewById(R.id.btn_sure).performClick();
        click(add, R.id.tv_right);
        waitForToast("请输入详细地址");
        assertTrue(addresses().isEmpty());
    }

    @Test
    public void theDefaultAddressMovesAndOutlivesADelete() throws Exception {
        login(PHONE, PASSWORD);
        twoAddresses();
        // Built directly after login, without going through the my tab.
        ActivityController<MyDiZhiActivity> controller = Robolectric.buildActivity(MyDiZhiActivity.class).setup();
        ListView rows = list(controller.get(), R.id.ll_show);
        waitFor("addresses", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Row 0's checkbox is disabled, while row 1's can be clicked to move the default.
        assertFalse(row(rows, 0).findViewById(R.id.check_box).isEnabled());
        row(rows, 1).findViewById(R.id.check_box).performClick();
        waitForToast("设置成功");
        // After the move the store has defau 1 only on the second address.
        assertEquals("0", addresses().get(0).getString("defau"));
        assertEquals("1", addresses().get(1).getString("defau"));

        row(rows, 1).findViewById(R.id.ll_del).performClick();
        waitForToast("删除成功");
        assertEquals(1, addresses().size());
        // Deleting the default address leaves the other one, and the store now marks it defau 1.
        assertEquals("1", addresses().get(0).getString("defau"));
        // The list is looked up again on every poll, and only a single checked row passes.
        waitFor("the one left shown as default", () -> list(controller.get(), R.id.ll_show).getAdapter().getCount() == 1
                && ((CheckBox) row(list(controller.get(), R.id.ll_show), 0).findViewById(R.id.check_box)).isChecked());
    }

    @Test
    public void theRegionPickerRefillsCitiesAndAreas() {
        login(PHONE, PASSWORD);
        NewDiZhiActivity add = Robolectric.buildActivity(NewDiZhiActivity.class,
                new Intent().putExtra("status", "1")).setup().get();
        PopupWindow picker = picker(add);
        // Before any drag the area wheel shows 金水区, the same area the untouched confirms in other
        // tests produce.
        assertEquals("金水区", current(picker, R.id.wv_area));
        WheelView province = (WheelView) picker.getContentView().findViewById(R.id.wv_province);
        // A slow upward drag of a fifth of the wheel's height turns the province wheel, and the
        // city and area wheels are refilled for the new province.
        drag(province, 200, -province.getMeasuredHeight() / 5);
        assertEquals("浙江", current(picker, R.id.wv_province));
        assertEquals("杭州", current(picker, R.id.wv_city));
        assertEquals("上城区", current(picker, R.id.wv_area));
        WheelView city = (WheelView) picker.getContentView().findViewById(R.id.wv_city);
        // A tap (dy 0) below the wheel's middle moves the city wheel on, and the area wheel
        // refills with that city's areas.
        drag(city, city.getMeasuredHeight() / 2 + city.getMeasuredHeight() / 5, 0);
        assertEquals("宁波", current(picker, R.id.wv_city));
        assertEquals("海曙区", current(picker, R.id.wv_area));
        picker.getContentView().findViewById(R.id.btn_sure).performClick();
        assertEquals("浙江宁波海曙区", text(add, R.id.tv_sheng_shi));
        // Confirming writes the three parts joined into the field and dismisses the popup.
        assertFalse(picker.isShowing());
    }
    @Test
    public void checkoutPicksAnAddressAndACoupon() throws Exception {
        login(PHONE, PASSWORD);
        twoAddresses();
        post(NameSpace.GET_KUPONKI, "id", "1");
        // Each item field reaches JieSuan as a string extra, count and price included.
        JieSuan checkout = Robolectric.buildActivity(JieSuan.class, new Intent().putExtra("key", 1).putExtra("goodsId", "101")
                .putExtra("propertiesName", "").putExtra("count", "1").putExtra("price", "198.0")
                .putExtra("name", "西湖龙井 明前特级").putExtra("thumbnail", "/goods/101.png")).setup().get();
        // Checkout loads an address by itself; the test waits until the 张三 address is shown.
        waitFor("the default address", () -> "收货人：张三".equals(text(checkout, R.id.tv_name)));

        click(checkout, R.id.ll_di_zhi);
        // peek leaves the intent on the queue for open to take, and the request is kept so the
        // picked address can be handed back with receiveResult.
        Intent asked = shadowOf(checkout).peekNextStartedActivity();
        MyDiZhiActivity addresses = open(checkout, MyDiZhiActivity.class).get();
        ListView rows = list(addresses, R.id.ll_show);
        waitFor("addresses", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // Tapping row 1's body picks the second address and sets it as the list screen's result.
        row(rows, 1).findViewById(R.id.ll_di_zhi).performClick();
        shadowOf(checkout).receiveResult(asked, Activity.RESULT_OK, shadowOf(addresses).getResultIntent());
        assertEquals("浙江杭州西湖区龙井路2号", text(checkout, R.id.tv_di_zhi));

        click(checkout, R.id.ll_you_hui);
        asked = shadowOf(checkout).peekNextStartedActivity();
        MyQuanActivity coupons = open(checkout, MyQuanActivity.class).get();
        ListView mine = list(coupons, R.id.lv_show);
        waitFor("my coupons", () -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
        mine.performItemClick(null, 0, 0);
        shadowOf(checkout).receiveResult(asked, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
        // The one claimed coupon, kid 1, shows as 10.0 off.
        assertEquals("-￥10.0", text(checkout, R.id.tv_you_hui));
    }

    /**
     * Every failing call in the tests below is expected to show this toast.
     */
    private static final String BUSY = "服务器繁忙，请稍后重试";

    /** The screen's failure: the busy toast, its loading dialog closed. */
    private static void busy() {
        waitForToast(BUSY);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Clearing the toasts keeps the next busy() from matching this same toast.
        ShadowToast.reset();
    }

    @Test
    public void pointsAndWalletOpenWithNoStoredHeadImage() {
        // Both screens are built without going through a login and must not throw; waiting lets
        // their requests answer and their callbacks run inside the test.
        Robolectric.buildActivity(MyJiFenActivity.class).setup();
        Robolectric.buildActivity(MyWalletActivity.class).setup();
        waitForRequests();
    }

    @Test
    public void anEditedTopUpAmountIsTheOneSent() {
        MyWalletActivity wallet = fromMyTab(0, MyWalletActivity.class).get();
        click(wallet, R.id.tv_chong);
        ChongJinE amounts = open(wallet, ChongJinE.class).get();
        ListView tiers = list(amounts, R.id.nlv_show);
        waitFor("tiers", () -> tiers.getAdapter().getCount() == 4);
        row(tiers, 0).findViewById(R.id.check_box_bg).performClick();
        click(amounts, R.id.btn_ok);
        ChongZhi pay = open(amounts, ChongZhi.class).get();
        // The amount typed over the prefilled tier is the one sent: the recharge records 120.0,
        // not 100.0.
        type(pay, R.id.ed_num, "120");
        click(pay, R.id.btn_ok);
        waitForToast("支付失败");
        assertEquals(120.0, lastRecharge().getDoubleValue("money"), 0);
    }

    @Test
    public void failedLoadsCloseTheDialogAndLeaveTheButtonsSafe() {
        MainActivity main = myTab();
        MyWalletActivity wallet = tapRow(main, 0, MyWalletActivity.class).get();
        ListView history = list(wallet, android.R.id.list);
        waitFor("first page", () -> adapter(history).getCount() == 10);
        // The first page settles before the routes are swapped, so only the refresh below hits the
        // throwing handlers.
        waitForRequests();
        // route replaces the server's handler for that request name, and a throwing handler makes
        // the server fail the request.
        server.route("userMoney", req -> { throw new IllegalStateException("busy"); });
        server.route("recharge", req -> { throw new IllegalStateException("busy"); });
        server.route("addrList", req -> { throw new IllegalStateException("busy"); });
        drag(wallet.findViewById(R.id.lv_show), 100, 200);
        busy();
        // After the failed refresh, the list's own item count still agrees with its adapter.
        assertEquals(history.getAdapter().getCount(), history.getCount());

        click(wallet, R.id.tv_chong);
        ChongJinE amounts = open(wallet, ChongJinE.class).get();
        busy();
        click(amounts, R.id.btn_ok);
        // With the tier load failed, OK starts no activity.
        assertNull(shadowOf(amounts).getNextStartedActivity());

        MyDiZhiActivity addresses = tapRow(main, 5, MyDiZhiActivity.class).get();
        busy();
        click(addresses, R.id.tv_right);
        // With the address load failed, the add button still opens NewDiZhiActivity with status
        // "1".
        assertEquals("1", open(addresses, NewDiZhiActivity.class).get().getIntent().getStringExtra("status"));
    }

    @Test
    public void notJsonRepliesToTheListsCloseTheDialogWithAMessage() {
        MainActivity main = myTab();
        // Every load these screens make is routed to a reply that is not JSON.
        for (String name : new String[]{"userMoney", "recharge", "userIntegral", "userKuponki", "kuponki", "addrList"}) {
            server.route(name, req -> "not json");
        }
        MyWalletActivity wallet = tapRow(main, 0, MyWalletActivity.class).get();
        busy();
        click(wallet, R.id.tv_chong);
        // open is called for its class assertion and to build the screen; the activity itself is
        // not needed.
        open(wallet, ChongJinE.class);
        busy();
        tapRow(main, 1, MyJiFenActivity.class);
        busy();
        MyQuanActivity coupons = tapRow(main, 3, MyQuanActivity.class).get();
        busy();
        click(coupons, R.id.tv_right);
        open(coupons, LingQuan.class);
        busy();
        tapRow(main, 5, MyDiZhiActivity.class);
        busy();
    }

    @Test
    public void notJsonRepliesToChangesCloseTheDialogWithAMessage() throws Exception {
        login(PHONE, PASSWORD);
        twoAddresses();
        // Only the change endpoints reply with non-JSON; the list loads stay normal, so there are
        // rows to act on.
        for (String name : new String[]{"addAddr", "modifyAddr", "modifyDefau", "deleteAddr", "getKuponki"}) {
            server.route(name, req -> "not json");
        }
        NewDiZhiActivity add = Robolectric.buildActivity(NewDiZhiActivity.class, new Intent().putExtra("status", "0")).setup().get();
        type(add, R.id.ed_name, "王五");
        type(add, R.id.ed_phone, "13912345670");
        // The add form is filled completely, so it passes every input check and reaches the
        // server.
        picker(add).getContentView().findViewById(R.id.btn_sure).performClick();
        type(add, R.id.ed_di_zhi, "文化路3号");
        click(add, R.id.tv_right);
        busy();

        MyDiZhiActivity shown = Robolectric.buildActivity(MyDiZhiActivity.class).setup().get();
        ListView rows = list(shown, R.id.ll_show);
        waitFor("addresses", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        row(rows, 1).findViewById(R.id.check_box).performClick();
        busy();
        row(rows, 1).findViewById(R.id.ll_del).performClick();
        busy();
        // Saving the edit screen unchanged still sends the modify request, so it too ends on the
        // busy path.
        row(rows, 0).findViewById(R.id.ll_bian_ji).performClick();
        NewDiZhiActivity edit = open(shown, NewDiZhiActivity.class).get();
        click(edit, R.id.tv_right);
        busy();

        LingQuan centre = Robolectric.buildActivity(LingQuan.class).setup().get();
        ListView offered = list(centre, R.id.lv_show);
        waitFor("coupon centre", () -> offered.getAdapter() != null && offered.getAdapter().getCount() == 4);
        // Claiming from the centre is the last change path checked.
        row(offered, 0).findViewById(R.id.tv_ok).performClick();
        busy();
    }
}
