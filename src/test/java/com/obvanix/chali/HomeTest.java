/*
 * Robolectric tests drive the home tab and the list, category and search screens it opens, against
 * the `ShopServer` that `ShopTest` holds in `server`. Each test starts the main activity, waits
 * for the `HomeFragment` view, then taps, pulls or types. It then checks the intent that was
 * started or the ordered goods names a grid adapter shows, usually after waiting for outstanding
 * requests. Several tests swap a server route for one that returns a bad reply, throws, or blocks
 * on a latch, to check how lists, spinners and pull states recover. The main looper, the
 * started-activity queue and the toast and dialog shadows carry state from one step to the next.
 */
package com.obvanix.chali;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.obvanix.chali.activity.ShanPingActivity;
import com.obvanix.chali.activity.home.AllFeiLeiActivity;
import com.obvanix.chali.activity.home.ChaWenHua;
import com.obvanix.chali.activity.home.GoodsDetails;
import com.obvanix.chali.activity.home.HaoHuo;
import com.obvanix.chali.activity.home.HaoHuoDetails;
import com.obvanix.chali.activity.home.LieBiao;
import com.obvanix.chali.activity.home.QiangGou;
import com.obvanix.chali.activity.home.ReXiao;
import com.obvanix.chali.activity.home.SaoYiSao;
import com.obvanix.chali.activity.home.SouSuo;
import com.obvanix.chali.fragment.main.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import shopserver.HomeApi;
import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 home tab, J9 categories and lists, J10 search, and the rules they rest on. */
public class HomeTest extends ShopTest {

    /**
     * Goods names the store's lists are expected to hold; assertions compare ordered lists of
     * these, so the order inside each expected list is part of the check.
     */
    private static final String LONGJING = "西湖龙井 明前特级", BILUO = "碧螺春 新茶", QIMEN = "祁门红茶 一级",
            XIAOZHONG = "正山小种 桐木关", BEI = "白瓷品茗杯", MAOFENG = "黄山毛峰 (无货)", HU = "紫砂壶 朱泥";

    /** The home tab, loaded. */
    private static View home(MainActivity main) {
        // Takes the first `HomeFragment` among the main activity's support fragments; an activity
        // without one fails with an `AssertionError`.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                View home = f.getView();
                // An adapter on the `ggv_show` grid is the signal that the home reply has been
                // applied; the fragment's view alone can exist before any data arrives.
                waitFor("the home tab", () -> ((AdapterView<?>) home.findViewById(R.id.ggv_show)).getAdapter() != null);
                return home;
            }
        }
        throw new AssertionError("no home tab");
    }

    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<String>();
        // The adapter is rechecked on each pass, so a view with no adapter yields an empty list
        // rather than a `NullPointerException`.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) view.getAdapter().getItem(i);
            // A null item becomes a null entry; the home category grid's fourth cell has no item,
            // so its list ends in null.
            names.add(item == null ? null : (String) item.get("name"));
        }
        return names;
    }

    private static AdapterView<?> grid(Activity list) {
        // The pull-to-refresh wrapper is not itself the `AdapterView`; the inner grid holds the
        // adapter and the item child views.
        return ((PullToRefreshGridView) list.findViewById(R.id.pull_to_refresh_gridview)).getRefreshableView();
    }

    /** Waits until the list's requests have answered and it shows those goods. */
    private static void shows(Activity list, String... names) {
        // Requests are drained before polling, and the comparison is ordered, so a reply with the
        // right goods in another order keeps the wait going.
        waitForRequests();
        waitFor("the list " + Arrays.toString(names), () -> names(grid(list)).equals(Arrays.asList(names)));
    }

    /** A list's first goods; its screen loads them twice (pull and sort), so both answers must land. */
    private static void first(Activity list, String... names) {
        // `shows` returns as soon as one answer matches. The second drain lets the other load
        // land, and the final assert catches a late answer that replaced the list.
        shows(list, names);
        waitForRequests();
        assertEquals(Arrays.asList(names), names(grid(list)));
    }

    private static void tap(View root, int id, int position) {
        AdapterView<?> view = (AdapterView<?>) root.findViewById(id);
        // No child view is passed, and the id equals the position, so the item listener sees only
        // the position.
        view.performItemClick(null, position, position);
    }

    /** The activity the last tap started. */
    private static Intent opened(Activity from, Class<?> type) {
        // `getNextStartedActivity` removes the intent from the shadow's queue. Each call therefore
        // checks the next start not yet checked, and callers must ask in the same order as their
        // taps.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A finger pulling the view by dy px (down when positive) and letting go. */
    private static void pull(View view, int dy, Runnable whilePulled) {
        // Every event of one gesture shares this down time; moves follow every 20 ms and the up
        // comes at +100 ms.
        long t = SystemClock.uptimeMillis();
        // The finger starts 20 px inside the edge it pulls away from: the top when pulling down,
        // the bottom when pulling up.
        int y = dy > 0 ? 20 : view.getHeight() - 20;
        // Four points along the drag; for dy = 300 from y = 20 they are 20, 95, 170 and 320, and
        // for dy = -300 they run H-20, H-95, H-170, H-320.
        int[] at = {y, y + dy / 4, y + dy / 2, y + dy};
        for (int i = 0; i < at.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, at[i], 0));
        }
        // Runs while the finger is still down, so checks can see the pulled state before the
        // release.
        whilePulled.run();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
    }

    /** Picks a subcategory in the category picker of a list screen. */
    private static void filter(BaseActivity list, int group, int child) {
        // Opens the category picker, a dialog fragment that `picker` finds by the tag
        // `activity_lie_biao`.
        click(list, R.id.ll_shai);
        // Runs the queued main-thread work so the picker fragment is attached and has a view
        // before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View picker = list.getSupportFragmentManager().findFragmentByTag("activity_lie_biao").getView();
        ExpandableListView categories = (ExpandableListView) picker.findViewById(R.id.expandableListView);
        waitFor("the categories", () -> categories.getExpandableListAdapter() != null);
        pickChild(categories, group, child);
    }

    private static void pickChild(ExpandableListView categories, int group, int child) {
        // Expanding first gives the child a row in the flat list, so the flat position passed to
        // the click points at that child.
        categories.expandGroup(group);
        categories.performItemClick(null, categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    @Test
    public void j8HomeTabIsFilledFromTheServerAndPullDownRefreshes() {
        MainActivity main = start();
        View home = home(main);
        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.rpv_show)).getChildAt(0);
        // The seeded store gives two banners; the pull below drops one, and the count should then
        // be one.
        assertEquals(2, banner.getAdapter().getCount());
        // Advancing the clock 3.1 s with no touch must move the banner from page 0 to page 1 on
        // its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("the banner turns by itself", 1, banner.getCurrentItem());
        ViewAnimator ticker = (ViewAnimator) ((ViewGroup) home.findViewById(R.id.va_show)).getChildAt(0);
        assertEquals(2, ticker.getChildCount());
        assertEquals("龙井的冲泡", ((TextView) ticker.getChildAt(0).findViewById(R.id.tv_one)).getText().toString());
        // Three category cells plus a fourth cell with no item, which is why the last entry is
        // null.
        assertEquals(Arrays.asList("绿茶", "红茶", "茶具", null), names((AdapterView<?>) home.findViewById(R.id.ggv_show)));
        assertEquals(Arrays.asList(BEI, MAOFENG, BILUO, LONGJING), names((AdapterView<?>) home.findViewById(R.id.ggv_xin_pin)));
        assertEquals(Arrays.asList(QIMEN, LONGJING, XIAOZHONG, HU), names((AdapterView<?>) home.findViewById(R.id.ggv_re_xiao)));
        AdapterView<?> cheap = (AdapterView<?>) home.findViewById(R.id.ggv_cu_xiao);
        assertEquals(Arrays.asList(LONGJING, BILUO, XIAOZHONG, BEI), names(cheap));
        // The home cheap grid shows the first of its goods with a two-decimal price behind the
        // currency sign.
        assertEquals("￥168.00", ((TextView) cheap.getChildAt(0).findViewById(R.id.tv_jia)).getText().toString());
        ListView nice = (ListView) home.findViewById(R.id.nlv_hao_huo);
        assertEquals(3, nice.getAdapter().getCount());
        assertEquals("春天的第一口鲜", ((TextView) nice.getChildAt(0).findViewById(R.id.tv_one)).getText().toString());
        // The expected strip size comes from the same store through `HomeApi`, so the check
        // follows whatever flash goods are seeded. The `iv_qiang_` image shows only when that
        // count is zero.
        int flash = HomeApi.flashGoods(server.store).size();
        android.support.v7.widget.RecyclerView strip = (android.support.v7.widget.RecyclerView) home.findViewById(R.id.hlv_show);
        assertEquals(flash, strip.getAdapter().getItemCount());
        assertEquals(flash == 0 ? View.VISIBLE : View.GONE, home.findViewById(R.id.iv_qiang_).getVisibility());
        TextView seconds = (TextView) home.findViewById(R.id.tv_three);
        // The seconds field first has to leave "00", then change again, which shows the countdown
        // is ticking and not just set once.
        waitFor("the countdown", () -> !seconds.getText().toString().equals("00"));
        String shown = seconds.getText().toString();
        waitFor("the countdown to tick", () -> !seconds.getText().toString().equals(shown));

        // Drops the second banner from the seed before pulling, so the refreshed banner count
        // falls from 2 to 1.
        server.store.seed.getJSONArray("banners").remove(1);
        View title = home.findViewById(R.id.toprela);
        pull(home.findViewById(R.id.pullToRefreshScrollView), 300,
                () -> assertEquals("the title hides while pulled", View.GONE, title.getVisibility()));
        assertEquals(View.VISIBLE, title.getVisibility());
        waitFor("the refreshed banner", () -> ((ViewPager) ((ViewGroup) home.findViewById(R.id.rpv_show)).getChildAt(0))
                .getAdapter().getCount() == 1);
        // The ticker still has two pages after the refresh, so a refresh replaces its pages
        // instead of adding two more.
        assertEquals("the ticker's pages are the new ones only", 2, ticker.getChildCount());
    }

    @Test
    public void eachHomeTapOpensItsScreen() {
        MainActivity main = start();
        View home = home(main);
        // A banner click opens the goods page of the banner's goods.
        home.findViewById(R.id.rpv_show).performClick();
        assertEquals("101", opened(main, GoodsDetails.class).getStringExtra("goods_id"));
        tap(home, R.id.ggv_show, 1);
        Intent red = opened(main, LieBiao.class);
        assertEquals("2", red.getStringExtra("typeId"));
        // The second category cell passes type id "2" and key 2.
        assertEquals(2, red.getIntExtra("key", 0));
        AdapterView<?> cells = (AdapterView<?>) home.findViewById(R.id.ggv_show);
        assertEquals("全部分类", ((TextView) cells.getChildAt(3).findViewById(R.id.tv_name)).getText().toString());
        tap(home, R.id.ggv_show, 3);
        opened(main, AllFeiLeiActivity.class);
        tap(home, R.id.ggv_re_xiao, 0);
        assertEquals("103", opened(main, GoodsDetails.class).getStringExtra("goods_id"));
        tap(home, R.id.ggv_xin_pin, 0);
        assertEquals("105", opened(main, GoodsDetails.class).getStringExtra("goods_id"));
        tap(home, R.id.ggv_cu_xiao, 1);
        assertEquals("102", opened(main, GoodsDetails.class).getStringExtra("goods_id"));
        tap(home, R.id.nlv_hao_huo, 1);
        Intent nice = opened(main, HaoHuoDetails.class);
        assertEquals("2", nice.getStringExtra("gid"));
        assertEquals("103", nice.getStringExtra("goodsId"));
        // `ids` and `screens` are parallel arrays and must keep the same length and order. Each
        // click's intent is taken by `opened` before the next click.
        int[] ids = {R.id.ll_qiang, R.id.ll_qiang_gou, R.id.ll_cha, R.id.iv_hao_huo, R.id.iv_left, R.id.tv_sou_suo,
                R.id.iv_re_xiao, R.id.iv_xin_pin, R.id.iv_cu_xiao};
        Class<?>[] screens = {QiangGou.class, QiangGou.class, ChaWenHua.class, HaoHuo.class, SaoYiSao.class, SouSuo.class,
                ReXiao.class, ReXiao.class, ReXiao.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            Intent intent = opened(main, screens[i]);
            // The last three entries all open `ReXiao` and differ only by `key`: index 6 gives 1,
            // index 7 gives 2 and index 8 gives 3.
            if (i >= 6) {
                assertEquals(i - 5, intent.getIntExtra("key", 0));
            }
        }
    }

    @Test
    public void j9AllCategoriesACategoryAndTheHotAndNewLists() {
        MainActivity main = start();
        View home = home(main);
        tap(home, R.id.ggv_show, 3);
        AllFeiLeiActivity all = follow(main, AllFeiLeiActivity.class);
        ExpandableListView categories = (ExpandableListView) all.findViewById(R.id.elv_show);
        waitFor("all categories", () -> categories.getExpandableListAdapter() != null);
        // The store yields three top-level categories; group 0, child 1 is the subcategory holding
        // `BILUO` and `MAOFENG`.
        assertEquals(3, categories.getExpandableListAdapter().getGroupCount());
        pickChild(categories, 0, 1);
        shows(follow(all, LieBiao.class), BILUO, MAOFENG);

        tap(home, R.id.ggv_show, 1);
        shows(follow(main, LieBiao.class), QIMEN, XIAOZHONG, "滇红 金芽");
        // The hot and new lists open the same screen class; their different contents come from the
        // `key` extra.
        home.findViewById(R.id.iv_re_xiao).performClick();
        shows(follow(main, ReXiao.class), LONGJING, QIMEN, XIAOZHONG, HU);
        home.findViewById(R.id.iv_xin_pin).performClick();
        shows(follow(main, ReXiao.class), LONGJING, BILUO, BEI, MAOFENG);
    }

    @Test
    public void sortsAndTheCategoryFilterChangeWhatIsListed() {
        MainActivity main = start();
        home(main).findViewById(R.id.iv_cu_xiao).performClick();
        ReXiao cheap = follow(main, ReXiao.class);
        // `first`, not `shows`, because this screen loads its goods twice and both answers must be
        // settled before sorting.
        first(cheap, LONGJING, BILUO, XIAOZHONG, BEI);
        click(cheap, R.id.tv_three);
        shows(cheap, BEI, LONGJING, BILUO, XIAOZHONG);
        ((android.widget.Spinner) cheap.findViewById(R.id.sp_one)).setSelection(0);
        shows(cheap, LONGJING, BILUO, XIAOZHONG, BEI);
        // The first price tap puts `BEI` at ¥30.00 first and `LONGJING` last. A second tap gives
        // exactly the reverse order.
        click(cheap, R.id.ll_jia);
        shows(cheap, BEI, BILUO, XIAOZHONG, LONGJING);
        assertEquals("￥30.00", ((TextView) grid(cheap).getChildAt(0).findViewById(R.id.tv_jia)).getText().toString());
        click(cheap, R.id.ll_jia);
        shows(cheap, LONGJING, XIAOZHONG, BILUO, BEI);
        ((android.widget.Spinner) cheap.findViewById(R.id.sp_one)).setSelection(1);
        shows(cheap, BEI, BILUO, LONGJING, XIAOZHONG);
        click(cheap, R.id.iv_sou);
        opened(cheap, SouSuo.class);
        // Group 0, child 0 narrows this cheap list to `LONGJING` alone.
        filter(cheap, 0, 0);
        shows(cheap, LONGJING);

        tap(home(main), R.id.ggv_show, 0);
        LieBiao green = follow(main, LieBiao.class);
        first(green, LONGJING, BILUO, MAOFENG);
        click(green, R.id.ll_jia);
        shows(green, MAOFENG, BILUO, LONGJING);
        // Filtering keeps the price order chosen before it: the `MAOFENG`, `BILUO` order stays.
        filter(green, 0, 1);
        shows(green, MAOFENG, BILUO);
    }

    @Test
    public void pullUpAppendsTheNextPage() {
        // Adds twelve clones of goods index 1 with ids 200 to 211. Clones keep the other fields,
        // so they join the same list as the original.
        for (int i = 0; i < 12; i++) {
            JSONObject copy = (JSONObject) server.store.goods.getJSONObject(1).clone();
            copy.put("goods_id", String.valueOf(200 + i));
            copy.put("name", "茶" + i);
            server.store.goods.add(copy);
        }
        MainActivity main = start();
        tap(home(main), R.id.ggv_show, 0);
        LieBiao green = follow(main, LieBiao.class);
        AdapterView<?> grid = grid(green);
        // Three first-category goods plus twelve clones make fifteen; the first page holds ten of
        // them.
        waitFor("the first page", () -> grid.getAdapter().getCount() == 10);
        waitForRequests();
        // Moves the grid to its last row, where an upward pull can start.
        grid.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        pull(green.findViewById(R.id.pull_to_refresh_gridview), -300, () -> { });
        waitFor("the next page", () -> grid.getAdapter().getCount() == 15);
        // The pull-up appends the remaining five, which gives 15. Clones 0 to 11 sit after the
        // three originals, so positions 12 to 14 hold clones 9, 10 and 11.
        assertEquals(Arrays.asList("茶9", "茶10", "茶11"), names(grid).subList(12, 15));
    }

    @Test
    public void j10SearchFindsGoodsAndKeepsItsHistory() throws Exception {
        MainActivity main = start();
        home(main).findViewById(R.id.tv_sou_suo).performClick();
        // Building the search screen from the started intent gives a controller, so the test can
        // drive its lifecycle.
        ActivityController<SouSuo> controller = Robolectric.buildActivity(SouSuo.class, opened(main, SouSuo.class)).setup();
        SouSuo search = controller.get();
        ListView history = (ListView) search.findViewById(R.id.lv_show);
        type(search, R.id.edi_sou, "龙井");
        click(search, R.id.tv_sou);
        shows(follow(search, LieBiao.class), LONGJING);
        // A full pause-to-resume cycle, as when returning from the list; the history adapter is
        // read only after it.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, history.getAdapter().getCount());
        type(search, R.id.edi_sou, "普洱");
        click(search, R.id.tv_sou);
        // No names means both loads must settle on an empty list for a term no goods match.
        first(follow(search, LieBiao.class));

        controller.pause().stop().restart().start().resume();
        assertEquals(2, history.getAdapter().getCount());
        // Compared as sets, because the test does not fix which order the stored history comes
        // back in.
        assertEquals(new HashSet<Object>(Arrays.asList("龙井", "普洱")),
                new HashSet<Object>(Arrays.asList(history.getAdapter().getItem(0), history.getAdapter().getItem(1))));
        int longjing = history.getAdapter().getItem(0).equals("龙井") ? 0 : 1;
        history.performItemClick(null, longjing, longjing);
        shows(follow(search, LieBiao.class), LONGJING);
        // Deletes the `LONGJING` row through its own delete button, found at the index worked out
        // above.
        history.getChildAt(longjing).findViewById(R.id.iv_del).performClick();
        controller.pause().stop().restart().start().resume();
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("普洱", history.getAdapter().getItem(0));
        // An empty search must add no row.
        type(search, R.id.edi_sou, "");
        click(search, R.id.tv_sou);
        controller.pause().stop().restart().start().resume();
        assertEquals("an empty search keeps no row", 1, history.getAdapter().getCount());
        // Reads the preferences file itself, so the removed term must be gone from what a later
        // run would load, not only from the adapter.
        String saved = new String(Files.readAllBytes(new File(search.getDataDir(), "shared_prefs/user.xml").toPath()), "UTF-8");
        assertFalse("what the next run reads", saved.contains("龙井"));
    }

    // ---- the category picker, replies that fail, leaving a screen

    private static android.support.v4.app.DialogFragment picker(BaseActivity list) {
        // Null when no picker has been added yet.
        return (android.support.v4.app.DialogFragment) list.getSupportFragmentManager().findFragmentByTag("activity_lie_biao");
    }

    /** A loading spinner (MyDialog) still up. */
    private static boolean loading() {
        // `ShadowDialog` lists every dialog ever shown, so `isShowing` filters out those already
        // dismissed.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing());
    }

    @Test
    public void thePickerClosesForGoodAndOpensAgain() {
        MainActivity main = start();
        home(main).findViewById(R.id.iv_cu_xiao).performClick();
        ActivityController<ReXiao> controller = Robolectric.buildActivity(ReXiao.class, opened(main, ReXiao.class)).setup();
        ReXiao cheap = controller.get();
        first(cheap, LONGJING, BILUO, XIAOZHONG, BEI);
        filter(cheap, 0, 0);
        shows(cheap, LONGJING);
        controller.pause().stop().restart().start().resume();
        // After the cycle the picker must be gone or hidden, and must not reappear unasked.
        assertTrue("the picker stays closed", picker(cheap) == null || !picker(cheap).getDialog().isShowing());
        filter(cheap, 0, 1);
        shows(cheap, BILUO, MAOFENG);
        click(cheap, R.id.iv_back);
        // The back button finishes the list screen.
        assertTrue(cheap.isFinishing());
    }

    @Test
    public void anOpenPickerOutlivesARecreate() {
        MainActivity main = start();
        tap(home(main), R.id.ggv_show, 0);
        ActivityController<LieBiao> controller = Robolectric.buildActivity(LieBiao.class, opened(main, LieBiao.class)).setup();
        first(controller.get(), LONGJING, BILUO, MAOFENG);
        click(controller.get(), R.id.ll_shai);
        // Recreates with the picker open; `picker` then finds it on the new activity, so the
        // fragment manager restored it.
        controller.recreate();
        LieBiao green = controller.get();
        // Lets the recreated screen's requests finish before clicking a category.
        waitForRequests();
        pickChild((ExpandableListView) picker(green).getView().findViewById(R.id.expandableListView), 0, 1);
        shows(green, BILUO, MAOFENG);
    }

    @Test
    public void aReplyThatFailsLeavesTheListAndStopsTheSpinners() {
        // A reply with status "1" and a single data item that holds only a name.
        String bad = "{\"status\":\"1\",\"msg\":\"\",\"data\":[{\"name\":\"茶\"}]}";
        MainActivity main = start();
        home(main).findViewById(R.id.iv_cu_xiao).performClick();
        ReXiao cheap = follow(main, ReXiao.class);
        first(cheap, LONGJING, BILUO, XIAOZHONG, BEI);
        PullToRefreshGridView ptr = (PullToRefreshGridView) cheap.findViewById(R.id.pull_to_refresh_gridview);
        // Later calls to this route get the bad reply; the pull must leave the four goods, close
        // any spinner and show the toast.
        server.route("getAllCheap", req -> bad);
        pull(ptr, 300, () -> { });
        waitFor("the pull ends", () -> !ptr.isRefreshing());
        assertEquals(Arrays.asList(LONGJING, BILUO, XIAOZHONG, BEI), names(grid(cheap)));
        assertFalse(loading());
        assertEquals("服务器繁忙，请稍后重试", ShadowToast.getTextOfLatestToast());
        // A route that throws must still end the pull.
        server.route("getAllCheap", req -> { throw new IllegalStateException("busy"); });
        pull(ptr, 300, () -> { });
        waitFor("a failed pull ends", () -> !ptr.isRefreshing());

        tap(home(main), R.id.ggv_show, 0);
        LieBiao green = follow(main, LieBiao.class);
        first(green, LONGJING, BILUO, MAOFENG);
        // A sort that receives the bad reply keeps the list it had.
        server.route("goodsByCateId", req -> bad);
        click(green, R.id.tv_three);
        waitForRequests();
        assertEquals(Arrays.asList(LONGJING, BILUO, MAOFENG), names(grid(green)));
        // The category request fails too; the picker's loading dialog must not stay up.
        server.route("categoryList", req -> bad);
        click(green, R.id.ll_shai);
        shadowOf(Looper.getMainLooper()).idle();
        waitForRequests();
        assertFalse("the picker's spinner closes", loading());
    }

    @Test
    public void aHomeReplyMissingASectionClosesTheSpinners() {
        // A home reply with a status and message but no data sections.
        server.route("allData", req -> "{\"status\":\"1\",\"msg\":\"\"}");
        MainActivity main = start();
        waitForRequests();
        assertFalse(loading());
        assertFalse(((PullToRefreshScrollView) main.findViewById(R.id.pullToRefreshScrollView)).isRefreshing());
        assertEquals("服务器繁忙，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheShellWhileTheHomeTabLoadsStopsItsWork() throws Exception {
        ShanPingActivity splash = Robolectric.buildActivity(ShanPingActivity.class).setup().get();
        // 2.1 s lets the splash screen start `MainActivity`, whose intent the next line takes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class, opened(splash, MainActivity.class)).setup();
        View home = home(shell.get());
        waitForRequests();
        ViewAnimator ticker = (ViewAnimator) ((ViewGroup) home.findViewById(R.id.va_show)).getChildAt(0);
        // Reads the server's private route map to keep the current `allData` handler, so the
        // wrapper can still return a real reply.
        ShopServer.Api allData = ReflectionHelpers.<Map<String, ShopServer.Api>>getField(server, "routes").get("allData");
        CountDownLatch gate = new CountDownLatch(1);
        // The wrapper blocks the server on the latch, which holds the refresh reply until the
        // shell is destroyed.
        server.route("allData", req -> {
            gate.await();
            return allData.handle(req);
        });
        pull(home.findViewById(R.id.pullToRefreshScrollView), 300, () -> { });
        // Destroys the shell while the refresh request is held.
        shell.pause().stop().destroy();
        // Releases the held reply, which now lands after destroy.
        gate.countDown();
        waitForRequests();
        // Over 4.1 s the ticker must keep the page it shows now, so its turning stopped with its
        // screen.
        int shown = ticker.getDisplayedChild();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals("the ticker stops with its screen", shown, ticker.getDisplayedChild());
    }
}
