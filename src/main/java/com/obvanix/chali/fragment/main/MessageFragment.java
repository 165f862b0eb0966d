/*
 * Shows the signed-in user's message list in a pull-to-refresh list and opens a detail screen for
 * a tapped row. onCreateView runs initView, initData and initLister in that order, since initData
 * uses the list view that initView looked up. Each pull calls wangLuo with a start offset, and
 * wangLuo posts the user's phone and token to NameSpace.GET_MSG. Its callback parses the JSON
 * reply into the shared list field, which the adapter also displays, then refreshes the adapter
 * and ends the refresh animation.
 */
package com.obvanix.chali.fragment.main;

import android.content.BroadcastReceiver;
import com.obvanix.chali.utils.NameSpace;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvanix.chali.R;
import com.obvanix.chali.activity.home.MessageDetail;
import com.obvanix.chali.adapter.Home.MessageAdapter;
import com.obvanix.chali.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View view;
    private TextView tv_title;
    private ImageView iv_left;

    private PullToRefreshListView pull_to_refresh_list;
    private ListView listView;
    String articleUrl; // 网页地址
    /**
     * Each row maps "createTime", "title" and "subtitle" to strings. The adapter is built on this
     * same instance, so the callback changes it in place and then calls notifyDataSetChanged
     * instead of handing the adapter a new list.
     */
    private List<Map<String, String>> list = new ArrayList<>();
    private MessageAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, null);
        initView();
        initData();
        initLister();
        return view;
    }

    private void initView() {

        tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText("消息通知");

        iv_left = (ImageView) view.findViewById(R.id.iv_left);
        iv_left.setVisibility(View.GONE);

        pull_to_refresh_list = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_list);
        // BOTH turns on pull-down and pull-up, which the listener below maps to reload and
        // load-more.
        pull_to_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);

    }

    private void initData() {
        pull_to_refresh_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                wangLuo(0);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The offset is the number of rows already shown, so with 10 rows loaded the
                // request asks for start=10.
                wangLuo(list.size());
            }
        });

        listView = pull_to_refresh_list.getRefreshableView();
        adapter = new MessageAdapter(getActivity(), list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Puts the list into its refreshing state; the listener is set first so that this first
        // refresh loads page 0 through onPullDownToRefresh.
        pull_to_refresh_list.setRefreshing(false);
    }


    private void initLister() {
    }

    /**
     * Loads the message list from offset i: 0 replaces the current rows, any other offset appends
     * the next page.
     */
    private void wangLuo(final int i) {
        RequestParams params = new RequestParams(NameSpace.GET_MSG);
        // 1000 * 60 is 60000 ms, so a cached reply up to one minute old can be handed to onCache.
        params.setCacheMaxAge(1000 * 60);
        params.addBodyParameter("phone", StringUtils.getPhone(getActivity()));
        params.addBodyParameter("token", StringUtils.getToken(getActivity()));
        // The offset is sent as text, so 0 becomes "0".
        params.addBodyParameter("start", "" + i);
        x.http().post(params, new Callback.CacheCallback<String>() {
            // Each call to wangLuo creates a fresh callback, so response and hasError belong to
            // one request and never carry over to the next.
            private String response = null;
            private boolean hasError = false;

            @Override
            public boolean onCache(String result) {
                response = result;
                // Returning false lets the network request still run. The cached text stays in response
                // and is used only if onSuccess gets a null result.
                return false;
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    response = result;
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // An error discards the result, including any cached text already held in response.
                hasError = true;
                if (getActivity() == null) return;
                Toast.makeText(getActivity(),
                        "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // After the fragment is detached, the reply is dropped and onRefreshComplete is
                // skipped as well.
                if (getActivity() == null) return;
                if (!hasError && response != null) {
                    Log.i("0000000000000", response);
                    try {
                        // Rows are parsed into a separate list first, so a JSONException partway
                        // through leaves the shown rows unchanged.
                        List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply with no "status" key makes getString throw, which is caught
                        // below and changes nothing.
                        String status = jsonObject.getString("status");
                        if (status.equals("1")) {
                            JSONArray jsonArray = new JSONArray(
                                    jsonObject.getString("data"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = new JSONObject(jsonArray.getString(i));
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("createTime", object.getString("createTime"));
                                map.put("title", object.getString("title"));
                                map.put("subtitle", object.getString("subtitle"));
                                list2.add(map);
                            }
                            // This i is the method's argument; the loop counter above shadowed it
                            // only inside the loop.
                            if (i == 0) {
                                // The list is cleared only on a pull-down that returns status "1"
                                // and parses in full. Anything else leaves the existing rows in place.
                                list.clear();
                            }
                        } else if (status.equals("-1") || status.equals("-2")) {
                            // Statuses -1 and -2 mark the user as logged out; list2 stays empty,
                            // so the addAll below adds nothing.
                            StringUtils.setLoggedIn(getActivity(), false);
                        }
                        // On a pull-up the new page goes after the existing rows, so 10 shown rows
                        // plus 10 parsed ones gives 20.
                        list.addAll(list2);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Always called while the fragment is attached, so the refresh indicator stops
                // whether the request failed, parsed, or threw.
                pull_to_refresh_list.onRefreshComplete();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
        // The row's index is sent as msgid; the list's header is position 0.
        articleUrl = NameSpace.MESSAGE_DETAIL + (position - 1);
        Intent urlIntent = new Intent(getActivity(), MessageDetail.class);
        // The intent already names MessageDetail as its class, so that class picks the target and
        // the action string is only extra data on the intent.
        urlIntent.setAction("com.obvanix.chali.activity.home.MessageDetail");
        urlIntent.putExtra("articleUrl", articleUrl);
        startActivity(urlIntent);
    }

    public interface CallBackValue {
        public void SendMessageValue(String strValue);
    }

    private CallBackValue callBackValue;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A LocalBroadcastManager delivers only broadcasts sent through it inside this app's
        // process, so system broadcasts never reach this receiver.
        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        //接收购物车广播的接收者的过滤器
        IntentFilter mItemViewListClickFilter = new IntentFilter();
        mItemViewListClickFilter.addAction("android.intent.action.CART_BROADCAST");
        BroadcastReceiver mItemViewListClickReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            }

        };
        //注册广播接收者
        mLocalBroadcastManager.registerReceiver(mItemViewListClickReceiver, mItemViewListClickFilter);

    }
}
