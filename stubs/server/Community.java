// Stand-in for the app's backend: home page, tribes, members, posts and replies.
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

final class Community {

	private final State st;

	Community(Backend b) {
		this.st = b.st;
	}

	void routes(Map<String, Api> r) {
		r.put("homepage", this::homepage);
		r.put("group/get", this::groupGet);
		r.put("group/groupForum", this::groupForum);
		r.put("group/detail", this::detail);
		r.put("group/groupdata", this::groupdata);
		r.put("group/getMember", this::getMember);
		r.put("group/groupJoin", this::join);
		r.put("group/searchKeyWord", this::search);
		r.put("group/groupCreate", this::create);
		r.put("group/groupadmin", this::groupadmin);
		r.put("group/groupSet", this::groupSet);
		r.put("group/modifyMember", this::modifyMember);
		r.put("group/forumManage", this::forumManage);
		r.put("user/group", this::myGroups);
		r.put("user/card", this::card);
		r.put("user/getUserForum", this::userForum);
		r.put("user/getMyForum", this::myForum);
		r.put("user/wenda", x -> counts(x, "wenda"));
		r.put("user/jianren", x -> counts(x, "jianren"));
		r.put("user/tour", x -> counts(x, "tour"));
		r.put("user/delMyForum", this::delMyForum);
		r.put("forum/postForum", this::postForum);
		r.put("forum/detail", this::forumDetail);
		r.put("forum/getForumPost", this::forumPosts);
		r.put("forum/getPostReply", this::postReplies);
		r.put("forum/favForum", this::favForum);
		r.put("forum/favPost", this::favPost);
		r.put("forum/forumReply", this::forumReply);
		r.put("forum/forumReReply", this::reReply);
		r.put("forum/givenPoint", this::givenPoint);
		r.put("forum/shareClick", this::shareClick);
	}

	// ------------------------------------------------------------------ lookups

	private Map<String, Object> group(String id) {
		Map<String, Object> g = State.byId(st.groups, "group_id", id);
		if (g == null || "1".equals(s(g, "is_del"))) {
			throw Backend.fail("部落不存在");
		}
		return g;
	}

	private Map<String, Object> forum(String id) {
		Map<String, Object> f = State.byId(st.forums, "forum_id", id);
		if (f == null || "1".equals(s(f, "is_delete"))) {
			throw Backend.fail("帖子不存在或已删除");
		}
		return f;
	}

	private Map<String, Object> post(String id) {
		Map<String, Object> p = State.byId(st.posts, "post_id", id);
		if (p == null || "1".equals(s(p, "is_delete"))) {
			throw Backend.fail("回复不存在");
		}
		return p;
	}

	private Map<String, Object> membership(String gid, String uid) {
		for (Map<String, Object> x : st.members) {
			if (s(x, "group_id").equals(gid) && s(x, "user_id").equals(uid)) {
				return x;
			}
		}
		return null;
	}

	private boolean isMember(String gid, String uid) {
		Map<String, Object> x = membership(gid, uid);
		return x != null && !"1".equals(s(x, "waiting"));
	}

	private boolean isAdmin(String gid, String uid) {
		Map<String, Object> x = membership(gid, uid);
		return x != null && "1".equals(s(x, "is_admin"));
	}

	private Map<String, Object> adminOf(Req r, String gid) {
		Map<String, Object> g = group(gid);
		if (!isAdmin(gid, r.uid())) {
			throw Backend.fail("您不是该部落的管理员");
		}
		return g;
	}

	private List<Map<String, Object>> liveForums() {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> f : st.forums) {
			if (!"1".equals(s(f, "is_delete"))) {
				out.add(f);
			}
		}
		out.sort(Comparator.comparingInt((Map<String, Object> f) -> n(f.get("forum_id"))).reversed());
		return out;
	}

	private List<Map<String, Object>> postsOf(String forumId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> p : st.posts) {
			if (s(p, "forum_id").equals(forumId) && !"1".equals(s(p, "is_delete"))) {
				out.add(p);
			}
		}
		return out;
	}

	private String nick(String uid) {
		return s(st.user(uid), "nick_name");
	}

	private String userAge(Map<String, Object> u) {
		String age = State.age(s(u, "birthday"));
		return age.isEmpty() ? "0" : age;
	}

	// ------------------------------------------------------------------ shapes

	/** FORUM_ITEM of the lists: is_fav/is_like are JSON booleans, create_time a shown text. */
	Map<String, Object> forumItem(Map<String, Object> f, String viewer) {
		Map<String, Object> u = st.user(s(f, "create_user"));
		Map<String, Object> g = State.byId(st.groups, "group_id", s(f, "group_id"));
		return m("forum_id", s(f, "forum_id"), "create_user", s(f, "create_user"), "delete_user", s(f, "delete_user"),
				"forum_name", s(f, "forum_name"), "note", s(f, "note"), "age", userAge(u), "day", s(f, "day"),
				"tags", s(f, "tags"), "group_id", s(f, "group_id"), "group_name", s(g, "group_name"), "sex", s(u, "sex"),
				"type", s(f, "type"), "start_time", s(f, "start_time"), "line", s(f, "line"), "points", s(f, "points"),
				"is_top", s(f, "is_top"), "is_delete", s(f, "is_delete"), "favorites", String.valueOf(set(f, "_fav").size()),
				"create_time", State.display(f.get("create_time")), "headimg", s(u, "headimg"), "nick_name", s(u, "nick_name"),
				"likes", String.valueOf(set(f, "_like").size()), "comments", String.valueOf(postsOf(s(f, "forum_id")).size()),
				"shares", s(f, "shares"), "pictures", s(f, "pictures"), "lat", s(f, "lat"), "lon", s(f, "lon"),
				"local", s(u, "local"), "city", s(f, "city"), "look", s(f, "look"),
				"is_fav", set(f, "_fav").contains(viewer), "is_like", set(f, "_like").contains(viewer));
	}

	private List<Map<String, Object>> forumItems(List<Map<String, Object>> list, String viewer) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> f : list) {
			out.add(forumItem(f, viewer));
		}
		return out;
	}

	/** The counts shared by the tribe shapes. */
	private Map<String, Object> groupFields(Map<String, Object> g) {
		String gid = s(g, "group_id");
		int members = 0, waiting = 0, topics = 0, today = 0;
		List<String> admins = new ArrayList<>();
		for (Map<String, Object> x : st.members) {
			if (s(x, "group_id").equals(gid)) {
				if ("1".equals(s(x, "waiting"))) {
					waiting++;
				} else {
					members++;
				}
				if ("1".equals(s(x, "is_admin"))) {
					admins.add(s(x, "user_id"));
				}
			}
		}
		long dayStart = State.todayStart();
		for (Map<String, Object> f : liveForums()) {
			if (s(f, "group_id").equals(gid)) {
				topics++;
				if (n(f.get("create_time")) >= dayStart) {
					today++;
				}
			}
		}
		return m("group_id", gid, "group_name", s(g, "group_name"), "group_img", s(g, "group_img"), "note", s(g, "note"),
				"join_method", s(g, "join_method"), "create_by", s(g, "create_by"), "create_time", s(g, "create_time"),
				"is_del", s(g, "is_del"), "admins", String.join(",", admins), "members", String.valueOf(members),
				"waiting_verify", String.valueOf(waiting), "group_topics", String.valueOf(topics),
				"today_topics", String.valueOf(today));
	}

	/** TRIBE_ITEM: join_time/waiting say how the viewer stands; is_fav/is_like are booleans. */
	Map<String, Object> tribeItem(Map<String, Object> g, String viewer) {
		Map<String, Object> t = groupFields(g);
		Map<String, Object> mb = membership(s(g, "group_id"), viewer);
		t.put("join_time", mb == null ? "0" : s(mb, "create_time"));
		t.put("waiting", mb == null ? "0" : s(mb, "waiting"));
		t.put("is_fav", false);
		t.put("is_like", false);
		return t;
	}

	private List<Map<String, Object>> liveGroups() {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> g : st.groups) {
			if (!"1".equals(s(g, "is_del"))) {
				out.add(g);
			}
		}
		return out;
	}

	private Map<String, Object> memberRow(Map<String, Object> x) {
		Map<String, Object> u = st.user(s(x, "user_id"));
		int topics = 0;
		for (Map<String, Object> f : liveForums()) {
			if (s(f, "group_id").equals(s(x, "group_id")) && s(f, "create_user").equals(s(x, "user_id"))) {
				topics++;
			}
		}
		return m("nick_name", s(u, "nick_name"), "headimg", s(u, "headimg"), "age", State.age(s(u, "birthday")),
				"group_id", s(x, "group_id"), "create_time", s(x, "create_time"), "member_id", s(x, "member_id"),
				"topics", String.valueOf(topics), "sex", s(u, "sex"), "local", s(u, "local"),
				"last_visited", s(x, "last_visited"), "is_admin", s(x, "is_admin"), "user_id", s(x, "user_id"));
	}

	// ------------------------------------------------------------------ home page and feeds

	private Object homepage(Req r) {
		List<Map<String, Object>> citys = new ArrayList<>();
		for (Map<String, Object> c : st.cities) {
			citys.add(new LinkedHashMap<>(c));
		}
		List<Map<String, Object>> jianren = new ArrayList<>();
		for (Map<String, Object> f : liveForums()) {
			if ("jianren".equals(s(f, "type")) && jianren.size() < 5) {
				Map<String, Object> u = st.user(s(f, "create_user"));
				jianren.add(m("age", userAge(u), "city", s(f, "city"), "create_time", State.display(f.get("create_time")),
						"create_user", s(f, "create_user"), "forum_id", s(f, "forum_id"), "headimg", s(u, "headimg"),
						"lat", s(f, "lat"), "lon", s(f, "lon"), "nick_name", s(u, "nick_name"), "sex", s(u, "sex")));
			}
		}
		List<Map<String, Object>> groups = new ArrayList<>();
		for (Map<String, Object> g : liveGroups()) {
			if (groups.size() < 9) {
				groups.add(m("group_id", s(g, "group_id"), "group_img", s(g, "group_img"), "group_name", s(g, "group_name")));
			}
		}
		List<Map<String, Object>> products = new ArrayList<>();
		for (Map<String, Object> p : st.products) {
			if (n(p.get("tuan_end_time")) > State.now() && products.size() < 5) {
				products.add(m("gallery", s(p, "gallery"), "old_price", s(p, "old_price"), "price", s(p, "price"),
						"product_id", s(p, "product_id"), "product_name", s(p, "product_name"),
						"tuan_end_time", s(p, "tuan_end_time")));
			}
		}
		return m("citys", citys, "jianren", jianren, "groups", groups, "products", products);
	}

	/** Forums newest first; lastid (a forum_id) continues after it, else page. */
	private List<Map<String, Object>> pageForums(List<Map<String, Object>> list, Req r, boolean cursor) {
		int last = n(r.p("lastid"));
		if (cursor && last > 0) {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> f : list) {
				if (n(f.get("forum_id")) < last && out.size() < r.size()) {
					out.add(f);
				}
			}
			return out;
		}
		return State.page(list, r);
	}

	private Object groupGet(Req r) {
		String type = r.p("type");
		if ("rank".equals(type)) {
			List<Map<String, Object>> all = new ArrayList<>();
			for (Map<String, Object> g : liveGroups()) {
				all.add(tribeItem(g, r.viewer()));
			}
			all.sort(Comparator.comparingInt((Map<String, Object> t) -> n(t.get("members"))).reversed());
			return State.page(all, r);
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> f : liveForums()) {
			if ("live".equals(type) || type.isEmpty() || s(f, "type").equals(type)) {
				list.add(f);
			}
		}
		return forumItems(pageForums(list, r, true), r.viewer());
	}

	private Object groupForum(Req r) {
		String gid = r.p("group"), type = r.p("type");
		group(gid);
		if ("manage".equals(type)) {
			if (!isAdmin(gid, r.uid())) {
				throw Backend.fail("您不是该部落的管理员");
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> f : liveForums()) {
			if (s(f, "group_id").equals(gid)) {
				list.add(f);
			}
		}
		if ("hot".equals(type)) {
			list.sort(Comparator.comparingInt((Map<String, Object> f) ->
					set(f, "_like").size() * 2 + postsOf(s(f, "forum_id")).size() * 3 + n(f.get("look"))).reversed());
		} else if ("near".equals(type)) {
			double lat = State.d(r.p("lat")), lon = State.d(r.p("lon"));
			if (lat != 0 || lon != 0) {
				list.sort(Comparator.comparingDouble((Map<String, Object> f) ->
						Math.pow(State.d(f.get("lat")) - lat, 2) + Math.pow(State.d(f.get("lon")) - lon, 2)));
			}
		}
		// the manage list sends no page, only lastid; the newest-first list continues after lastid on
		// later pages; the others page by page
		return forumItems(pageForums(list, r, !r.has("page") || ("live".equals(type) && r.page() > 1)), r.viewer());
	}

	private Object search(Req r) {
		String k = r.p("keyword").toLowerCase();
		List<Map<String, Object>> forums = new ArrayList<>();
		for (Map<String, Object> f : liveForums()) {
			if (!k.isEmpty() && (s(f, "forum_name") + " " + s(f, "note") + " " + s(f, "tags") + " " + s(f, "line"))
					.toLowerCase().contains(k)) {
				forums.add(f);
			}
		}
		List<Map<String, Object>> groups = new ArrayList<>();
		for (Map<String, Object> g : liveGroups()) {
			if (!k.isEmpty() && (s(g, "group_name") + " " + s(g, "note")).toLowerCase().contains(k)) {
				groups.add(tribeItem(g, r.viewer()));
			}
		}
		return m("forum", forumItems(State.page(forums, r), r.viewer()), "group", State.page(groups, r));
	}

	// ------------------------------------------------------------------ tribes

	private Object detail(Req r) {
		Map<String, Object> g = group(r.p("group"));
		Map<String, Object> t = tribeItem(g, r.viewer());
		List<String> names = new ArrayList<>();
		for (String uid : s(t, "admins").split(",")) {
			if (!uid.isEmpty()) {
				names.add(nick(uid));
			}
		}
		t.put("admin", String.join(",", names));
		t.put("is_fav", "0");
		t.put("is_like", "0");
		t.put("is_admin", isAdmin(s(g, "group_id"), r.viewer()) ? "1" : "0");
		Map<String, Object> mb = membership(s(g, "group_id"), r.viewer());
		if (mb != null) {
			mb.put("last_visited", String.valueOf(State.now()));
		}
		return t;
	}

	private Object groupdata(Req r) {
		Map<String, Object> g = group(r.p("group"));
		Map<String, Object> t = groupFields(g);
		t.put("is_join", membership(s(g, "group_id"), r.viewer()) != null ? "1" : "0");
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : st.members) {
			if (s(x, "group_id").equals(s(g, "group_id")) && !"1".equals(s(x, "waiting")) && list.size() < 10) {
				list.add(memberRow(x));
			}
		}
		return m("group", t, "group_member", list);
	}

	private Object getMember(Req r) {
		String gid = r.p("group");
		group(gid);
		boolean waiting = "waiting".equals(r.p("type"));
		if (waiting && !isAdmin(gid, r.uid())) {
			throw Backend.fail("您不是该部落的管理员");
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> x : st.members) {
			if (s(x, "group_id").equals(gid) && "1".equals(s(x, "waiting")) == waiting) {
				list.add(memberRow(x));
			}
		}
		return State.page(list, r);
	}

	/** group may be one id or several ("12,15") for the one-key join. */
	private Object join(Req r) {
		String uid = r.uid();
		String act = r.p("act");
		List<String> ids = State.list(r.p("group"));
		if (ids.isEmpty()) {
			throw Backend.fail("请选择部落");
		}
		if ("quit".equals(act)) {
			for (String gid : ids) {
				Map<String, Object> g = group(gid);
				Map<String, Object> mb = membership(gid, uid);
				if (mb == null) {
					throw Backend.fail("您还没有加入该部落");
				}
				if (s(g, "create_by").equals(uid)) {
					throw Backend.fail("部落创建者不能退出部落");
				}
				st.members.remove(mb);
			}
			return "退出成功";
		}
		if (!"join".equals(act)) {
			throw Backend.fail("参数错误");
		}
		int joined = 0, asked = 0;
		for (String gid : ids) {
			Map<String, Object> g = group(gid);
			Map<String, Object> mb = membership(gid, uid);
			if (mb != null) {
				if (ids.size() == 1) {
					throw Backend.fail("1".equals(s(mb, "waiting")) ? "您的申请正在审核中" : "您已经加入该部落");
				}
				continue;
			}
			if ("noable".equals(s(g, "join_method"))) {
				if (ids.size() == 1) {
					throw Backend.fail("该部落暂不允许加入");
				}
				continue;
			}
			boolean verify = "verify".equals(s(g, "join_method"));
			st.member(gid, uid, "0", verify ? "1" : "0", State.now());
			if (verify) {
				asked++;
				st.message(s(g, "create_by"), uid, "system", nick(uid) + "申请加入部落“" + s(g, "group_name") + "”，请到成员管理中审核。", "部落通知");
			} else {
				joined++;
			}
		}
		if (joined + asked == 0) {
			throw Backend.fail("没有可加入的部落");
		}
		return joined == 0 ? "申请已提交，请等待审核" : "加入成功";
	}

	private Object create(Req r) {
		String uid = r.uid();
		String name = r.need("groupname", "部落名称输入有误");
		for (Map<String, Object> g : liveGroups()) {
			if (s(g, "group_name").equals(name)) {
				throw Backend.fail("部落名称已存在");
			}
		}
		String join = r.p("joinmethod");
		String gid = st.next("group");
		st.groups.add(m("group_id", gid, "group_name", name, "group_img", r.p("groupimg"), "note", r.p("note"),
				"join_method", join.matches("able|verify|noable") ? join : "able", "create_by", uid,
				"create_time", String.valueOf(State.now()), "is_del", "0"));
		st.member(gid, uid, "1", "0", State.now());
		return "创建成功";
	}

	private Object groupadmin(Req r) {
		Map<String, Object> t = groupFields(adminOf(r, r.p("group")));
		return t;
	}

	private Object groupSet(Req r) {
		Map<String, Object> g = adminOf(r, r.p("group"));
		if (r.has("joinmethod")) {
			if (!r.p("joinmethod").matches("able|verify|noable")) {
				throw Backend.fail("加入方式有误");
			}
			g.put("join_method", r.p("joinmethod"));
		}
		if (r.has("groupname")) {
			if (r.p("groupname").isEmpty()) {
				throw Backend.fail("部落名称输入有误");
			}
			g.put("group_name", r.p("groupname"));
		}
		if (r.has("note")) {
			g.put("note", r.p("note"));
		}
		if (r.has("groupimg")) {
			g.put("group_img", r.p("groupimg"));
		}
		return "设置成功";
	}

	private Object modifyMember(Req r) {
		Map<String, Object> g = adminOf(r, r.p("group"));
		Map<String, Object> mb = State.byId(st.members, "member_id", r.p("member"));
		if (mb == null || !s(mb, "group_id").equals(s(g, "group_id"))) {
			throw Backend.fail("成员不存在");
		}
		switch (r.p("act")) {
			case "delmember":
				if ("1".equals(s(mb, "is_admin"))) {
					throw Backend.fail("不能删除管理员");
				}
				st.members.remove(mb);
				return "删除成功";
			case "allow":
				if (!"1".equals(s(mb, "waiting"))) {
					throw Backend.fail("该成员无需审核");
				}
				mb.put("waiting", "0");
				mb.put("create_time", String.valueOf(State.now()));
				st.message(s(mb, "user_id"), r.uid(), "system", "您加入部落“" + s(g, "group_name") + "”的申请已通过。", "部落通知");
				return "已通过";
			case "ignore":
				if (!"1".equals(s(mb, "waiting"))) {
					throw Backend.fail("该成员无需审核");
				}
				st.members.remove(mb);
				return "已忽略";
			default:
				throw Backend.fail("参数错误");
		}
	}

	private Object forumManage(Req r) {
		Map<String, Object> f = forum(r.p("forum"));
		adminOf(r, s(f, "group_id"));
		switch (r.p("act")) {
			case "delete":
				f.put("is_delete", "1");
				f.put("delete_user", r.uid());
				return "屏蔽成功";
			case "set_top":
				f.put("is_top", "1");
				return "置顶成功";
			case "unset_top":
				f.put("is_top", "0");
				return "取消置顶成功";
			default:
				throw Backend.fail("参数错误");
		}
	}

	// ------------------------------------------------------------------ users

	private Object myGroups(Req r) {
		String uid = r.uid();
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : st.members) {
			Map<String, Object> g = State.byId(st.groups, "group_id", s(x, "group_id"));
			if (s(x, "user_id").equals(uid) && g != null && !"1".equals(s(g, "is_del"))) {
				Map<String, Object> t = groupFields(g);
				out.add(m("group_id", s(g, "group_id"), "member_id", s(x, "member_id"), "group_name", s(g, "group_name"),
						"group_img", s(g, "group_img"), "group_topics", t.get("group_topics"), "members", t.get("members"),
						"topics", memberRow(x).get("topics"), "today_topics", t.get("today_topics"),
						"last_visited", s(x, "last_visited"), "is_admin", s(x, "is_admin"), "waiting", s(x, "waiting")));
			}
		}
		return out;
	}

	private List<Map<String, Object>> joinedTribes(String uid, String viewer) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : st.members) {
			Map<String, Object> g = State.byId(st.groups, "group_id", s(x, "group_id"));
			if (s(x, "user_id").equals(uid) && !"1".equals(s(x, "waiting")) && g != null && !"1".equals(s(g, "is_del"))) {
				out.add(tribeItem(g, viewer));
			}
		}
		return out;
	}

	private List<Map<String, Object>> forumsBy(String uid, String type) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> f : liveForums()) {
			if (s(f, "create_user").equals(uid) && (type.isEmpty() || s(f, "type").equals(type))) {
				out.add(f);
			}
		}
		return out;
	}

	private List<Map<String, Object>> favouredBy(String uid, String type) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> f : liveForums()) {
			if (set(f, "_fav").contains(uid) && (type.isEmpty() || s(f, "type").equals(type))) {
				out.add(f);
			}
		}
		return out;
	}

	private Object card(Req r) {
		Map<String, Object> u = st.user(r.p("user"));
		if (u == null) {
			throw Backend.fail("用户不存在");
		}
		String uid = s(u, "user_id");
		List<Map<String, Object>> tribes = joinedTribes(uid, r.viewer());
		Map<String, Object> user = m("age", userAge(u), "group_count", String.valueOf(tribes.size()), "headimg", s(u, "headimg"),
				"jianren_count", String.valueOf(forumsBy(uid, "jianren").size()), "local", s(u, "local"),
				"nick_name", s(u, "nick_name"), "sex", s(u, "sex"), "tour_count", String.valueOf(forumsBy(uid, "tour").size()),
				"user_id", uid, "wenda_count", String.valueOf(forumsBy(uid, "wenda").size()));
		return m("user", user, "group_list", tribes);
	}

	private Object userForum(Req r) {
		String uid = r.p("user"), type = r.p("type");
		if (st.user(uid) == null) {
			throw Backend.fail("用户不存在");
		}
		if ("group".equals(type)) {
			return m("group", State.page(joinedTribes(uid, r.viewer()), r));
		}
		if (!type.matches("wenda|jianren|tour")) {
			throw Backend.fail("参数错误");
		}
		return m(type, forumItems(State.page(forumsBy(uid, type), r), r.viewer()));
	}

	private Object myForum(Req r) {
		String uid = r.uid(), type = r.p("type");
		List<Map<String, Object>> list = "collect".equals(r.p("act")) ? favouredBy(uid, type) : forumsBy(uid, type);
		return forumItems(State.page(list, r), uid);
	}

	private Object counts(Req r, String type) {
		String uid = r.uid();
		return m("count", forumsBy(uid, type).size(), "shoucang", favouredBy(uid, type).size());
	}

	private Object delMyForum(Req r) {
		if (!"forum".equals(r.p("type"))) {
			throw Backend.fail("参数错误");
		}
		Map<String, Object> f = forum(r.p("typeid"));
		if (!s(f, "create_user").equals(r.uid())) {
			throw Backend.fail("只能删除自己的帖子");
		}
		f.put("is_delete", "1");
		f.put("delete_user", r.uid());
		return "删除成功";
	}

	// ------------------------------------------------------------------ posts

	private Object postForum(Req r) {
		String uid = r.uid(), type = r.p("type");
		if (!type.matches("jianren|tour|wenda")) {
			throw Backend.fail("帖子类型有误");
		}
		String title = r.need("title", "标题输入有误");
		String gid = r.p("group");
		if (gid.isEmpty()) {
			gid = "0";
		} else {
			group(gid);
			if (!isMember(gid, uid)) {
				throw Backend.fail("您还不是该部落的成员");
			}
		}
		Map<String, Object> f = st.forum(type, gid, uid, title, r.p("note"), String.join(",", State.list(r.p("tags"))),
				String.join(",", State.list(r.p("images"))), r.p("city"), State.now());
		f.put("lat", r.p("lat"));
		f.put("lon", r.p("lon"));
		if ("jianren".equals(type)) {
			String[] ymd = r.p("start_time").split("-");
			if (ymd.length != 3 || n(ymd[0]) < 1970 || n(ymd[1]) < 1 || n(ymd[1]) > 12 || n(ymd[2]) < 1 || n(ymd[2]) > 31) {
				st.forums.remove(f);
				throw Backend.fail("出发日期输入有误");
			}
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.clear();
			c.set(n(ymd[0]), n(ymd[1]) - 1, n(ymd[2]));
			f.put("start_time", String.valueOf(c.getTimeInMillis() / 1000));
			f.put("day", String.valueOf(Math.max(1, n(r.p("day")))));
			f.put("line", String.join(",", State.list(r.p("line"))));
		}
		Map<String, Object> u = r.me();
		State.add(u, "point", 20);
		st.log(uid, "发表" + ("tour".equals(type) ? "游记" : "wenda".equals(type) ? "问答" : "捡人帖"), "forum", 20);
		return "发表成功";
	}

	private Object forumDetail(Req r) {
		Map<String, Object> f = forum(r.p("forum"));
		State.add(f, "look", 1);
		Map<String, Object> d = forumItem(f, r.viewer());
		d.put("is_fav", set(f, "_fav").contains(r.viewer()) ? "1" : "0");
		d.put("is_like", set(f, "_like").contains(r.viewer()) ? "1" : "0");
		d.put("user_id", s(f, "create_user"));
		d.put("update_time", s(f, "update_time"));
		return d;
	}

	/** Replies under a reply (at any depth), oldest first. */
	private List<Map<String, Object>> subReplies(String postId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> p : st.posts) {
			if (s(p, "root").equals(postId) && !"1".equals(s(p, "is_delete"))) {
				out.add(p);
			}
		}
		return out;
	}

	private Object forumPosts(Req r) {
		Map<String, Object> f = forum(r.p("forum"));
		List<Map<String, Object>> top = new ArrayList<>();
		for (Map<String, Object> p : postsOf(s(f, "forum_id"))) {
			if ("0".equals(s(p, "reply_pid"))) {
				top.add(p);
			}
		}
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> p : State.page(top, r)) {
			Map<String, Object> u = st.user(s(p, "create_user"));
			List<Map<String, Object>> subs = subReplies(s(p, "post_id"));
			List<Map<String, Object>> reply = new ArrayList<>();
			for (Map<String, Object> x : subs.subList(0, Math.min(3, subs.size()))) {
				reply.add(m("post_id", s(x, "post_id"), "reply_name", nick(s(x, "reply_user")), "create_user", s(x, "create_user"),
						"create_name", nick(s(x, "create_user")), "reply_user", s(x, "reply_user"), "reply_pid", s(x, "reply_pid"),
						"post_detail", s(x, "post_detail")));
			}
			out.add(m("post_id", s(p, "post_id"), "user_id", s(p, "create_user"), "nick_name", s(u, "nick_name"),
					"headimg", s(u, "headimg"), "city", s(p, "city"), "age", userAge(u), "sex", s(u, "sex"),
					"lon", s(p, "lon"), "lat", s(p, "lat"), "create_time", State.display(p.get("create_time")),
					"reply_user", s(p, "reply_user"), "reply_pid", s(p, "reply_pid"), "create_user", s(p, "create_user"),
					"forum_id", s(p, "forum_id"), "is_delete", s(p, "is_delete"), "post_detail", s(p, "post_detail"),
					"pictures", s(p, "pictures"), "replys", String.valueOf(subs.size()),
					"post_likes", String.valueOf(set(p, "_like").size()), "post_comments", String.valueOf(subs.size()),
					"post_point", s(p, "post_point"), "is_liked", set(p, "_like").contains(r.viewer()), "reply", reply));
		}
		return out;
	}

	private Object postReplies(Req r) {
		Map<String, Object> top = post(r.p("post"));
		String root = s(top, "root").isEmpty() ? s(top, "post_id") : s(top, "root");
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> x : State.page(subReplies(root), r)) {
			Map<String, Object> u = st.user(s(x, "create_user"));
			out.add(m("post_id", s(x, "post_id"), "headimg", s(u, "headimg"), "create_name", s(u, "nick_name"),
					"create_user", s(x, "create_user"), "create_time", s(x, "create_time"), "post_detail", s(x, "post_detail"),
					"reply_name", nick(s(x, "reply_user")), "reply_user", s(x, "reply_user"), "reply_pid", s(x, "reply_pid")));
		}
		return out;
	}

	private Object favForum(Req r) {
		String uid = r.uid();
		Map<String, Object> f = forum(r.p("forum"));
		switch (r.p("act")) {
			case "like":
				if (!set(f, "_like").add(uid)) {
					throw Backend.fail("您已经赞过了");
				}
				return "点赞成功";
			case "fav":
				if (!set(f, "_fav").add(uid)) {
					throw Backend.fail("您已经收藏过该帖子");
				}
				return "收藏成功";
			case "unfav":
				if (!set(f, "_fav").remove(uid)) {
					throw Backend.fail("您还没有收藏该帖子");
				}
				return "取消收藏成功";
			default:
				throw Backend.fail("参数错误");
		}
	}

	private Object favPost(Req r) {
		String uid = r.uid();
		Map<String, Object> p = post(r.p("post"));
		if (!"like".equals(r.p("act"))) {
			throw Backend.fail("参数错误");
		}
		if (!set(p, "_like").add(uid)) {
			throw Backend.fail("您已经赞过了");
		}
		return "点赞成功";
	}

	private void notifyReply(Map<String, Object> f, Map<String, Object> reply, String to) {
		String from = s(reply, "create_user");
		if (to.equals(from) || st.user(to) == null) {
			return;
		}
		Map<String, Object> u = st.user(from);
		st.message(to, from, "forum", m("content", "回复了你", "user_name", s(u, "user_name"), "type", s(f, "type"),
				"user_id", from, "nick_name", s(u, "nick_name"), "forum_id", s(f, "forum_id"),
				"post_detail", s(reply, "post_detail"), "forum_name", s(f, "forum_name")), "");
	}

	private Object forumReply(Req r) {
		String uid = r.uid();
		Map<String, Object> f = forum(r.p("forum"));
		String note = r.need("note", "评论内容输入有误");
		Map<String, Object> p = st.post(f, uid, note, null, State.now());
		p.putAll(m("pictures", String.join(",", State.list(r.p("images"))), "lon", r.p("lon"), "lat", r.p("lat"),
				"city", r.p("city")));
		notifyReply(f, p, s(f, "create_user"));
		return "回复成功";
	}

	private Object reReply(Req r) {
		String uid = r.uid();
		Map<String, Object> parent = post(r.p("replypost"));
		String note = r.need("note", "请输入评论内容");
		Map<String, Object> f = forum(s(parent, "forum_id"));
		Map<String, Object> p = st.post(f, uid, note, parent, State.now());
		p.putAll(m("lon", r.p("lon"), "lat", r.p("lat"), "city", r.p("city")));
		notifyReply(f, p, s(parent, "create_user"));
		return "回复成功";
	}

	private Object givenPoint(Req r) {
		Map<String, Object> u = r.me();
		String uid = s(u, "user_id");
		Map<String, Object> target;
		String author;
		if ("forum".equals(r.p("type"))) {
			target = forum(r.p("typeid"));
			author = s(target, "create_user");
		} else if ("post".equals(r.p("type"))) {
			target = post(r.p("typeid"));
			author = s(target, "create_user");
		} else {
			throw Backend.fail("参数错误");
		}
		if (author.equals(uid)) {
			throw Backend.fail("不能打赏自己");
		}
		if (n(u.get("point")) < 10) {
			throw Backend.fail("积分不足");
		}
		State.add(u, "point", -10);
		st.log(uid, "打赏" + nick(author), "reward", -10);
		Map<String, Object> a = st.user(author);
		if (a != null) {
			State.add(a, "point", 10);
			st.log(author, "被" + s(u, "nick_name") + "打赏", "reward", 10);
		}
		State.add(target, "forum".equals(r.p("type")) ? "points" : "post_point", 10);
		return "成功打赏10积分";
	}

	private Object shareClick(Req r) {
		Map<String, Object> f = forum(r.p("forum"));
		State.add(f, "shares", 1);
		return "分享成功";
	}
}
