// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
// Game teams: table gameteams {id, teamName, icon, intro, url, captain_id, createTime}; a team's
// members are the users whose gameteam_id is its id; gameteamapplies {id, team_id, user_id,
// status 0 pending / 1 accepted / 2 refused, applyTime}; gameteamlikes {id, team_id, user_id}.
// The ranking orders the teams by followers (then by id).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TeamApi {

	/** The app's own rule for a team name (MyUtil.checkTeamName). */
	private static final Pattern NAME = Pattern.compile("^[\u4E00-\u9FA5A-Za-z0-9_]{2,6}$");

	static void register(final Backend b) {

		b.on("getgameteamrank", r -> {
			JSONArray teams = new JSONArray();
			for (JSONObject t : ranking(b)) {
				if (teams.length() < r.num("size", 30)) {
					teams.put(row(b, t));
				}
			}
			return new JSONObject().put("teams", teams);
		});

		b.on("searchgameteam", r -> {
			String keyword = r.str("keyword").trim();
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject t : b.rows("gameteams")) {
				if (!keyword.isEmpty() && t.optString("teamName").toLowerCase().contains(keyword.toLowerCase())) {
					found.add(row(b, t));
				}
			}
			return new JSONObject().put("teams", Backend.after(found, "team_id", r.num("last_id", -1), r.num("size", 20)));
		});

		b.on("creategameteam", r -> {
			JSONObject u = r.user();
			String name = r.str("team_name").trim();
			if (u.optString("userPhone").isEmpty()) {
				throw new Backend.Refusal("10025", "请先绑定手机");
			}
			if (u.optInt("gameteam_id") > 0) {
				throw new Backend.Refusal("10001", "已拥有战队，不可再创建");
			}
			if (!NAME.matcher(name).matches()) {
				throw new Backend.Refusal("10001", "战队名必须为2-6个字符");
			}
			if (b.find("gameteams", "teamName", name) != null) {
				throw new Backend.Refusal("10001", "战队名已存在");
			}
			JSONObject t = b.insert("gameteams", new JSONObject().put("teamName", name).put("icon", r.str("icon"))
					.put("intro", "").put("url", "").put("captain_id", u.optInt("id")).put("createTime", Backend.now()));
			u.put("gameteam_id", t.optInt("id"));
			return t.optInt("id");
		});

		b.on("updategameteamintro", r -> {
			JSONObject t = captainsTeam(b, r.user());
			String intro = r.str("intro").trim();
			if (intro.isEmpty()) {
				throw new Backend.Refusal("10001", "简介不能为空");
			}
			t.put("intro", intro);
			return null;
		});

		b.on("getgameteaminfobyteamid", r -> {
			JSONObject t = b.need("gameteams", r.num("team_id", -1), "10001");
			JSONObject u = r.userOrNull();
			JSONArray members = new JSONArray();
			for (JSONObject m : members(b, t)) {
				members.put(new JSONObject().put("user_id", m.optInt("id")).put("photo", m.optString("photo"))
						.put("userName", m.optString("userName")));
			}
			return new JSONObject().put("teamMembers", members).put("icon", t.optString("icon"))
					.put("likeCount", likes(b, t).size()).put("team_rank", ranking(b).indexOf(t) + 1)
					.put("url", t.optString("url")).put("team_name", t.optString("teamName"))
					.put("intro", t.optString("intro")).put("isLike", u != null && like(b, t, u) != null ? 1 : 0);
		});

		b.on("applygameteam", r -> {
			JSONObject u = r.user();
			JSONObject t = b.need("gameteams", r.num("team_id", -1), "10001");
			if (u.optInt("gameteam_id") > 0) {
				throw new Backend.Refusal("10001", "您已拥有战队");
			}
			for (JSONObject a : b.where("gameteamapplies", "user_id", u.optInt("id"))) {
				if (a.optInt("team_id") == t.optInt("id") && a.optInt("status") == 0) {
					throw new Backend.Refusal("10001", "已申请，请耐心等待队长确认");
				}
			}
			b.insert("gameteamapplies", new JSONObject().put("team_id", t.optInt("id")).put("user_id", u.optInt("id"))
					.put("status", 0).put("applyTime", Backend.now()));
			return null;
		});

		b.on("likegameteam", r -> {
			JSONObject u = r.user();
			JSONObject t = b.need("gameteams", r.num("team_id", -1), "10001");
			JSONObject l = like(b, t, u);
			if (l != null) {
				b.delete("gameteamlikes", l);
			} else {
				b.insert("gameteamlikes", new JSONObject().put("team_id", t.optInt("id")).put("user_id", u.optInt("id")));
			}
			return null;
		});

		b.on("getgameteamapplylist", r -> {
			JSONObject t = captainsTeam(b, r.user());
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject a : pending(b, t)) {
				JSONObject applicant = b.find("users", "id", a.optInt("user_id"));
				list.add(new JSONObject().put("apply_id", a.optInt("id"))
						.put("userName", applicant == null ? "" : applicant.optString("userName"))
						.put("photo", applicant == null ? "" : applicant.optString("photo")));
			}
			return Backend.after(list, "apply_id", r.num("last_apply_id", -1), r.num("size", 20));
		});

		b.on("acceptgameteamapply", r -> {
			JSONObject t = captainsTeam(b, r.user());
			JSONObject a = application(b, t, r.num("apply_id", -1));
			JSONObject applicant = b.find("users", "id", a.optInt("user_id"));
			if (applicant == null || applicant.optInt("gameteam_id") > 0) {
				throw new Backend.Refusal("10001", "该用户已加入其他战队");
			}
			applicant.put("gameteam_id", t.optInt("id"));
			a.put("status", 1);
			return null;
		});

		b.on("refusegameteamapply", r -> {
			JSONObject t = captainsTeam(b, r.user());
			application(b, t, r.num("apply_id", -1)).put("status", 2);
			return null;
		});

		b.on("getmylikegameteam", r -> {
			JSONObject u = r.user();
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject l : b.where("gameteamlikes", "user_id", u.optInt("id"))) {
				JSONObject t = b.find("gameteams", "id", l.optInt("team_id"));
				if (t != null) {
					list.add(new JSONObject().put("like_id", l.optInt("id")).put("gameteam_id", t.optInt("id"))
							.put("teamName", t.optString("teamName")).put("icon", t.optString("icon"))
							.put("likeCount", likes(b, t).size()));
				}
			}
			return new JSONObject().put("teams", Backend.after(list, "like_id", r.num("last_like_id", -1), r.num("size", 20)));
		});
	}

	/** All teams, most followers first, then by id. */
	private static List<JSONObject> ranking(Backend b) throws JSONException {
		final Map<JSONObject, Integer> count = new HashMap<JSONObject, Integer>();
		List<JSONObject> teams = b.rows("gameteams");
		for (JSONObject t : teams) {
			count.put(t, likes(b, t).size());
		}
		teams.sort((x, y) -> x.optInt("id") - y.optInt("id"));
		teams.sort((x, y) -> count.get(y) - count.get(x));
		return teams;
	}

	/** A team as the lists show it. */
	private static JSONObject row(Backend b, JSONObject t) throws JSONException {
		return new JSONObject().put("team_id", t.optInt("id")).put("icon", t.optString("icon"))
				.put("teamName", t.optString("teamName")).put("memberCount", members(b, t).size())
				.put("likeCount", likes(b, t).size());
	}

	/** The team's members, the captain first. */
	private static List<JSONObject> members(Backend b, JSONObject t) throws JSONException {
		List<JSONObject> list = b.where("users", "gameteam_id", t.optInt("id"));
		list.sort((x, y) -> (x.optInt("id") == t.optInt("captain_id") ? 0 : 1) - (y.optInt("id") == t.optInt("captain_id") ? 0 : 1));
		return list;
	}

	private static List<JSONObject> likes(Backend b, JSONObject t) throws JSONException {
		return b.where("gameteamlikes", "team_id", t.optInt("id"));
	}

	private static JSONObject like(Backend b, JSONObject t, JSONObject u) throws JSONException {
		for (JSONObject l : likes(b, t)) {
			if (l.optInt("user_id") == u.optInt("id")) {
				return l;
			}
		}
		return null;
	}

	/** The team the user leads, or a refusal. */
	private static JSONObject captainsTeam(Backend b, JSONObject u) throws Backend.Refusal, JSONException {
		JSONObject t = b.find("gameteams", "id", u.optInt("gameteam_id"));
		if (t == null) {
			throw new Backend.Refusal("10039", "您还没有战队");
		}
		if (t.optInt("captain_id") != u.optInt("id")) {
			throw new Backend.Refusal("10001", "只有队长可以管理战队");
		}
		return t;
	}

	private static List<JSONObject> pending(Backend b, JSONObject t) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : b.where("gameteamapplies", "team_id", t.optInt("id"))) {
			if (a.optInt("status") == 0) {
				list.add(a);
			}
		}
		return list;
	}

	/** A pending application to the team, or a refusal. */
	private static JSONObject application(Backend b, JSONObject t, int id) throws Backend.Refusal, JSONException {
		for (JSONObject a : pending(b, t)) {
			if (a.optInt("id") == id) {
				return a;
			}
		}
		throw new Backend.Refusal("10001", "申请不存在或已处理");
	}
}
