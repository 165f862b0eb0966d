/*
 * Serves two forms on one layout, chosen by the "key" extra. Key 2 rates one goods of an order
 * with a grade and a text and posts to COMMENT_ORDER. Any other key posts a refund reason to
 * RE_FUND. Both build the same phone, token and orderNumber body and go through post, which
 * PingJiaActivity also uses, as it does the static comment helper that builds each goods' JSON
 * object.
 */
package com.obvanix.chali.activity.shopping;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * key 1: the refund request of an order (a reason); key 2: the comment on one goods of an order
 * (good / medium / poor and a text).
 */
public class PingLun extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private TextView tv_title, tv_hao, tv_zhong, tv_cha, tv_commit;
    private LinearLayout ll_ping;
    private EditText ed_text;
    private String orderNumber, goodsId;
    /**
     * Defaults to 1 when the extra is absent, so a caller that omits it gets the refund form.
     */
    private int key;
    //1好评，2中评，3差评
    private int grade = 1;

    @Override
    protected void setView() {
        setContentView(R.layout.activity_ping_lun);
        orderNumber = getIntent().getStringExtra("orderNumber");
        goodsId = getIntent().getStringExtra("goodsId");
        key = getIntent().getIntExtra("key", 1);
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        ll_ping = (LinearLayout) findViewById(R.id.ll_ping);
        tv_hao = (TextView) findViewById(R.id.tv_hao);
        tv_zhong = (TextView) findViewById(R.id.tv_zhong);
        tv_cha = (TextView) findViewById(R.id.tv_cha);
        ed_text = (EditText) findViewById(R.id.ed_text);
        tv_commit = (TextView) findViewById(R.id.tv_commit);
    }

    @Override
    protected void initData() {
        if (key == 2) {
            tv_title.setText("评价");
            // The rating row is made visible only for comments; on the refund form grade is never
            // sent.
            ll_ping.setVisibility(View.VISIBLE);
            ed_text.setHint("说说你对这件商品的感受吧");
        } else {
            tv_title.setText("申请退款");
            ed_text.setHint("请填写退款原因");
        }
    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_hao.setOnClickListener(this);
        tv_zhong.setOnClickListener(this);
        tv_cha.setOnClickListener(this);
        tv_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_hao:
                grade(1);
                break;
            case R.id.tv_zhong:
                grade(2);
                break;
            case R.id.tv_cha:
                grade(3);
                break;
            case R.id.tv_commit:
                commit();
                break;
        }
    }

    /**
     * Stores the choice and swaps all three icons so that exactly one shows its selected drawable;
     * for example, grade(2) sets zhong1 on the middle button and the plain hao and cha on the
     * others.
     */
    private void grade(int grade) {
        this.grade = grade;
        tv_hao.setCompoundDrawablesWithIntrinsicBounds(grade == 1 ? R.drawable.hao1 : R.drawable.hao, 0, 0, 0);
        tv_zhong.setCompoundDrawablesWithIntrinsicBounds(grade == 2 ? R.drawable.zhong1 : R.drawable.zhong, 0, 0, 0);
        tv_cha.setCompoundDrawablesWithIntrinsicBounds(grade == 3 ? R.drawable.cha1 : R.drawable.cha, 0, 0, 0);
    }

    private void commit() {
        // Both endpoints take the same three fields; only the fourth, comment or reason, differs.
        RequestParams params = new RequestParams(key == 2 ? NameSpace.COMMENT_ORDER : NameSpace.RE_FUND);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("orderNumber", orderNumber);
        if (key == 2) {
            JSONArray comment = new JSONArray();
            // Sent as a one-element array, so this single comment has the same shape as the list
            // PingJiaActivity sends.
            comment.put(comment(goodsId, grade, ed_text.getText().toString()));
            params.addBodyParameter("comment", comment.toString());
        } else {
            params.addBodyParameter("reason", ed_text.getText().toString());
        }
        post(this, params);
    }

    /** One goods' comment as COMMENT_ORDER takes it. */
    static JSONObject comment(String goodsId, int grade, String content) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("goodsId", goodsId);
            // grade is sent as a string; for example, 2 becomes "2".
            jsonObject.put("grade", "" + grade);
            jsonObject.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /** Sends a refund request or comments; the answer's msg is shown and, when done, the screen closes. */
    static void post(final Activity activity, RequestParams params) {
        // The dialog opened here is closed in onFinished, which the callback runs after success
        // and after error alike.
        MyDialog.showDiaLog(activity);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // msg is shown for every parsed reply, before the status decides what follows.
                    Toast.makeText(activity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (status.equals("1")) {
                        // RESULT_OK lets the screen that started this one react to the finished
                        // comment or refund.
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    } else if (status.equals("-1") || status.equals("-2")) {
                        StringUtils.setLoggedIn(activity, false);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON shows nothing and leaves the form open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure leaves the form and its input as they were, so the user can
                // send again.
                Toast.makeText(activity, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                MyDialog.closeDialog();
            }
        });
    }
}
