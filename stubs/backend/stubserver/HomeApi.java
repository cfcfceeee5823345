// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
// Home page: the ad carousel (getadlist, also shown on the league page), the newest release
// (getver), the upcoming matches with the latest news (getgamenewsandmatch) and the daily check-in
// (checkin). Tables: ads, versions (home.json); it reads news (news.json), matches (league.json),
// gameteams (team.json) and users.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Backend.Refusal;

class HomeApi {

	/** BB豆 a check-in brings: more with a bound phone, as the app's message tells. */
	static final int CHECKIN_SCORE = 10;
	static final int CHECKIN_SCORE_PHONE = 100;

	static void register(final Backend b) {
		b.on("getadlist", r -> {
			JSONArray out = new JSONArray();
			for (JSONObject ad : b.rows("ads")) {
				String url = ad.optString("url");
				out.put(new JSONObject().put("url", url.isEmpty() ? b.pageUrl("ad", ad.getInt("id")) : url)
						.put("image", ad.optString("image")).put("title", ad.optString("title"))
						.put("des_id", ad.optInt("des_id", -1)).put("action", ad.optInt("action")));
			}
			return out;
		});
		b.on("getver", r -> {
			JSONObject latest = null;
			for (JSONObject v : b.rows("versions")) {
				if (latest == null || code(v) > code(latest)) {
					latest = v;
				}
			}
			if (latest == null) {
				throw new Refusal("10001", "没有版本信息");
			}
			return new JSONObject().put("major", latest.optInt("major")).put("minor", latest.optInt("minor"))
					.put("patch", latest.optInt("patch")).put("url", latest.optString("url")).put("note", latest.optString("note"));
		});
		b.on("getgamenewsandmatch", r -> {
			int size = r.num("size", 5);
			JSONObject user = r.userOrNull();
			// the matches still to come, soonest first
			String now = Backend.now();
			List<JSONObject> matches = new ArrayList<JSONObject>();
			for (JSONObject m : b.rows("matches")) {
				if (m.optString("matchTime").compareTo(now) >= 0) {
					matches.add(m);
				}
			}
			matches.sort((x, y) -> x.optString("matchTime").compareTo(y.optString("matchTime")));
			JSONArray matchArray = new JSONArray();
			for (JSONObject m : matches.subList(0, Math.min(size, matches.size()))) {
				matchArray.put(new JSONObject().put("match_id", m.optInt("match_id", m.optInt("id"))).put("lotteryCount", m.optInt("lotteryCount"))
						.put("room", m.optString("room")).put("intro", m.optString("intro")).put("matchTime", m.optString("matchTime"))
						.put("score_a", m.optInt("score_a")).put("score_b", m.optInt("score_b"))
						.put("team_a", team(b, m.opt("team_a"))).put("team_b", team(b, m.opt("team_b"))));
			}
			// the latest news: a school's own news only for its students
			List<JSONObject> news = new ArrayList<JSONObject>();
			for (JSONObject n : b.rows("news")) {
				int school = n.optInt("school_id", -1);
				if (school <= 0 || (user != null && user.optInt("school_id") == school)) {
					news.add(n);
				}
			}
			news.sort((x, y) -> x.optString("addTime").equals(y.optString("addTime"))
					? newsId(y) - newsId(x) : y.optString("addTime").compareTo(x.optString("addTime")));
			JSONArray newsArray = new JSONArray();
			for (JSONObject n : news.subList(0, Math.min(size, news.size()))) {
				String url = n.optString("url");
				newsArray.put(new JSONObject(n.toString()).put("news_id", newsId(n))
						.put("url", url.isEmpty() ? b.pageUrl("news", newsId(n)) : url).put("isAd", n.optString("isAd", "0")));
			}
			return new JSONObject().put("matches", matchArray).put("news_array", newsArray);
		});
		b.on("checkin", r -> {
			JSONObject u = r.user();
			if (u.optString("checkinTime").startsWith(Backend.today())) {
				throw new Refusal("10010", "今天已经签到过了，明天再来吧");
			}
			int verifiedPhone = u.optInt("isVerifyPhone");
			int score = verifiedPhone == 1 ? CHECKIN_SCORE_PHONE : CHECKIN_SCORE;
			u.put("score", u.optInt("score") + score);
			u.put("checkinTime", Backend.now());
			return new JSONObject().put("isVerifyPhone", verifiedPhone).put("getScore", score);
		});
	}

	private static int newsId(JSONObject n) {
		return n.optInt("news_id", n.optInt("id"));
	}

	private static int code(JSONObject v) {
		return v.optInt("major") * 1000000 + v.optInt("minor") * 1000 + v.optInt("patch");
	}

	/** A match's side as the app reads it: the team row it names, or the object it holds. */
	private static JSONObject team(Backend b, Object side) throws JSONException {
		if (side instanceof JSONObject) {
			return (JSONObject) side;
		}
		JSONObject t = b.find("gameteams", "id", side);
		if (t == null) {
			return new JSONObject().put("headimg", "").put("teamID", -1).put("teamName", "待定");
		}
		return new JSONObject().put("headimg", t.optString("icon")).put("teamID", t.getInt("id")).put("teamName", t.optString("teamName"));
	}
}
