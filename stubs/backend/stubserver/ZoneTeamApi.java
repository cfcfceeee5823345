// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A school zone's teams (sign-up, my team, applications), the vote for its pro teams and the bets
 * on zone and third-party matches. Tables (seed/zoneteam.json): zoneteams {id = team_id,
 * lolzone_id, number (season), teamName, creator_id, time}, whose status is its zone's (zones in
 * account.json: status, number) while its season is the zone's, else 8; members may change only
 * while it is 3 (signing up); zoneteammembers {team_id, user_id}; zoneteamapplies {id = apply_id, team_id, user_id,
 * time}; proteams {id, lolzone_id, number, team_id, teamName, schoolName, headimg, intro, url,
 * count (votes), grade}; proteamvotes {user_id, proteam_id, date} (one a day per team and user);
 * zonebets {user_id, type 1 zone / 2 third-party, match_id, lotteryCode 1 A / 2 draw / 3 B, score,
 * time}. The bets read and update ZoneApi's zonematches and thirdmatches (seed/zone.json).
 */
class ZoneTeamApi {

	static final int MAX_MEMBERS = 9;

	static void register(final Backend b) {

		// The teams signed up in a zone's season, oldest first, size a page after last_team_id.
		b.on("getteamsbyzoneid", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject t : b.where("zoneteams", "lolzone_id", r.num("lolzone_id", -1))) {
				if (t.optInt("number") != r.num("number", 1)) {
					continue;
				}
				JSONObject c = b.find("users", "id", t.optInt("creator_id"));
				list.add(new JSONObject().put("team_id", t.getInt("id")).put("teamName", t.optString("teamName"))
						.put("schoolName", c == null ? "" : c.optString("schoolName"))
						.put("school_id", c == null ? -1 : c.optInt("school_id"))
						.put("userName", c == null ? "" : c.optString("userName"))
						.put("creatorName", c == null ? "" : c.optString("realName"))
						.put("memberCount", b.where("zoneteammembers", "team_id", t.getInt("id")).size()));
			}
			return Backend.after(list, "team_id", r.num("last_team_id", -1), r.num("size", 20));
		});

		// A team in the user's zone for its current season, with the user as creator and member.
		b.on("createteam", r -> {
			JSONObject u = r.user();
			String name = r.str("team_name").trim();
			if (name.length() < 2 || name.length() > 6) {
				throw new Backend.Refusal("10001", "战队名要求2-6个字符");
			}
			signUpGate(b, u);
			int zone = u.optInt("lolzone_id");
			int number = season(b, zone);
			for (JSONObject t : b.where("zoneteams", "lolzone_id", zone)) {
				if (t.optInt("number") == number && t.optString("teamName").equals(name)) {
					throw new Backend.Refusal("10001", "该战队名已存在");
				}
			}
			JSONObject t = b.insert("zoneteams", new JSONObject().put("lolzone_id", zone).put("number", number)
					.put("teamName", name).put("creator_id", u.getInt("id")).put("time", Backend.now()));
			b.insert("zoneteammembers", new JSONObject().put("team_id", t.getInt("id")).put("user_id", u.getInt("id")));
			return null;
		});

		b.on("applyteam", r -> {
			JSONObject u = r.user();
			JSONObject t = b.need("zoneteams", r.num("team_id", -1), "10001");
			signUpGate(b, u);
			if (t.optInt("lolzone_id") != u.optInt("lolzone_id") || status(b, t) != 3) {
				throw new Backend.Refusal("10001", "该战队不在报名中");
			}
			for (JSONObject a : b.where("zoneteamapplies", "user_id", u.getInt("id"))) {
				if (a.optInt("team_id") == t.getInt("id")) {
					throw new Backend.Refusal("10001", "你已申请过该战队");
				}
			}
			if (b.where("zoneteammembers", "team_id", t.getInt("id")).size() >= MAX_MEMBERS) {
				throw new Backend.Refusal("10001", "该战队人数已满");
			}
			b.insert("zoneteamapplies", new JSONObject().put("team_id", t.getInt("id")).put("user_id", u.getInt("id"))
					.put("time", Backend.now()));
			return null;
		});

		b.on("getmyteaminfo", r -> {
			JSONObject u = r.user();
			JSONObject m = b.find("zoneteammembers", "user_id", u.getInt("id"));
			JSONObject t = m == null ? null : b.find("zoneteams", "id", m.optInt("team_id"));
			if (t == null) {
				throw new Backend.Refusal("10001", "你还没有加入赛区战队");
			}
			JSONObject c = b.find("users", "id", t.optInt("creator_id"));
			JSONObject zone = b.find("zones", "id", t.optInt("lolzone_id"));
			JSONArray members = new JSONArray();
			for (JSONObject tm : b.where("zoneteammembers", "team_id", t.getInt("id"))) {
				JSONObject p = b.find("users", "id", tm.optInt("user_id"));
				if (p != null) {
					members.put(new JSONObject().put("user_id", p.getInt("id")).put("realName", p.optString("realName"))
							.put("userPhone", p.optString("userPhone")));
				}
			}
			return new JSONObject().put("team_id", t.getInt("id")).put("team_name", t.optString("teamName"))
					.put("zoneName", zone == null ? "" : zone.optString("name")).put("number", t.optInt("number"))
					.put("status", status(b, t)).put("creator_name", c == null ? "" : c.optString("realName"))
					.put("isCreator", t.optInt("creator_id") == u.getInt("id") ? 1 : 0).put("teamMembers", members);
		});

		b.on("quitteam", r -> {
			JSONObject u = r.user();
			JSONObject t = changing(b, r.num("team_id", -1));
			if (t.optInt("creator_id") == u.getInt("id")) {
				throw new Backend.Refusal("10001", "创建人不能退出战队，请解散战队");
			}
			b.delete("zoneteammembers", member(b, t, u.getInt("id")));
			return null;
		});

		b.on("dismissteam", r -> {
			JSONObject t = mine(b, r.user(), r.num("team_id", -1));
			for (JSONObject tm : b.where("zoneteammembers", "team_id", t.getInt("id"))) {
				b.delete("zoneteammembers", tm);
			}
			for (JSONObject a : b.where("zoneteamapplies", "team_id", t.getInt("id"))) {
				b.delete("zoneteamapplies", a);
			}
			b.delete("zoneteams", t);
			return null;
		});

		b.on("delteammember", r -> {
			JSONObject u = r.user();
			JSONObject t = mine(b, u, r.num("team_id", -1));
			int who = r.num("member_id", -1);
			if (who == u.getInt("id")) {
				throw new Backend.Refusal("10001", "不能删除创建人");
			}
			b.delete("zoneteammembers", member(b, t, who));
			return null;
		});

		// The team's applications, oldest first, size a page after last_apply_id.
		b.on("getapplylist", r -> {
			JSONObject t = mine(b, r.user(), r.num("team_id", -1));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject a : b.where("zoneteamapplies", "team_id", t.getInt("id"))) {
				JSONObject p = b.find("users", "id", a.optInt("user_id"));
				list.add(new JSONObject().put("apply_id", a.getInt("id")).put("realName", p == null ? "" : p.optString("realName"))
						.put("schoolName", p == null ? "" : p.optString("schoolName")));
			}
			return Backend.after(list, "apply_id", r.num("last_apply_id", -1), r.num("size", 20));
		});

		// The applicant joins the team; their other applications go.
		b.on("acceptapply", r -> {
			JSONObject t = mine(b, r.user(), r.num("team_id", -1));
			JSONObject a = b.need("zoneteamapplies", r.num("apply_id", -1), "10001");
			if (a.optInt("team_id") != t.getInt("id")) {
				throw new Backend.Refusal("10001", "申请不存在");
			}
			if (b.where("zoneteammembers", "team_id", t.getInt("id")).size() >= MAX_MEMBERS) {
				throw new Backend.Refusal("10001", "该战队人数已满");
			}
			int who = a.optInt("user_id");
			if (b.find("zoneteammembers", "user_id", who) != null) {
				b.delete("zoneteamapplies", a);
				throw new Backend.Refusal("10001", "该用户已加入其他战队");
			}
			for (JSONObject other : b.where("zoneteamapplies", "user_id", who)) {
				b.delete("zoneteamapplies", other);
			}
			b.insert("zoneteammembers", new JSONObject().put("team_id", t.getInt("id")).put("user_id", who));
			return null;
		});

		b.on("getproteamsbyzoneid", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject p : b.where("proteams", "lolzone_id", r.num("lolzone_id", -1))) {
				if (p.optInt("number") == r.num("number", 1)) {
					out.put(p);
				}
			}
			return out;
		});

		// One vote a day for each pro team.
		b.on("teamtoupiao", r -> {
			JSONObject u = r.user();
			JSONObject p = b.need("proteams", r.num("proteam_id", -1), "10001");
			for (JSONObject v : b.where("proteamvotes", "proteam_id", p.getInt("id"))) {
				if (v.optInt("user_id") == u.getInt("id") && v.optString("date").equals(Backend.today())) {
					throw new Backend.Refusal("10001", "今天已经给该战队投过票了");
				}
			}
			b.insert("proteamvotes", new JSONObject().put("user_id", u.getInt("id")).put("proteam_id", p.getInt("id"))
					.put("date", Backend.today()));
			p.put("count", p.optInt("count") + 1);
			return null;
		});

		b.on("getmatchbyid", r -> match(b, b.need("zonematches", r.num("match_id", -1), "10011")));

		b.on("get3rdmatchbyid", r -> match(b, b.need("thirdmatches", r.num("match_id", -1), "10011")));

		b.on("lotterymatch", r -> bet(b, r, "zonematches", 1));

		b.on("lottery3rdmatch", r -> bet(b, r, "thirdmatches", 2));
	}

	/** A zone or third-party match as the betting screens read it. */
	private static JSONObject match(Backend b, JSONObject m) throws Exception {
		JSONObject zone = b.find("zones", "id", m.optInt("lolzone_id"));
		return new JSONObject().put("match_id", m.getInt("id")).put("matchTime", m.optString("matchTime"))
				.put("score_a", m.optInt("score_a")).put("score_b", m.optInt("score_b"))
				.put("score_draw", m.optInt("score_draw")).put("hasdraw", m.optInt("hasdraw"))
				.put("intro", m.optString("intro")).put("room", m.optString("room")).put("url", m.optString("url"))
				.put("lolzone_name", zone == null ? "" : zone.optString("name"))
				.put("team_a", m.getJSONObject("team_a")).put("team_b", m.getJSONObject("team_b"));
	}

	/** Takes the stake from the user's score into the chosen pool of a match that has not begun. */
	private static JSONObject bet(Backend b, Backend.Request r, String table, int type) throws Exception {
		JSONObject u = r.user();
		JSONObject m = b.need(table, r.num("match_id", -1), "10011");
		int code = r.num("lotteryCode", 0);
		int stake = r.num("score", 0);
		if (m.optString("matchTime").compareTo(Backend.now()) <= 0) {
			throw new Backend.Refusal("10014", "比赛已过期");
		}
		if (code != 1 && code != 3 && !(code == 2 && m.optInt("hasdraw") == 1)) {
			throw new Backend.Refusal("10001", "请选择竞猜的结果");
		}
		b.pay(u, stake);
		String pool = code == 1 ? "score_a" : code == 2 ? "score_draw" : "score_b";
		m.put(pool, m.optInt(pool) + stake);
		b.insert("zonebets", new JSONObject().put("user_id", u.getInt("id")).put("type", type)
				.put("match_id", m.getInt("id")).put("lotteryCode", code).put("score", stake).put("time", Backend.now()));
		return new JSONObject().put("score", u.optInt("score")).put("score_a", m.optInt("score_a"))
				.put("score_b", m.optInt("score_b")).put("score_draw", m.optInt("score_draw"));
	}

	/** Sign-up needs a zone that is signing up, a real name (10024) and a phone (10025), and no team yet. */
	private static void signUpGate(Backend b, JSONObject u) throws Exception {
		JSONObject z = b.find("zones", "id", u.optInt("lolzone_id"));
		if (z == null) {
			throw new Backend.Refusal("10001", "请先选择学校");
		}
		if (z.optInt("status") != 3) {
			throw new Backend.Refusal("10001", "赛区不在报名中");
		}
		if (u.optString("realName").trim().isEmpty()) {
			throw new Backend.Refusal("10024", "报名必须设置姓名");
		}
		if (u.optString("userPhone").trim().isEmpty()) {
			throw new Backend.Refusal("10025", "报名必须绑定手机号");
		}
		if (b.find("zoneteammembers", "user_id", u.getInt("id")) != null) {
			throw new Backend.Refusal("10001", "你已加入赛区战队");
		}
	}

	/** The zone's current season: the zone's number, 1 when it has none. */
	private static int season(Backend b, int zone) throws Exception {
		JSONObject z = b.find("zones", "id", zone);
		return z == null ? 1 : z.optInt("number", 1);
	}

	/** The team's status: its zone's while the team's season is the zone's, else 8 (over). */
	private static int status(Backend b, JSONObject t) throws Exception {
		JSONObject z = b.find("zones", "id", t.optInt("lolzone_id"));
		return z != null && z.optInt("number", 1) == t.optInt("number") ? z.optInt("status") : 8;
	}

	/** A team whose members may still change (status 3). */
	private static JSONObject changing(Backend b, int teamId) throws Exception {
		JSONObject t = b.need("zoneteams", teamId, "10001");
		if (status(b, t) != 3) {
			throw new Backend.Refusal("10001", "报名已结束，战队不能变更");
		}
		return t;
	}

	/** A changing team that the user created. */
	private static JSONObject mine(Backend b, JSONObject u, int teamId) throws Exception {
		JSONObject t = changing(b, teamId);
		if (t.optInt("creator_id") != u.getInt("id")) {
			throw new Backend.Refusal("10001", "只有创建人可以管理战队");
		}
		return t;
	}

	private static JSONObject member(Backend b, JSONObject t, int userId) throws Exception {
		for (JSONObject tm : b.where("zoneteammembers", "team_id", t.getInt("id"))) {
			if (tm.optInt("user_id") == userId) {
				return tm;
			}
		}
		throw new Backend.Refusal("10001", "不是该战队的队员");
	}
}
