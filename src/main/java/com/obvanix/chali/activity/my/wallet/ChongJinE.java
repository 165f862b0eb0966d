/*
 * Lets the user pick a recharge amount from a list the server supplies, then opens ChongZhi with
 * the chosen amount as the "money" extra. The view setup shows a loading dialog and starts
 * wangluo, whose callback fills jinEList, appends one empty entry and refreshes the adapter, so
 * the adapter built over that same list must exist before the reply arrives. Ticking a checkbox in
 * a row reaches check() through the adapter's Check callback, which keeps one row selected and
 * records firstMoney and secondMoney. The confirm button reads those two fields to choose which
 * amount to send.
 */
package com.obvanix.chali.activity.my.wallet;

import android.content.Intent;
import com.obvanix.chali.utils.NameSpace;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.adapter.my.ChongZhiAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;
import com.obvanix.chali.view.NoListview;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ChongJinE extends BaseActivity implements View.OnClickListener, ChongZhiAdapter.Check {
    private NoListview nlv_show;
    private TextView tv_title;
    private ImageView iv_left;
    private Button btn_ok;
    private ChongZhiAdapter adapter;
    /**
     * Shared by the adapter, the row-click handler, check() and the network callback. Once loaded,
     * the last entry is always the empty placeholder.
     */
    private List<JinE> jinEList = new ArrayList<>();
    /**
     * Holds the ticked row's label text, or null once that row is unticked. The confirm button
     * tests only whether it is non-empty. The empty placeholder row sets it to "", which counts as
     * nothing selected.
     */
    private String firstMoney;
    /**
     * Holds the amount text of the last row passed to check(), for example "￥100.0". It is kept
     * even after that row is unticked, so it is read only when firstMoney is non-empty.
     */
    private String secondMoney;
    private ImageView iv_tu;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_chong_jin_e);
    }

    @Override
    protected void initView() {
        nlv_show = (NoListview) findViewById(R.id.nlv_show);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        iv_tu = (ImageView) findViewById(R.id.iv_tu);
        tv_title.setText("充值");
        // The dialog is closed by the wangluo callbacks, on error, after parsing or after a parse
        // failure.
        MyDialog.showDiaLog(this);
        wangluo();
    }
    private String customMoney;
    @Override
    protected void initData() {
        adapter = new ChongZhiAdapter(this, jinEList);
        nlv_show.setAdapter(adapter);
        // Registers this activity as the adapter's Check listener, so checkbox toggles inside rows
        // reach check().
        adapter.check(this);
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        nlv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selects one row at a time: the tapped row is marked checked and every other row
                // is cleared.
                for (int i = 0; i < jinEList.size(); i++) {
                    if (position == i) {
                        jinEList.get(position).setChecked(true);
                    } else {
                        jinEList.get(i).setChecked(false);
                    }
                    adapter.notifyDataSetChanged();
                    Toast.makeText(ChongJinE.this, position + "" + jinEList.get(position).getTwo(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.btn_ok:
                // Before the server list has loaded there is nothing to pay for, so the tap does
                // nothing.
                if (jinEList.isEmpty()) {
                    break;
                }
                Intent intent = new Intent(this, ChongZhi.class);
                // A real row is ticked, so its amount is sent with the currency sign removed. For
                // example "￥100.0" becomes "100.0".
                if (firstMoney != null && !firstMoney.equals("")) {
                    intent.putExtra("money", secondMoney.trim()
                            .replace("￥", "").trim());
                } else {
                    // Nothing is ticked, so the last entry is used. That entry is the empty
                    // placeholder, so ChongZhi opens with "" and the user types an amount there.
                    intent.putExtra("money", jinEList.get(jinEList.size() - 1).getTwo());

                }
                startActivity(intent);
                break;
        }
    }

    private void wangluo() {
        RequestParams requestParams = new RequestParams(NameSpace.RECHARGE);
        // 设置缓存时间1分钟
        requestParams.setCacheMaxAge(1000 * 60L);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(this));
        requestParams.addBodyParameter("token", StringUtils.getToken(this));
        // In xUtils, returning false from onCache means the cached body is not trusted and the
        // network request still runs. The cached body is kept as a fallback in response.
        x.http().post(requestParams, new Callback.CacheCallback<String>() {

            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                response = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // A fresh network body replaces any cached one, so onFinished parses the newest
                // data it has.
                if (result != null) {
                    response = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                // Set so that onFinished, which runs after errors too, skips parsing.
                hasError = true;
                Toast.makeText(ChongJinE.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                // Parsing happens here rather than in onSuccess so that a cached body is still
                // used when no fresh one came back.
                if (!hasError) {
                    if (response != null) {
                        Log.i("000000000", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing "status" or "msg" key throws a JSONException, which the
                            // catch below turns into the busy toast.
                            String status = jsonObject.getString("status");
                            String msg = jsonObject.getString("msg");
                            if (status.equals("1")) {
                                // The image path in "address" is relative and is joined to a fixed
                                // base URL. The loadingerr drawable is shown if loading fails.
                                Picasso.with(ChongJinE.this).load("http://www.server.example/peacemind" + jsonObject.getString("address")).error(R.drawable.loadingerr).into(iv_tu);
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                                // The loop runs one step past the last index so that it can append
                                // the empty placeholder row after the server's amounts.
                                for (int i = 0; i <= jsonArray.length(); i++) {
                                    // an empty entry is appended after the server's amounts
                                    if (i == jsonArray.length()) {
                                        JinE jinE = new JinE("", "", false);
                                        jinEList.add(jinE);
                                        continue;
                                    }
                                    JSONObject object1 = new JSONObject(jsonArray.getString(i));
                                    // "full" is parsed to a double and printed from it, so "100"
                                    // is shown as "100.0" in both the label and the amount.
                                    double two = Double.valueOf(object1.getString("disc"));
                                    double one = Double.valueOf(object1.getString("full"));
                                    String state = object1.getString("state");
                                    // State "0" shows the discount text as the server sent it.
                                    // State "1" shows a computed bonus, for example full "200" and
                                    // disc "0.05" give 200 * 0.05 = 10.0. Entries with any other
                                    // state are skipped.
                                    if (state.equals("0")) {
                                        JinE jinE = new JinE("满" + one + "送" + object1.getString("disc") + "元", "￥" + one, false);
                                        jinEList.add(jinE);
                                    } else if (state.equals("1")) {
                                        JinE jinE = new JinE("满" + one + "送" + ((int) one * two) + "元", "￥" + one, false);
                                        jinEList.add(jinE);
                                    }
                                }
                            }
                            // Runs for every status, so a status other than "1" still refreshes
                            // the list and closes the dialog.
                            adapter.notifyDataSetChanged();
                            MyDialog.closeDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyDialog.closeDialog();
                            Toast.makeText(ChongJinE.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });
    }

    @Override
    public void check(CheckBox checkBox, int position, boolean ischeck) {
        Log.e("jinEList", "=======>" + jinEList.size());
        // Applies the checkbox change to the touched row and unticks all others. Unticking a row
        // clears firstMoney to null.
        for (int i = 0; i < jinEList.size(); i++) {
            if (i == position) {
                jinEList.get(position).setChecked(ischeck);
                firstMoney = ischeck ? jinEList.get(position).one : null;
            } else {
                jinEList.get(i).setChecked(false);
            }
            // Assigned on each pass of the loop, always from the touched position, so it ends up
            // as that row's amount whether the row was ticked or not.
            secondMoney = jinEList.get(position).two;
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * One list row. "one" is the label text, "two" is the amount text with the currency sign, and
     * "checked" is its selection state, which the adapter reads.
     */
    public class JinE {

        private String one;
        private String two;
        private boolean checked;

        public JinE(String one, String two, boolean checked) {
            this.one = one;
            this.two = two;
            this.checked = checked;
        }

        public void setOne(String one) {
            this.one = one;
        }

        public void setTwo(String two) {
            this.two = two;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public String getOne() {

            return one;
        }

        public String getTwo() {
            return two;
        }

        public boolean isChecked() {
            return checked;
        }
    }
}
