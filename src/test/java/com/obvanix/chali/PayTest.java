/*
 * Runs checkout and payment through the app's screens, with setup posted straight to the local
 * server's routes as the logged-in seed user. Checkout is opened in one of three ways: buy-now
 * from a goods page, the whole cart through the cart tab, or JieSuan built from an intent. The
 * helpers then pick a coupon or payment type, submit, and pay from the balance. Tests check the
 * totals shown on screen, the order stored in `server.store`, and the refusals for flash goods,
 * out-of-stock goods, cash on delivery and balance payment. Goods pages that are opened are
 * recorded so their countdown threads can be stopped after each test.
 */
package com.obvanix.chali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obvanix.chali.activity.home.FuKuan;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.home.JieSuan;
import com.obvanix.chali.activity.my.MyQuanActivity;
import com.obvanix.chali.activity.my.NewDiZhiActivity;
import com.obvanix.chali.activity.my.shezhi.WangJiZhiFuActivity;
import com.obvanix.chali.activity.shopping.CGZFActivity;
import com.obvanix.chali.fragment.main.HomeFragment;
import com.obvanix.chali.fragment.main.ShoppingFragment;
import com.obvanix.chali.utils.FindPay;
import com.obvanix.chali.utils.NameSpace;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import shopserver.HomeApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 checkout and J20 pay, and the rules they rest on. */
public class PayTest extends ShopTest {

    private JSONObject user() {
        return server.store.users.get(PHONE);
    }

    private JSONObject order() {
        List<JSONObject> orders = server.store.rows("orders", user());
        // Every test here places at most one order for the user, so more than one means an extra
        // order was created.
        assertEquals(1, orders.size());
        return orders.get(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Posts a form to one of the stand-in's own routes for the logged-in seed account. */
    private void post(String url, String... keysAndValues) throws Exception {
        // The phone and token come first, and then each key and value pair; only values are
        // URL-encoded, so keys must be plain.
        StringBuilder form = new StringBuilder("phone=" + PHONE + "&token=" + user().getString("token"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for it; any status other than 200
        // fails the test.
        assertEquals(200, http.getResponseCode());
    }

    /** Logged in, with an address and those coupons claimed. */
    private MainActivity setUp(String... coupons) throws Exception {
        MainActivity main = login(PHONE, PASSWORD);
        post(NameSpace.ADD_ADDR, "name", "张三", "addrPhone", "13912345678", "area", "浙江杭州西湖区", "addr", "龙井路1号");
        for (String kid : coupons) {
            post(NameSpace.GET_KUPONKI, "id", kid);
        }
        return main;
    }

    /** With no pay password yet, the balance row sends the user to set one (SMS code: the phone's last four digits). */
    private static void setPayPassword(FuKuan pay, String password) {
        // The FuKuan screen's lookup must report that no pay password exists before the balance
        // row leads to WangJiZhiFuActivity.
        waitFor("no pay password", () -> "n".equals(FindPay.getIsHavePayPassword()));
        click(pay, R.id.ll_yu_e);
        WangJiZhiFuActivity set = follow(pay, WangJiZhiFuActivity.class);
        // PHONE.substring(7) keeps everything from the eighth digit on, which is the last four
        // digits of an 11-digit phone.
        type(set, R.id.ed_num, PHONE.substring(7));
        type(set, R.id.ed_password1, password);
        type(set, R.id.ed_password2, password);
        click(set, R.id.btn_ok);
        waitForToast("支付密码已设置");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stopping and starting the FuKuan screen makes it look up the pay-password state again,
        // which payFromBalance then waits to read as y.
        instrumentation.callActivityOnStop(pay);
        instrumentation.callActivityOnStart(pay);
    }

    /** Picks my coupon at that row of the coupon list that checkout opens. */
    private static void pickCoupon(JieSuan jie, int position) {
        click(jie, R.id.ll_you_hui);
        // The intent is peeked before follow so it can be handed back with the coupon screen's
        // result, as if the coupon screen had returned to checkout.
        Intent asked = shadowOf(jie).peekNextStartedActivity();
        MyQuanActivity quan = follow(jie, MyQuanActivity.class);
        ListView mine = (ListView) quan.findViewById(R.id.lv_show);
        waitFor("my coupons", () -> mine.getAdapter() != null && mine.getAdapter().getCount() > position);
        mine.performItemClick(null, position, position);
        shadowOf(jie).receiveResult(asked, Activity.RESULT_OK, shadowOf(quan).getResultIntent());
    }

    private static JieSuan checkout(Intent intent) {
        // Building JieSuan from the intent skips the goods page, so a test can choose any goods,
        // price and count.
        return Robolectric.buildActivity(JieSuan.class, intent.setClass(RuntimeEnvironment.getApplication(), JieSuan.class)).setup().get();
    }

    private static JieSuan loaded(JieSuan jie) {
        // The total is only written after the checkout data loads, so the text is empty until
        // then.
        waitFor("checkout", () -> text(jie, R.id.tv_shi_fu).startsWith("实付款"));
        return jie;
    }

    /** Buy-now (key 1) of one goods, as the goods page opens checkout. */
    private static Intent buying(String goodsId, String price, int count) {
        // The count is sent as a string, as the goods page sends it.
        return new Intent().putExtra("key", 1).putExtra("goodsId", goodsId).putExtra("count", "" + count)
                .putExtra("propertiesName", "").putExtra("price", price).putExtra("name", "茶").putExtra("thumbnail", "/t.png");
    }

    private final List<GoodsDetails> opened = new ArrayList<GoodsDetails>();

    /** Ends the flash sales' countdown threads of the goods pages opened. */
    @After
    public void endCountdowns() {
        for (GoodsDetails d : opened) {
            // Setting the private running field to false through reflection ends each page's
            // countdown loop.
            ReflectionHelpers.setField(d, "running", false);
        }
    }

    private GoodsDetails shown(GoodsDetails d) {
        opened.add(d);
        // The title is empty until the goods data has loaded.
        waitFor("goods details", () -> text(d, R.id.tv_biao_ti).length() > 0);
        return d;
    }

    private static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The goods page of the second goods on promotion (102) that the home tab shows. */
    private GoodsDetails fromHome(MainActivity main) {
        // Promotion item 1 on the home tab is goods 102.
        AdapterView<?> goods = (AdapterView<?>) tab(main, HomeFragment.class).findViewById(R.id.ggv_cu_xiao);
        waitFor("the home tab", () -> goods.getAdapter() != null);
        goods.performItemClick(null, 1, 1);
        return shown(follow(main, GoodsDetails.class));
    }

    private static JieSuan buyNow(GoodsDetails d) {
        click(d, R.id.btn_mai);
        return follow(d, JieSuan.class);
    }

    /** Checkout of the whole cart, after adding (goodsId, spec, count) ... through the stand-in's add-to-cart route. */
    private JieSuan cart(MainActivity main, String... goodsSpecCount) throws Exception {
        for (int i = 0; i < goodsSpecCount.length; i += 3) {
            post(NameSpace.ADD_SHOP_CAR, "goodsId", goodsSpecCount[i], "propertiesName", goodsSpecCount[i + 1], "count", goodsSpecCount[i + 2]);
        }
        View cart = tab(main, ShoppingFragment.class);
        ListView rows = (ListView) cart.findViewById(R.id.lv_show);
        // The old adapter is kept so the wait only passes once opening the cart tab has loaded a
        // new list holding one row per added triple.
        Object before = rows.getAdapter();
        click(main, R.id.ll_2);
        waitFor("cart rows", () -> rows.getAdapter() != before && rows.getAdapter().getCount() == goodsSpecCount.length / 3);
        cart.findViewById(R.id.all_chekbox).performClick();
        // Tapping select-all and then tv_num inside ll_jie_suan submits the checkout of the whole
        // cart.
        cart.findViewById(R.id.ll_jie_suan).findViewById(R.id.tv_num).performClick();
        return loaded(follow(main, JieSuan.class));
    }

    private static View choosePayment(JieSuan jie, boolean cod) {
        click(jie, R.id.ll_zhi_fu);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The cash-on-delivery row is returned whichever option is clicked, so callers can check
        // whether that choice is offered.
        View codRow = dialog.getWindow().findViewById(R.id.tv_content2);
        dialog.getWindow().findViewById(cod ? R.id.tv_content2 : R.id.tv_content1).performClick();
        return codRow;
    }

    private static <T extends Activity> T submit(JieSuan jie, Class<T> next) {
        click(jie, R.id.tv_ti_jiao);
        // Checkout finishes itself once the order is placed, so waiting for that covers the
        // server's answer.
        waitFor("order", jie::isFinishing);
        return follow(jie, next);
    }

    /** Pays from the balance: the pay-password sheet, typed on its keypad. */
    private static void payFromBalance(FuKuan pay, String password) {
        // Waits until the pay-password state reads y, so the balance row opens the password sheet
        // instead of the set-password screen.
        waitFor("pay password state", () -> "y".equals(FindPay.getIsHavePayPassword()));
        click(pay, R.id.ll_yu_e);
        // The pay-password sheet is the latest popup window, and each digit is typed by clicking
        // its key on the sheet.
        View sheet = shadowOf(pay.getApplication()).getLatestPopupWindow().getContentView();
        for (char c : password.toCharArray()) {
            key(sheet, String.valueOf(c)).performClick();
        }
    }

    private static View key(View v, String text) {
        // A match must be a TextView with exactly that text and a click listener, which skips
        // plain labels showing the same digit.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.hasOnClickListeners()) {
            return v;
        }
        // Searches depth first and returns the first match in tree order, or null when no view
        // matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = key(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void j19BuyNowAddsAnAddressPicksACouponAndPaysOnDelivery() throws Exception {
        MainActivity main = login(PHONE, PASSWORD);
        // Claims coupon 3 before checkout; it takes 5 off, so 88 becomes 83 below.
        post(NameSpace.GET_KUPONKI, "id", "3");
        GoodsDetails goods = fromHome(main);
        JieSuan first = buyNow(goods);
        // With no address yet, checkout asks for one and opens NewDiZhiActivity.
        waitForToast("请填写收货地址");
        NewDiZhiActivity add = follow(first, NewDiZhiActivity.class);
        type(add, R.id.ed_name, "张三");
        type(add, R.id.ed_phone, "13912345678");
        click(add, R.id.tv_sheng_shi);
        // The area picker is a popup, and confirming it with its default choice fills
        // tv_sheng_shi.
        shadowOf(add.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_sure).performClick();
        type(add, R.id.ed_di_zhi, "龙井路1号");
        click(add, R.id.tv_right);
        waitForToast("添加成功");

        JieSuan jie = loaded(buyNow(goods));
        assertEquals("收货人：张三", text(jie, R.id.tv_name));
        assertEquals("实付款：￥88.0", text(jie, R.id.tv_shi_fu));
        pickCoupon(jie, 0);
        assertEquals("实付款：￥83.0", text(jie, R.id.tv_shi_fu));
        type(jie, R.id.ed_liu_yan, "下午送");
        choosePayment(jie, true);
        assertEquals("货到付款", text(jie, R.id.tv_zhi_fu));
        submit(jie, CGZFActivity.class);
        JSONObject order = order();
        assertEquals("1", order.getString("status"));
        assertEquals("cod", order.getString("payType"));
        assertEquals(83.0, order.getDoubleValue("pay"), 0.001);
        assertEquals("下午送", order.getString("note"));
        assertEquals("龙井路1号", order.getJSONObject("address").getString("addr"));
        assertEquals("1", server.store.rows("userCoupons", user()).get(0).getString("used"));
        // Placing a cash-on-delivery order takes the bought goods out of stock.
        assertEquals(99, server.store.goods("102").getIntValue("stock"));
    }

    @Test
    public void j20PaysFromTheBalanceWithThePayPassword() throws Exception {
        FuKuan pay = submit(loaded(buyNow(fromHome(setUp()))), FuKuan.class);
        assertEquals("￥88.0", text(pay, R.id.tv_money));
        setPayPassword(pay, "135790");
        payFromBalance(pay, "135790");
        waitForToast("支付成功");
        // The seed balance of 500 less the 88 paid leaves 412.
        assertEquals(412.0, user().getDoubleValue("balance"), 0.001);
        assertEquals("1", order().getString("status"));
        follow(pay, CGZFActivity.class);
    }

    @Test
    public void totalWithCouponPointsAndFreeShipping() throws Exception {
        JieSuan jie = cart(setUp("1"), "102", "", "2", "105", "白色", "2");
        // Two of 102 and two of 105 come to 200 of goods plus 16 of shipping, which is 216, and
        // the free-shipping row ll_bao_you is shown.
        assertEquals("实付款：￥216.0", text(jie, R.id.tv_shi_fu));
        assertEquals(View.VISIBLE, jie.findViewById(R.id.ll_bao_you).getVisibility());
        pickCoupon(jie, 0);
        // Coupon 1 takes 10 off: 216 - 10 = 206.
        assertEquals("实付款：￥206.0", text(jie, R.id.tv_shi_fu));
        assertEquals("可用积分抵￥20.0", ((TextView) jie.findViewById(R.id.ll_ji_fen).findViewById(R.id.tv_ji_fen)).getText().toString());
        click(jie, R.id.check_ji_fen);
        // 186 after points is under the 199 of free shipping: the 16 of shipping comes back
        assertEquals("实付款：￥202.0", text(jie, R.id.tv_shi_fu));
        assertEquals(View.GONE, jie.findViewById(R.id.ll_bao_you).getVisibility());
        submit(jie, FuKuan.class);
        JSONObject order = order();
        assertEquals(202.0, order.getDoubleValue("pay"), 0.001);
        assertEquals(16.0, order.getDoubleValue("freight"), 0.001);
        // Points worth 20 spend 200 points, which is all the seed user has, so the user's points
        // fall to 0.
        assertEquals(200, order.getIntValue("integralUsed"));
        assertEquals(0, user().getIntValue("integral"));
        // Checking out the whole cart empties it on the server.
        assertTrue(server.store.rows("cart", user()).isEmpty());
    }

    @Test
    public void flashBuyRefusesCouponsAndCashOnDelivery() throws Exception {
        JSONObject flash = server.store.goods("103").getJSONObject("flash");
        // Walks the seed's flash slots and sets goods 103 to each slot in turn until 103 appears
        // among the current flash goods; after that its slot stays as it is.
        for (Object slot : server.store.seed.getJSONArray("slots")) {
            if (!HomeApi.flashGoods(server.store).contains(server.store.goods("103"))) {
                flash.put("slot", ((JSONObject) slot).getString("slot"));
            }
        }
        MainActivity main = setUp("3");
        GoodsDetails goods = shown(Robolectric.buildActivity(GoodsDetails.class,
                new Intent(main, GoodsDetails.class).putExtra("goods_id", "103")).setup().get());
        JieSuan jie = loaded(buyNow(goods));
        // Buy-now of a flash goods opens checkout with key 2 instead of 1.
        assertEquals(2, jie.getIntent().getIntExtra("key", 0));
        assertEquals("实付款：￥99.0", text(jie, R.id.tv_shi_fu));
        click(jie, R.id.ll_you_hui);
        waitForToast("抢购商品不支持优惠券");
        // The coupon tap is refused with a toast and starts no activity.
        assertEquals(null, shadowOf(jie).getNextStartedActivity());
        assertEquals(View.GONE, choosePayment(jie, false).getVisibility());
        submit(jie, FuKuan.class);
        assertEquals(99.0, order().getDoubleValue("pay"), 0.001);
        // Buying the flash goods lowers its flash number, which must now read 14.
        assertEquals(14, flash.getIntValue("number"));
    }

    @Test
    public void cashOnDeliveryOnlyWhenEveryRowAllowsIt() throws Exception {
        MainActivity main = setUp();
        JieSuan jie = cart(main, "102", "", "1", "105", "白色", "1");
        // 102 and 105 both allow cash on delivery, so the choice is offered; once picked, submit
        // leads to CGZFActivity with RESULT_OK.
        assertEquals(View.VISIBLE, choosePayment(jie, true).getVisibility());
        submit(jie, CGZFActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(jie).getResultCode());
        assertEquals("cod", order().getString("payType"));
        // A second cart with 108 in it hides the cash-on-delivery row, since every row must allow
        // it.
        assertEquals(View.GONE, choosePayment(cart(main, "102", "", "1", "108", "", "1"), false).getVisibility());
    }

    @Test
    public void goodsOutOfStockAreRefusedAtCheckout() throws Exception {
        setUp();
        JieSuan jie = checkout(buying("107", "60.0", 1));
        waitForToast("库存不足");
        // The total stays at 0 and submitting does not finish checkout.
        assertEquals("实付款：￥0.0", text(jie, R.id.tv_shi_fu));
        click(jie, R.id.tv_ti_jiao);
        assertFalse(jie.isFinishing());
    }

    @Test
    public void cartCheckoutTheServerRefusesShowsItsMessageAndNoGoods() throws Exception {
        // The order-creation route refuses the cart with status 0, and its msg text is shown as
        // the toast.
        server.route("newOrder", req -> new JSONObject().fluentPut("status", "0").fluentPut("msg", "购物车已变"));
        JieSuan jie = cart(setUp(), "102", "", "1");
        waitForToast("购物车已变");
        assertEquals("实付款：￥0.0", text(jie, R.id.tv_shi_fu));
    }

    @Test
    public void invoiceTitlesOfEveryRowReachTheOrder() throws Exception {
        JieSuan jie = cart(setUp(), "102", "", "1", "105", "白色", "1");
        ListView rows = (ListView) jie.findViewById(R.id.nlv_show);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edt)).setText("甲公司");
        // The main looper is moved on by one second between the two edits, so each row's text is
        // taken before the next one is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) rows.getChildAt(1).findViewById(R.id.edt)).setText("乙公司");
        String[] goods = new String[1];
        // The route captures the goods form field and refuses the order, which is enough to see
        // what was sent.
        server.route("createOrder", req -> {
            goods[0] = req.str("goods");
            return new JSONObject().fluentPut("status", "0").fluentPut("msg", "收到");
        });
        click(jie, R.id.tv_ti_jiao);
        waitFor("the order", () -> goods[0] != null);
        assertTrue(goods[0], goods[0].contains("甲公司") && goods[0].contains("乙公司"));
    }

    @Test
    public void balancePayNeedsPasswordTheRightOneAndEnoughMoney() throws Exception {
        setUp();
        // Two of 108 at 398 each come to 796, more than the 500 balance.
        FuKuan pay = submit(loaded(checkout(buying("108", "398.0", 2))), FuKuan.class);
        setPayPassword(pay, "135790");
        // A wrong password is refused first; the right one then reaches the balance check, which
        // fails, so neither the balance nor the order's status changes.
        payFromBalance(pay, "123456");
        waitForToast("支付密码错误");
        payFromBalance(pay, "135790");
        waitForToast("余额不足");
        assertEquals(500.0, user().getDoubleValue("balance"), 0.001);
        assertEquals("0", order().getString("status"));
    }

    @Test
    public void alipayAnswersUnpaidSoTheOrderStaysUnpaid() throws Exception {
        setUp();
        FuKuan pay = submit(loaded(checkout(buying("102", "78.0", 1))), FuKuan.class);
        // The pay row ll_zhi_fu_bao gets an unpaid answer, so the screen stays open with the
        // failure toast and the order is still status 0.
        click(pay, R.id.ll_zhi_fu_bao);
        waitForToast("支付失败");
        assertFalse(pay.isFinishing());
        assertEquals("0", order().getString("status"));
    }
}
