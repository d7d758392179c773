// Stand-in for the app's backend: account, profile, wallet, user data and messages.
package server;

import static server.State.m;
import static server.State.n;
import static server.State.s;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Backend.Api;
import server.Backend.Req;

final class Account {

	private final State st;
	private final SecureRandom random = new SecureRandom();

	Account(Backend b) {
		this.st = b.st;
	}

	void routes(Map<String, Api> r) {
		r.put("login/userLogin", this::login);
		r.put("login/logout", this::logout);
		r.put("login/userRegSms", x -> sms(x, false));
		r.put("login/forgotPassSMS", x -> sms(x, true));
		r.put("login/userregpost", this::register);
		r.put("login/forgetPwd", this::forgetPwd);
		r.put("login/changePwd", this::changePwd);
		r.put("home/userinfo", x -> userinfo(x.me()));
		r.put("home/editUserinfo", this::editUserinfo);
		r.put("home/quan", this::quan);
		r.put("home/finance", this::finance);
		r.put("home/tranflow", this::tranflow);
		r.put("home/point", this::point);
		r.put("home/pointlist", this::pointlist);
		r.put("home/getCoupons", this::getCoupons);
		r.put("home/identify", this::identify);
		r.put("home/address", this::address);
		r.put("home/modifyUserData", this::modifyUserData);
		r.put("home/getLocallist", this::getLocallist);
		r.put("home/userFeedback", this::feedback);
		r.put("user/isHasMsg", this::isHasMsg);
		r.put("user/getMessage", this::getMessage);
		r.put("user/delMessage", this::delMessage);
	}

	private Map<String, Object> byMobile(String mobile) {
		return State.byId(st.users, "user_name", mobile);
	}

	/** Issues a new token for the user: {token}. */
	Map<String, Object> issue(Map<String, Object> u) {
		byte[] raw = new byte[16];
		random.nextBytes(raw);
		StringBuilder t = new StringBuilder();
		for (byte x : raw) {
			t.append(String.format("%02x", x));
		}
		st.tokens.put(t.toString(), s(u, "user_id"));
		return m("token", t.toString(), "user_id", s(u, "user_id"));
	}

	/** Keeps a fresh 6-digit code for the mobile and prints it (no SMS is sent). */
	String sendCode(String mobile) {
		String code = String.format("%06d", random.nextInt(1000000));
		st.smsCodes.put(mobile, code);
		System.out.println("SMS code for " + mobile + ": " + code);
		return code;
	}

	/** Checks and uses up the SMS code of a mobile. */
	void useCode(String mobile, String code) {
		if (code.isEmpty() || !code.equals(st.smsCodes.get(mobile))) {
			throw Backend.fail("验证码错误");
		}
		st.smsCodes.remove(mobile);
	}

	static void checkMobile(String mobile) {
		if (!mobile.matches("1\\d{10}")) {
			throw Backend.fail("手机号码输入有误");
		}
	}

	// ------------------------------------------------------------------ login

	private Object login(Req r) {
		Map<String, Object> u = byMobile(r.p("username"));
		if (u == null || !s(u, "password").equalsIgnoreCase(r.p("password"))) {
			throw new Backend.Fail("1004", "用户名或密码错误");
		}
		return issue(u);
	}

	private Object logout(Req r) {
		st.tokens.remove(r.token());
		return "退出成功";
	}

	private Object sms(Req r, boolean forgot) {
		String mobile = r.p("mobile");
		checkMobile(mobile);
		boolean known = byMobile(mobile) != null;
		if (!forgot && known) {
			throw new Backend.Fail("1007", "该手机号已注册，请直接登录");
		}
		if (forgot && !known) {
			throw Backend.fail("该手机号尚未注册");
		}
		sendCode(mobile);
		return "验证码已发送，请注意查收";
	}

	private Object register(Req r) {
		String mobile = r.p("username"), pwd = r.p("password");
		checkMobile(mobile);
		if (byMobile(mobile) != null) {
			throw new Backend.Fail("1007", "该手机号已注册，请直接登录");
		}
		if (pwd.length() < 6) {
			throw Backend.fail("密码至少6位");
		}
		useCode(mobile, r.p("identifycode"));
		Map<String, Object> u = st.newUser(mobile, State.md5(pwd), mobile.substring(0, 3) + "****" + mobile.substring(7));
		u.put("point", "200");
		st.log(s(u, "user_id"), "注册奖励", "register", 200);
		return issue(u);
	}

	private Object forgetPwd(Req r) {
		String mobile = r.p("mobile"), pwd = r.p("password");
		Map<String, Object> u = byMobile(mobile);
		if (u == null) {
			throw Backend.fail("该手机号尚未注册");
		}
		if (pwd.length() < 6) {
			throw Backend.fail("密码至少6位");
		}
		useCode(mobile, r.p("verifycode"));
		u.put("password", State.md5(pwd));
		return "密码重置成功，请登录";
	}

	private Object changePwd(Req r) {
		Map<String, Object> u = r.me();
		if (!s(u, "password").equalsIgnoreCase(r.p("password"))) {
			throw Backend.fail("旧密码错误");
		}
		String pwd = r.p("newPassword");
		if (pwd.length() < 6) {
			throw Backend.fail("新密码至少6位");
		}
		if (!pwd.equals(r.p("confirm"))) {
			throw Backend.fail("两次密码输入不一致");
		}
		u.put("password", State.md5(pwd));
		return "密码修改成功";
	}

	// ------------------------------------------------------------------ profile

	Map<String, Object> userinfo(Map<String, Object> u) {
		return m("headimg", s(u, "headimg"), "nick_name", s(u, "nick_name"), "sex", s(u, "sex"),
				"user_name", s(u, "user_name"), "signature", s(u, "signature"), "birthday", s(u, "birthday"),
				"mobile_phone", s(u, "mobile_phone"), "state", s(u, "state"), "role", s(u, "role"),
				"age", State.age(s(u, "birthday")), "user_id", s(u, "user_id"));
	}

	private Object editUserinfo(Req r) {
		Map<String, Object> u = r.me();
		if (r.has("nickname")) {
			if (r.p("nickname").isEmpty()) {
				throw Backend.fail("昵称不能为空");
			}
			u.put("nick_name", r.p("nickname"));
		}
		if (r.has("signature")) {
			u.put("signature", r.p("signature"));
		}
		if (r.has("birthday")) {
			u.put("birthday", r.p("birthday"));
		}
		if ("M".equals(r.p("sex")) || "F".equals(r.p("sex"))) {
			u.put("sex", r.p("sex"));
		}
		if (r.has("headimg")) {
			u.put("headimg", r.p("headimg"));
		}
		return "修改成功";
	}

	// ------------------------------------------------------------------ wallet

	private Map<String, Object> quanRow(Map<String, Object> c) {
		boolean over = n(c.get("end_time")) <= State.now();
		return m("amount", s(c, "amount"), "coupon_id", s(c, "coupon_id"), "create_time", s(c, "create_time"),
				"quan_name", s(c, "quan_name"), "quan_id", s(c, "quan_id"), "start_time", s(c, "start_time"),
				"type", s(c, "type"), "use_time", s(c, "use_time"), "overdue", over ? "1" : "0", "end_time", s(c, "end_time"));
	}

	/** The user's coupons that are unused and not expired. */
	List<Map<String, Object>> usableCoupons(String uid) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : st.coupons) {
			if (s(c, "user_id").equals(uid) && "0".equals(s(c, "use_time")) && n(c.get("end_time")) > State.now()) {
				out.add(quanRow(c));
			}
		}
		return out;
	}

	private Object quan(Req r) {
		String uid = r.uid();
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> c : st.coupons) {
			if (s(c, "user_id").equals(uid)) {
				all.add(quanRow(c));
			}
		}
		return m("stime", String.valueOf(State.now()), "quan", all, "able", usableCoupons(uid));
	}

	private Object finance(Req r) {
		Map<String, Object> u = r.me();
		return m("account", State.money(State.d(u.get("account"))), "withdrawing", State.money(State.d(u.get("withdrawing"))),
				"state", s(u, "state"));
	}

	/** Records newest first from lastid (exclusive), limit; a title per month they cover. */
	private Object tranflow(Req r) {
		String uid = r.uid();
		int last = n(r.p("lastid")), limit = r.size();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : st.records) {
			if (s(x, "user_id").equals(uid) && (last <= 0 || n(x.get("record_id")) < last)) {
				list.add(x);
			}
		}
		list.sort(Comparator.comparingInt((Map<String, Object> x) -> n(x.get("record_id"))).reversed());
		if (list.size() > limit) {
			list = new ArrayList<>(list.subList(0, limit));
		}
		Map<String, Map<String, Object>> titles = new LinkedHashMap<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> x : list) {
			long t = n(x.get("create_time"));
			String month = State.date(t, "yyyyMM");
			Map<String, Object> title = titles.get(month);
			if (title == null) {
				long start = monthStart(t);
				title = m("month_start", String.valueOf(start), "month_end", String.valueOf(monthStart(start + 32 * 86400L) - 1),
						"cashin", "0.00", "cashout", "0.00", "lastid", s(x, "record_id"));
				titles.put(month, title);
			}
			String key = "cashout".equals(s(x, "record_type")) ? "cashout" : "cashin";
			title.put(key, State.money(State.d(title.get(key)) + State.d(x.get("amount"))));
			title.put("lastid", s(x, "record_id"));
			rows.add(m("record_id", s(x, "record_id"), "record_type", s(x, "record_type"), "amount", s(x, "amount"),
					"order_num", s(x, "order_num"), "create_time", s(x, "create_time"), "comments", s(x, "comments")));
		}
		return m("title", new ArrayList<>(titles.values()), "list", rows);
	}

	private static long monthStart(long unix) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(unix * 1000);
		c.set(java.util.Calendar.DAY_OF_MONTH, 1);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	private boolean claimed(String uid, String quanId) {
		for (Map<String, Object> c : st.coupons) {
			if (s(c, "user_id").equals(uid) && s(c, "quan_id").equals(quanId)) {
				return true;
			}
		}
		return false;
	}

	private Object point(Req r) {
		Map<String, Object> u = r.me();
		List<Map<String, Object>> quan = new ArrayList<>();
		for (Map<String, Object> q : st.quanTypes) {
			Map<String, Object> row = m("quan_id", s(q, "quan_id"), "quan_name", s(q, "quan_name"), "require", s(q, "require"),
					"quantity", s(q, "quantity"), "total", s(q, "total"), "amount", s(q, "amount"),
					"start_time", s(q, "start_time"), "end_time", s(q, "end_time"),
					"is_get", claimed(s(u, "user_id"), s(q, "quan_id")) ? "1" : "0");
			quan.add(row);
		}
		return m("point", s(u, "point"), "quan", quan);
	}

	private Object pointlist(Req r) {
		String uid = r.uid();
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : st.pointLog) {
			if (s(x, "user_id").equals(uid)) {
				out.add(new LinkedHashMap<>(x));
			}
		}
		return out;
	}

	/** home/getCoupons, param quan_id: buys a coupon offered by home/point with points. */
	private Object getCoupons(Req r) {
		Map<String, Object> u = r.me();
		String uid = s(u, "user_id");
		Map<String, Object> q = State.byId(st.quanTypes, "quan_id", r.need("quan_id", "请选择抵用券"));
		if (q == null) {
			throw Backend.fail("抵用券不存在");
		}
		if (claimed(uid, s(q, "quan_id"))) {
			throw Backend.fail("您已领取过该抵用券");
		}
		if (n(q.get("quantity")) <= 0) {
			throw Backend.fail("该抵用券已领完");
		}
		int require = n(q.get("require"));
		if (n(u.get("point")) < require) {
			throw Backend.fail("积分不足");
		}
		State.add(u, "point", -require);
		State.add(q, "quantity", -1);
		st.log(uid, "兑换抵用券" + s(q, "quan_name"), "exchange", -require);
		st.coupon(uid, q, State.now());
		return "领取成功";
	}

	// ------------------------------------------------------------------ ID cards and addresses

	private Object identify(Req r) {
		String uid = r.uid();
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : st.idcards) {
			if (s(x, "user_id").equals(uid)) {
				out.add(idcardRow(x));
			}
		}
		return out;
	}

	Map<String, Object> idcardRow(Map<String, Object> x) {
		return m("user_id", s(x, "user_id"), "real_name", s(x, "real_name"), "idcard", s(x, "idcard"),
				"create_time", s(x, "create_time"), "is_default", s(x, "is_default"), "identify_id", s(x, "identify_id"),
				"is_delete", "0");
	}

	private Object address(Req r) {
		String uid = r.uid();
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : st.addresses) {
			if (s(x, "user_id").equals(uid)) {
				out.add(addressRow(x));
			}
		}
		return out;
	}

	Map<String, Object> addressRow(Map<String, Object> x) {
		List<Map<String, Object>> chain = areaChain(s(x, "location_id"));
		StringBuilder loc = new StringBuilder();
		Map<String, Object> arr = chain.isEmpty() ? null : new LinkedHashMap<>();
		String[] keys = {"sheng", "shi", "city"};
		for (int i = 0; i < chain.size() && i < 3; i++) {
			Map<String, Object> a = chain.get(i);
			loc.append(s(a, "name"));
			arr.put(keys[i], m("area_id", s(a, "area_id"), "name", s(a, "name"), "layer", s(a, "layer")));
		}
		Map<String, Object> row = m("address_id", s(x, "address_id"), "user_id", s(x, "user_id"),
				"location_id", s(x, "location_id"), "real_name", s(x, "real_name"), "mobile", s(x, "mobile"),
				"address", s(x, "address"), "create_time", s(x, "create_time"), "is_default", s(x, "is_default"),
				"location", loc.toString(), "is_delete", "0");
		if (arr != null) {
			row.put("local_array", arr);
		}
		return row;
	}

	/** The areas from the province down to the given area (empty when unknown). */
	private List<Map<String, Object>> areaChain(String id) {
		List<Map<String, Object>> chain = new ArrayList<>();
		Map<String, Object> a = State.byId(st.areas, "area_id", id);
		while (a != null && chain.size() < 5) {
			chain.add(0, a);
			a = State.byId(st.areas, "area_id", s(a, "pid"));
		}
		return chain;
	}

	private Object modifyUserData(Req r) {
		String uid = r.uid();
		String type = r.p("type"), act = r.p("act");
		List<Map<String, Object>> list;
		String idKey;
		if ("identify".equals(type)) {
			list = st.idcards;
			idKey = "identify_id";
		} else if ("address".equals(type)) {
			list = st.addresses;
			idKey = "address_id";
		} else {
			throw Backend.fail("参数错误");
		}
		Map<String, Object> row = null;
		if (!"add".equals(act)) {
			row = State.byId(list, idKey, r.p("classid"));
			if (row == null || !s(row, "user_id").equals(uid)) {
				throw Backend.fail("记录不存在");
			}
		}
		switch (act) {
			case "add":
			case "edit":
				Map<String, Object> v = values(type, r);
				if (row == null) {
					boolean first = true;
					for (Map<String, Object> x : list) {
						first &= !s(x, "user_id").equals(uid);
					}
					row = m(idKey, st.next(type), "user_id", uid, "create_time", String.valueOf(State.now()),
							"is_default", first ? "1" : "0");
					list.add(row);
				}
				row.putAll(v);
				return "add".equals(act) ? "添加成功" : "修改成功";
			case "del":
				list.remove(row);
				return "删除成功";
			case "setdefault":
				for (Map<String, Object> x : list) {
					if (s(x, "user_id").equals(uid)) {
						x.put("is_default", x == row ? "1" : "0");
					}
				}
				return "设置成功";
			default:
				throw Backend.fail("参数错误");
		}
	}

	private Map<String, Object> values(String type, Req r) {
		String name = r.p("real_name");
		if (name.length() < 2) {
			throw Backend.fail("姓名输入有误");
		}
		if ("identify".equals(type)) {
			if (!r.p("idcard").matches("\\d{15}|\\d{17}[\\dXx]")) {
				throw Backend.fail("证件号码输入有误");
			}
			return m("real_name", name, "idcard", r.p("idcard").toUpperCase());
		}
		checkMobile(r.p("mobile"));
		if (r.p("address").isEmpty()) {
			throw Backend.fail("地址输入有误");
		}
		return m("real_name", name, "mobile", r.p("mobile"), "address", r.p("address"), "location_id", r.p("local_id"));
	}

	private Object getLocallist(Req r) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> a : st.areas) {
			if (s(a, "pid").equals(r.p("pid"))) {
				out.add(m("area_id", s(a, "area_id"), "name", s(a, "name")));
			}
		}
		return out;
	}

	/** The region text of an area id ("" when unknown). */
	String location(String areaId) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> a : areaChain(areaId)) {
			sb.append(s(a, "name"));
		}
		return sb.toString();
	}

	private Object feedback(Req r) {
		if (r.p("note").isEmpty()) {
			throw Backend.fail("反馈内容输入有误");
		}
		st.feedback.add(m("id", st.next("feedback"), "user_id", r.viewer(), "note", r.p("note"), "client", r.p("client"),
				"version", r.p("version"), "device", r.p("device"), "imgs", r.p("imgs"),
				"create_time", String.valueOf(State.now())));
		return "感谢您的反馈，我们会尽快处理";
	}

	// ------------------------------------------------------------------ messages

	private Object isHasMsg(Req r) {
		String uid = r.viewer();
		for (Map<String, Object> x : st.messages) {
			if (!uid.isEmpty() && s(x, "receiver").equals(uid) && "0".equals(s(x, "receiver_read"))) {
				return "1";
			}
		}
		return "0";
	}

	/** Newest first; lastId (a row id) continues after that row, else page/perpage. */
	private Object getMessage(Req r) {
		String uid = r.uid(), type = r.p("type");
		int last = n(r.p("lastId"));
		List<Map<String, Object>> all = new ArrayList<>();
		for (Map<String, Object> x : st.messages) {
			if (s(x, "receiver").equals(uid) && s(x, "type").equals(type) && (last <= 0 || n(x.get("id")) < last)) {
				all.add(x);
			}
		}
		all.sort(Comparator.comparingInt((Map<String, Object> x) -> n(x.get("id"))).reversed());
		List<Map<String, Object>> rows = last > 0 ? all.subList(0, Math.min(all.size(), r.size())) : State.page(all, r);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : rows) {
			out.add(new LinkedHashMap<>(x));
			x.put("receiver_read", "1");
			x.put("receive_time", String.valueOf(State.now()));
		}
		return out;
	}

	private Object delMessage(Req r) {
		String uid = r.uid();
		Map<String, Object> x = State.byId(st.messages, "id", r.p("msg_id"));
		if (x == null || !s(x, "receiver").equals(uid)) {
			throw Backend.fail("消息不存在");
		}
		st.messages.remove(x);
		return "删除成功";
	}
}
