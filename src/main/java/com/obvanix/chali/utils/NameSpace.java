/*
 * Holds the server endpoint URLs as constants, each built by appending an API path to the base IP,
 * so the host is changed in one place. Constants ending in a query key such as ?goodsId= or ?gid=
 * are prefixes that callers complete by appending the value, while the others take their
 * parameters in the POST body, as the request code here does with addBodyParameter.
 */
package com.obvanix.chali.utils;

/**
 * 网络地址存放类
 */

public class NameSpace {
    /**
     * Base of every URL below; it already includes a path segment, so each endpoint is the host,
     * this segment and then its own path.
     */
    public static final String IP="https://www.teashop.example/peacemind";
    public static final String VALIDATA=IP+"/apiuser/validata";
    public static final String LOGIN=IP+"/apiuser/login";
    public static final String REGIST=IP+"/apiuser/regist";
    public static final String GET_TIME=IP+"/apihome/getTime";
    public static final String ALL_DATA=IP+"/apihome/allData";
    public static final String SSR=IP+"/apigoods/ssr";
    public static final String  GOOD_GOODS=IP+"/apigoods/goodGoods";
    //智能搜索
    public static final String SEARCH=IP+"/apigoods/search";
    //获取限时抢购列表
    public static final String GET_BANIC_BUY=IP+"/apihome/getBanicBuy";
    public static final String GET_ALL_NEW_GOOD=IP+"/apihome/getAllNewGood";
    public static final String GET_ALL_HOT_GOOD=IP+"/apihome/getAllHotGood";
    public static final String GET_ALL_CHEAP=IP+"/apihome/getAllCheap";
    //分享
    public static final String SHARE=IP+"/apishare/share?goodsId=";
    //商品分类
    public static final String CATEGORY_LIST=IP+"/apiindex/categoryList";
    //根据分类查找商品
    public static final String GOODSBY_CATEID=IP+"/apiindex/goodsByCateId";
    public static final String LIKE=IP+"/apigoods/like";
    //商品详情
    public static final String GID=IP+"/apigoods/goodDetail?gid=";
    //加入购物车
    public static final String ADD_SHOP_CAR=IP+"/apigoods/addShopCar";
    //删除购物车
    public static final String DELETE_SHOPCAR=IP+"/apigoods/deleteShopcar";
    //更改购物车数量
    public static final String SHOPCAR_NUMBER_CHANGE=IP+"/apiorder/shopcarNumberChange";
    //购物车列表
    public static final String SHOPCAR_LIST=IP+"/apigoods/shopcarList";
    //立即购买
    public static final String AT_ONCE_BUY=IP+"/apiorder/atOnceBuy";
    //根据商品id获取商品评论
    public static final String GOOD_COMMENT=IP+"/apigoods/goodComment?goodsId=";
    //根据商品id获取商品描述
    public static final String GOODS_DESC=IP+"/apigoods/goodsDesc?goodsId=";
    //根据商品id获取商品参数
    public static final String GOODS_PARAMETER=IP+"/apigoods/goodsParameter?goodsId=";
    //获取地址列表
    public static final String ADDR_LIST=IP+"/apiaddr/addrList";
    //添加地址
    public static final String ADD_ADDR=IP+"/apiaddr/addAddr";
    //删除地址
    public static final String DELETE_ADDR=IP+"/apiaddr/deleteAddr";
    //修改地址
    public static final String MODIFY_ADDR=IP+"/apiaddr/modifyAddr";
    //获取商品属性
    public static final String PROPERTIES_LIST=IP+"/apigoods/propertiesList";
    //根据商品属性名获取商品属性
    public static final String GOODS_PROPERTIES_BYNAME=IP+"/apigoods/goodsPropertiesByName";
    //从购物车购买商品生成订单
    public static final String MAKE_ORDER_BYCAR=IP+"/apiorder/createOrder";
    //余额支付发送判断消息
    public static final String PAY_MONEY=IP+"/apiorder/payMoney";
    //余额支付确认支付
    public static final String CONFIRM=IP+"/apiorder/confirm";
    //生成新订单
    public static final String BEFOR_GENERATE_ORDER=IP+"/apiorder/newOrder";
    /**
     * Another prefix taking a goods id appended after goodsId=.
     */
    public static final String GET_LARGESS=IP+"/apigoods/getlargess?goodsId=";
    //阿里支付
    public static final String ALI_RECHARGE=IP+"/ali/change";
    //阿里购买
    public static final String BUY_SHOPPING=IP+"/ali/buyShopping";
    //查询余额
    public static final String USER_MONEY=IP+"/apiuser/userMoney";
    //积分
    public static final String USER_INTEGRAL=IP+"/apiuser/userIntegral";
    //获取优惠券
    public static final String KUPONKI=IP+"/apiku/kuponki";
    //用户优惠券
    public static final String USER_KUPONKI=IP+"/apiku/userKuponki";
    //用户充值
    public static final String RECHARGE=IP+"/apiuser/recharge";
    //订单详情
    public static final String ORDER_DETAIL=IP+"/apiorder/orderDetail";
    public static final String GET_KUPONKI=IP+"/apiku/getKuponki";
    //修改昵称
    public static final String MODIFY_NICKNAME=IP+"/apiuser/modifyNickName";
    //修改密码
    public static final String CHANGE_PASSWORD=IP+"/apiuser/changePassword";
    //找回密码
    public static final String RETRIEVE_PASSWORD=IP+"/apiuser/retrievePassword";
    //修改手机号
    public static final String MODIFY_PHONE=IP+"/apiuser/modifyPhone";
    //检查手机是否被使用
    public static final String CHECK_PHONE=IP+"/apiuser/checkPhone";
    //修改头像
    public static final String MODIFY_HEADIMG=IP+"/apiuser/modifyHeadImg";
    public static final String AFTER_LOGIN_GG=IP+"/apigoods/afterLoginGG";
    //修改个人性别
    public static final String MODIF_YSEX=IP+"/apiuser/modifySex";
    //获取所有文章
    public static final String ALL_ART=IP+"/apiart/allArt";
    /**
     * A prefix completed by appending the value for artid.
     */
    public static final String GET_ART=IP+"/apiart/getArt?artid=";
    public static final String PANIC_BUY=IP+"/apiorder/panicBuy";
    //查询我的等级
    public static final String MY_LEVEL=IP+"/apiuser/myLevel";
    public static final String MY_ASSESS=IP+"/apiuser/myAssess";
    //商品标签
    public static final String GET_LABEL=IP+"/apigoods/getLabel?goodId=";
    //修改默认地址
    public static final String MODIFY_DEFAU=IP+"/apiaddr/modifyDefau";
    //获取消息
    public static final String GET_MSG=IP+"/apimsg/getMsg";
    //获取消息详情
    public static final String MESSAGE_DETAIL=IP+"/apimsg/getMessageDetails?msgid=";
    //取消订单
    public static final String CANCEL_ORDER=IP+"/apiorder/cancelOrder";
    //获取全部订单
    public static final String ALL_ORDER=IP+"/apiorder/allOrder";
    //评论订单
    public static final String COMMENT_ORDER=IP+"/apiorder/commentOrder";
    //退款退货
    public static final String RE_FUND=IP+"/apiorder/refund";
    //修改支付密码
    public static final String CHANGEPAY_PASSWORD=IP+"/apiuser/changePayPassword";
    //查询某一订单
    public static final String SHOW_SOME_ORDER=IP+"/apiorder/showSomeOrder";
    //查询余额及是否设置支付密码
    public static final String HAVEPAY_PASSWORD=IP+"/apiuser/havePayPassword";
    //初始化支付密码
    public static final String INIT_PAY_PASSWORD=IP+"/apiuser/initPayPassword";
    public static final String USER_REFUND=IP+"/apiorder/userRefund";
    /**
     * A prefix taking a goods id appended after goodsId=.
     */
    public static final String BALANCE_BACK=IP+"/apigoods/balanceBack?goodsId=";
    public static final String AT_ONCE_BALANCE=IP+"/apiorder/atOnceBalance";
    public static final String REMOVE_ORDER=IP+"/apiorder/removeOrder";
    //查看物流
    public static final String EXPRESSINFO=IP+"/apiorder/expressInfo?orderNumber=";
    public static final String GET_FULL=IP+"/apigoods/getFull";
    //商品详情
    public static final String GOODS_DATAILS=IP+"/apigoods/goodsDatails";
}
