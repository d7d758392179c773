// Stand-in for the app's backend: the in-memory state, its seed data and small helpers.
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every entity is a map of strings (sets of user ids under keys starting with "_"); the reply
 * shapes are built from them by the area classes.
 */
final class State {

	final List<Map<String, Object>> users = new ArrayList<>();
	final List<Map<String, Object>> groups = new ArrayList<>();
	final List<Map<String, Object>> members = new ArrayList<>();
	final List<Map<String, Object>> forums = new ArrayList<>();
	final List<Map<String, Object>> posts = new ArrayList<>();
	final List<Map<String, Object>> messages = new ArrayList<>();
	final List<Map<String, Object>> areas = new ArrayList<>();
	final List<Map<String, Object>> cities = new ArrayList<>();
	final List<Map<String, Object>> dests = new ArrayList<>();
	final List<Map<String, Object>> locals = new ArrayList<>();
	final List<Map<String, Object>> categories = new ArrayList<>();
	final List<Map<String, Object>> inns = new ArrayList<>();
	final List<Map<String, Object>> products = new ArrayList<>();
	final List<Map<String, Object>> comments = new ArrayList<>();
	final List<Map<String, Object>> commentReplies = new ArrayList<>();
	final List<Map<String, Object>> orders = new ArrayList<>();
	final List<Map<String, Object>> quanTypes = new ArrayList<>();
	final List<Map<String, Object>> coupons = new ArrayList<>();
	final List<Map<String, Object>> pointLog = new ArrayList<>();
	final List<Map<String, Object>> records = new ArrayList<>();
	final List<Map<String, Object>> addresses = new ArrayList<>();
	final List<Map<String, Object>> idcards = new ArrayList<>();
	final List<Map<String, Object>> feedback = new ArrayList<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, String> smsCodes = new HashMap<>();
	/** token → user_id */
	final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Integer> counters = new HashMap<>();

	State() {
		seed();
	}

	/** The next id of a kind, as a string ("1", "2", …). */
	String next(String kind) {
		int n = counters.merge(kind, 1, Integer::sum);
		return String.valueOf(n);
	}

	// ------------------------------------------------------------------ helpers

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String s(Map<String, ?> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	static int n(Object o) {
		try {
			return (int) Double.parseDouble(String.valueOf(o).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double d(Object o) {
		try {
			return Double.parseDouble(String.valueOf(o).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String money(double v) {
		return String.format("%.2f", v);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long unix, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(unix * 1000));
	}

	/** The shown form of create_time where the app displays it as is. */
	static String display(Object unix) {
		return date(n(unix), "yyyy-MM-dd HH:mm");
	}

	static long todayStart() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	static String md5(String s) {
		try {
			byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : h) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, Object> byId(List<Map<String, Object>> list, String key, String id) {
		for (Map<String, Object> e : list) {
			if (s(e, key).equals(id)) {
				return e;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static Set<String> set(Map<String, Object> e, String k) {
		return (Set<String>) e.computeIfAbsent(k, x -> new LinkedHashSet<String>());
	}

	static void add(Map<String, Object> e, String k, int delta) {
		e.put(k, String.valueOf(n(e.get(k)) + delta));
	}

	/** A page of a list: page/perpage (or limit) when page is sent, else the first limit, else all. */
	static <T> List<T> page(List<T> all, Backend.Req r) {
		if (!r.has("page") && !r.has("perpage") && !r.has("limit")) {
			return all;
		}
		int size = r.size(), from = (r.page() - 1) * size;
		if (from >= all.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}

	Map<String, Object> user(String id) {
		return byId(users, "user_id", id);
	}

	/** age from a "Y-M-D" birthday, "" when none. */
	static String age(String birthday) {
		int y = n(birthday.split("-")[0]);
		if (y < 1900) {
			return "";
		}
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - y);
	}

	Map<String, Object> newUser(String mobile, String passwordMd5, String nick) {
		Map<String, Object> u = m("user_id", next("user"), "user_name", mobile, "mobile_phone", mobile,
				"password", passwordMd5, "nick_name", nick, "headimg", "", "sex", "U", "birthday", "",
				"signature", "", "role", "member", "state", "1", "local", "0", "point", "0",
				"account", "0.00", "withdrawing", "0.00", "create_time", String.valueOf(now()));
		users.add(u);
		return u;
	}

	void log(String uid, String content, String action, int point) {
		pointLog.add(m("id", next("point"), "user_id", uid, "content", content, "action", action,
				"point", String.valueOf(point), "create_time", String.valueOf(now())));
	}

	void message(String receiver, String sender, String type, Object note, String msgtype) {
		String id = next("message");
		messages.add(m("id", id, "member_id", receiver, "create_time", String.valueOf(now()), "message_id", id,
				"sender", sender, "receiver_del", "0", "receive_time", "0", "msg_id", id, "type", type,
				"msgtype", msgtype, "message_type", type, "receiver_read", "0", "receiver", receiver, "note", note));
	}

	// ------------------------------------------------------------------ seed

	private void seed() {
		long now = now(), day = 86400, today = todayStart();

		Map<String, Object> u1 = newUser("13800000001", md5("123456"), "云中客");
		u1.putAll(m("headimg", "upload/seed/head1.png", "sex", "M", "birthday", "1988-05-20",
				"signature", "在丽江开客栈的人", "role", "innholder", "local", "1", "point", "500",
				"account", "1280.00", "withdrawing", "200.00"));
		Map<String, Object> u2 = newUser("13800000002", md5("123456"), "背包小鹿");
		u2.putAll(m("headimg", "upload/seed/head2.png", "sex", "F", "birthday", "1993-09-12",
				"signature", "在路上", "point", "120"));
		String a = "1", b = "2";

		// regions (ids as in the national region codes): province, cities, districts
		areas.add(m("area_id", "530000", "name", "云南省", "layer", "1", "pid", "0"));
		areas.add(m("area_id", "530700", "name", "丽江市", "layer", "2", "pid", "530000"));
		areas.add(m("area_id", "532900", "name", "大理白族自治州", "layer", "2", "pid", "530000"));
		areas.add(m("area_id", "510000", "name", "四川省", "layer", "1", "pid", "0"));
		areas.add(m("area_id", "510100", "name", "成都市", "layer", "2", "pid", "510000"));
		for (String[] x : new String[][] {{"530702", "古城区", "530700"}, {"530721", "玉龙纳西族自治县", "530700"},
				{"530724", "宁蒗彝族自治县", "530700"}, {"532901", "大理市", "532900"}, {"532924", "宾川县", "532900"},
				{"510104", "锦江区", "510100"}, {"510107", "武侯区", "510100"}}) {
			areas.add(m("area_id", x[0], "name", x[1], "layer", "3", "pid", x[2]));
		}
		cities.add(m("city", "530700", "name", "丽江"));
		cities.add(m("city", "532900", "name", "大理"));
		dests.add(m("dest_id", "1", "dest_name", "丽江古城", "city", "530700"));
		dests.add(m("dest_id", "2", "dest_name", "泸沽湖", "city", "530700"));
		dests.add(m("dest_id", "3", "dest_name", "大理古城", "city", "532900"));
		dests.add(m("dest_id", "4", "dest_name", "洱海", "city", "532900"));
		locals.add(m("local_id", "11", "local_name", "大研古镇", "dest_id", "1"));
		locals.add(m("local_id", "12", "local_name", "束河古镇", "dest_id", "1"));
		locals.add(m("local_id", "21", "local_name", "里格半岛", "dest_id", "2"));
		locals.add(m("local_id", "31", "local_name", "人民路", "dest_id", "3"));
		locals.add(m("local_id", "41", "local_name", "双廊", "dest_id", "4"));
		// top categories (parent == "0"); "7" is tickets, which need an ID card
		categories.add(m("category_id", "1", "name", "住宿", "category", "0"));
		categories.add(m("category_id", "2", "name", "美食特产", "category", "0"));
		categories.add(m("category_id", "7", "name", "门票", "category", "0"));
		categories.add(m("category_id", "11", "name", "客栈", "category", "1"));
		categories.add(m("category_id", "21", "name", "特产", "category", "2"));
		categories.add(m("category_id", "22", "name", "酒吧", "category", "2"));
		categories.add(m("category_id", "71", "name", "景区门票", "category", "7"));

		// tribes and members
		group(a, "丽江古城客栈联盟", "able", "丽江古城里的客栈主人和旅行者，交流住宿与玩法。", now - 60 * day);
		group(a, "泸沽湖徒步", "verify", "环湖徒步、结伴出行，加入需审核。", now - 40 * day);
		group(b, "大理洱海骑行", "able", "环洱海骑行路线、装备与约伴。", now - 30 * day);
		group(b, "玉龙雪山摄影", "noable", "雪山摄影作品分享，暂不接受新成员。", now - 20 * day);
		member("1", a, "1", "0", now - 60 * day);
		member("2", a, "1", "0", now - 40 * day);
		member("3", b, "1", "0", now - 30 * day);
		member("4", b, "1", "0", now - 20 * day);
		member("1", b, "0", "0", now - 25 * day);
		member("2", b, "0", "1", now - 2 * day);

		// posts of each type, and replies
		Map<String, Object> f1 = forum("jianren", "1", b, "五一结伴泸沽湖，还差两人", "计划包车环湖，费用AA，有意者留言。",
				"泸沽湖,包车", "upload/seed/lugu1.jpg,upload/seed/lugu2.jpg", "丽江", now - 3 * day);
		f1.putAll(m("line", "丽江,泸沽湖,大理", "day", "3", "start_time", String.valueOf(today + 10 * day)));
		Map<String, Object> f2 = forum("tour", "1", a, "丽江古城三日游记", "三天走遍大研、束河和白沙，附路线与美食推荐。",
				"古城,美食", "upload/seed/lijiang1.jpg,upload/seed/lijiang2.jpg,upload/seed/lijiang3.jpg", "丽江", now - 2 * day);
		Map<String, Object> f3 = forum("wenda", "3", b, "环洱海骑行需要准备什么？", "第一次骑行，求装备清单和路线建议。",
				"骑行,洱海", "upload/seed/erhai1.jpg", "大理", now - day);
		Map<String, Object> f4 = forum("tour", "3", b, "双廊的日落", "在双廊看了一场最美的日落。", "双廊,日落",
				"upload/seed/shuanglang1.jpg,upload/seed/shuanglang2.jpg", "大理", now - 20 * 3600);
		Map<String, Object> f5 = forum("jianren", "2", a, "雪山徒步找队友", "寻找有经验的队友一起徒步，注意安全。",
				"徒步", "upload/seed/snow1.jpg", "丽江", now - 10 * 3600);
		f5.putAll(m("line", "丽江,玉龙雪山", "day", "2", "start_time", String.valueOf(today + 5 * day)));
		Map<String, Object> f6 = forum("wenda", "1", a, "古城哪家客栈性价比高？", "预算两百左右，想住安静一点的。",
				"客栈", "upload/seed/inn1.jpg", "丽江", now - 3600);
		set(f1, "_like").add(a);
		set(f2, "_like").add(b);
		set(f2, "_fav").add(b);
		set(f4, "_like").add(a);
		f2.put("points", "20");
		f4.put("shares", "3");
		f6.put("is_top", "1");
		Map<String, Object> p1 = post(f2, b, "写得真好，收藏了！", null, now - 2 * day + 3600);
		Map<String, Object> r1 = post(f2, a, "谢谢支持，欢迎来古城玩", p1, now - 2 * day + 7200);
		Map<String, Object> r2 = post(f2, b, "一定去住你家客栈", r1, now - 2 * day + 9000);
		post(f2, a, "随时欢迎", r2, now - day);
		post(f2, b, "已经订好五一的房间了", r1, now - 20 * 3600);
		post(f2, a, "束河那段路线很赞", null, now - day);
		post(f3, a, "头盔、手套、防晒霜必备，建议逆时针骑。", null, now - 20 * 3600);
		post(f1, a, "我也想去，还有位置吗？", null, now - 2 * day);
		set(p1, "_like").add(a);

		// messages
		message(a, b, "forum", m("content", "回复了你的帖子", "user_name", "13800000002", "type", "tour", "user_id", b,
				"nick_name", "背包小鹿", "forum_id", "2", "post_detail", "写得真好，收藏了！", "forum_name", "丽江古城三日游记"), "");
		message(a, "0", "system", "欢迎来到且游！完善个人资料可获得积分。", "系统通知");
		message(a, "0", "system", "背包小鹿申请加入部落“泸沽湖徒步”，请到成员管理中审核。", "部落通知");
		message(b, "0", "system", "欢迎来到且游！", "系统通知");

		// inns and products in two cities
		inn("花间客栈", "530700", "530702", "1", "11", "丽江市古城区七一街88号", "upload/seed/inn_huajian.jpg",
				"古城中心的纳西小院，步行可达四方街。", "免费WiFi,庭院,接机", "0888-5100001", "13800000001", "26.872", "100.235", a);
		inn("雪山脚下旅舍", "530700", "530721", "1", "12", "丽江市玉龙县束河古镇龙泉路12号", "upload/seed/inn_xueshan.jpg",
				"推窗可见玉龙雪山的青年旅舍。", "观景台,早餐", "0888-5100002", "13900000003", "26.921", "100.209", "");
		inn("洱海听风客栈", "532900", "532901", "4", "41", "大理市双廊镇玉几岛路6号", "upload/seed/inn_erhai.jpg",
				"洱海边的海景客栈，露台看日出。", "海景,露台,自行车租赁", "0872-2460003", "13900000004", "25.913", "100.195", "");
		product("花间客栈庭院大床房", "1", "11", "1", "530700", "11", "1", "268.00", "398.00", 20, 35, "0",
				now - 3600, now + 6 * day, "含双早，近四方街");
		product("丽江鲜花饼礼盒", "2", "21", "1", "530700", "11", "1", "58.00", "88.00", 100, 320, "1",
				now - 5 * day, now + 10 * day, "现烤玫瑰鲜花饼，顺丰包邮");
		product("玉龙雪山大索道门票", "7", "71", "2", "530700", "12", "1", "180.00", "230.00", 50, 88, "0",
				now - 3 * day, now + 8 * day, "实名制购票，需提供身份证");
		product("洱海海景房一晚", "1", "11", "3", "532900", "41", "4", "328.00", "468.00", 10, 12, "0",
				now - 1800, now + 4 * day, "露台看日出，含早餐");
		product("双廊酒吧双人套餐", "2", "22", "3", "532900", "41", "4", "98.00", "168.00", 30, 45, "0",
				now - 2 * day, now + 7 * day, "两杯特调加小食拼盘");
		comment("1", b, "5", "房间干净，老板很热情，早餐好吃！", "upload/seed/c1.jpg,upload/seed/c2.jpg", now - 4 * day);
		comment("1", a, "4", "位置方便，晚上很安静。", "", now - 3 * day);
		comment("4", b, "3", "景色很好，但是隔音一般。", "", now - day);
		commentReplies.add(m("reply_id", next("creply"), "comment_id", "1", "create_user_id", a, "reply_user_id", b,
				"note", "谢谢您的好评，欢迎再来！", "create_time", String.valueOf(now - 3 * day)));
		commentReplies.add(m("reply_id", next("creply"), "comment_id", "1", "create_user_id", b, "reply_user_id", a,
				"note", "下次还住你家", "create_time", String.valueOf(now - 2 * day)));
		set(byId(products, "product_id", "1"), "_fav").add(a);
		set(byId(products, "product_id", "2"), "_fav").add(a);
		set(byId(inns, "inn_id", "3"), "_fav").add(a);
		order(u1, byId(products, "product_id", "1"), 1, "张云", "13800000001", "A", now - 2 * 3600);
		Map<String, Object> done = order(u1, byId(products, "product_id", "4"), 2, "张云", "13800000001", "S", now - 6 * day);
		done.putAll(m("pay_time", String.valueOf(now - 6 * day + 600), "finish_time", String.valueOf(now - 4 * day)));
		codes(done, "1");
		Map<String, Object> paid = order(u1, byId(products, "product_id", "5"), 1, "张云", "13800000001", "U", now - day);
		paid.put("pay_time", String.valueOf(now - day + 300));
		codes(paid, "0");

		// coupons that points can buy, and the first user's coupons, points, address, ID card
		quanTypes.add(m("quan_id", "1", "quan_name", "满100减10", "require", "100", "quantity", "49", "total", "50",
				"amount", "10", "type", "point", "start_time", String.valueOf(now - 10 * day), "end_time", String.valueOf(now + 60 * day)));
		quanTypes.add(m("quan_id", "2", "quan_name", "满300减30", "require", "300", "quantity", "20", "total", "20",
				"amount", "30", "type", "point", "start_time", String.valueOf(now - 10 * day), "end_time", String.valueOf(now + 60 * day)));
		quanTypes.add(m("quan_id", "3", "quan_name", "满500减60", "require", "1000", "quantity", "10", "total", "10",
				"amount", "60", "type", "point", "start_time", String.valueOf(now - 10 * day), "end_time", String.valueOf(now + 60 * day)));
		coupon(a, byId(quanTypes, "quan_id", "1"), now - 5 * day);
		coupons.add(m("coupon_id", next("coupon"), "user_id", a, "quan_id", "0", "quan_name", "新人专享券", "amount", "5",
				"type", "new", "start_time", String.valueOf(now - 40 * day), "end_time", String.valueOf(now - 10 * day),
				"create_time", String.valueOf(now - 40 * day), "use_time", "0"));
		pointLog.add(m("id", next("point"), "user_id", a, "content", "注册奖励", "action", "register", "point", "200",
				"create_time", String.valueOf(now - 60 * day)));
		pointLog.add(m("id", next("point"), "user_id", a, "content", "发表游记", "action", "forum", "point", "300",
				"create_time", String.valueOf(now - 20 * day)));
		pointLog.add(m("id", next("point"), "user_id", a, "content", "帖子被打赏", "action", "reward", "point", "100",
				"create_time", String.valueOf(now - 8 * day)));
		pointLog.add(m("id", next("point"), "user_id", a, "content", "兑换抵用券满100减10", "action", "exchange", "point", "-100",
				"create_time", String.valueOf(now - 5 * day)));
		pointLog.add(m("id", next("point"), "user_id", b, "content", "注册奖励", "action", "register", "point", "120",
				"create_time", String.valueOf(now - 40 * day)));
		addresses.add(m("address_id", next("address"), "user_id", a, "location_id", "530702", "real_name", "张云",
				"mobile", "13800000001", "address", "七一街88号", "create_time", String.valueOf(now - 30 * day), "is_default", "1"));
		idcards.add(m("identify_id", next("identify"), "user_id", a, "real_name", "张云", "idcard", "530702198805200012",
				"create_time", String.valueOf(now - 30 * day), "is_default", "1"));
		records.add(m("record_id", next("record"), "user_id", a, "record_type", "cashin", "amount", "268.00",
				"order_num", "201501010001", "create_time", String.valueOf(now - 45 * day), "comments", "订单收入"));
		records.add(m("record_id", next("record"), "user_id", a, "record_type", "cashout", "amount", "200.00",
				"order_num", "", "create_time", String.valueOf(now - 40 * day), "comments", "提现"));
		records.add(m("record_id", next("record"), "user_id", a, "record_type", "cashin", "amount", "536.00",
				"order_num", "201501020002", "create_time", String.valueOf(now - 5 * day), "comments", "订单收入"));
		records.add(m("record_id", next("record"), "user_id", a, "record_type", "cashin", "amount", "676.00",
				"order_num", "201501030003", "create_time", String.valueOf(now - 2 * day), "comments", "订单收入"));
	}

	private void group(String by, String name, String join, String note, long time) {
		String id = next("group");
		groups.add(m("group_id", id, "group_name", name, "group_img", "upload/seed/group" + id + ".png", "note", note,
				"join_method", join, "create_by", by, "create_time", String.valueOf(time), "is_del", "0"));
	}

	Map<String, Object> member(String group, String uid, String admin, String waiting, long time) {
		Map<String, Object> mb = m("member_id", next("member"), "group_id", group, "user_id", uid, "is_admin", admin,
				"waiting", waiting, "create_time", String.valueOf(time), "last_visited", String.valueOf(time));
		members.add(mb);
		return mb;
	}

	Map<String, Object> forum(String type, String group, String uid, String title, String note, String tags,
			String pictures, String city, long time) {
		Map<String, Object> f = m("forum_id", next("forum"), "type", type, "group_id", group, "create_user", uid,
				"forum_name", title, "note", note, "tags", tags, "pictures", pictures, "city", city,
				"lat", "大理".equals(city) ? "25.606" : "26.872",
				"lon", "大理".equals(city) ? "100.267" : "100.235", "line", "", "day", "", "start_time", "0",
				"create_time", String.valueOf(time), "update_time", String.valueOf(time), "points", "0", "shares", "0",
				"look", "0", "is_top", "0", "is_delete", "0", "delete_user", "0");
		forums.add(f);
		return f;
	}

	/** A reply to a post (parent null) or to another reply. */
	Map<String, Object> post(Map<String, Object> f, String uid, String text, Map<String, Object> parent, long time) {
		Map<String, Object> p = m("post_id", next("post"), "forum_id", s(f, "forum_id"), "create_user", uid,
				"post_detail", text, "pictures", "", "lon", "", "lat", "", "city", "",
				"create_time", String.valueOf(time), "reply_pid", parent == null ? "0" : s(parent, "post_id"),
				"reply_user", parent == null ? s(f, "create_user") : s(parent, "create_user"),
				"root", parent == null ? "" : (s(parent, "root").isEmpty() ? s(parent, "post_id") : s(parent, "root")),
				"post_point", "0", "is_delete", "0");
		posts.add(p);
		return p;
	}

	private void inn(String name, String city, String local, String dest, String localArea, String address, String head,
			String summary, String features, String tel, String mobile, String lat, String lon, String holder) {
		inns.add(m("inn_id", next("inn"), "inn_name", name, "city_id", city, "local_id", local, "dest_id", dest,
				"local_area", localArea, "inn_address", address, "inn_head", head, "inn_summary", summary,
				"features", features, "inner_telephone", tel, "inner_moblie_number", mobile, "inner_contacts", "",
				"lat", lat, "lon", lon, "bdgps", lat + "," + lon, "create_time", String.valueOf(now() - 90 * 86400L),
				"innholder_id", holder));
	}

	private void product(String name, String cat, String sub, String inn, String city, String local, String dest,
			String price, String old, int quantity, int bought, String express, long created, long end, String content) {
		String id = next("product");
		products.add(m("product_id", id, "product_name", name, "category", cat, "category_id", sub, "inn_id", inn,
				"city", city, "local_id", local, "dest_id", dest, "price", price, "old_price", old,
				"purchase_price", price, "quantity", String.valueOf(quantity), "bought_count", String.valueOf(bought),
				"thumb", "upload/seed/product" + id + "_1.jpg",
				"gallery", "upload/seed/product" + id + "_1.jpg,upload/seed/product" + id + "_2.jpg,upload/seed/product" + id + "_3.jpg",
				"detail_images", "upload/seed/product" + id + "_d1.jpg,upload/seed/product" + id + "_d2.jpg",
				"product_images", "upload/seed/product" + id + "_1.jpg", "note", content + "。",
				"booking_info", "请提前一天预订；下单后凭消费密码使用；未使用可申请退款。", "content", content,
				"facility", "1".equals(cat) ? "WiFi,热水,早餐" : "", "is_express", express, "is_tuan", "1",
				"is_veltanex", "0", "tuan_end_time", String.valueOf(end), "create_time", String.valueOf(created),
				"update_time", String.valueOf(created), "state", "1", "hit", "0", "agent", "0", "sale_license", ""));
	}

	private void comment(String product, String uid, String points, String note, String pictures, long time) {
		comments.add(m("comment_id", next("comment"), "product_id", product, "user_id", uid, "points", points,
				"note", note, "picture", pictures, "create_time", String.valueOf(time), "order_num", ""));
	}

	Map<String, Object> coupon(String uid, Map<String, Object> q, long time) {
		Map<String, Object> c = m("coupon_id", next("coupon"), "user_id", uid, "quan_id", s(q, "quan_id"),
				"quan_name", s(q, "quan_name"), "amount", s(q, "amount"), "type", s(q, "type"),
				"start_time", s(q, "start_time"), "end_time", s(q, "end_time"), "create_time", String.valueOf(time),
				"use_time", "0");
		coupons.add(c);
		return c;
	}

	/** A new order of count × product, with the price and totals of the product now. */
	Map<String, Object> order(Map<String, Object> u, Map<String, Object> p, int count, String contact, String tel,
			String state, long time) {
		String id = next("order");
		double price = d(p.get("price"));
		Map<String, Object> inn = byId(inns, "inn_id", s(p, "inn_id"));
		Map<String, Object> o = m("id", id, "order_id", id, "order_num", date(time, "yyyyMMdd") + String.format("%04d", n(id)),
				"category", s(p, "category"), "partner_id", "0", "order_type", "tuan", "product_id", s(p, "product_id"),
				"product_name", s(p, "product_name"), "product_thumb", s(p, "thumb"), "product_images", s(p, "gallery"),
				"product_property", "", "detail_images", s(p, "detail_images"), "price", s(p, "price"),
				"quantity", String.valueOf(count), "subtotal", money(price * count), "total", money(price * count),
				"favorable_price", "0.00", "balance_price", "0.00", "profit", "0.00", "user_id", s(u, "user_id"),
				"contact", contact, "telephone", tel, "state", state, "start_time", "0", "end_time", "0",
				"create_time", String.valueOf(time), "update_time", String.valueOf(time), "code", "", "user_del", "0",
				"seller_inn", s(p, "inn_id"), "commented", "0", "note", "", "inn_id", s(p, "inn_id"), "inn_del", "0",
				"pay_time", "0", "coupon_info", "", "agent_commission", "0.00", "inns_profit", "0.00", "pay_type", "",
				"is_express", s(p, "is_express"), "tuan_end_time", s(p, "tuan_end_time"), "finish_time", "0",
				"is_lock", "0", "inn_name", s(inn, "inn_name"), "settlement_time", "0", "address_id", "", "identify_id", "");
		orders.add(o);
		return o;
	}

	/** The consumption codes of a paid order, one per item; used = "1" marks them spent. */
	@SuppressWarnings("unchecked")
	void codes(Map<String, Object> o, String used) {
		List<Map<String, Object>> list = new ArrayList<>();
		long limit = now() + 30 * 86400L;
		for (int i = 0; i < n(o.get("quantity")); i++) {
			String code = String.format("%08d", Math.abs((s(o, "order_num") + i).hashCode()) % 100000000);
			list.add(m("code", code, "limit", String.valueOf(limit), "time", "1".equals(used) ? s(o, "finish_time") : "0"));
		}
		o.put("_codes", list);
	}

	static List<String> list(String commaList) {
		List<String> out = new ArrayList<>();
		for (String x : Arrays.asList(commaList.split(","))) {
			if (!x.trim().isEmpty()) {
				out.add(x.trim());
			}
		}
		return out;
	}
}
