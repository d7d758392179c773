// Stand-in for the app's backend: cities, products, inns, reviews, favourites and orders.
package server;

import static server.State.m;
import static server.State.n;
import static server.State.s;
import static server.State.set;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Backend.Api;
import server.Backend.Req;

final class Shop {

	private final Backend b;
	private final State st;

	Shop(Backend b) {
		this.b = b;
		this.st = b.st;
	}

	void routes(Map<String, Api> r) {
		r.put("special/city", this::cities);
		r.put("special/option", this::option);
		r.put("special/get", this::list);
		r.put("special/inn", this::inn);
		r.put("special/innlike", this::innlike);
		r.put("item/index", this::product);
		r.put("item/itemlike", this::itemlike);
		r.put("item/commentlist", this::commentlist);
		r.put("item/comment", this::comment);
		r.put("item/commentreplylist", this::replylist);
		r.put("item/commentReply", this::commentReply);
		r.put("item/commentlike", this::commentlike);
		r.put("home/shoucang", this::shoucang);
		r.put("home/orderlist", this::orderlist);
		r.put("order/confirm", this::confirm);
		r.put("order/submit", this::submit);
		r.put("order/payment", this::payment);
		r.put("order/confirmPayment", this::confirmPayment);
		r.put("order/view", this::view);
		r.put("order/cancel", this::cancel);
		r.put("order/commentPost", this::commentPost);
	}

	// ------------------------------------------------------------------ lookups and shapes

	private Map<String, Object> product(String id) {
		Map<String, Object> p = State.byId(st.products, "product_id", id);
		if (p == null) {
			throw Backend.fail("商品不存在");
		}
		return p;
	}

	private Map<String, Object> innOf(String id) {
		Map<String, Object> i = State.byId(st.inns, "inn_id", id);
		if (i == null) {
			throw Backend.fail("商家不存在");
		}
		return i;
	}

	private List<Map<String, Object>> commentsOf(String productId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : st.comments) {
			if (s(c, "product_id").equals(productId)) {
				out.add(c);
			}
		}
		out.sort(Comparator.comparingInt((Map<String, Object> c) -> n(c.get("comment_id"))).reversed());
		return out;
	}

	private String score(String productId) {
		List<Map<String, Object>> list = commentsOf(productId);
		if (list.isEmpty()) {
			return "0";
		}
		double sum = 0;
		for (Map<String, Object> c : list) {
			sum += State.d(c.get("points"));
		}
		return String.format("%.1f", sum / list.size());
	}

	/** SpecialListBean.ItemBean: score, quantity and bought_count are numeric strings. */
	Map<String, Object> item(Map<String, Object> p) {
		Map<String, Object> i = State.byId(st.inns, "inn_id", s(p, "inn_id"));
		return m("product_id", s(p, "product_id"), "product_name", s(p, "product_name"), "category_id", s(p, "category_id"),
				"category", s(p, "category"), "quantity", s(p, "quantity"), "state", s(p, "state"), "thumb", s(p, "thumb"),
				"bought_count", s(p, "bought_count"), "old_price", s(p, "old_price"), "price", s(p, "price"),
				"score", score(s(p, "product_id")), "lat", s(i, "lat"), "lon", s(i, "lon"),
				"comments", String.valueOf(commentsOf(s(p, "product_id")).size()), "bdgps", s(i, "bdgps"),
				"content", s(p, "content"));
	}

	private Map<String, Object> innRow(Map<String, Object> i) {
		return m("id", s(i, "inn_id"), "local_id", s(i, "local_id"), "inn_name", s(i, "inn_name"), "inn_id", s(i, "inn_id"),
				"inn_head", s(i, "inn_head"), "inn_summary", s(i, "inn_summary"), "features", s(i, "features"),
				"inn_address", s(i, "inn_address"), "inner_telephone", s(i, "inner_telephone"),
				"inner_moblie_number", s(i, "inner_moblie_number"), "dest_id", s(i, "dest_id"), "bdgps", s(i, "bdgps"),
				"lat", s(i, "lat"), "lon", s(i, "lon"), "create_time", s(i, "create_time"));
	}

	/** The full product of item/index and order/confirm. */
	private Map<String, Object> detail(Map<String, Object> p, String viewer) {
		String pid = s(p, "product_id");
		Map<String, Object> i = State.byId(st.inns, "inn_id", s(p, "inn_id"));
		int[] stars = new int[6];
		int pics = 0;
		for (Map<String, Object> c : commentsOf(pid)) {
			stars[Math.max(1, Math.min(5, n(c.get("points"))))]++;
			pics += s(c, "picture").isEmpty() ? 0 : 1;
		}
		List<Map<String, Object>> tuan = new ArrayList<>();
		for (Map<String, Object> o : st.products) {
			if (s(o, "inn_id").equals(s(p, "inn_id")) && !s(o, "product_id").equals(pid)) {
				tuan.add(m("old_price", s(o, "old_price"), "price", s(o, "price"), "product_id", s(o, "product_id"),
						"product_name", s(o, "product_name"), "thumb", s(o, "thumb")));
			}
		}
		Map<String, Object> local = State.byId(st.locals, "local_id", s(p, "local_id"));
		Map<String, Object> d = new LinkedHashMap<>();
		for (String k : new String[] {"agent", "booking_info", "bought_count", "category", "category_id", "content",
				"create_time", "dest_id", "detail_images", "facility", "gallery", "hit", "inn_id", "is_express",
				"is_veltanex", "is_tuan", "local_id", "note", "old_price", "price", "product_id", "product_images",
				"product_name", "purchase_price", "quantity", "sale_license", "state", "thumb", "tuan_end_time", "update_time"}) {
			d.put(k, s(p, k));
		}
		d.putAll(m("bdgps", s(i, "bdgps"), "lat", s(i, "lat"), "lon", s(i, "lon"), "inn_address", s(i, "inn_address"),
				"inn_head", s(i, "inn_head"), "inn_name", s(i, "inn_name"), "inn_summary", s(i, "inn_summary"),
				"inner_moblie_number", s(i, "inner_moblie_number"), "inner_telephone", s(i, "inner_telephone"),
				"local", s(local, "local_name"), "comments", String.valueOf(commentsOf(pid).size()), "score", score(pid),
				"is_fav", set(p, "_fav").contains(viewer) ? "1" : "0", "product_fav", String.valueOf(set(p, "_fav").size()),
				"comment_score", m("five", String.valueOf(stars[5]), "four", String.valueOf(stars[4]),
						"three", String.valueOf(stars[3]), "two", String.valueOf(stars[2]), "one", String.valueOf(stars[1]),
						"picture", String.valueOf(pics), "product_id", pid),
				"tuan", tuan));
		return d;
	}

	// ------------------------------------------------------------------ shop tab and search

	private Object cities(Req r) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : st.cities) {
			out.add(new LinkedHashMap<>(c));
		}
		return out;
	}

	/** city may arrive as "<id>?token=…"; the query parser already split it off. */
	private Object option(Req r) {
		String city = r.p("city");
		List<Map<String, Object>> catList = new ArrayList<>(), catTitle = new ArrayList<>();
		for (Map<String, Object> c : st.categories) {
			if ("0".equals(s(c, "category"))) {
				catTitle.add(m("id", s(c, "category_id"), "name", s(c, "name")));
			} else {
				catList.add(m("category_id", s(c, "category_id"), "name", s(c, "name"), "category", s(c, "category")));
			}
		}
		List<Map<String, Object>> locList = new ArrayList<>(), locTitle = new ArrayList<>();
		for (Map<String, Object> d : st.dests) {
			if (city.isEmpty() || s(d, "city").equals(city)) {
				locTitle.add(m("dest_id", s(d, "dest_id"), "dest_name", s(d, "dest_name")));
				for (Map<String, Object> l : st.locals) {
					if (s(l, "dest_id").equals(s(d, "dest_id"))) {
						locList.add(m("local_id", s(l, "local_id"), "local_name", s(l, "local_name"), "dest_id", s(l, "dest_id")));
					}
				}
			}
		}
		return m("category", m("list", catList, "title", catTitle), "local", m("list", locList, "title", locTitle));
	}

	/**
	 * Products (or inns with type=inn) newest first. Filters, each optional: keyword, isToday ("1" =
	 * put on sale today), city, category (top id), category_id, dest_id, local_id; page/perpage.
	 */
	private Object list(Req r) {
		String k = r.p("keyword").toLowerCase();
		if ("inn".equals(r.p("type"))) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> i : st.inns) {
				if ((s(i, "inn_name") + " " + s(i, "inn_summary") + " " + s(i, "inn_address") + " " + s(i, "features"))
						.toLowerCase().contains(k) && (r.p("city").isEmpty() || s(i, "city_id").equals(r.p("city")))) {
					out.add(innRow(i));
				}
			}
			return State.page(out, r);
		}
		long today = State.todayStart();
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> p : st.products) {
			Map<String, Object> i = State.byId(st.inns, "inn_id", s(p, "inn_id"));
			boolean ok = (s(p, "product_name") + " " + s(p, "content") + " " + s(i, "inn_name") + " " + s(i, "inn_address"))
					.toLowerCase().contains(k);
			ok &= !"1".equals(r.p("isToday")) || n(p.get("create_time")) >= today;
			ok &= match(r, "city", p, "city") && match(r, "category", p, "category") && match(r, "category_id", p, "category_id")
					&& match(r, "dest_id", p, "dest_id") && match(r, "local_id", p, "local_id");
			if (ok) {
				all.add(p);
			}
		}
		all.sort(Comparator.comparingLong((Map<String, Object> p) -> n(p.get("create_time"))).reversed());
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> p : State.page(all, r)) {
			out.add(item(p));
		}
		return out;
	}

	private static boolean match(Req r, String param, Map<String, Object> p, String key) {
		String v = r.p(param);
		return v.isEmpty() || "0".equals(v) || v.equals(s(p, key));
	}

	private Object inn(Req r) {
		Map<String, Object> i = innOf(r.p("sid"));
		Map<String, Object> inn = innRow(i);
		inn.remove("id");
		inn.put("is_fav", set(i, "_fav").contains(r.viewer()) ? "1" : "0");
		List<Map<String, Object>> products = new ArrayList<>();
		for (Map<String, Object> p : st.products) {
			if (s(p, "inn_id").equals(s(i, "inn_id"))) {
				products.add(item(p));
			}
		}
		return m("inn", inn, "product", products);
	}

	private Object innlike(Req r) {
		String uid = r.uid();
		Map<String, Object> i = innOf(r.p("sid"));
		return like(set(i, "_fav"), uid, r.p("act"));
	}

	private Object like(java.util.Set<String> favs, String uid, String act) {
		if ("like".equals(act)) {
			if (!favs.add(uid)) {
				throw Backend.fail("您已经收藏过了");
			}
			return "收藏成功";
		}
		if ("unlike".equals(act)) {
			if (!favs.remove(uid)) {
				throw Backend.fail("您还没有收藏");
			}
			return "取消收藏成功";
		}
		throw Backend.fail("参数错误");
	}

	private Object shoucang(Req r) {
		String uid = r.uid();
		List<Map<String, Object>> out = new ArrayList<>();
		if ("inn".equals(r.p("type"))) {
			for (Map<String, Object> i : st.inns) {
				if (set(i, "_fav").contains(uid)) {
					out.add(innRow(i));
				}
			}
		} else {
			for (Map<String, Object> p : st.products) {
				if (set(p, "_fav").contains(uid)) {
					out.add(item(p));
				}
			}
		}
		return State.page(out, r);
	}

	// ------------------------------------------------------------------ product and reviews

	private Object product(Req r) {
		Map<String, Object> p = product(r.p("pid"));
		State.add(p, "hit", 1);
		return m("product", detail(p, r.viewer()));
	}

	private Object itemlike(Req r) {
		String uid = r.uid();
		return like(set(product(r.p("item_id")), "_fav"), uid, r.p("act"));
	}

	private Map<String, Object> commentRow(Map<String, Object> c) {
		Map<String, Object> u = st.user(s(c, "user_id"));
		String name = s(u, "user_name");
		if (name.length() == 11) {
			name = name.substring(0, 3) + "****" + name.substring(7);
		}
		int replies = 0;
		for (Map<String, Object> x : st.commentReplies) {
			replies += s(x, "comment_id").equals(s(c, "comment_id")) ? 1 : 0;
		}
		return m("comment_id", s(c, "comment_id"), "product_id", s(c, "product_id"), "user_id", s(c, "user_id"),
				"nick_name", s(u, "nick_name"), "headimg", s(u, "headimg"), "note", s(c, "note"),
				"create_time", s(c, "create_time"), "user_name", name, "points", s(c, "points"), "picture", s(c, "picture"),
				"has_pic", s(c, "picture").isEmpty() ? "0" : "1", "likeNum", String.valueOf(set(c, "_like").size()),
				"replyNum", String.valueOf(replies));
	}

	private Object commentlist(Req r) {
		String type = r.p("type");
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : commentsOf(product(r.p("item_id")).get("product_id").toString())) {
			int pts = n(c.get("points"));
			boolean ok = "good".equals(type) ? pts >= 4 : "between".equals(type) ? pts == 3 : "bad".equals(type) ? pts <= 2
					: !"pic".equals(type) || !s(c, "picture").isEmpty();
			if (ok) {
				out.add(commentRow(c));
			}
		}
		return State.page(out, r);
	}

	private Map<String, Object> commentOf(String id) {
		Map<String, Object> c = State.byId(st.comments, "comment_id", id);
		if (c == null) {
			throw Backend.fail("评论不存在");
		}
		return c;
	}

	private Object comment(Req r) {
		return m("comment", commentRow(commentOf(r.p("comment_id"))));
	}

	private Object replylist(Req r) {
		String cid = s(commentOf(r.p("comment_id")), "comment_id");
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : st.commentReplies) {
			if (s(x, "comment_id").equals(cid)) {
				out.add(m("comment_id", cid, "create_nick_name", s(st.user(s(x, "create_user_id")), "nick_name"),
						"create_user_id", s(x, "create_user_id"), "create_time", s(x, "create_time"), "note", s(x, "note"),
						"reply_nick_name", s(st.user(s(x, "reply_user_id")), "nick_name"), "reply_id", s(x, "reply_id"),
						"reply_user_id", s(x, "reply_user_id")));
			}
		}
		return State.page(out, r);
	}

	private Object commentReply(Req r) {
		String uid = r.uid();
		Map<String, Object> c = commentOf(r.p("comment_id"));
		String content = r.need("content", "请输入评论内容");
		String to = st.user(r.p("reply_user")) != null ? r.p("reply_user") : s(c, "user_id");
		st.commentReplies.add(m("reply_id", st.next("creply"), "comment_id", s(c, "comment_id"), "create_user_id", uid,
				"reply_user_id", to, "note", content, "create_time", String.valueOf(State.now())));
		return "回复成功";
	}

	private Object commentlike(Req r) {
		String uid = r.uid();
		if (!set(commentOf(r.p("comment_id")), "_like").add(uid)) {
			throw Backend.fail("您已经赞过了");
		}
		return "点赞成功";
	}

	// ------------------------------------------------------------------ orders

	private Map<String, Object> myOrder(Req r, String num) {
		Map<String, Object> o = State.byId(st.orders, "order_num", num);
		if (o == null || !s(o, "user_id").equals(r.uid())) {
			throw Backend.fail("订单不存在");
		}
		return o;
	}

	private Map<String, Object> defaultOf(List<Map<String, Object>> list, String uid) {
		Map<String, Object> any = null;
		for (Map<String, Object> x : list) {
			if (s(x, "user_id").equals(uid)) {
				if ("1".equals(s(x, "is_default"))) {
					return x;
				}
				any = any == null ? x : any;
			}
		}
		return any;
	}

	/** Guests get user_id false, as the app tests it. */
	private Object confirm(Req r) {
		Map<String, Object> p = product(r.p("pid"));
		if (r.user == null) {
			return m("user_id", false, "user_mobile", "", "product", detail(p, ""));
		}
		String uid = r.viewer();
		Map<String, Object> msg = m("user_id", uid, "user_mobile", s(r.user, "mobile_phone"));
		Map<String, Object> a = defaultOf(st.addresses, uid), c = defaultOf(st.idcards, uid);
		if (a != null) {
			Map<String, Object> row = b.account.addressRow(a);
			row.remove("local_array");
			row.remove("address");
			row.put("location", s(row, "location") + s(a, "address"));
			msg.put("user_address", row);
		}
		if (c != null) {
			msg.put("user_identify", b.account.idcardRow(c));
		}
		msg.put("product", detail(p, uid));
		return msg;
	}

	/**
	 * Logged in: pid, count, address_id, identify_id, logined=1. Guest: pid, count, mobile,
	 * identify (SMS code) and address/real_name/local_id or idcard/real_name; creates the account
	 * with the md5 of the mobile's last 6 digits as password. Answers the order number.
	 */
	private Object submit(Req r) {
		Map<String, Object> p = product(r.p("pid"));
		int count = n(r.p("count"));
		if (count < 1) {
			throw Backend.fail("购买数量有误");
		}
		if (n(p.get("tuan_end_time")) <= State.now()) {
			throw Backend.fail("该商品已结束售卖");
		}
		if (count > n(p.get("quantity"))) {
			throw Backend.fail("库存不足");
		}
		boolean express = "1".equals(s(p, "is_express")), needId = "7".equals(s(p, "category"));
		Map<String, Object> u, address = null, card = null;
		if ("1".equals(r.p("logined")) || r.user != null) {
			u = r.me();
			String uid = s(u, "user_id");
			if (express) {
				address = State.byId(st.addresses, "address_id", r.p("address_id"));
				if (address == null || !s(address, "user_id").equals(uid)) {
					throw Backend.fail("请选择收货地址");
				}
			}
			if (needId) {
				card = State.byId(st.idcards, "identify_id", r.p("identify_id"));
				if (card == null || !s(card, "user_id").equals(uid)) {
					throw Backend.fail("请选择身份证信息");
				}
			}
		} else {
			String mobile = r.p("mobile");
			Account.checkMobile(mobile);
			if (State.byId(st.users, "user_name", mobile) != null) {
				throw new Backend.Fail("1007", "该手机号已注册，请先登录");
			}
			String name = r.p("real_name");
			if ((express || needId) && name.length() < 2) {
				throw Backend.fail("姓名输入有误");
			}
			if (express && r.p("address").isEmpty()) {
				throw Backend.fail("地址输入有误");
			}
			if (needId && !r.p("idcard").matches("\\d{15}|\\d{17}[\\dXx]")) {
				throw Backend.fail("证件号码输入有误");
			}
			b.account.useCode(mobile, r.p("identify"));
			u = st.newUser(mobile, State.md5(mobile.substring(5)), mobile.substring(0, 3) + "****" + mobile.substring(7));
			String uid = s(u, "user_id");
			if (express) {
				address = m("address_id", st.next("address"), "user_id", uid, "location_id", r.p("local_id"),
						"real_name", name, "mobile", mobile, "address", r.p("address"),
						"create_time", String.valueOf(State.now()), "is_default", "1");
				st.addresses.add(address);
			}
			if (needId) {
				card = m("identify_id", st.next("identify"), "user_id", uid, "real_name", name,
						"idcard", r.p("idcard").toUpperCase(), "create_time", String.valueOf(State.now()), "is_default", "1");
				st.idcards.add(card);
			}
		}
		String contact = address != null ? s(address, "real_name") : card != null ? s(card, "real_name") : s(u, "nick_name");
		String tel = address != null ? s(address, "mobile") : s(u, "mobile_phone");
		Map<String, Object> o = st.order(u, p, count, contact, tel, "A", State.now());
		if (address != null) {
			o.put("address_id", s(address, "address_id"));
			o.put("note", b.account.location(s(address, "location_id")) + s(address, "address"));
		}
		if (card != null) {
			o.put("identify_id", s(card, "identify_id"));
		}
		State.add(p, "quantity", -count);
		State.add(p, "bought_count", count);
		return s(o, "order_num");
	}

	private Object payment(Req r) {
		Map<String, Object> o = myOrder(r, r.p("order"));
		Map<String, Object> order = m("createTime", s(o, "create_time"), "orderState", s(o, "state"),
				"orderTotal", s(o, "total"), "productId", s(o, "product_id"), "productName", s(o, "product_name"),
				"productPrice", s(o, "price"), "productQuantity", s(o, "quantity"), "productSubtotal", s(o, "subtotal"),
				"productThumb", s(o, "product_thumb"));
		return m("order", order, "account", State.money(State.d(r.me().get("account"))),
				"quan", b.account.usableCoupons(r.uid()));
	}

	/**
	 * Records the chosen way to pay, the coupon and the balance to use (at most the user's account)
	 * and answers the payment page; it marks nothing paid.
	 */
	private Object confirmPayment(Req r) {
		Map<String, Object> o = myOrder(r, r.p("order"));
		if (!"A".equals(s(o, "state"))) {
			throw Backend.fail("该订单不是待付款状态");
		}
		double balance = State.d(r.p("balance"));
		if (balance > State.d(r.me().get("account"))) {
			throw Backend.fail("余额不足");
		}
		o.put("balance_price", State.money(balance));
		o.put("pay_type", r.p("pay_method"));
		o.put("coupon_info", r.p("quan"));
		return Backend.WEB_ROOT + "order/pay?order=" + s(o, "order_num");
	}

	/**
	 * The test hook: an unpaid order becomes paid (U), takes its coupon and balance and gets its
	 * consumption codes.
	 */
	boolean markPaid(String num) {
		Map<String, Object> o = State.byId(st.orders, "order_num", num);
		if (o == null || !"A".equals(s(o, "state"))) {
			return false;
		}
		long now = State.now();
		o.put("state", "U");
		o.put("pay_time", String.valueOf(now));
		o.put("update_time", String.valueOf(now));
		Map<String, Object> u = st.user(s(o, "user_id"));
		u.put("account", State.money(State.d(u.get("account")) - State.d(o.get("balance_price"))));
		for (Map<String, Object> c : st.coupons) {
			if (s(c, "user_id").equals(s(o, "user_id")) && s(c, "quan_id").equals(s(o, "coupon_info"))
					&& "0".equals(s(c, "use_time"))) {
				c.put("use_time", String.valueOf(now));
				break;
			}
		}
		st.codes(o, "0");
		return true;
	}

	@SuppressWarnings("unchecked")
	private Object view(Req r) {
		Map<String, Object> o = myOrder(r, r.p("order"));
		Map<String, Object> order = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : o.entrySet()) {
			if (!e.getKey().startsWith("_")) {
				order.put(e.getKey(), e.getValue());
			}
		}
		Map<String, Object> i = State.byId(st.inns, "inn_id", s(o, "inn_id"));
		Map<String, Object> inninfo = new LinkedHashMap<>();
		for (String k : new String[] {"inn_id", "local_id", "inner_contacts", "inn_address", "inner_moblie_number",
				"inner_telephone", "inn_name", "inn_summary", "inn_head", "features", "lat", "lon", "create_time", "bdgps",
				"dest_id", "innholder_id"}) {
			inninfo.put(k, s(i, k));
		}
		inninfo.putAll(m("state", "1", "city_id", s(i, "city_id"), "is_veltanex", "0", "front_show", "1",
				"inn_fav", String.valueOf(set(i, "_fav").size()), "digNum", "0"));
		List<Map<String, Object>> codes = (List<Map<String, Object>>) o.get("_codes");
		return m("order", order, "inninfo", inninfo, "coupon", codes == null ? new ArrayList<>() : codes);
	}

	private Object cancel(Req r) {
		Map<String, Object> o = myOrder(r, r.p("order"));
		String state = s(o, "state");
		if ("A".equals(state)) {
			o.put("state", "N");
			Map<String, Object> p = State.byId(st.products, "product_id", s(o, "product_id"));
			if (p != null) {
				State.add(p, "quantity", n(o.get("quantity")));
				State.add(p, "bought_count", -n(o.get("quantity")));
			}
		} else if ("P".equals(state) || "U".equals(state)) {
			o.put("state", "R");
		} else {
			throw Backend.fail("该订单不能取消");
		}
		o.put("update_time", String.valueOf(State.now()));
		return "取消成功";
	}

	private Object commentPost(Req r) {
		Map<String, Object> o = myOrder(r, r.p("order"));
		if (!"S".equals(s(o, "state"))) {
			throw Backend.fail("订单完成后才能评论");
		}
		if ("1".equals(s(o, "commented"))) {
			throw Backend.fail("该订单已评论");
		}
		String note = r.need("note", "评论内容输入有误");
		int stars = n(r.p("stars"));
		if (stars < 1 || stars > 5) {
			throw Backend.fail("请选择评分");
		}
		st.comments.add(m("comment_id", st.next("comment"), "product_id", s(o, "product_id"), "user_id", s(o, "user_id"),
				"points", String.valueOf(stars), "note", note, "picture", String.join(",", State.list(r.p("images"))),
				"create_time", String.valueOf(State.now()), "order_num", s(o, "order_num")));
		o.put("commented", "1");
		return "评论成功";
	}

	/** state O all, A unpaid, U paid (P or U), R refunds (R or C); newest first. */
	private Object orderlist(Req r) {
		String uid = r.uid(), state = r.p("state");
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> o : st.orders) {
			String s = s(o, "state");
			boolean ok = "A".equals(state) ? "A".equals(s) : "U".equals(state) ? s.matches("[PU]")
					: "R".equals(state) ? s.matches("[RC]") : true;
			if (s(o, "user_id").equals(uid) && ok) {
				all.add(o);
			}
		}
		all.sort(Comparator.comparingInt((Map<String, Object> o) -> n(o.get("id"))).reversed());
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> o : State.page(all, r)) {
			out.add(m("telephone", s(o, "telephone"), "quantity", s(o, "quantity"), "state", s(o, "state"),
					"price", s(o, "price"), "category", s(o, "category"), "create_time", s(o, "create_time"),
					"total", s(o, "total"), "product_thumb", s(o, "product_thumb"), "contact", s(o, "contact"),
					"product_name", s(o, "product_name"), "order_num", s(o, "order_num")));
		}
		return out;
	}
}
