// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News, events, their comments and likes, and the events' bean pools. Tables (seed/news.json):
 * news, news_comments, activities, activity_comments, activity_goldpool (one row per donation).
 * Lists come newest first and page by "the rows after the last id seen".
 */
class NewsApi {

	static void register(final Backend b) {
		b.on("getnews", r -> {
			int type = r.num("newstype", -1);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject n : newest(b.rows("news"), "news_id")) {
				if (type < 0 || n.optInt("newstype_id") == type) {
					list.add(newsOut(b, n));
				}
			}
			return Backend.after(list, "news_id", r.num("last_news_id", -1), r.num("size", 10));
		});
		b.on("getnewsbyid", r -> {
			JSONObject n = need(b, "news", "news_id", r.num("news_id", -1));
			return new JSONObject().put("likeCount", n.optInt("likeCount")).put("unlikeCount", n.optInt("unlikeCount"))
					.put("news_count", n.optInt("news_count"));
		});
		b.on("getcommentsbynewsid", r -> {
			int id = need(b, "news", "news_id", r.num("news_id", -1)).optInt("news_id");
			return comments(b, "news_comments", "news_id", id, r);
		});
		b.on("addnewscomment", r -> {
			JSONObject u = r.user();
			JSONObject n = need(b, "news", "news_id", r.num("news_id", -1));
			addComment(b, "news_comments", "news_id", n.optInt("news_id"), u, r);
			n.put("news_count", n.optInt("news_count") + 1);
			return n.optInt("news_count");
		});
		b.on("likenewsbyid", r -> like(need(b, "news", "news_id", r.num("news_id", -1)), r));

		b.on("getactivitylist", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject a : newest(b.rows("activities"), "activity_id")) {
				list.add(new JSONObject().put("activity_id", a.optInt("activity_id")).put("icon", a.optString("icon"))
						.put("title", a.optString("title")).put("url", b.pageUrl("activity", a.optInt("activity_id")))
						.put("isOpenGoldPool", a.optInt("isOpenGoldPool")).put("goldpool", pool(b, a)));
			}
			return Backend.after(list, "activity_id", r.num("last_activity_id", -1), r.num("size", 10));
		});
		b.on("getactivitybyid", r -> {
			JSONObject a = activity(b, r);
			return new JSONObject().put("likeCount", a.optInt("likeCount")).put("unlikeCount", a.optInt("unlikeCount"))
					.put("comment_count", b.where("activity_comments", "activity_id", a.optInt("activity_id")).size())
					.put("isOpenGoldPool", a.optInt("isOpenGoldPool"));
		});
		b.on("getcommentsbyactivityid", r -> comments(b, "activity_comments", "activity_id", activity(b, r).optInt("activity_id"), r));
		b.on("addactivitycomment", r -> {
			JSONObject u = r.user();
			int id = activity(b, r).optInt("activity_id");
			addComment(b, "activity_comments", "activity_id", id, u, r);
			return b.where("activity_comments", "activity_id", id).size();
		});
		b.on("likeactivitybyid", r -> like(activity(b, r), r));

		b.on("getactivitygoldpool", r -> {
			JSONObject a = activity(b, r);
			return new JSONObject().put("isOpenGoldPool", a.optInt("isOpenGoldPool")).put("goldpool", pool(b, a));
		});
		b.on("addactivitygoldpool", r -> {
			JSONObject u = r.user();
			JSONObject a = activity(b, r);
			if (a.optInt("isOpenGoldPool") <= 0) {
				throw new Backend.Refusal("10001", "豆池已关闭");
			}
			int gold = r.num("gold", 0);
			b.pay(u, gold);
			b.insert("activity_goldpool", new JSONObject().put("activity_id", a.optInt("activity_id")).put("user_id", u.optInt("id"))
					.put("gold", gold).put("addTime", Backend.now()));
			return new JSONObject().put("goldpool", pool(b, a));
		});
		b.on("getcontributerankbyactivity", r -> {
			// each donor's total, largest first
			Map<Integer, Long> totals = new LinkedHashMap<Integer, Long>();
			for (JSONObject g : b.where("activity_goldpool", "activity_id", activity(b, r).optInt("activity_id"))) {
				Long t = totals.get(g.optInt("user_id"));
				totals.put(g.optInt("user_id"), (t == null ? 0 : t) + g.optLong("gold"));
			}
			List<Map.Entry<Integer, Long>> list = new ArrayList<Map.Entry<Integer, Long>>(totals.entrySet());
			list.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
			JSONArray ranks = new JSONArray();
			for (Map.Entry<Integer, Long> e : list) {
				JSONObject u = b.find("users", "id", e.getKey());
				ranks.put(new JSONObject().put("rank_id", ranks.length() + 1).put("totalgold", e.getValue())
						.put("userName", name(u)).put("photo", u == null ? "" : u.optString("photo")));
			}
			return new JSONObject().put("ranks", ranks);
		});
	}

	/** The row whose key is id, or a refusal. */
	private static JSONObject need(Backend b, String table, String key, int id) throws Backend.Refusal, JSONException {
		JSONObject o = b.find(table, key, id);
		if (o == null) {
			throw new Backend.Refusal("10001", "内容不存在");
		}
		return o;
	}

	private static JSONObject activity(Backend b, Backend.Request r) throws Backend.Refusal, JSONException {
		return need(b, "activities", "activity_id", r.num("activity_id", -1));
	}

	private static List<JSONObject> newest(List<JSONObject> list, String idKey) {
		list.sort(Comparator.comparingInt((JSONObject o) -> o.optInt(idKey)).reversed());
		return list;
	}

	/** A news row as the app reads it, with the address of its page. */
	private static JSONObject newsOut(Backend b, JSONObject n) throws JSONException {
		return new JSONObject(n.toString()).put("url", b.pageUrl("news", n.optInt("news_id")));
	}

	private static long pool(Backend b, JSONObject a) throws JSONException {
		long sum = 0;
		for (JSONObject g : b.where("activity_goldpool", "activity_id", a.optInt("activity_id"))) {
			sum += g.optLong("gold");
		}
		return sum;
	}

	private static String name(JSONObject u) {
		if (u == null) {
			return "";
		}
		return u.optString("nickName").isEmpty() ? u.optString("userName") : u.optString("nickName");
	}

	/** One page of comments on an item, newest first, with each writer's name and photo. */
	private static JSONArray comments(Backend b, String table, String key, int id, Backend.Request r)
			throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : newest(b.where(table, key, id), "comment_id")) {
			JSONObject u = b.find("users", "id", c.optInt("user_id"));
			list.add(new JSONObject(c.toString()).put("userName", name(u)).put("photo", u == null ? "" : u.optString("photo")));
		}
		return Backend.after(list, "comment_id", r.num("last_comment_id", -1), r.num("size", 20));
	}

	private static void addComment(Backend b, String table, String key, int id, JSONObject u, Backend.Request r)
			throws Backend.Refusal, JSONException {
		String info = r.str("info");
		if (info.trim().isEmpty()) {
			throw new Backend.Refusal("10001", "评论不能为空");
		}
		JSONObject c = b.insert(table, new JSONObject().put(key, id).put("user_id", u.optInt("id")).put("content", info)
				.put("commentTime", Backend.now()).put("likeCount", 0));
		c.put("comment_id", c.optInt("id"));
	}

	/** islike 1 adds a like, 0 a dislike; the new counts. */
	private static JSONObject like(JSONObject o, Backend.Request r) throws Backend.Refusal, JSONException {
		int islike = r.num("islike", -1);
		if (islike != 0 && islike != 1) {
			throw new Backend.Refusal("10001", "参数错误");
		}
		String key = islike == 1 ? "likeCount" : "unlikeCount";
		o.put(key, o.optInt(key) + 1);
		return new JSONObject().put("likeCount", o.optInt("likeCount")).put("unlikeCount", o.optInt("unlikeCount"));
	}
}
