/*
 * Shows the user's shopping cart and lets them tick rows, change quantities, delete ticked rows
 * and go to checkout. Each of the three server calls posts phone and token from StringUtils and
 * reads a JSON reply. In that reply, status "1" means success, and "-1" or "-2" clears the
 * logged-in flag. shopping() builds a new list and a new ShoppingAdapter each time it runs, and
 * the adapter calls back into checkGroup, onClickListener, JiaNum and JianNum. Only getAllJia
 * recomputes num and jia from the checked rows, and the delete and checkout buttons use num as
 * their guard.
 */
package com.obvanix.chali.activity.home;

import android.content.DialogInterface;
import com.obvanix.chali.utils.NameSpace;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.shopping.ShoppingAdapter;
import com.obvanix.chali.bean.BaseData;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ShopActivity extends BaseActivity implements View.OnClickListener, ShoppingAdapter.CheckInterface,
        ShoppingAdapter.ChangeNum {

    private ImageView iv_left, iv_right;//左返回 右图标
    private TextView tv_right, tv_title, tv_delete, tv_money, tv_num;//右文本 标题 删除 合计 结算
    private ListView lv_show;//显示
    private LinearLayout ll_jie_suan, ll_shar;//结算 分享
    private CheckBox all_chekbox;//全选
    private ShoppingAdapter adapter;
    /**
     * Replaced by a new list on every successful cart load, and the adapter is rebuilt around it.
     * Positions passed by adapter callbacks index into this list.
     */
    private List<BaseData> list = new ArrayList<>();//数据源
    /**
     * Sum of price times count over the checked rows, rebuilt from zero by getAllJia. For example,
     * checked rows of 12.5 x 2 and 8 x 1 give 33.0.
     */
    private double jia;//总金额
    /**
     * Counts checked rows, not units. Delete and checkout refuse to act while it is 0.
     */
    private int num = 0;//已选商品个数

    @Override
    protected void setView() {
        setContentView(R.layout.activity_shop);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("购物车");
        tv_right.setVisibility(View.VISIBLE);
        ll_jie_suan = (LinearLayout) findViewById(R.id.ll_jie_suan);
        ll_shar = (LinearLayout) findViewById(R.id.ll_shar);
        all_chekbox = (CheckBox) findViewById(R.id.all_chekbox);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_num = (TextView) findViewById(R.id.tv_num);
        lv_show = (ListView) findViewById(R.id.lv_show);
    }

    @Override
    protected void initData() {

    }


    /**
     * Runs on every return to this screen, so the cart is fetched again each time. The fetch is
     * asynchronous, so the resets below apply at once to the rows still shown, and onFinished
     * resets them again when the new rows arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MyDialog.showDiaLog(ShopActivity.this);
        shopping();
        jia = 0;
        num = 0;
        all_chekbox.setChecked(false);
        tv_money.setText("合计：￥0");
        tv_num.setText("结算(0)");
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        all_chekbox.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        // tv_num is both the label showing the checked-row count and the checkout button.
        tv_num.setOnClickListener(this);
    }

    /**
     * 获取购物车项
     */
    private void shopping() {
        // Posts the cart request; the list view is only rebuilt in onFinished, once the cached or
        // network reply is known.
        RequestParams params = new RequestParams(NameSpace.SHOPCAR_LIST);
        // Cache entries are kept for 1000 * 60 ms, which is one minute.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(ShopActivity.this));
        params.addBodyParameter("token", StringUtils.getToken(ShopActivity.this));
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                // Keeps the cached body as a fallback. Returning false does not trust the cache,
                // so the network request still runs, and onSuccess may replace response.
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // A null network body leaves any cached copy in response.
                if (result != null)
                    response = result;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                // The flag makes onFinished skip parsing, so a cached body is not shown after a
                // failed request.
                hasError = true;
                Toast.makeText(ShopActivity.this.getApplicationContext(),
                        "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Both a cached reply and a network reply are parsed here, on one path. This
                // callback runs after success or error.
                if (response != null && !hasError) {
                    // A new list is made before parsing. On any status other than "1" it stays
                    // empty, so the screen then shows an empty cart.
                    list = new ArrayList<BaseData>();
                    Log.i("0000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            JSONObject object = new JSONObject(jsonObject.getString("data"));
                            JSONArray array = new JSONArray(object.getString("cars"));
                            object.getString("count");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = new JSONObject(array.getString(i));
                                String count_car = json.getString("count_car");
                                String thumbnail = json.getString("thumbnail");
                                String name = json.getString("name");
                                String goodId = json.getString("goodsId");
                                String propertiesName = json.getString("propertiesName");
                                String car_id = json.getString("car_id");
                                String shelves = json.getString("shelves");
                                String ifAttribute = json.getString("ifAttribute");
                                String price;
                                String stock;
                                // A row with a qianggou object takes its price from that object
                                // and its stock from the object's number field. Otherwise the
                                // price comes from the row itself. Stock then comes from ifStock
                                // when ifAttribute is "1", else from stock.
                                if (json.isNull("qianggou")) {//不是抢购
                                    price = json.getString("price");
                                    if (ifAttribute.equals("1")) {//有属性
                                        stock = json.getString("ifStock");
                                    } else {
                                        stock = json.getString("stock");
                                    }
                                } else {
                                    JSONObject qianggou = new JSONObject(json.getString("qianggou"));
                                    price = qianggou.getString("price");
                                    stock = qianggou.getString("number");
                                }
                                // Integer.valueOf and Double.valueOf throw NumberFormatException,
                                // not JSONException, when count_car or price is not numeric. The
                                // catch below does not handle that.
                                list.add(new BaseData(car_id,
                                        Integer.valueOf(count_car),
                                        propertiesName, name, goodId,
                                        thumbnail, Double.valueOf(price),
                                        ifAttribute, shelves, stock));
                            }
                        } else if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(ShopActivity.this, false);
                            Toast.makeText(ShopActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShopActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        // The rows are new objects built above, so ticks from the previous list do
                        // not carry over. That is why the count and labels start again at 0.
                        num = 0;
                        tv_money.setText("合计：￥0");
                        tv_num.setText("结算(0)");
                        MyDialog.closeDialog();
                        // The adapter holds this list reference. Later in-place changes, such as
                        // removeAll in doDelete, show up after notifyDataSetChanged.
                        adapter = new ShoppingAdapter(list, ShopActivity.this);
                        lv_show.setAdapter(adapter);
                        adapter.setCheckInterface(ShopActivity.this);
                        adapter.setChangeNum(ShopActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left://返回
                finish();
                break;
            case R.id.all_chekbox://全选
                // A CheckBox has already toggled by the time its click listener runs. doCheckAll
                // therefore reads the new state.
                doCheckAll();
                break;
            case R.id.tv_delete://删除
                // num comes from getAllJia. With nothing ticked, the confirm dialog never opens.
                if (num == 0) {
                    Toast.makeText(ShopActivity.this, "请选择要移除的商品", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog alert = new AlertDialog.Builder(this).create();
                    alert.setTitle("操作提示");
                    alert.setMessage("您确定要将这些商品从购物车中移除吗？");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog shown here is closed by the callbacks of
                            // doDelete's request.
                            MyDialog.showDiaLog(ShopActivity.this);
                            doDelete();
                        }
                    });
                    alert.show();
                }
                break;
            case R.id.tv_num://结算
                if (num == 0) {
                    Toast.makeText(this, "请选择要合计的商品", Toast.LENGTH_LONG).show();
                } else {
                    // Each checked row is tested in this order, and the first failure shows a
                    // toast and returns without calling pay. Shelves "0" means off the shelf.
                    // Stock of 0 or less means none left. A count above stock is too many; for
                    // example, count 5 with stock 3 gives the low-stock message.
                    for (int i = 0; i < list.size(); i++) {
                        // Stock is parsed for every row, ticked or not. A stock string that is not
                        // numeric throws NumberFormatException here.
                        int stock = Integer.parseInt(list.get(i).getStock());
                        if (list.get(i).isChecked()) {
                            if (list.get(i).getShelves().equals("0")) {
                                Toast.makeText(ShopActivity.this, "您选购的商品已下架", Toast.LENGTH_SHORT).show();
                                return;
                            } else if (stock <= 0) {
                                Toast.makeText(ShopActivity.this, "您选购的商品暂无货", Toast.LENGTH_SHORT).show();
                                return;
                            } else if (list.get(i).getCount_car() > stock) {
                                Toast.makeText(ShopActivity.this, "您选购的商品库存不足", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    pay();
                }
                break;
        }
    }

    /**
     * Joins the car_id of each checked row with commas and no trailing comma; ids 12 and 15 give
     * "12,15". It then opens JieSuan with request code 1, which onActivityResult matches.
     */
    private void pay() {
        List<BaseData> dataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                dataList.add(list.get(i));
            }
        }
        String shopcarId = "";
        for (int i = 0; i < dataList.size(); i++) {
            if (i == dataList.size() - 1) {
                shopcarId = shopcarId + dataList.get(i).getCar_id();
            } else {
                shopcarId = shopcarId + dataList.get(i).getCar_id() + ",";
            }
        }
        startActivityForResult(new Intent(ShopActivity.this, JieSuan.class).putExtra("shopcarId", shopcarId), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1 clears the selection and fetches the cart again.
        // Any other result leaves list and labels as they are.
        if (resultCode == RESULT_OK) {//代表此Activity完成了某个业务逻辑。
            if (requestCode == 1) {
                all_chekbox.setChecked(false);
                jia = 0;
                num = 0;
                MyDialog.showDiaLog(ShopActivity.this);
                shopping();
                tv_money.setText("合计：￥0");
                tv_num.setText("合计(0)");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the same comma-joined id string as pay, under the carIds field. dataList is final
     * because the callback later removes exactly these objects from list when the reply status is
     * "1".
     */
    protected void doDelete() {
        final List<BaseData> dataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isChecked()) {
                dataList.add(list.get(i));
            }
        }
        String carlds = "";
        for (int i = 0; i < dataList.size(); i++) {
            if (i == dataList.size() - 1) {
                carlds = carlds + dataList.get(i).getCar_id();
            } else {
                carlds = carlds + dataList.get(i).getCar_id() + ",";
            }
        }
        RequestParams params = new RequestParams(NameSpace.DELETE_SHOPCAR);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(ShopActivity.this));
        params.addBodyParameter("token", StringUtils.getToken(ShopActivity.this));
        params.addBodyParameter("carIds", carlds);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            private String response = null;

            @Override
            public boolean onCache(String result) {
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null)
                    response = result;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                hasError = true;
                MyDialog.closeDialog();
                Toast.makeText(getApplicationContext(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // As in shopping, a failed request blocks parsing of any cached body.
                if (!hasError && response != null) {
                    Log.i("0000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // A logged-out or other failure status leaves list unchanged. Only status
                        // "1" removes the rows locally, so no reload is needed to match the
                        // server.
                        if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(ShopActivity.this, false);
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        } else if (status.equals("1")) {
                            list.removeAll(dataList);
                            adapter.notifyDataSetChanged();
                            // Deleted rows may have been ticked, so num, jia and both labels are
                            // counted again from what remains.
                            getAllJia();
                        } else {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                        MyDialog.closeDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The adapter calls this when a row's box changes. It records the tick on that row, sets the
     * select-all box to match, and then counts the totals again.
     */
    @Override
    public void checkGroup(int position, boolean isChecked) {
        list.get(position).setChecked(isChecked);
        if (isAllCheck())
            all_chekbox.setChecked(true);
        else
            all_chekbox.setChecked(false);
        adapter.notifyDataSetChanged();
        getAllJia();

    }

    /**
     * Opens GoodsDetails for the goodsId of the tapped row.
     */
    @Override
    public void onClickListener(int position) {
        startActivity(new Intent(getApplicationContext(), GoodsDetails.class)
                .putExtra("goods_id", list.get(position).getGoodId()));
    }

    //判断是否全选

    private boolean isAllCheck() {
        for (BaseData base : list) {
            if (!base.isChecked())
                return false;
        }
        return true;
    }

    //全选
    private void doCheckAll() {
        // Copies the select-all state onto every row. This ticks or unticks the whole cart in one
        // step.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setChecked(all_chekbox.isChecked());
        }
        adapter.notifyDataSetChanged();
        getAllJia();
    }

    //总价
    private void getAllJia() {
        num = 0;
        jia = 0;
        for (int i = 0; i < list.size(); i++) {
            BaseData baseData = list.get(i);
            if (baseData.isChecked()) {
                num++;
                jia = jia + (baseData.getPrice() * baseData.getCount_car());
            }
        }
        tv_money.setText("合计：￥" + StringUtils.getDouble(jia));
        tv_num.setText("合计(" + num + ")");
    }

    /**
     * The local num hides the field num, so the checked-row count is untouched here. The count
     * only rises while it is below stock: count 3 with stock 5 becomes 4, while count 5 with stock
     * 5 stays 5. The label changes at once, and number keeps the old count in case
     * shopcarNumberChange has to restore it.
     */
    @Override
    public void JiaNum(int position, View showCountView) {
        BaseData baseData = list.get(position);
        int num = baseData.getCount_car();
        // A stock string that is not numeric throws NumberFormatException before anything is shown
        // or sent.
        int stock = Integer.parseInt(baseData.getStock());
        int number = num;
        if (num < stock) {
            num++;
        }
        ((TextView) showCountView).setText(num + "");
        MyDialog.showDiaLog(ShopActivity.this);
        shopcarNumberChange(baseData.getCar_id(), num, number, showCountView, baseData);
    }

    /**
     * Never goes below 1. At count 1 nothing is shown or sent; count 4 becomes 3 and is posted.
     */
    @Override
    public void JianNum(int position, View showCountView) {
        BaseData baseData = list.get(position);
        int num = baseData.getCount_car();
        int number = num;
        if (num != 1) {
            --num;
            ((TextView) showCountView).setText(num + "");
            MyDialog.showDiaLog(ShopActivity.this);
            shopcarNumberChange(baseData.getCar_id(), num, number, showCountView, baseData);
        }
    }

    /**
     * The new count enters baseData, and so the totals, only when the reply status is "1". Any
     * other parsed status resets the row's label to number, the count from before the tap.
     */
    private void shopcarNumberChange(final String shopcarId, final int num, final int number,
                                     final View showCountView, final BaseData baseData) {
        RequestParams params = new RequestParams(NameSpace.SHOPCAR_NUMBER_CHANGE);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(ShopActivity.this));
        params.addBodyParameter("token", StringUtils.getToken(ShopActivity.this));
        params.addBodyParameter("shopcarId", shopcarId);
        params.addBodyParameter("number", num + "");
        x.http().post(params, new Callback.CacheCallback<String>() {
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null)
                    response = result;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                Toast.makeText(ShopActivity.this.getApplicationContext(),
                        "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError && response != null) {
                    Log.i("000000000", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        if (status.equals("1")) {
                            // baseData is the row object itself, so after this update the adapter
                            // and getAllJia see the new count.
                            baseData.setCount_car(num);
                            adapter.notifyDataSetChanged();
                            getAllJia();
                        } else if (status.equals("-1") || status.equals("-2")) {
                            StringUtils.setLoggedIn(ShopActivity.this, false);
                            ((TextView) showCountView).setText(number + "");
                        } else {
                            ((TextView) showCountView).setText(number + "");
                        }
                        MyDialog.closeDialog();
                        // msg is shown for every status once the reply parses, including success.
                        Toast.makeText(ShopActivity.this.getApplicationContext(), msg,
                                Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs after onStart on each return, so the labels are first counted from whatever list is
     * present before the reload finishes. On first launch the list is empty, so both show 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAllJia();
    }
}
