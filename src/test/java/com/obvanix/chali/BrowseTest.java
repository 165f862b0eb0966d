/*
 * Walks the browsing screens reached from the home tab (flash sale, good goods, tea culture, the
 * scanner) and the messages tab, by clicking through MainActivity and reading adapter rows,
 * WebView addresses and server.store. openQiangGou shifts the default time zone so the local clock
 * reads 13:xx, and the @After method undoes it. The scanner tests feed generated NV21 preview
 * frames with a QR code drawn in. The list tests add rows to server.store.seed and load a second
 * page with touch events that pull up past the list's end.
 */
package com.obvanix.chali;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.activity.home.ChaWenHua;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.home.HaoHuo;
import com.obvanix.chali.activity.home.HaoHuoDetails;
import com.obvanix.chali.activity.home.MessageDetail;
import com.obvanix.chali.activity.home.QiangGou;
import com.obvanix.chali.activity.home.SaoJieGuo;
import com.obvanix.chali.activity.home.SaoYiSao;
import com.obvanix.chali.activity.ShanPingActivity;
import com.obvanix.chali.activity.home.TeaCulture;
import com.obvanix.chali.activity.login.LoginActivity;
import com.obvanix.chali.fragment.main.HomeFragment;
import com.obvanix.chali.fragment.main.MessageFragment;
import com.obvanix.chali.utils.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 to J15: flash sale, good goods, tea culture, scan, messages. */
public class BrowseTest extends ShopTest {

    /**
     * Index i is flash-sale page i; slotList finds that page's fragment by the class name formed
     * from this prefix plus QiangFragment.
     */
    private static final String[] SLOT_PAGES = {"One", "Two", "Three", "Four", "Fifty"};

    // ---- J11 flash sale

    @After
    public void restoreTimeZone() {
        // Passing null makes the next TimeZone.getDefault read the system's zone again, undoing
        // openQiangGou's shift.
        TimeZone.setDefault(null);
    }

    @Test
    public void flashSaleShowsFiveSlotsEachWithItsGoods() {
        QiangGou qiang = openQiangGou();
        // At 13:xx the 12:00 slot is the one running, so it comes first.
        assertEquals("the running slot first", "12:00\n立即抢购", text(qiang, R.id.tv_1));
        assertEquals("then the later ones, then tomorrow's", "10:00\n暂未开始", text(qiang, R.id.tv_5));
        List<String> names = new ArrayList<>();
        for (int page = 0; page < 5; page++) {
            StringBuilder slot = new StringBuilder();
            // Joins a page's row names with no separator, so each expected string must match the
            // page's rows end to end.
            for (Map<?, ?> row : slotRows(qiang, page)) {
                slot.append(row.get("name"));
            }
            names.add(slot.toString());
        }
        assertEquals(Arrays.asList("紫砂壶 朱泥", "滇红 金芽", "玻璃公道杯", "祁门红茶 一级", "正山小种 桐木关"), names);
        // Selects page 3 first, so the list clicked is the visible one with its rows loaded.
        slotRows(qiang, 3);
        // Position 1 is the first row after the pull-to-refresh header.
        slotList(qiang, 3).performItemClick(null, 1, 0);
        assertEquals("103", shadowOf(qiang).getNextStartedActivity().getStringExtra("goods_id"));
    }

    @Test
    public void soldPercentageIsTheShareOfTheFlashStockTaken() {
        QiangGou qiang = openQiangGou();
        String[] expected = {"已售25.0%", "已售50.0%", "已售0.0%"};
        double[] sold = {0.25, 0.5, 0};
        int[] pages = {3, 4, 0};
        for (int i = 0; i < 3; i++) {
            slotRows(qiang, pages[i]);
            ListView list = slotList(qiang, pages[i]);
            View row = list.getAdapter().getView(1, null, list);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.tv_sheng)).getText().toString());
            int track = row.findViewById(R.id.rl_sheng).getLayoutParams().width;
            // The bar's width is the track width times the sold share, truncated: a 200 px track
            // at 0.25 gives 50.
            assertEquals((int) (track * sold[i]), row.findViewById(R.id.iv_sheng).getLayoutParams().width);
        }
    }

    @Test
    public void slotPagesKeepTheirSlotWhenTheScreenIsRecreated() {
        // Reads the ActivityController held by the shadow, so the same screen can be recreated.
        ActivityController<QiangGou> screen = ReflectionHelpers.getField(shadowOf(openQiangGou()), "controller");
        slotRows(screen.get(), 4); // every page has been made, so the system restores all five
        screen.recreate();
        QiangGou qiang = screen.get();
        // Waits for the recreated screen to fill its last tab before the pages are checked.
        waitFor("slots", () -> text(qiang, R.id.tv_5).length() > 0);
        String[] first = {"紫砂壶 朱泥", "滇红 金芽", "玻璃公道杯", "祁门红茶 一级", "正山小种 桐木关"};
        for (int page = 0; page < 5; page++) {
            assertEquals(first[page], slotRows(qiang, page).get(0).get("name"));
        }
    }

    @Test
    public void aSlotWhoseLoadFailsStopsRefreshingAndSaysSo() {
        // Every getBanicBuy request throws, so each page must stop refreshing with no rows.
        server.route("getBanicBuy", req -> {
            throw new IllegalStateException("down");
        });
        QiangGou qiang = openQiangGou();
        for (int page = 0; page < 5; page++) {
            assertTrue(slotRows(qiang, page).isEmpty());
        }
        waitForToast("服务器繁忙，请稍后重试");
    }

    @Test
    public void aSlotWhoseReplyIsNotJsonStopsRefreshing() {
        server.route("getBanicBuy", req -> "not json");
        QiangGou qiang = openQiangGou();
        for (int page = 0; page < 5; page++) {
            assertTrue(slotRows(qiang, page).isEmpty());
        }
    }

    @Test
    public void slotsThatAreNotJsonCloseTheDialogAndSaySo() {
        // A getTime reply that is not JSON must still close the loading dialog.
        server.route("getTime", req -> "not json");
        MainActivity main = start();
        homeView(main).findViewById(R.id.ll_qiang_gou).performClick();
        follow(main, QiangGou.class);
        waitForToast("服务器繁忙，请稍后重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- J12 good goods

    @Test
    public void goodGoodsPageOnOpenTheDetailLikeOnceAndGoToTheGoods() throws Exception {
        // The seed holds 3 good goods; 10 clones make 13, so a first page of 10 leaves 3 for the
        // pull-up.
        addGoodGoods(10);
        MainActivity main = login(PHONE, PASSWORD);
        homeView(main).findViewById(R.id.iv_hao_huo).performClick();
        HaoHuo haoHuo = follow(main, HaoHuo.class);
        PullToRefreshListView ptr = (PullToRefreshListView) haoHuo.findViewById(R.id.lv_show);
        waitFor("first page", () -> rows(ptr.getRefreshableView()).size() == 10);
        pullUp(ptr);
        waitFor("second page", () -> rows(ptr.getRefreshableView()).size() == 13);
        assertEquals("春天的第一口鲜", rows(ptr.getRefreshableView()).get(0).get("title"));

        ptr.getRefreshableView().performItemClick(null, 1, 0);
        HaoHuoDetails details = follow(haoHuo, HaoHuoDetails.class);
        // Row position 1 opens gid 1, whose page must contain the expected text.
        assertPage(details, "goodDetail?gid=1", "明前龙井，鲜爽回甘。");
        like(details);
        assertEquals("1", text(details, R.id.tv_num));
        assertEquals(R.drawable.youhaohuo_zan1, icon(details, R.id.iv_zan));
        // A second tap on the same screen, already liked, shows the repeat toast and leaves the
        // count at 1.
        click(details, R.id.iv_zan);
        waitForToast("请不要重复点赞");
        assertEquals("1", text(details, R.id.tv_num));

        click(details, R.id.tv_xiang);
        Intent goods = shadowOf(details).getNextStartedActivity();
        assertEquals(GoodsDetails.class.getName(), goods.getComponent().getClassName());
        assertEquals("101", goods.getStringExtra("goods_id"));
    }

    @Test
    public void aSecondLikeIsRefused() {
        MainActivity main = login(PHONE, PASSWORD);
        homeView(main).findViewById(R.id.iv_hao_huo).performClick();
        HaoHuo haoHuo = follow(main, HaoHuo.class);
        ListView list = ((PullToRefreshListView) haoHuo.findViewById(R.id.lv_show)).getRefreshableView();
        waitFor("good goods", () -> rows(list).size() == 3);
        // Opens two detail screens on the same goods before either likes, so each loads the
        // unliked state.
        list.performItemClick(null, 2, 0);
        HaoHuoDetails first = follow(haoHuo, HaoHuoDetails.class);
        list.performItemClick(null, 2, 0);
        HaoHuoDetails second = follow(haoHuo, HaoHuoDetails.class);
        waitFor("like states", () -> liked(first) != null && liked(second) != null);
        like(first);
        // The second screen still shows the unliked state, so its tap reaches the server and is
        // refused with a different toast.
        click(second, R.id.iv_zan);
        waitForToast("您已经赞过了");
        assertEquals("0", text(second, R.id.tv_num));

        list.performItemClick(null, 2, 0);
        HaoHuoDetails again = follow(haoHuo, HaoHuoDetails.class);
        // A fresh screen on the same goods must load the count of 1 and the liked heart.
        waitFor("like count", () -> "1".equals(text(again, R.id.tv_num)));
        assertEquals(R.drawable.youhaohuo_zan1, icon(again, R.id.iv_zan));
    }

    // ---- J13 tea culture

    @Test
    public void teaCultureListsTheArticlesAndOpensOne() throws Exception {
        MainActivity main = start();
        homeView(main).findViewById(R.id.ll_cha).performClick();
        ChaWenHua cha = follow(main, ChaWenHua.class);
        ListView list = (ListView) cha.findViewById(R.id.lv_show);
        // The seeded data gives three articles.
        waitFor("articles", () -> list.getCount() == 3);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("紫砂壶的养护", ((TextView) row.findViewById(R.id.tv_biao)).getText().toString());
        assertEquals("一壶一茶", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("2026-11-10", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());

        // Clicking the first row must open article 3.
        list.performItemClick(row, 0, 0);
        assertPage(follow(cha, TeaCulture.class), "getArt?artid=3", "紫砂壶宜专壶专用。");
    }

    // ---- J14 scan

    @Test
    public void scanningALinkOpensItInTheResultPage() throws Exception {
        String link = "https://www.teashop.example/tea";
        SaoYiSao sao = openScanner();
        // The frame carries a QR code of the link; decoding it must finish the scanner and open
        // SaoJieGuo with it.
        frame(sao, link);
        assertTrue(sao.isFinishing());
        SaoJieGuo result = follow(sao, SaoJieGuo.class);
        assertEquals(link, result.getIntent().getStringExtra("url"));
        assertEquals(link, shadowOf((WebView) result.findViewById(R.id.web_show)).getLastLoadedUrl());
    }

    @Test
    public void plainTextOpensABlankResultAndAFrameWithoutCodeKeepsScanning() throws Exception {
        SaoYiSao sao = openScanner();
        // A frame with no code must neither finish the scanner nor start anything.
        frame(sao, null);
        assertFalse(sao.isFinishing());
        assertNull(shadowOf(sao).getNextStartedActivity());
        frame(sao, "西湖龙井");
        SaoJieGuo result = follow(sao, SaoJieGuo.class);
        assertEquals("西湖龙井", result.getIntent().getStringExtra("url"));
        // Plain text is passed on as the url extra, but the WebView loads nothing.
        assertNull(shadowOf((WebView) result.findViewById(R.id.web_show)).getLastLoadedUrl());
    }

    // ---- J15 messages

    @Test
    public void messagesPageOnWithoutRepeatsAndOneOpens() throws Exception {
        JSONArray messages = server.store.seed.getJSONArray("messages");
        for (int i = 0; i < 10; i++) {
            // Clones the first seeded message 10 times with new titles, giving 13 in all; the 13
            // distinct titles show that the second page repeats none of the first.
            JSONObject m = (JSONObject) messages.getJSONObject(0).clone();
            m.put("title", "通知" + i);
            messages.add(m);
        }
        MainActivity main = login(PHONE, PASSWORD);
        click(main, R.id.ll_3);
        ListView list = messageList(main);
        waitFor("first page", () -> rows(list).size() == 10);
        pullUp((PullToRefreshListView) fragment(main, MessageFragment.class).getView().findViewById(R.id.pull_to_refresh_list));
        waitFor("second page", () -> rows(list).size() == 13);
        List<String> titles = new ArrayList<>();
        for (Map<?, ?> row : rows(list)) {
            titles.add((String) row.get("title"));
        }
        assertEquals(13, titles.stream().distinct().count());
        assertEquals("2026-11-01 09:00", rows(list).get(0).get("createTime"));

        list.performItemClick(null, 2, 0);
        assertPage(follow(main, MessageDetail.class), "getMessageDetails?msgid=1", "活动期间全场满199包邮。");
    }

    @Test
    public void aLoggedOutSessionGetsNoMessagesAndMustLogInAgain() throws Exception {
        MainActivity main = login(PHONE, PASSWORD);
        // The same account logs in elsewhere, so this session's token is no longer good.
        http("http://www.teashop.example/peacemind/apiuser/login", "phone=" + PHONE + "&password=" + PASSWORD);
        click(main, R.id.ll_3);
        ListView list = messageList(main);
        // The app must drop the login by itself once the messages request is refused.
        waitFor("log out", () -> !StringUtils.isLoggedIn(main));
        assertTrue(rows(list).isEmpty());
        click(main, R.id.ll_3);
        follow(main, LoginActivity.class);
    }

    // ---- helpers

    /** Opens the flash sale at 13:xx local time, in the 12:00 slot. */
    private static QiangGou openQiangGou() {
        int utcHour = LocalTime.now(ZoneOffset.UTC).getHour();
        // Picks the UTC offset that makes the local hour 13: at 05 UTC, (13 - 5 + 36) % 24 - 12 =
        // 8, and at 20 UTC it gives -7. The +36 keeps the sum positive, and the result stays
        // within -12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((13 - utcHour + 36) % 24 - 12)));
        MainActivity main = start();
        homeView(main).findViewById(R.id.ll_qiang_gou).performClick();
        QiangGou qiang = follow(main, QiangGou.class);
        waitFor("slots", () -> text(qiang, R.id.tv_5).length() > 0);
        return qiang;
    }

    /** Selects the slot's tab and waits for its goods. */
    private static List<Map<?, ?>> slotRows(QiangGou qiang, int page) {
        // Tabs tv_1 to tv_5 match pages 0 to 4, and the assertion checks that the tap moved the
        // pager there.
        qiang.findViewById(new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5}[page]).performClick();
        assertEquals(page, ((ViewPager) qiang.findViewById(R.id.vp_show)).getCurrentItem());
        // The ListView sits inside its PullToRefreshListView, which reports when the load is done.
        PullToRefreshListView ptr = (PullToRefreshListView) slotList(qiang, page).getParent();
        waitFor("slot " + page, () -> !ptr.isRefreshing());
        return rows(ptr.getRefreshableView());
    }

    private static ListView slotList(QiangGou qiang, int page) {
        for (Fragment f : qiang.getSupportFragmentManager().getFragments()) {
            // Matches on the simple class name, so the page list must follow SLOT_PAGES' order.
            if (f.getClass().getSimpleName().equals(SLOT_PAGES[page] + "QiangFragment")) {
                return ((PullToRefreshListView) f.getView().findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static SaoYiSao openScanner() {
        // CAMERA is granted before the app starts, so the scanner can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = start();
        homeView(main).findViewById(R.id.iv_left).performClick();
        SaoYiSao sao = follow(main, SaoYiSao.class);
        // Sending a surface change of 480×640 starts the preview, which the next line checks.
        shadowOf((SurfaceView) sao.findViewById(R.id.sv_show)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        assertTrue(shadowOf(camera(sao)).isPreviewing());
        return sao;
    }

    private static Camera camera(SaoYiSao sao) {
        return ReflectionHelpers.getField(sao, "camera");
    }

    /** The camera hands over a preview frame (NV21) showing a QR code of text, or nothing. */
    private static void frame(SaoYiSao sao, String text) throws Exception {
        Camera.Size size = camera(sao).getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by half as many chroma bytes: 640×480 would give
        // 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma is set to 255 (white) and chroma to 128 (no colour), so the frame is blank white.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Draws the 300×300 code at x offset 170 and y offset 90 in the luma plane,
                    // which needs a preview at least 470 wide and 390 high.
                    frame[(y + 90) * size.width + x + 170] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        shadowOf(camera(sao)).invokePreviewCallback(frame);
    }

    /** The heart, once the screen knows whether this user liked the goods. */
    private static Object liked(HaoHuoDetails details) {
        // Null until the screen has set a heart image, which tells callers that the like state has
        // loaded.
        return ((ImageView) details.findViewById(R.id.iv_zan)).getDrawable();
    }

    private static void like(HaoHuoDetails details) {
        waitFor("like state", () -> liked(details) != null);
        click(details, R.id.iv_zan);
        // The like counts as done when the count reads 1; this assumes it started at 0.
        waitFor("liked", () -> "1".equals(text(details, R.id.tv_num)));
    }

    private void addGoodGoods(int n) {
        JSONArray goodGoods = server.store.seed.getJSONArray("goodGoods");
        for (int i = 0; i < n; i++) {
            JSONObject g = (JSONObject) goodGoods.getJSONObject(0).clone();
            // Each clone gets its own gid, g0 to g(n - 1).
            g.put("gid", "g" + i);
            goodGoods.add(g);
        }
    }

    private static ListView messageList(MainActivity main) {
        return ((PullToRefreshListView) fragment(main, MessageFragment.class).getView().findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
    }

    private static View homeView(MainActivity main) {
        return fragment(main, HomeFragment.class).getView();
    }

    private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The adapter's rows of a list whose first position is the pull-to-refresh header. */
    private static List<Map<?, ?>> rows(ListView list) {
        List<Map<?, ?>> rows = new ArrayList<>();
        // Starts after the header views, so rows holds only the adapter's items.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            rows.add((Map<?, ?>) list.getItemAtPosition(i));
        }
        return Collections.unmodifiableList(rows);
    }

    /** A pull up past the list's end. */
    private static void pullUp(PullToRefreshListView ptr) {
        // A touch that moves up 150 px, from y 300 to 150, pulling past the list's end.
        ptr.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        ptr.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 150, 0));
        ptr.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 150, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // Returns the resource id the ImageView's drawable was made from, so the icon can be
        // compared with R.drawable.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The page that the screen's WebView loaded: its address ends so and it shows that text. */
    private static void assertPage(Activity screen, String ending, String text) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(R.id.web_show)).getLastLoadedUrl();
        assertTrue(url, url.endsWith(ending));
        // Fetches the address again and checks that the expected text is in the body.
        assertTrue(http(url, null).contains(text));
    }

    /** Fetches a page (GET) or posts a form through the proxy, as the app's WebView would. */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // Reads one byte at a time until read returns -1.
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- J15 messages: a reply that fails to parse, leaving while they load

    @Test
    public void aMessageReplyMissingAFieldKeepsTheRows() {
        MainActivity main = login(PHONE, PASSWORD);
        click(main, R.id.ll_3);
        ListView list = messageList(main);
        waitFor("messages", () -> !rows(list).isEmpty());
        waitForRequests();
        List<Map<?, ?>> before = rows(list);
        // A reply whose row lacks every field but title; it must not replace the rows already
        // shown.
        server.route("getMsg", req -> "{\"status\":\"1\",\"msg\":\"\",\"data\":[{\"title\":\"通知\"}]}");
        PullToRefreshListView ptr = (PullToRefreshListView) list.getParent();
        // Unlike pullUp, this drags down 150 px from the top, asking for a refresh.
        ptr.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ptr.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 150, 0));
        ptr.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 150, 0));
        waitForRequests();
        assertEquals(before, rows(list));
    }

    @Test
    public void closingTheShellWhileMessagesLoadIsSafe() {
        login(PHONE, PASSWORD);
        // The latch holds the getMsg request open until MainActivity is destroyed.
        CountDownLatch gate = new CountDownLatch(1);
        server.route("getMsg", req -> {
            gate.await();
            throw new IllegalStateException("busy");
        });
        ShanPingActivity splash = Robolectric.buildActivity(ShanPingActivity.class).setup().get();
        // Advances the main looper 2100 ms, after which the splash must have started its next
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        // Builds MainActivity from the intent the splash started.
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        click(shell.get(), R.id.ll_3);
        // Destroys MainActivity while the request is blocked; the test passes if the reply that
        // follows throws nothing.
        shell.pause().stop().destroy();
        gate.countDown();
        waitForRequests();
    }
}
