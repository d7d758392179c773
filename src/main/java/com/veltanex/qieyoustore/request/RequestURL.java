/*
 * Holds the store app's server base addresses and the full endpoint URLs built from them, shared
 * through a lazily created single instance. Three root fields (API, image, web) start on the
 * release hosts. Every URL_* field is built once, when the instance is constructed, by appending a
 * relative path to ROOT_URL. Instance fields initialise in declaration order, so the roots must
 * stay declared above the URL_* fields that read them. Callers read the public fields directly, as
 * in RequestURL.getInstance().URL_FORGOT_AUTH_CODE.
 */
package com.veltanex.qieyoustore.request;

/**
 * 访问网络地址
 */
public class RequestURL {

	/**
	 * Instance handed out by getInstance; null until its first call.
	 */
	private static RequestURL mRequestURL;

	/**
	 * Builds the instance on the first call and returns that same object on every later call, so
	 * all its URL strings are fixed at that moment.
	 */
	public static RequestURL getInstance() {
		if (mRequestURL == null) {
			mRequestURL = new RequestURL();
		}
		return mRequestURL;
	}

	/**
	 * Public, so code can also create separate instances; each one concatenates its own copy of
	 * every URL_* string from the release roots.
	 */
	public RequestURL() {
	}

	/**
	 * Switches the three roots together: 0 selects the development hosts, 1 the release hosts, and
	 * any other value leaves all three unchanged. It reassigns only ROOT_URL, IMG_ROOT_URL and
	 * WEB_ROOT_URL. The URL_* fields already hold strings concatenated at construction, so they
	 * keep whatever root was current then.
	 */
	private void initUrl(int type) {
		if (type == 0) {
			// API, image and web roots are set in one branch so that all three always point at the
			// same environment.
			ROOT_URL = ROOT_URL_MOBILE_DEV;
			IMG_ROOT_URL = IMG_ROOT_URL_DEV;
			WEB_ROOT_URL = ROOT_URL_WEB_DEV;
		} else if(1==type){
			// Same three assignments as the development branch, taking the release constants
			// instead.
			ROOT_URL = ROOT_URL_MOBILE_REAL;
			IMG_ROOT_URL = IMG_ROOT_URL_REAL;
			WEB_ROOT_URL = ROOT_URL_WEB_REAL;
		}
	}

	/**
	 * Development hosts. Each root ends in a slash because the endpoint paths below have no
	 * leading slash, so plain concatenation yields a well-formed URL.
	 */
	public final String ROOT_URL_MOBILE_DEV = "https://apidev.store-demo.example/";
	public final String ROOT_URL_WEB_DEV = "https://m.dev.store-demo.example/";
	public final String IMG_ROOT_URL_DEV = "https://static.dev.store-demo.example/";

	/**
	 * Release hosts; these are also the starting values of the mutable roots below.
	 */
	public final String ROOT_URL_MOBILE_REAL = "https://api.store-demo.example/";
	public final String ROOT_URL_WEB_REAL = "https://m.store-demo.example/";
	public final String IMG_ROOT_URL_REAL = "https://static.store-demo.example/";

	public String ROOT_URL = ROOT_URL_MOBILE_REAL;
	/**
	 * Image root; no URL_* field in this class is built from it.
	 */
	public String IMG_ROOT_URL = IMG_ROOT_URL_REAL;
	/**
	 * Root for web pages; like the image root, no URL_* field in this class is built from it.
	 */
	public String WEB_ROOT_URL = ROOT_URL_WEB_REAL;

	/****************************** 首页模块 ******************************/
	/**
	 * 首页
	 */
	public String URL_HOME_PAGE = ROOT_URL + "homepage";
	/******************************* 登录模块 *******************************/
	/**
	 * 登录
	 */
	public String URL_LOGIN = ROOT_URL + "login/userLogin";
	/**
	 * 注销
	 */
	public String URL_LOGOUT = ROOT_URL + "login/logout";
	/**
	 * 修改密码
	 */
	public String URL_CHANGE_PWD = ROOT_URL + "login/changePwd";
	/**
	 * 获取注册验证码
	 */
	public String URL_GET_AUTH_CODE = ROOT_URL + "login/userRegSms";
	/**
	 * 忘记密码验证码
	 */
	public String URL_FORGOT_AUTH_CODE = ROOT_URL + "login/forgotPassSMS";
	/**
	 * 忘记密码提交 重置密码
	 */
	public String URL_FORGET_PASSWORD = ROOT_URL + "login/forgetPwd";
	/**
	 * 注册
	 */
	public String URL_REGISTER = ROOT_URL + "login/userregpost";

	/******************************* 我的模块 *******************************/
	/**
	 * 我的金融
	 */
	public String URL_MY_FINANCE = ROOT_URL + "home/finance";
	/**
	 * 我的交易流水
	 */
	public String URL_MY_TRANFLOW = ROOT_URL + "home/tranflow";
	/**
	 * 我的收藏
	 */
	public String URL_MY_COLLECT = ROOT_URL + "home/shoucang";
	/**
	 * 我的优惠券
	 */
	public String URL_MY_COUPON = ROOT_URL + "home/quan";
	/**
	 * 我的积分
	 */
	public String URL_MY_INTEGRAL = ROOT_URL + "home/point";
	/**
	 * 积分列表
	 */
	public String URL_MY_INTEGRAL_LIST = ROOT_URL + "home/pointlist";
	/**
	 * 领取优惠券
	 */
	public String URL_GET_COUPON = ROOT_URL + "home/getCoupons";
	/**
	 * 我的地址
	 */
	public String URL_MY_ADDRESS = ROOT_URL + "home/address";
	/**
	 * 实名认证
	 */
	public String URL_MY_ID_CARD = ROOT_URL + "home/identify";
	/**
	 * 修改会员信息
	 */
	public String URL_MODIFY_USER_DATA = ROOT_URL + "home/modifyUserData";
	/**
	 * 我的账户信息
	 */
	public String URL_MY_INFO = ROOT_URL + "home/userinfo";
	/**
	 * 我的账户信息编辑
	 */
	public String URL_MY_INFO_EDIT = ROOT_URL + "home/editUserinfo";
	/**
	 * 我的订单
	 */
	public String URL_MY_ORDERS = ROOT_URL + "home/orderlist";
	/**
	 * 我的订单详情
	 */
	public String URL_MY_ORDERS_DETAIL = ROOT_URL + "home/order/view";
	/**
	 * 获取地区列表
	 */
	public String URL_GET_LOCAL = ROOT_URL + "home/getLocallist";
	/**
	 * 投诉建议
	 */
	public String URL_USER_FEEDBACK = ROOT_URL + "home/userFeedback";

	/******************************* 订单模块 *******************************/
	/**
	 * 结算提交
	 */
	public String URL_ORDER_SUBMIT = ROOT_URL + "order/submit";
	/**
	 * 付款提交
	 */
	public String URL_ORDER_AFFIRM = ROOT_URL + "order/confirmPayment";
	/**
	 * 订单提交获取收货地址列表数据
	 */
	public String URL_ORDER_GET_SHIPPING_ADDRESS = ROOT_URL + "order/confirm";
	/**
	 * 订单详情
	 */
	public String URL_ORDER_DETAIL = ROOT_URL + "order/view";
	/**
	 * 订单详情支付方式列表
	 */
	public String URL_ORDER_GET_PAYMENT = ROOT_URL + "order/payment";
	/**
	 * 取消订单
	 */
	public String URL_ORDER_CANCEL = ROOT_URL + "order/cancel";
	/**
	 * 评论订单
	 */
	public String URL_ORDER_COMMENT = ROOT_URL + "order/commentPost";
	/**************************** 我要住模块 *******************************/
	/*
	 * 我要住的专题列表
	 */
	public String URL_SPECIAL_LIST = ROOT_URL + "special/get";
	/*
	 * 专题筛选条件
	 */
	public String URL_SPECIAL_OPTION = ROOT_URL + "special/option";
	/*
	 * 选择城市专题列表
	 */
	public String URL_SPECIAL_CITY = ROOT_URL + "special/city";
	/*
	 * 喜欢客栈
	 */
	public String URL_INN_LIKE = ROOT_URL + "special/innlike";
	/*
	 * 客栈详情
	 */
	public String URL_INN_DETAIL = ROOT_URL + "special/inn";
	/**************************** 圈子模块 *******************************/
	/*
	 * 获取团队列表
	 */
	public String URL_GROUP = ROOT_URL + "group/get";
	/*
	 * 团队申请
	 */
	public String URL_GROUP_JOIN = ROOT_URL + "group/groupJoin";
	/*
	 * 团队详情
	 */
	public String URL_GROUP_DETAIL = ROOT_URL + "group/detail";
	/*
	 * 团队帖子
	 */
	public String URL_GROUP_POST_INFO = ROOT_URL + "group/groupForum";
	/*
	 * 团队信息
	 */
	public String URL_GROUP_INFO = ROOT_URL + "group/groupdata";
	/*
	 * 搜索团队
	 */
	public String URL_GROUP_SEARCH = ROOT_URL + "group/searchKeyWord";
	/*
	 * 获取团队设置
	 */
	public String URL_GROUP_GET_SETTINGS = ROOT_URL + "group/groupseting";
	/*
	 * 团队设置提交
	 */
	public String URL_GROUP_SETTINGS_SUBMIT = ROOT_URL + "group/groupSet";
	/*
	 * 创建团队提交
	 */
	public String URL_GROUP_CREATE_SUBIMT = ROOT_URL + "group/groupCreate";
	/*
	 * 获取团队用户列表
	 */
	public String URL_GROUP_GET_MEMBER = ROOT_URL + "group/getMember";
	/*
	 * 圈子成员管理
	 */
	public String URL_GROUP_MEMBER_MANAGER = ROOT_URL + "group/modifyMember";
	/*
	 * 圈子管理
	 */
	public String URL_GROUP_FORUM_MANAGE = ROOT_URL + "group/forumManage";
	/*
	 * 管理员团队列表
	 */
	public String URL_GROUP_ADMIN = ROOT_URL + "group/groupadmin";
	/**************************** 会员模块 *******************************/
	/*
	 * 会员我的团队
	 */
	public String URL_USER_MY_GROUP = ROOT_URL + "user/group";
	/*
	 * 会员我的帖子
	 */
	public String URL_USER_MY_FORUM = ROOT_URL + "user/getMyForum";
	/*
	 * 会员荐人列表
	 */
	public String URL_USER_MY_JR = ROOT_URL + "user/jianren";
	/*
	 * 会员问答列表
	 */
	public String URL_USER_MY_WD = ROOT_URL + "user/wenda";
	/*
	 * 会员游记列表
	 */
	public String URL_USER_MY_YJ = ROOT_URL + "user/tour";
	/*
	 * 其他用户名片
	 */
	public String URL_USER_OTHER_PEPLE_CARD = ROOT_URL + "user/card";
	/*
	 * 其他用户帖子
	 */
	public String URL_USER_OTHER_PEPLE_FORUM = ROOT_URL + "user/getUserForum";
	/*
	 * 删除帖子
	 */
	public String URL_USER_DEL_FORUM = ROOT_URL + "user/delMyForum";
	/*
	 * 个人消息
	 */
	public String URL_USER_MY_MSG = ROOT_URL + "user/getMessage";
	/*
	 * 删除消息
	 */
	public String URL_USER_MY_MSG_DELETE = ROOT_URL + "user/delMessage";
	/*
	 * 是否有新消息
	 */
	public String URL_USER_HAS_MSG = ROOT_URL + "user/isHasMsg";
	/**************************** 帖子模块 *******************************/
	/*
	 * 发帖
	 */
	public String URL_FORUM_PUBLISH = ROOT_URL + "forum/postForum";
	/*
	 * 帖子详情获取
	 */
	public String URL_FORUM_DETAIL = ROOT_URL + "forum/detail";
	/*
	 * 帖子回复获取
	 */
	public String URL_FORUM_GET_REPLY = ROOT_URL + "forum/getForumPost";
	/*
	 * 帖子的回复回复
	 */
	public String URL_FORUM_RE_REPLY_LIST = ROOT_URL + "forum/getPostReply";
	
	/*
	 * 收藏帖子
	 */
	public String URL_FORUM_FAV = ROOT_URL + "forum/favForum";
	/*
	 * 收藏回复
	 */
	public String URL_POST_FAV = ROOT_URL + "forum/favPost";
	/*
	 * 帖子回复
	 */
	public String URL_FORUM_REPLY = ROOT_URL + "forum/forumReply";
	/*
	 * 帖子的回复回复
	 */
	public String URL_FORUM_RE_REPLAY = ROOT_URL + "forum/forumReReply";
	/*
	 * 帖子点赞
	 */
	public String URL_FORUM_GIVEN_POINT = ROOT_URL + "forum/givenPoint";
	/*
	 * 分享统计
	 */
	public String URL_FORUM_SHARED = ROOT_URL + "forum/shareClick";
	/**************************** 商品模块 *******************************/
	/*
	 * 商品详情
	 */
	public String URL_PRODUCT_DETAIL = ROOT_URL + "item/index";
	/*
	 * 喜欢商品
	 */
	public String URL_PRODUCT_LIKE = ROOT_URL + "item/itemlike";
	/*
	 * 取得评论列表
	 */
	public String URL_PRODUCT_COMMENT_LIST = ROOT_URL + "item/commentlist";
	/*
	 * 提交评论
	 */
	public String URL_PRODUCT_COMMENT = ROOT_URL + "item/comment";
	/*
	 * 取得评论的回复列表
	 */
	public String URL_PRODUCT_COMMENT_REPLY_LIST = ROOT_URL + "item/commentreplylist";
	/*
	 * 评论点赞
	 */
	public String URL_PRODUCT_COMMENT_LIKE = ROOT_URL + "item/commentlike";
	/*
	 * 评论回复
	 */
	public String URL_PRODUCT_COMMENT_REPLY = ROOT_URL + "item/commentReply";
	
}
