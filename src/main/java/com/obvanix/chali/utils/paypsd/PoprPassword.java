/*
 * A bottom popup that takes a payment password through PasswordView and then runs two chained POST
 * requests. The first checks the password against NameSpace.VALIDATA. Only a status of "1"
 * triggers the second, which sends the amount and order number to NameSpace.PAY_MONEY. After a
 * successful payment the result depends on type: 1 removes the paid order from the shared list and
 * refreshes the adapter, and any other value finishes the host activity with RESULT_OK and opens
 * CGZFActivity.
 */
package com.obvanix.chali.utils.paypsd;

import com.obvanix.chali.utils.NameSpace;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.my.shezhi.WangJiZhiFuActivity;
import com.obvanix.chali.activity.shopping.CGZFActivity;
import com.obvanix.chali.adapter.my.DingDanAdapter;
import com.obvanix.chali.utils.MyDialog;
import com.obvanix.chali.utils.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class PoprPassword extends PopupWindow {


    private PasswordView pwdView;
    private View mMenuView;
    private Activity mContext;
    private String money;
    private String orderNumber;
    /**
     * These four fields are read only after a successful payment: when type is 1, position indexes
     * the paid order in objectList, and adapter displays that list.
     */
    int type;
    DingDanAdapter adapter;
    List<Object> objectList;
    int position;

    /**
     * The host must be an Activity because the payment path calls setResult and finish on it,
     * which a plain Context lacks.
     */
    public PoprPassword(final Activity context, String money, String orderNumber, int type, List<Object> objectList, DingDanAdapter adapter, int position) {
        super(context);
        this.mContext = context;
        this.money = money;
        this.orderNumber = orderNumber;
        this.type = type;
        this.adapter = adapter;
        this.objectList = objectList;
        this.position = position;
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.pop_enter_password, null);


        pwdView = (PasswordView) mMenuView.findViewById(R.id.pwd_view);

        pwdView.setOnFinishInput(new PasswordView.OnPasswordInputFinish() {
            @Override
            public void inputFinish(String password) {
                // The popup closes before any network work starts, and MyDialog.showDiaLog runs
                // before yanZheng so it is already up while verification is in flight.
                dismiss();
                MyDialog.showDiaLog(context);
                yanZheng(password);
            }
        });

        pwdView.getImgCancel().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        pwdView.getVirtualKeyboardView().getLayoutBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // money is shown exactly as passed in, after the yuan sign, and the same string is later
        // posted as total.
        pwdView.getMoney().setText("￥" + money);

        pwdView.getforget().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, WangJiZhiFuActivity.class));
                dismiss();
            }
        });

        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.BottomDialog);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0x66000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

    }

    /**
     * Verifies the entered password; on success it hands off to zhiFu without closing the dialog,
     * so zhiFu's callback is the one that closes it.
     */
    private void yanZheng(String password) {
        RequestParams params = new RequestParams(NameSpace.VALIDATA);
        // 1000 * 60 is 60000 ms, a one-minute cache lifetime.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(mContext));
        params.addBodyParameter("token", StringUtils.getToken(mContext));
        params.addBodyParameter("payPassword", password);
        x.http().post(params, new Callback.CacheCallback<String>() {
            // onError sets this flag so that onFinished skips parsing, and the error toast is the
            // only message shown.
            private boolean hasError = false;
            String reStr = null;

            // Returning false tells xUtils not to accept the cached value, so the network request
            // still runs; reStr holds the cached text until onSuccess replaces it.
            @Override
            public boolean onCache(String result) {
                reStr = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                // A null network result leaves any cached text in reStr, and that text is then
                // parsed in onFinished.
                if (result != null) {
                    reStr = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                hasError = true;
                Toast.makeText(mContext, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            // xUtils calls onFinished after onSuccess or onError, so cached and fresh responses
            // are both parsed here.
            @Override
            public void onFinished() {
                if (!hasError) {
                    if (reStr != null) {
                        Log.i("000000000000", reStr);
                        try {
                            JSONObject jsonObject = new JSONObject(reStr);
                            // getString throws JSONException when status or msg is missing; the
                            // catch then closes the dialog and shows the generic busy toast.
                            final String status = jsonObject.getString("status");
                            final String msg = jsonObject.getString("msg");
                            // For example, {"status":"1"} with a msg goes on to zhiFu, while "0"
                            // closes the dialog and toasts the server's msg.
                            if (status.equals("1")) {
                                zhiFu();
                            } else {
                                MyDialog.closeDialog();
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyDialog.closeDialog();
                            Toast.makeText(mContext, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the payment. It is reached only when password verification returns status "1", so the
     * dialog shown before verification is still open.
     */
    private void zhiFu() {
        RequestParams params = new RequestParams(NameSpace.PAY_MONEY);
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(mContext));
        params.addBodyParameter("token", StringUtils.getToken(mContext));
        params.addBodyParameter("total", money);
        params.addBodyParameter("orderNumber", orderNumber);
        x.http().post(params, new Callback.CacheCallback<String>() {
            private boolean hasError = false;
            String reStr = null;

            @Override
            public boolean onCache(String result) {
                reStr = result;
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    reStr = result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                MyDialog.closeDialog();
                hasError = true;
                Toast.makeText(mContext, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                if (!hasError) {
                    if (reStr != null) {
                        Log.i("000000000000", reStr);
                        try {
                            JSONObject jsonObject = new JSONObject(reStr);
                            final String status = jsonObject.getString("status");
                            final String msg = jsonObject.getString("msg");
                            // Unlike verification, the server's msg is toasted here whatever the
                            // status is; only status "1" changes the list or the screen.
                            if (status.equals("1")) {
                                if (type != 1) {
                                    mContext.setResult(Activity.RESULT_OK);
                                    // The activity is finished first, but startActivity can still
                                    // be called on it, so the result screen opens as the host
                                    // closes.
                                    mContext.finish();
                                    mContext.startActivity(new Intent(mContext, CGZFActivity.class));
                                } else {
                                    // position is an int, so List.remove(int) removes by index;
                                    // with position 2 the third order goes away before the adapter
                                    // redraws.
                                    objectList.remove(position);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Reached for both "1" and other statuses, so the dialog closes once
                            // the payment response has been parsed.
                            MyDialog.closeDialog();
                            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MyDialog.closeDialog();
                            Toast.makeText(mContext, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }
}
