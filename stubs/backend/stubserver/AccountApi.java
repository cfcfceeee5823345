// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
// Accounts: log-in (own and third-party), registration, the profile fields, phone binding,
// passwords, provinces/schools (and the zone a school belongs to), feedback. Tables: users
// (users.json); provinces, schools, zones, oauth (third-party accounts), vercodes (codes sent to
// phones), suggestions (account.json).
package stubserver;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Backend.Refusal;
import stubserver.Backend.Request;

class AccountApi {

	private static final Random RANDOM = new Random();

	static void register(final Backend b) {
		b.on("login", r -> {
			JSONObject u = b.find("users", "userName", r.str("username"));
			if (u == null || r.str("username").isEmpty()) {
				throw new Refusal("10002", "用户不存在");
			}
			if (!u.optString("password").equals(r.str("password"))) {
				throw new Refusal("10001", "密码错误");
			}
			return b.newToken(u.getInt("id"));
		});
		b.on("login2", r -> {
			String plat = r.str("plat_id");
			String uid = r.str("uid");
			if (uid.isEmpty() || !(plat.equals("1") || plat.equals("2") || plat.equals("3"))) {
				throw new Refusal("10001", "授权信息有误");
			}
			JSONObject link = null;
			for (JSONObject o : b.where("oauth", "uid", uid)) {
				if (o.optString("plat_id").equals(plat)) {
					link = o;
				}
			}
			JSONObject u = link == null ? null : b.find("users", "id", link.getInt("user_id"));
			if (u == null) {
				u = b.insert("users", newUser(b, "", ""));
				u.put("photo", r.str("photo"));
				b.insert("oauth", new JSONObject().put("plat_id", plat).put("uid", uid).put("user_id", u.getInt("id")));
			}
			String token = b.newToken(u.getInt("id"));
			if (u.optString("userName").isEmpty()) {
				throw new Refusal("10035", "请设置用户名", token);
			}
			return token;
		});
		b.on("logout", r -> {
			r.user();
			b.tokens.remove(r.str("token"));
			return null;
		});
		b.on("me", r -> {
			JSONObject me = new JSONObject(r.user().toString());
			me.remove("password");
			return me;
		});
		b.on("reg", r -> {
			String name = r.str("username").trim();
			if (name.isEmpty() || r.str("password").isEmpty()) {
				throw new Refusal("10001", "用户名和密码不能为空");
			}
			if (b.find("users", "userName", name) != null) {
				throw new Refusal("10005", "用户名已存在");
			}
			JSONObject recommender = null;
			if (!r.str("recommcode").isEmpty()) {
				recommender = b.find("users", "recommCode", r.str("recommcode"));
				if (recommender == null) {
					throw new Refusal("10001", "推荐码不存在");
				}
			}
			JSONObject u = b.insert("users", newUser(b, name, r.str("password")));
			if (recommender != null) {
				recommender.put("recommCount", recommender.optInt("recommCount") + 1);
				u.put("recommender_id", recommender.getInt("id"));
			}
			return b.newToken(u.getInt("id"));
		});
		b.on("setusername", r -> {
			JSONObject u = r.user();
			String name = r.str("username").trim();
			if (!u.optString("userName").isEmpty()) {
				throw new Refusal("10001", "用户名已设置");
			}
			if (!name.matches("^[\u4E00-\u9FA5A-Za-z0-9_]{2,16}$")) {
				throw new Refusal("10001", "用户名格式不正确");
			}
			if (b.find("users", "userName", name) != null) {
				throw new Refusal("10005", "用户名已存在");
			}
			u.put("userName", name);
			return null;
		});
		b.on("getvercode", r -> {
			JSONObject u = r.user();
			String phone = r.str("phone").trim();
			if (!phone.matches("1[34578]\\d{9}")) {
				throw new Refusal("10006", "手机号码不正确");
			}
			phoneFree(b, u, phone);
			for (JSONObject old : b.where("vercodes", "user_id", u.getInt("id"))) {
				b.delete("vercodes", old);
			}
			String code = String.format("%06d", RANDOM.nextInt(1000000));
			b.insert("vercodes", new JSONObject().put("user_id", u.getInt("id")).put("phone", phone).put("code", code)
					.put("time", Backend.now()));
			b.sendOut(phone, "您的验证码是" + code + "，请在页面中输入完成验证。");
			return null;
		});
		b.on("verifyphone", r -> {
			JSONObject u = r.user();
			JSONObject sent = b.find("vercodes", "user_id", u.getInt("id"));
			if (sent == null || !sent.optString("code").equals(r.str("vercode").trim())) {
				throw new Refusal("10008", "验证码错误");
			}
			phoneFree(b, u, sent.getString("phone"));
			b.delete("vercodes", sent);
			u.put("userPhone", sent.getString("phone")).put("isVerifyPhone", 1);
			return null;
		});
		b.on("updatenickandrealname", r -> {
			JSONObject u = r.user();
			String nick = r.str("nickname").trim();
			String real = r.str("realname").trim();
			if (nick.isEmpty() && real.isEmpty()) {
				throw new Refusal("10001", "昵称和姓名不能都为空");
			}
			if (!nick.isEmpty()) {
				u.put("nickName", nick);
			}
			if (!real.isEmpty()) {
				u.put("realName", real);
			}
			return null;
		});
		field(b, "updatenickname", "nickname", "nickName");
		field(b, "updaterealname", "realname", "realName");
		field(b, "updateqq", "qq", "qq");
		field(b, "updateemail", "email", "email");
		field(b, "updateidcard", "idcard", "idcard");
		field(b, "updateaddress", "address", "address");
		b.on("getprovince", r -> {
			JSONArray list = new JSONArray();
			for (JSONObject p : b.rows("provinces")) {
				list.put(new JSONObject().put("provinceId", p.getInt("id")).put("provinceName", p.getString("name")));
			}
			return new JSONObject().put("province", list);
		});
		b.on("getschool", r -> {
			JSONArray list = new JSONArray();
			for (JSONObject s : b.where("schools", "province_id", r.num("provinceid", -1))) {
				list.put(new JSONObject().put("schoolId", s.getInt("id")).put("schoolName", s.getString("name")));
			}
			return list;
		});
		b.on("updateschool", r -> {
			JSONObject u = r.user();
			JSONObject school = b.find("schools", "id", r.num("schoolid", -1));
			if (school == null) {
				throw new Refusal("10001", "学校不存在");
			}
			JSONObject zone = zoneOf(b, school.getInt("id"));
			JSONObject province = b.find("provinces", "id", school.getInt("province_id"));
			u.put("school_id", school.getInt("id")).put("schoolName", school.getString("name"))
					.put("province_id", province == null ? -1 : province.getInt("id"))
					.put("lolzone_id", zone == null ? -1 : zone.getInt("id"))
					.put("zoneName", zone == null ? "" : zone.getString("name"))
					.put("lock", zone == null ? 0 : zone.optInt("lock"));
			return new JSONObject().put("school_id", u.getInt("school_id")).put("lolzone_id", u.getInt("lolzone_id"))
					.put("lock", u.getInt("lock"));
		});
		b.on("findpassword", r -> {
			String info = r.str("info").trim();
			JSONObject u = info.isEmpty() ? null : b.find("users", "userName", info);
			if (u == null && !info.isEmpty()) {
				u = b.find("users", "userPhone", info);
			}
			if (u == null) {
				throw new Refusal("10002", "用户不存在");
			}
			if (u.optString("userPhone").isEmpty()) {
				throw new Refusal("10006", "该账号没有绑定手机号");
			}
			b.sendOut(u.getString("userPhone"), "您的用户名是" + u.getString("userName") + "，密码是" + u.optString("password"));
			return null;
		});
		b.on("editpassword", r -> {
			JSONObject u = r.user();
			if (!u.optString("password").equals(r.str("old_pw").trim())) {
				throw new Refusal("10001", "旧密码不正确");
			}
			if (r.str("new_pw").trim().isEmpty()) {
				throw new Refusal("10001", "新密码不能为空");
			}
			u.put("password", r.str("new_pw").trim());
			b.tokens.remove(r.str("token"));
			return null;
		});
		b.on("suggest", r -> {
			JSONObject u = r.user();
			String content = r.str("content").trim();
			if (content.isEmpty() || content.length() > 100) {
				throw new Refusal("10001", "内容应为1到100个字符");
			}
			b.insert("suggestions", new JSONObject().put("user_id", u.getInt("id")).put("content", content)
					.put("time", Backend.now()));
			return null;
		});
	}

	/** An endpoint that sets one text field of the logged-in user from one parameter. */
	private static void field(Backend b, String name, final String param, final String key) {
		b.on(name, (Request r) -> {
			JSONObject u = r.user();
			String value = r.str(param).trim();
			if (value.isEmpty()) {
				throw new Refusal("10001", "不能为空");
			}
			u.put(key, value);
			return null;
		});
	}

	/** Refuses with 10009 when another user has bound the phone. */
	private static void phoneFree(Backend b, JSONObject u, String phone) throws Refusal, JSONException {
		JSONObject other = b.find("users", "userPhone", phone);
		if (other != null && other.getInt("id") != u.getInt("id")) {
			throw new Refusal("10009", "该手机号已被使用");
		}
	}

	/** The zone whose school_ids hold the school, or null. */
	private static JSONObject zoneOf(Backend b, int schoolId) throws JSONException {
		for (JSONObject z : b.rows("zones")) {
			JSONArray ids = z.optJSONArray("school_ids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				if (ids.optInt(i) == schoolId) {
					return z;
				}
			}
		}
		return null;
	}

	/** A new user row with the fields users.json has. */
	private static JSONObject newUser(Backend b, String name, String password) throws JSONException {
		String code;
		do {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
			}
			code = sb.toString();
		} while (b.find("users", "recommCode", code) != null);
		return new JSONObject().put("userName", name).put("password", password).put("nickName", "").put("realName", "")
				.put("photo", "").put("score", 0).put("sexy", 0).put("userPhone", "").put("isVerifyPhone", 0)
				.put("idcard", "").put("qq", "").put("email", "").put("address", "").put("province_id", -1)
				.put("school_id", -1).put("schoolName", "").put("lolzone_id", -1).put("zoneName", "").put("lock", 0)
				.put("gameteam_id", -1).put("recommCode", code).put("recommCount", 0).put("recommVerCount", 0)
				.put("checkinTime", "");
	}
}
