/*
 * Asks the server whether the user has set a payment password and what their balance is, keeping
 * both in static fields that other code reads through the two getters. findPay reads phone and
 * token from the user preferences file, posts them to HAVEPAY_PASSWORD, and updates the fields
 * only when the request finishes. Until then the getters return the previous values, which start
 * as empty and "0", so a caller reading them right after findPay returns gets the older values.
 */
package com.obvanix.chali.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FindPay{
    /**
     * Reassigned from the given activity on each findPay call.
     */
    private static SharedPreferences share;
    private static String isHavePayPassword="";
    private static String money="0";
    public static void findPay(final Activity activity){
        share=activity.getSharedPreferences("user",Context.MODE_PRIVATE);
        // A missing phone or token falls back to an empty string and is still sent.
        String phone=share.getString("phone","");
        String token=share.getString("token","");
        RequestParams requestParams=new RequestParams(NameSpace.HAVEPAY_PASSWORD);
        requestParams.setCacheMaxAge(1000*60);
        requestParams.addBodyParameter("phone",phone);
        requestParams.addBodyParameter("token",token);
        x.http().post(requestParams, new Callback.CacheCallback<String>() {
            private String response=null;
            private boolean hasError=false;
            @Override
            public boolean onCache(String result) {
                response=result;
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
                Toast.makeText(activity,"\u670d\u52a1\u5668\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
                if (!hasError&&response!=null){
                    Log.i("00000000000000",response);
                    try {
                        JSONObject jsonObject=new JSONObject(response);
                        String status=jsonObject.getString("status");
                        String msg=jsonObject.getString("msg");
                        if (status.equals("1")){
                            // Status 1 carries a nested data object given as a string; both values
                            // are copied as strings.
                            JSONObject dataObject=new JSONObject(jsonObject.getString("data"));
                            isHavePayPassword=dataObject.getString("isHavePayPassword");
                            money=dataObject.getString("money");
                        }else if(status.equals("-1")){
                            isHavePayPassword="";
                            StringUtils.setLoggedIn(activity,false);
                            Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                        }else {
                            isHavePayPassword="";
                            Toast.makeText(activity,msg,Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Empty until a reply with status 1, and reset to empty by any other parsed status.
     */
    public static String getIsHavePayPassword(){
        return isHavePayPassword;
    }
    public static String getMoney(){
        return money;
    }
}
