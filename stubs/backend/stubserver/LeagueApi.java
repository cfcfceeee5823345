// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leagues, their matches and bets, the team vote, the bean pool, and the games' info square.
 * Tables (seed/league.json): leagues {id, name, icon, rules (1 = has a rules page), isOpenVote,
 * isOpenCheckin, isOpenGoldPool, goldpool}; matches {id = match_id, leaguematch_id, game_id,
 * matchTime, intro, room, lotteryCount, score_a / score_b = each side's pool of stakes,
 * resultCode 0 open / 1 A won / 3 B won, team_a / team_b {teamID, teamName, headimg}}, served as
 * the app reads them (the home page too); league_bets {user_id, match_id, lotteryCode 1 A / 3 B,
 * score, time}; league_comments; league_enrolls; league_teams {leaguematch_id, team_id (a
 * gameteams row), voteCount}; league_votes (one a day per user and league); league_donations;
 * games; game_infos {game_id, infotype_id 1..5, user_id, info, qq, phone, time}.
 */
class LeagueApi {

	static void register(final Backend b) {

		b.on("getleaguematch", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject l : b.rows("leagues")) {
				out.put(new JSONObject().put("leaguematchID", l.getInt("id")).put("name", l.optString("name"))
						.put("icon", l.optString("icon")));
			}
			return out;
		});

		b.on("getmatchlistbyleagueandgameid", r -> {
			JSONObject l = b.need("leagues", r.num("leaguematch_id", -1), "10011");
			int game = r.num("game_id", -1);
			JSONArray matches = new JSONArray();
			for (JSONObject m : b.where("matches", "leaguematch_id", l.getInt("id"))) {
				if (game < 0 || m.optInt("game_id") == game) {
					matches.put(m);
				}
			}
			return new JSONObject().put("url", l.optInt("rules") == 1 ? b.pageUrl("league", l.getInt("id")) : "")
					.put("isOpenVote", l.optInt("isOpenVote")).put("isOpenCheckin", l.optInt("isOpenCheckin"))
					.put("isOpenGoldPool", l.optInt("isOpenGoldPool")).put("matches", matches);
		});

		// Newest first, size a page after the comment last_comment_id.
		b.on("getcommentsbyleaguematchid", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : newestFirst(b.where("league_comments", "leaguematch_id", r.num("leaguematch_id", -1)))) {
				JSONObject u = b.find("users", "id", c.optInt("user_id"));
				list.add(new JSONObject().put("comment_id", c.getInt("id")).put("user_id", c.optInt("user_id"))
						.put("likeCount", c.optInt("likeCount")).put("content", c.optString("content"))
						.put("commentTime", c.optString("commentTime")).put("userName", u == null ? "" : u.optString("userName"))
						.put("photo", u == null ? "" : u.optString("photo")));
			}
			return Backend.after(list, "comment_id", r.num("last_comment_id", -1), r.num("size", 20));
		});

		b.on("addleaguematchcomment", r -> {
			JSONObject u = r.user();
			JSONObject l = b.need("leagues", r.num("leaguematch_id", -1), "10011");
			String info = r.str("info").trim();
			if (info.isEmpty()) {
				throw new Backend.Refusal("10001", "评论内容不能为空");
			}
			b.insert("league_comments", new JSONObject().put("leaguematch_id", l.getInt("id")).put("user_id", u.getInt("id"))
					.put("content", info).put("commentTime", Backend.now()).put("likeCount", 0));
			return null;
		});

		b.on("enrollleaguematch", r -> {
			JSONObject u = r.user();
			JSONObject l = b.need("leagues", r.num("leaguematch_id", -1), "10011");
			if (l.optInt("isOpenCheckin") != 1) {
				throw new Backend.Refusal("10001", "暂未开启报名");
			}
			if (u.optString("userPhone").isEmpty()) {
				throw new Backend.Refusal("10025", "请先绑定手机");
			}
			for (JSONObject e : b.where("league_enrolls", "user_id", u.getInt("id"))) {
				if (e.optInt("leaguematch_id") == l.getInt("id")) {
					throw new Backend.Refusal("10001", "您已报名该赛事");
				}
			}
			b.insert("league_enrolls", new JSONObject().put("leaguematch_id", l.getInt("id")).put("user_id", u.getInt("id"))
					.put("time", Backend.now()));
			return null;
		});

		b.on("getuserscore", r -> r.user().optInt("score"));

		b.on("getmatchdetailbyid", r -> b.need("matches", r.num("match_id", -1), "10011"));

		// Takes the stake from the user's score and adds it to the chosen side's pool.
		b.on("lotterygamingmatch", r -> {
			JSONObject u = r.user();
			JSONObject m = b.need("matches", r.num("match_id", -1), "10011");
			int code = r.num("lotteryCode", 0);
			int stake = r.num("score", 0);
			if (begun(m)) {
				throw new Backend.Refusal("10014", "比赛已过期");
			}
			if (code != 1 && code != 3) {
				throw new Backend.Refusal("10001", "请选择竞猜的队伍");
			}
			b.pay(u, stake);
			String side = code == 1 ? "score_a" : "score_b";
			m.put(side, m.optInt(side) + stake).put("lotteryCount", m.optInt("lotteryCount") + 1);
			b.insert("league_bets", new JSONObject().put("user_id", u.getInt("id")).put("match_id", m.getInt("id"))
					.put("lotteryCode", code).put("score", stake).put("time", Backend.now()));
			return new JSONObject().put("score", u.optInt("score")).put("score_a", m.optInt("score_a"))
					.put("score_b", m.optInt("score_b"));
		});

		// A winning bet gets its share of both pools, in proportion to its stake.
		b.on("getmylotterylist", r -> {
			JSONObject u = r.user();
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject bet : newestFirst(b.where("league_bets", "user_id", u.getInt("id")))) {
				JSONObject m = b.find("matches", "id", bet.optInt("match_id"));
				if (m == null) {
					continue;
				}
				JSONObject l = b.find("leagues", "id", m.optInt("leaguematch_id"));
				int code = bet.optInt("lotteryCode");
				int pool = m.optInt(code == 1 ? "score_a" : "score_b");
				int win = m.optInt("resultCode") == code && pool > 0
						? (int) ((long) bet.optInt("score") * (m.optInt("score_a") + m.optInt("score_b")) / pool) : 0;
				list.add(new JSONObject().put("lottery_id", bet.getInt("id"))
						.put("team_a_name", m.getJSONObject("team_a").optString("teamName"))
						.put("team_b_name", m.getJSONObject("team_b").optString("teamName"))
						.put("matchTime", m.optString("matchTime")).put("intro", m.optString("intro"))
						.put("leaguematchName", l == null ? "" : l.optString("name")).put("resultCode", m.optInt("resultCode"))
						.put("lotteryCode", code).put("winScore", win).put("score", bet.optInt("score")));
			}
			return Backend.after(list, "lottery_id", r.num("last_lottery_id", -1), r.num("size", 20));
		});

		// isLikeRank 1 orders by followers, otherwise by votes.
		b.on("getgameteamrankbyleaguematch", r -> {
			final boolean byLikes = r.num("isLikeRank", 0) == 1;
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject lt : b.where("league_teams", "leaguematch_id", r.num("leaguematch_id", -1))) {
				JSONObject t = b.find("gameteams", "id", lt.optInt("team_id"));
				list.add(new JSONObject().put("id", lt.getInt("id")).put("team_id", lt.optInt("team_id"))
						.put("voteCount", lt.optInt("voteCount")).put("likeCount", b.where("gameteamlikes", "team_id", lt.optInt("team_id")).size())
						.put("teamName", t == null ? "" : t.optString("teamName")).put("icon", t == null ? "" : t.optString("icon")));
			}
			Collections.sort(list, (x, y) -> byLikes ? y.optInt("likeCount") - x.optInt("likeCount")
					: y.optInt("voteCount") - x.optInt("voteCount"));
			return new JSONObject().put("teams", new JSONArray(list));
		});

		// team_id is the league_teams row (the app sends the ranking row's "id" under that name).
		b.on("gameteamvote", r -> {
			JSONObject u = r.user();
			JSONObject lt = b.need("league_teams", r.num("team_id", -1), "10001");
			JSONObject l = b.need("leagues", lt.optInt("leaguematch_id"), "10011");
			if (l.optInt("isOpenVote") != 1) {
				throw new Backend.Refusal("10001", "暂未开启投票");
			}
			for (JSONObject v : b.where("league_votes", "user_id", u.getInt("id"))) {
				if (v.optInt("leaguematch_id") == l.getInt("id") && v.optString("day").equals(Backend.today())) {
					throw new Backend.Refusal("10001", "今天已经投过票了");
				}
			}
			lt.put("voteCount", lt.optInt("voteCount") + 1);
			b.insert("league_votes", new JSONObject().put("user_id", u.getInt("id")).put("leaguematch_id", l.getInt("id"))
					.put("league_team_id", lt.getInt("id")).put("day", Backend.today()));
			return null;
		});

		// The league's matches that have begun, the latest first.
		b.on("getmatchreshistory", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject m : b.where("matches", "leaguematch_id", r.num("leaguematch_id", -1))) {
				if (begun(m)) {
					list.add(m);
				}
			}
			Collections.sort(list, (x, y) -> y.optString("matchTime").compareTo(x.optString("matchTime")));
			return Backend.after(list, "match_id", r.num("last_match_id", -1), r.num("size", 20));
		});

		b.on("getleaguegoldpool", r -> {
			JSONObject l = b.need("leagues", r.num("leaguematch_id", -1), "10011");
			return new JSONObject().put("isOpenGoldPool", l.optInt("isOpenGoldPool")).put("goldpool", l.optLong("goldpool"));
		});

		b.on("addleaguegoldpool", r -> {
			JSONObject u = r.user();
			JSONObject l = b.need("leagues", r.num("leaguematch_id", -1), "10011");
			if (l.optInt("isOpenGoldPool") <= 0) {
				throw new Backend.Refusal("10001", "豆池已关闭");
			}
			int gold = r.num("gold", 0);
			b.pay(u, gold);
			l.put("goldpool", l.optLong("goldpool") + gold);
			b.insert("league_donations", new JSONObject().put("leaguematch_id", l.getInt("id")).put("user_id", u.getInt("id"))
					.put("gold", gold).put("time", Backend.now()));
			return new JSONObject().put("goldpool", l.optLong("goldpool"));
		});

		// Each donor once, with the sum of their gifts, the most generous first.
		b.on("getcontributerankbyleaguematch", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject d : b.where("league_donations", "leaguematch_id", r.num("leaguematch_id", -1))) {
				JSONObject row = null;
				for (JSONObject o : list) {
					if (o.optInt("user_id") == d.optInt("user_id")) {
						row = o;
					}
				}
				if (row == null) {
					JSONObject u = b.find("users", "id", d.optInt("user_id"));
					row = new JSONObject().put("user_id", d.optInt("user_id")).put("totalgold", 0L)
							.put("userName", u == null ? "" : u.optString("userName")).put("photo", u == null ? "" : u.optString("photo"));
					list.add(row);
				}
				row.put("totalgold", row.optLong("totalgold") + d.optInt("gold"));
			}
			Collections.sort(list, (x, y) -> Long.compare(y.optLong("totalgold"), x.optLong("totalgold")));
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("rank_id", i + 1);
			}
			return new JSONObject().put("ranks", new JSONArray(list));
		});

		b.on("getgame", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject g : b.rows("games")) {
				out.put(new JSONObject().put("gameID", g.getInt("id")).put("gameName", g.optString("gameName"))
						.put("icon", g.optString("icon")));
			}
			return out;
		});

		// One game's posts of one kind, newest first, size a page after the post info_id.
		b.on("getgaminginfo", r -> {
			int type = r.num("infotype_id", 1);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject i : newestFirst(b.where("game_infos", "game_id", r.num("game_id", -1)))) {
				if (i.optInt("infotype_id") == type) {
					JSONObject u = b.find("users", "id", i.optInt("user_id"));
					list.add(new JSONObject().put("info_id", i.getInt("id")).put("user_id", i.optInt("user_id"))
							.put("time", i.optString("time")).put("userName", u == null ? "" : u.optString("userName"))
							.put("photo", u == null ? "" : u.optString("photo")).put("qq", i.optString("qq"))
							.put("phone", i.optString("phone")).put("info", i.optString("info")));
				}
			}
			return Backend.after(list, "info_id", r.num("info_id", -1), r.num("size", 20));
		});

		b.on("sendgaminginfo", r -> {
			JSONObject u = r.user();
			JSONObject g = b.need("games", r.num("game_id", -1), "10001");
			int type = r.num("infotype_id", 0);
			String info = r.str("info").trim();
			if (type < 1 || type > 5) {
				throw new Backend.Refusal("10001", "请选择信息类别");
			}
			if (info.isEmpty() || info.length() > 100) {
				throw new Backend.Refusal("10001", "内容须为1-100个字符");
			}
			b.insert("game_infos", new JSONObject().put("game_id", g.getInt("id")).put("infotype_id", type)
					.put("allorschool", r.num("allorschool", -1)).put("user_id", u.getInt("id")).put("info", info)
					.put("qq", r.str("qq").trim()).put("phone", r.str("phone").trim()).put("time", Backend.now()));
			return null;
		});
	}

	/** Whether the match's time has come (the times are "yyyy-MM-dd HH:mm:ss", so text order works). */
	private static boolean begun(JSONObject m) {
		return m.optString("matchTime").compareTo(Backend.now()) <= 0;
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		Collections.reverse(list);
		return list;
	}
}
