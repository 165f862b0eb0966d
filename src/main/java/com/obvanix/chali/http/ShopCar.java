/*
 * Posts an add-to-cart request carrying the user's phone and token plus the goods id, chosen
 * property name and count, and reports the outcome through toasts. The callback buffers the body
 * from the cache or the network and handles it only in onFinished, once the error flag has ruled
 * out a failed request.
 */
package com.obvanix.chali.http;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.obvanix.chali.utils.NameSpace;
import com.obvanix.chali.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 商品加入购物车
 */

public final class ShopCar {

    public static void addShopCar(final Activity activity, String goods_id, String propertiesName, String num){
        RequestParams requestParams=new RequestParams(NameSpace.ADD_SHOP_CAR);
        requestParams.setCacheMaxAge(1000*60);
        requestParams.addBodyParameter("phone", StringUtils.getPhone(activity));
        requestParams.addBodyParameter("token",StringUtils.getToken(activity));
        requestParams.addBodyParameter("goodsId",goods_id);
        requestParams.addBodyParameter("propertiesName",propertiesName);
        requestParams.addBodyParameter("count",num);
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            private boolean hasError=false;
            private String response=null;
            @Override
            public boolean onCache(String result) {
                response=result;
                // False lets the network request go ahead; its body replaces the cached one in
                // onSuccess.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result!=null){
                    response=result;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Set so onFinished skips any cached body after a failure; a fixed message is
                // shown instead.
                hasError=true;
                Toast.makeText(activity,"\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError&&response!=null){
                    Log.i("0000000000000",response);
                    try {
                        JSONObject jsonObject=new JSONObject(response);
                        String status=jsonObject.getString("status");
                        String msg=jsonObject.getString("msg");
                        // Statuses -1 and -2 mean the stored login is no longer accepted, so the
                        // logged-in flag is cleared; the server's msg is shown for every parsed
                        // reply, whether the add succeeded or not.
                        if (status.equals("-1")||status.equals("-2")){
                            StringUtils.setLoggedIn(activity,false);
                        }
                        Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
