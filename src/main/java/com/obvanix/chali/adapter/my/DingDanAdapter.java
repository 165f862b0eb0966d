/*
 * Renders a list of shop orders. Each row shows an order header with its number and status, a
 * nested list of the order's line items, a total line, and up to three action buttons. The
 * buttons' labels and click targets depend on the tab type and the order's status. Every element
 * of the outer list is itself a list of maps, one map per line item, and the order-wide values
 * (number, total, status, refund state) come from its first map. getView builds the row, hands the
 * buttons to onClickListener to label and wire them, and fills the nested NoListview with a
 * DuoDing adapter. Clicks are forwarded to the DaiFu, DaiFa, DaiShou and DaiPing callbacks, which
 * the host sets through the setters before any button is pressed.
 */
package com.obvanix.chali.adapter.my;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvanix.chali.R;
import com.obvanix.chali.activity.shopping.DingXiang;
import com.obvanix.chali.view.NoListview;
import com.obvanix.chali.view.YuanJiaoImageView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class DingDanAdapter extends BaseAdapter {

    private Activity context;
    private List<Object> list;
    /**
     * Action callbacks, one per group of order actions; the row buttons call into them with the
     * order number and the row position.
     */
    private DaiFu daiFu;
    private DaiFa daiFa;
    private DaiShou daiShou;
    private DaiPing daiPing;
    /**
     * Selects both the button scheme and whether the status label is rewritten; only tab 0 reads
     * each order's own status code.
     */
    int type; //0,全部，1待付款，2待发货，3待收货，4，待评价

    /**
     * The list is kept by reference, so later changes to it show after notifyDataSetChanged; each
     * element must be a non-empty List<Map<String,String>> because getView reads its first map.
     */
    public DingDanAdapter(List<Object> list, Activity context, int type) {
        this.list = list;
        this.context = context;
        this.type = type;
    }

    /**
     * 待付款
     *
     * @param daiFu
     */
    public void setDaiFu(DaiFu daiFu) {
        this.daiFu = daiFu;
    }

    /**
     * 待发货
     *
     * @param daiFa
     */
    public void setDaiFa(DaiFa daiFa) {
        this.daiFa = daiFa;
    }

    /**
     * 待收货
     *
     * @param daiShou
     */
    public void setDaiShou(DaiShou daiShou) {
        this.daiShou = daiShou;
    }

    /**
     * In the all-orders tab (type 0) this callback also receives the delete action for btn_one and
     * for statuses 5, 6 and 7, so it is needed there as well as in the review tab.
     */
    public void setDaiPing(DaiPing daiPing) {
        this.daiPing = daiPing;
    }

    @Override
    public int getCount() {
        // One row per order, not per line item.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position doubles as the id; the same position is what every callback receives to
        // identify the order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so the tag read next is
        // always empty and a fresh holder is built each time; every button therefore starts from
        // its layout state rather than from a previous order's settings.
        View view = LayoutInflater.from(context).inflate(R.layout.item_ding_dan, parent, false);
        ViewHolder vh = (ViewHolder) view.getTag();
        if (vh == null) {
            vh = new ViewHolder();
            vh.tv_bian_hao = (TextView) view.findViewById(R.id.tv_bian_hao);
            vh.tv_zhuang_tai = (TextView) view.findViewById(R.id.tv_zhuang_tai);
            vh.tv_zong = (TextView) view.findViewById(R.id.tv_zong);
            vh.nlv_show = (NoListview) view.findViewById(R.id.nlv_show);
            vh.btn_one = (TextView) view.findViewById(R.id.btn_one);
            vh.btn_two = (TextView) view.findViewById(R.id.btn_two);
            vh.btn_three = (TextView) view.findViewById(R.id.btn_three);
            view.setTag(vh);
        }
        // Unchecked cast: each outer element holds one order's line items. The first map carries
        // the order-wide fields, so an empty item list would fail at get(0).
        List<Map<String, String>> mapList = (List<Map<String, String>>) list.get(position);
        final String orderNumber = mapList.get(0).get("orderNumber");
        final String coupon = mapList.get(0).get("coupon");
        final String status = mapList.get(0).get("status");
        final String refund = mapList.get(0).get("refund");
        // Buttons are labelled and wired before the rest of the row is filled; the size argument
        // is the number of line items, later handed to the review callback.
        onClickListener(type, vh.btn_one, vh.btn_two, vh.btn_three, orderNumber, position, coupon, mapList.size(), status, refund);
        // Each row gets its own DuoDing over the same item maps, and a tap on any item opens
        // DingXiang for the whole order, not for the tapped item.
        DuoDing duoDing = new DuoDing(mapList, context);
        vh.nlv_show.setAdapter(duoDing);
        vh.tv_bian_hao.setText("订单编号：" + orderNumber);
        vh.nlv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                context.startActivity(new Intent(context, DingXiang.class).putExtra("orderNumber", orderNumber));
            }
        });
        // Default label; only the all-orders tab replaces it with a status name below, so tabs 1
        // to 4 always show this text.
        vh.tv_zhuang_tai.setText("未支付");
        int count = 0;
        // Sums each item's count string with Integer.valueOf, which throws NumberFormatException
        // on a missing or non-numeric value; e.g. items with counts "2" and "3" give "共5件商品".
        for (int i = 0; i < mapList.size(); i++) {
            count += Integer.valueOf(mapList.get(i).get("count"));
        }
        // coupon is shown as the order total and is the same value later passed as price to
        // DaiFu.zhiFu.
        vh.tv_zong.setText("共" + count + "件商品" + "   " + "总计：￥" + coupon);
        //0,全部，1待付款，2待发货，3待收货，4，待评价
        if (type == 0) {
            vh.tv_zhuang_tai.setVisibility(View.VISIBLE);
            // Codes 0 to 7 follow the mapping in the comment inside onClickListener; any other
            // code leaves the default text.
            switch (status) {
                case "0":
                    vh.tv_zhuang_tai.setText("待付款");
                    break;
                case "1":
                    vh.tv_zhuang_tai.setText("待发货");
                    break;
                case "2":
                    vh.tv_zhuang_tai.setText("待收货");
                    break;
                case "3":
                    vh.tv_zhuang_tai.setText("待评价");
                    break;
                case "4":
                    vh.tv_zhuang_tai.setText("退款中");
                    break;
                case "5":
                    vh.tv_zhuang_tai.setText("退款完成");
                    break;
                case "6":
                    vh.tv_zhuang_tai.setText("交易成功");
                    break;
                case "7":
                    vh.tv_zhuang_tai.setText("交易关闭");
                    break;
            }
        }
        return view;
    }

    /**
     * Sets which of the three buttons are visible, with their text and red or grey styling, then
     * attaches click handlers that route to the callbacks. Both steps branch on the same type and
     * status, so a label change must be matched in the click switches below, or the button runs a
     * different action than it names. refund is read only for status 4 in tab 0.
     */
    private void onClickListener(final int type, final TextView btn_one, final TextView btn_two, final TextView btn_three, final String orderNumber, final int position, final String coupon, final int size, final String status, String refund) {
        //0,全部，1待付款，2待发货，3待收货，4，待评价
        switch (type) {
            // All-orders tab: the buttons follow the order's own status.
            case 0:
                //0待付款,1待发货,2待收货,3待评价，4退款中,5退款完成，6交易成功,7交易关闭
                switch (status) {
                    // Awaiting payment: btn_two cancels through DaiFu.exit and btn_three pays
                    // through DaiFu.zhiFu.
                    case "0":
                        btn_two.setVisibility(View.VISIBLE);
                        btn_three.setVisibility(View.VISIBLE);
                        btn_two.setText("取消订单");
                        btn_three.setText("立即支付");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                        btn_two.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_two.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;
                    // Awaiting shipment: only btn_three, which requests a refund through
                    // DaiFa.Tui.
                    case "1":
                        btn_three.setVisibility(View.VISIBLE);
                        btn_three.setText("申请退款");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                    // Awaiting receipt: btn_two shows logistics and btn_three confirms receipt,
                    // both through DaiShou.
                    case "2":
                        btn_two.setVisibility(View.VISIBLE);
                        btn_three.setVisibility(View.VISIBLE);
                        btn_two.setText("查看物流");
                        btn_three.setText("确认收货");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                        btn_two.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_two.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;
                    // Awaiting review: the only status that shows btn_one (delete); all three
                    // buttons go to DaiPing.
                    case "3":
                        btn_one.setVisibility(View.VISIBLE);
                        btn_two.setVisibility(View.VISIBLE);
                        btn_three.setVisibility(View.VISIBLE);
                        btn_one.setText("删除订单");
                        btn_two.setText("查看物流");
                        btn_three.setText("立即评价");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                        btn_two.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_two.setTextColor(ContextCompat.getColor(context, R.color.black));
                        btn_one.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_one.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;
                    // Refund in progress: btn_three is a disabled badge whose text follows refund,
                    // and only refund "3" (rejected) re-enables it. The click handler below takes
                    // no action for status 4.
                    case "4":
                        btn_three.setVisibility(View.VISIBLE);
                        btn_three.setEnabled(false);
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                        switch (refund) {
                            case "1":
                                btn_three.setText("已申请");
                                break;
                            case "2":
                                btn_three.setText("退款中");
                                break;
                            case "3":
                                btn_three.setEnabled(true);
                                btn_three.setText("被拒绝");
                                break;
                        }
                        break;
                    // Statuses 5, 6 and 7 share the same grey delete button, which calls
                    // DaiPing.del.
                    case "5":
                        btn_three.setVisibility(View.VISIBLE);
                        btn_three.setText("删除订单");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;
                    case "6":
                        btn_three.setVisibility(View.VISIBLE);
                        btn_three.setText("删除订单");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;
                    case "7":
                        btn_three.setVisibility(View.VISIBLE);
                        btn_three.setText("删除订单");
                        btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                        btn_three.setTextColor(ContextCompat.getColor(context, R.color.black));
                        break;
                }
                break;
            // Tabs 1 to 4 ignore status and show the same button sets as statuses 0 to 3 in the
            // all-orders tab.
            case 1:
                btn_two.setVisibility(View.VISIBLE);
                btn_three.setVisibility(View.VISIBLE);
                btn_two.setText("取消订单");
                btn_three.setText("立即支付");
                btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                btn_two.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                btn_two.setTextColor(ContextCompat.getColor(context, R.color.black));
                break;
            case 2:
                btn_three.setVisibility(View.VISIBLE);
                btn_three.setText("申请退款");
                btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                break;
            case 3:
                btn_two.setVisibility(View.VISIBLE);
                btn_three.setVisibility(View.VISIBLE);
                btn_two.setText("查看物流");
                btn_three.setText("确认收货");
                btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                btn_two.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                btn_two.setTextColor(ContextCompat.getColor(context, R.color.black));
                break;
            case 4:
                btn_two.setVisibility(View.VISIBLE);
                btn_three.setVisibility(View.VISIBLE);
                btn_two.setText("查看物流");
                btn_three.setText("立即评价");
                btn_three.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_red));
                btn_three.setTextColor(ContextCompat.getColor(context, R.color.red));
                btn_two.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_btn_hui_black));
                btn_two.setTextColor(ContextCompat.getColor(context, R.color.black));
                break;
        }
        // btn_one acts only in the all-orders tab, where it deletes through DaiPing whatever the
        // status; the labelling above shows it only for status 3.
        btn_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0,全部，1待付款，2待发货，3待收货，4，待评价
                switch (type) {
                    case 0:
                        daiPing.del(orderNumber, position);
                        break;
                }
            }
        });
        // Each branch calls the callback matching the label set above for the same type and
        // status. Branches with no label (status 1 and 4, tab 2) do nothing. Statuses 5 to 7
        // delete here too, matching btn_three.
        btn_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0,全部，1待付款，2待发货，3待收货，4，待评价
                switch (type) {
                    case 0:
                        //0待付款,1待发货,2待收货,3待评价，4退款中,5退款完成，6交易成功,7交易关闭
                        switch (status) {
                            case "0":
                                daiFu.exit(orderNumber, position);
                                break;
                            case "1":

                                break;
                            case "2":
                                daiShou.wuLiu(orderNumber, position);
                                break;
                            case "3":
                                daiPing.wuLiu(orderNumber, position);
                                break;
                            case "4":

                                break;
                            case "5":
                                daiPing.del(orderNumber, position);
                                break;
                            case "6":
                                daiPing.del(orderNumber, position);
                                break;
                            case "7":
                                daiPing.del(orderNumber, position);
                                break;
                        }
                        break;
                    case 1:
                        daiFu.exit(orderNumber, position);
                        break;
                    case 2:
                        break;
                    case 3:
                        daiShou.wuLiu(orderNumber, position);
                        break;
                    case 4:
                        daiPing.wuLiu(orderNumber, position);
                        break;
                }
            }
        });
        // btn_three carries the main action. Status 0 passes coupon as the amount to pay, and
        // status 3 passes size, the order's line-item count, to the review callback.
        btn_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //0,全部，1待付款，2待发货，3待收货，4，待评价
                switch (type) {
                    case 0:
                        //0待付款,1待发货,2待收货,3待评价，4退款中,5退款完成，6交易成功,7交易关闭
                        switch (status) {
                            case "0":
                                daiFu.zhiFu(orderNumber, position, coupon);
                                break;
                            case "1":
                                daiFa.Tui(orderNumber, position);
                                break;
                            case "2":
                                daiShou.ok(orderNumber, position);
                                break;
                            case "3":
                                daiPing.ping(orderNumber, position, size);
                                break;
                            case "4":

                                break;
                            case "5":
                                daiPing.del(orderNumber, position);
                                break;
                            case "6":
                                daiPing.del(orderNumber, position);
                                break;
                            case "7":
                                daiPing.del(orderNumber, position);
                                break;

                        }
                        break;
                    case 1:
                        daiFu.zhiFu(orderNumber, position, coupon);
                        break;
                    case 2:
                        daiFa.Tui(orderNumber, position);
                        break;
                    case 3:
                        daiShou.ok(orderNumber, position);
                        break;
                    case 4:
                        daiPing.ping(orderNumber, position, size);
                        break;
                }
            }
        });
    }

    /**
     * Payment actions: exit is wired to the cancel button, and zhiFu to the pay button with the
     * order total as price.
     */
    public interface DaiFu {
        void exit(String orderNumber, int position);

        void zhiFu(String orderNumber, int position, String price);
    }

    /**
     * Refund request for an order awaiting shipment.
     */
    public interface DaiFa {
        void Tui(String orderNumber, int position);
    }

    /**
     * ok confirms receipt; wuLiu is the logistics button for orders awaiting receipt.
     */
    public interface DaiShou {
        void ok(String orderNumber, int position);

        void wuLiu(String orderNumber, int position);
    }

    /**
     * Review-stage actions; del also serves every delete button in the all-orders tab, whatever
     * the status.
     */
    public interface DaiPing {
        void wuLiu(String orderNumber, int position);

        void ping(String orderNumber, int position, int size);

        void del(String orderNumber, int position);
    }


    /**
     * Adapter for one order's line items, shown inside the order row's NoListview; each map
     * supplies img, good_name, properties, price, count and vip.
     */
    class DuoDing extends BaseAdapter {

        List<Map<String, String>> mapList;
        Activity activity;

        public DuoDing(List<Map<String, String>> list, Activity context) {
            mapList = list;
            this.activity = context;
        }

        @Override
        public int getCount() {
            return mapList.size();
        }

        @Override
        public Object getItem(int position) {
            return mapList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Like the outer adapter, it inflates a new row on each call; the holder is filled but
            // not stored as the tag, so the view lookups run every time.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_duo_ding, parent, false);
            HolderView vh = (HolderView) view.getTag();
            if (vh == null) {
                vh = new HolderView();
                vh.ll_ding_dan = (LinearLayout) view.findViewById(R.id.ll_ding_dan);
                vh.iv_tu = (YuanJiaoImageView) view.findViewById(R.id.iv_tu);
                vh.tv_name = (TextView) view.findViewById(R.id.tv_name);
                vh.tv_shu_xing = (TextView) view.findViewById(R.id.tv_shu_xing);
                vh.tv_jia = (TextView) view.findViewById(R.id.tv_jia);
                vh.tv_num = (TextView) view.findViewById(R.id.tv_num);
                vh.tv_vip = (TextView) view.findViewById(R.id.tv_vip);
            }
            // The image path from the map is appended to a fixed base address, and loadingerr is
            // shown if Picasso fails to load it.
            Picasso.with(activity).load("http://www.shop.example/app" + mapList.get(position).get("img")).error(R.drawable.loadingerr).into(vh.iv_tu);
            vh.tv_name.setText(mapList.get(position).get("good_name"));
            vh.tv_shu_xing.setText(mapList.get(position).get("properties"));
            // The list price is struck through. The span runs from 0 to the price length plus one
            // to cover the leading ￥; e.g. price "12.50" gives "￥12.50" with the span over all 6
            // characters.
            SpannableString ss = new SpannableString("￥" + mapList.get(position).get("price"));
            StrikethroughSpan span = new StrikethroughSpan();
            ss.setSpan(span, 0, mapList.get(position).get("price").length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.tv_jia.setText(ss);
            vh.tv_num.setText("x" + mapList.get(position).get("count"));
            // VIP price is shown without strikethrough, beside the struck-through list price.
            vh.tv_vip.setText("VIP:￥" + mapList.get(position).get("vip"));
            return view;
        }

        class HolderView {
            LinearLayout ll_ding_dan;
            YuanJiaoImageView iv_tu;
            TextView tv_name, tv_shu_xing, tv_jia, tv_num, tv_vip;
        }

    }

    private class ViewHolder {
        TextView tv_bian_hao, tv_zhuang_tai, tv_zong;
        NoListview nlv_show;
        TextView btn_three, btn_two, btn_one;
    }


}
