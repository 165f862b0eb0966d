package com.obvanix.chali.activity.my;

import com.obvanix.chali.utils.NameSpace;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanix.chali.BaseActivity;
import com.obvanix.chali.R;
import com.obvanix.chali.bean.DiZhi;
import com.obvanix.chali.utils.ChangeAddressPopwindow;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NewDiZhiActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    private TextView tv_title;
    private TextView tv_sheng_shi;
    private EditText ed_name;
    private EditText ed_phone;
    private EditText ed_di_zhi;
    private CheckBox cb_ren;
    /**
     * 1 edits an existing address; any other value, including the default 0, creates one.
     */
    private int key;//0-新建
    /**
     * Index into list of the address being edited; only set when key is 1.
     */
    private int position;
    /**
     * Addresses passed in by the caller; only the entry at position is read.
     */
    private List<DiZhi> list;
    /**
     * Sent as "ifNull" when adding. setView overwrites the "0" default with the intent extra, so
     * it becomes null if that extra is absent. The callbacks declare their own local status, which
     * hides this field there.
     */
    String status="0";

    @Override
    protected void setView() {
        setContentView(R.layout.activity_new_di_zhi);
        key=getIntent().getIntExtra("key",0);
        if(key==1){
            position=getIntent().getIntExtra("position",0);
            list= (List<DiZhi>) getIntent().getSerializableExtra("dizhi");
        }else {
            // Only read by AddDiZhi, so it is taken only in create mode.
            status=getIntent().getStringExtra("status");
        }
    }

    @Override
    protected void initView() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("编辑收货地址");
        tv_right.setText("保存");
        tv_right.setVisibility(View.VISIBLE);
        tv_sheng_shi = (TextView) findViewById(R.id.tv_sheng_shi);
        ed_name = (EditText) findViewById(R.id.ed_name);
        ed_phone = (EditText) findViewById(R.id.ed_phone);
        ed_di_zhi = (EditText) findViewById(R.id.ed_di_zhi);
        cb_ren = (CheckBox) findViewById(R.id.cb_ren);
        if(key==1){
            ed_name.setText(list.get(position).getName());
            ed_phone.setText(list.get(position).getPhone());
            ed_di_zhi.setText(list.get(position).getAddr());
            tv_sheng_shi.setText(list.get(position).getArea());
            // The server marks the default address with defau "1"; any other value leaves the box
            // unchecked.
            if(list.get(position).getDefau().equals("1")){
                cb_ren.setChecked(true);
            }else {
                cb_ren.setChecked(false);
            }
        }
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initLister() {
        iv_left.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        tv_sheng_shi.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All four inputs are read before the switch, even for the back button, so the save branch
        // has them ready.
        String ed_name1 = ed_name.getText().toString();
        String ed_phone1 = ed_phone.getText().toString();
        String area = tv_sheng_shi.getText().toString();
        String addr = ed_di_zhi.getText().toString();
        // Sent as the "defau" field, as "1" or "0".
        int defu=cb_ren.isChecked()?1:0;
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                // Checks run in order and only the first failure is shown, so an empty name hides
                // a bad phone number.
                if (TextUtils.isEmpty(ed_name1)) {
                    Toast.makeText(this, "收货人不能为空", Toast.LENGTH_SHORT).show();
                } else if (!ed_phone1.matches("^1[34578]\\d{9}$")) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(area)) {
                    Toast.makeText(this, "请选择省市区", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(addr)) {
                    Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog stays up until the chosen request's callback closes it.
                    MyDialog.showDiaLog(NewDiZhiActivity.this);
                    if(key==1){
                        xiuGaiDiZhi(ed_name1,ed_phone1,area,addr,defu);
                    }else {
                        AddDiZhi(ed_name1, ed_phone1, area, addr, defu);
                    }

                }
                break;

            case R.id.tv_sheng_shi:

                ChangeAddressPopwindow mChangeAddressPopwindow = new ChangeAddressPopwindow(NewDiZhiActivity.this);
                // Sets the wheel's initial selection to a fixed region; it does not change the
                // text field until the user confirms.
                mChangeAddressPopwindow.setAddress("河南", "郑州", "金水区");
                mChangeAddressPopwindow.showAtLocation(tv_sheng_shi, Gravity.BOTTOM, 0, 0);
                mChangeAddressPopwindow.setAddresskListener(new ChangeAddressPopwindow.OnAddressCListener() {

                    @Override
                    public void onClick(String province, String city, String area) {
                        // The three names are joined with no separator and this one string is sent
                        // as "area".
                        tv_sheng_shi.setText(province + city + area);

                    }
                });
                break;

        }
    }

    /**
     * Sends the edited fields with the id of the address at position, so list and position must
     * still match the entry loaded in initView.
     */
    private void xiuGaiDiZhi(String ed_name1, String ed_phone1, String area, String addr, int defu) {
        RequestParams params = new RequestParams(NameSpace.MODIFY_ADDR);
        // Cached responses are kept for one minute (60,000 ms).
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("id",list.get(position).getAddr_id());
        params.addBodyParameter("name",ed_name1);
        params.addBodyParameter("addrPhone",ed_phone1);
        params.addBodyParameter("area",area);
        params.addBodyParameter("addr",addr);
        params.addBodyParameter("defau",defu+"");
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {
            private String response = null;
            private boolean skipResult = false;

            @Override
            public boolean onCache(String result) {
                this.response = result;
                // Returning false keeps the network request going; onSuccess then replaces the
                // cached body.
                return false;
            }
            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    this.response = result;
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                Toast.makeText(NewDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancelled(CancelledException cex) {

            }
            @Override
            public void onFinished() {
                // Acts on the last body received, from the cache or the network.
                if (!skipResult && response != null) {
                    Log.i("0000000000", response);
                    try {
                        JSONObject j = new JSONObject(response);
                        String status = j.getString("status");
                        String msg = j.getString("msg");
                        // "-1" clears the logged-in flag; "1" reports success to the caller and
                        // closes the screen. Every parsed reply also closes the dialog and shows
                        // the server's msg.
                        if (status.equals("-1")) {
                            StringUtils.setLoggedIn(NewDiZhiActivity.this, false);
                        }else if(status.equals("1")){
                            setResult(RESULT_OK);
                            finish();
                        }
                        MyDialog.closeDialog();
                        Toast.makeText(NewDiZhiActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        Toast.makeText(NewDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Like xiuGaiDiZhi, but sends no id and adds the status flag from the intent as "ifNull".
     */
    private void AddDiZhi(String ed_name1, String ed_phone1, String area, String addr, int defu) {
        RequestParams params = new RequestParams(NameSpace.ADD_ADDR);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(this));
        params.addBodyParameter("token", StringUtils.getToken(this));
        params.addBodyParameter("name",ed_name1);
        params.addBodyParameter("addrPhone",ed_phone1);
        params.addBodyParameter("area",area);
        params.addBodyParameter("addr",addr);
        params.addBodyParameter("defau",defu+"");
        // Uses the status field here; the local status inside onFinished below is the server's
        // reply.
        params.addBodyParameter("ifNull",status);
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {
            private String response = null;
            private boolean skipResult = false;

            @Override
            public boolean onCache(String result) {
                this.response = result;
                return false;
            }
            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    this.response = result;
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                Toast.makeText(NewDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onCancelled(CancelledException cex) {

            }
            @Override
            public void onFinished() {
                if (!skipResult && response != null) {
                    Log.i("0000000000", response);
                    try {
                        JSONObject j = new JSONObject(response);
                        String status = j.getString("status");
                        String msg = j.getString("msg");
                        // Reply handling is the same as in xiuGaiDiZhi: "1" finishes the screen
                        // with RESULT_OK so the caller can reload its addresses.
                        if (status.equals("-1")) {
                            StringUtils.setLoggedIn(NewDiZhiActivity.this, false);
                        }else if(status.equals("1")){
                            setResult(RESULT_OK);
                            finish();
                        }
                        MyDialog.closeDialog();
                        Toast.makeText(NewDiZhiActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MyDialog.closeDialog();
                        Toast.makeText(NewDiZhiActivity.this, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
