// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * School zones: the zone pages (intro, hot zones, the zone with its ads, its lock condition), the
 * zone menu, a zone's schedule, results, score table and popularity, the comment feeds (a zone's
 * and the global one) and the interaction page (top winner, match lists). Tables: zones
 * (account.json) {id, name, school_ids, lock (1 = open), province_id, status (LOLMatchStatus),
 * number (season), hot (1 = hot zone), need (members that open it), reward}; seed/zone.json:
 * lolintro {intro, first, second, third}; zoneads {lolzone_id, image, title, action 1 web page /
 * 2 zone match / 3 third-party match, des_id}; zonematches {id = match_id, lolzone_id, number,
 * matchTime, room, intro, url, hasdraw, score_a / score_b / score_draw = the pools of stakes,
 * resultCode 0 open / 1 A won / 2 draw / 3 B won, recommend, team_a / team_b {teamID, teamName,
 * headimg}}; thirdmatches (the same without zone and season); zonecomments {lolzone_id (-1 =
 * the global feed), user_id, comment, time}; bbrank {user_id, getScore, win, lose}. The score
 * table and popularity read proteams (seed/zoneteam.json).
 */
class ZoneApi {

	/** Members a school needs before it gets a zone of its own. */
	static final int SCHOOL_NEED = 20;

	static void register(final Backend b) {

		b.on("getlolintro", r -> {
			JSONObject i = b.find("lolintro", "id", 1);
			if (i == null) {
				throw new Backend.Refusal("10001", "暂无介绍");
			}
			return new JSONObject().put("intro", i.optString("intro")).put("first", i.optString("first"))
					.put("second", i.optString("second")).put("third", i.optString("third"));
		});

		b.on("gethotatzone", r -> zoneList(b, true));

		// Recommended matches that have not begun, the next zone match and the next third-party one.
		b.on("getrecomandlastMatch", r -> {
			JSONObject out = new JSONObject().put("recomMatch", recommended(b));
			List<JSONObject> zone = upcoming(b, "zonematches");
			List<JSONObject> third = upcoming(b, "thirdmatches");
			if (!zone.isEmpty()) {
				out.put("lastMatch", zoneMatch(b, zone.get(0)));
			}
			if (!third.isEmpty()) {
				out.put("last3rdMatch", thirdMatch(third.get(0)));
			}
			return out;
		});

		// How far the user's zone (or school) is from opening: members now and needed.
		b.on("getzonecondition", r -> {
			JSONObject u = r.user();
			if (u.optInt("school_id") <= 0) {
				throw new Backend.Refusal("10001", "请先选择学校");
			}
			JSONObject z = b.find("zones", "id", u.optInt("lolzone_id"));
			JSONObject out = new JSONObject().put("school_id", u.optInt("school_id"))
					.put("schoolName", u.optString("schoolName"))
					.put("schoolCount", b.where("users", "school_id", u.optInt("school_id")).size())
					.put("schoolNeed", SCHOOL_NEED).put("lolzone_id", -1);
			if (z != null) {
				out.put("lolzone_id", z.getInt("id")).put("zoneName", z.optString("name")).put("lock", z.optInt("lock"))
						.put("zoneCount", b.where("users", "lolzone_id", z.getInt("id")).size())
						.put("zoneNeed", z.optInt("need"));
			}
			return out;
		});

		b.on("getlolzoneinfo", r -> {
			JSONObject z = b.need("zones", r.num("lolzone_id", -1), "10001");
			JSONArray ads = new JSONArray();
			for (JSONObject a : b.where("zoneads", "lolzone_id", z.getInt("id"))) {
				ads.put(new JSONObject().put("image", a.optString("image")).put("title", a.optString("title"))
						.put("action", a.optInt("action")).put("des_id", a.optInt("des_id"))
						.put("url", a.optInt("action") == 1 ? b.pageUrl("zonead", a.getInt("id")) : ""));
			}
			JSONObject zone = new JSONObject().put("lolzone_id", z.getInt("id")).put("zoneName", z.optString("name"))
					.put("lock", z.optInt("lock")).put("status", z.optInt("status")).put("number", z.optInt("number"))
					.put("province_id", z.optInt("province_id"));
			return new JSONObject().put("zone", zone).put("zoneads", ads).put("rule", b.pageUrl("zonerule", z.getInt("id")))
					.put("reward", z.optString("reward"));
		});

		// Newest first, size a page after the comment comment_id.
		b.on("getcommentbyzoneid", r -> comments(b, b.where("zonecomments", "lolzone_id", r.num("lolzone_id", -1)), r));

		b.on("getcomment", r -> comments(b, b.rows("zonecomments"), r));

		// A comment to a zone, or to the global feed with lolzone_id -1.
		b.on("comment", r -> {
			JSONObject u = r.user();
			int zone = r.num("lolzone_id", -1);
			if (zone > 0) {
				b.need("zones", zone, "10001");
			}
			String text = r.str("comment").trim();
			if (text.isEmpty()) {
				throw new Backend.Refusal("10001", "请输入BB内容");
			}
			b.insert("zonecomments", new JSONObject().put("lolzone_id", zone > 0 ? zone : -1).put("user_id", u.getInt("id"))
					.put("comment", text).put("time", Backend.now()));
			return null;
		});

		// The user's zone (when it is open), the hot zones and all open zones.
		b.on("getzonelist", r -> {
			JSONObject out = new JSONObject().put("hotZone", zoneList(b, true)).put("zones", zoneList(b, false));
			JSONObject u = r.userOrNull();
			JSONObject z = u == null ? null : b.find("zones", "id", u.optInt("lolzone_id"));
			if (z != null && z.optInt("lock") == 1) {
				out.put("userZone", new JSONObject().put("lolzone_name", z.optString("name")).put("lolzone_id", z.getInt("id")));
			}
			return out;
		});

		// A zone's matches of one season (its current one when number is not sent), by time.
		b.on("getmatchlistbyzoneid", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject m : season(b, r)) {
				out.put(zoneMatch(b, m));
			}
			return out;
		});

		// The matches of the season that have a result, latest first.
		b.on("getmatchresbyzoneid", r -> {
			List<JSONObject> list = season(b, r);
			Collections.reverse(list);
			JSONArray out = new JSONArray();
			for (JSONObject m : list) {
				if (m.optInt("resultCode") > 0) {
					out.put(zoneMatch(b, m));
				}
			}
			return out;
		});

		b.on("getlolgrade", r -> ranking(b, r, "grade"));

		b.on("getlolpop", r -> ranking(b, r, "count"));

		// The user who has won the most BB豆.
		b.on("getbbrankfirst", r -> {
			JSONObject top = null;
			for (JSONObject o : b.rows("bbrank")) {
				if (top == null || o.optInt("getScore") > top.optInt("getScore")) {
					top = o;
				}
			}
			JSONObject u = top == null ? null : b.find("users", "id", top.optInt("user_id"));
			if (u == null) {
				return null;
			}
			int games = top.optInt("win") + top.optInt("lose");
			return new JSONObject().put("user_id", u.getInt("id")).put("getScore", top.optInt("getScore"))
					.put("win", top.optInt("win")).put("lose", top.optInt("lose")).put("userName", u.optString("userName"))
					.put("nickName", u.optString("nickName"))
					.put("winrate", games == 0 ? "0%" : (top.optInt("win") * 100 / games) + "%");
		});

		// Recommended matches, and the next zone and third-party matches that have not begun.
		b.on("getmatchlist", r -> {
			JSONArray last = new JSONArray();
			JSONArray last3rd = new JSONArray();
			for (JSONObject m : upcoming(b, "zonematches")) {
				if (last.length() < 5) {
					last.put(zoneMatch(b, m));
				}
			}
			for (JSONObject m : upcoming(b, "thirdmatches")) {
				if (last3rd.length() < 5) {
					last3rd.put(thirdMatch(m));
				}
			}
			return new JSONObject().put("recomMatch", recommended(b)).put("lastMatch", last).put("last3rdMatch", last3rd);
		});
	}

	/** The open zones (only the hot ones when hot) as {lolzone_name, lolzone_id}. */
	private static JSONArray zoneList(Backend b, boolean hot) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject z : b.rows("zones")) {
			if (z.optInt("lock") == 1 && (!hot || z.optInt("hot") == 1)) {
				out.put(new JSONObject().put("lolzone_name", z.optString("name")).put("lolzone_id", z.getInt("id")));
			}
		}
		return out;
	}

	private static JSONArray comments(Backend b, List<JSONObject> rows, Backend.Request r) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : rows) {
			JSONObject u = b.find("users", "id", c.optInt("user_id"));
			JSONObject z = b.find("zones", "id", c.optInt("lolzone_id"));
			list.add(0, new JSONObject().put("comment_id", c.getInt("id")).put("comment", c.optString("comment"))
					.put("time", c.optString("time")).put("user_id", c.optInt("user_id"))
					.put("nickName", u == null ? "" : u.optString("nickName"))
					.put("userName", u == null ? "" : u.optString("userName")).put("photo", u == null ? "" : u.optString("photo"))
					.put("lolzone_id", c.optInt("lolzone_id")).put("zoneName", z == null ? "" : z.optString("name")));
		}
		return Backend.after(list, "comment_id", r.num("comment_id", -1), r.num("size", 20));
	}

	/** The zone's matches of the season asked for, by time. */
	private static List<JSONObject> season(Backend b, Backend.Request r) throws Exception {
		JSONObject z = b.need("zones", r.num("lolzone_id", -1), "10001");
		int number = r.num("number", z.optInt("number"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject m : byTime(b.where("zonematches", "lolzone_id", z.getInt("id")))) {
			if (m.optInt("number") == number) {
				list.add(m);
			}
		}
		return list;
	}

	/** The season's pro teams, the highest value of key first. */
	private static JSONArray ranking(Backend b, Backend.Request r, final String key) throws Exception {
		JSONObject z = b.need("zones", r.num("lolzone_id", -1), "10001");
		int number = r.num("number", z.optInt("number"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject p : b.where("proteams", "lolzone_id", z.getInt("id"))) {
			if (p.optInt("number") == number) {
				list.add(p);
			}
		}
		Collections.sort(list, (x, y) -> y.optInt(key) - x.optInt(key));
		JSONArray out = new JSONArray();
		for (JSONObject p : list) {
			out.put(new JSONObject().put("lolteam_id", p.getInt("id")).put("count", p.optInt("count"))
					.put("grade", p.optInt("grade")).put("teamName", p.optString("teamName"))
					.put("headimg", p.optString("headimg")).put("intro", p.optString("intro")).put("url", p.optString("url")));
		}
		return out;
	}

	private static List<JSONObject> byTime(List<JSONObject> list) {
		Collections.sort(list, (x, y) -> x.optString("matchTime").compareTo(y.optString("matchTime")));
		return list;
	}

	/** The table's matches that have not begun, the soonest first. */
	private static List<JSONObject> upcoming(Backend b, String table) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject m : byTime(b.rows(table))) {
			if (m.optString("matchTime").compareTo(Backend.now()) > 0) {
				list.add(m);
			}
		}
		return list;
	}

	/** The recommended zone (type 1) and third-party (type 2) matches that have not begun. */
	private static JSONArray recommended(Backend b) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject m : upcoming(b, "zonematches")) {
			if (m.optInt("recommend") == 1) {
				out.put(zoneMatch(b, m).put("type", 1).put("lolmatch_id", m.getInt("id")));
			}
		}
		for (JSONObject m : upcoming(b, "thirdmatches")) {
			if (m.optInt("recommend") == 1) {
				out.put(thirdMatch(m).put("type", 2).put("lol3rdmatch_id", m.getInt("id")));
			}
		}
		return out;
	}

	/** A zone match as the match lists read it. */
	private static JSONObject zoneMatch(Backend b, JSONObject m) throws Exception {
		JSONObject z = b.find("zones", "id", m.optInt("lolzone_id"));
		return thirdMatch(m).put("lolzone_id", m.optInt("lolzone_id")).put("lolzone_name", z == null ? "" : z.optString("name"));
	}

	private static JSONObject thirdMatch(JSONObject m) throws Exception {
		return new JSONObject().put("match_id", m.getInt("id")).put("matchTime", m.optString("matchTime"))
				.put("room", m.optString("room")).put("intro", m.optString("intro")).put("url", m.optString("url"))
				.put("score_a", m.optInt("score_a")).put("score_b", m.optInt("score_b"))
				.put("score_draw", m.optInt("score_draw")).put("hasdraw", m.optInt("hasdraw"))
				.put("resultCode", m.optInt("resultCode")).put("team_a", m.getJSONObject("team_a"))
				.put("team_b", m.getJSONObject("team_b"));
	}
}
