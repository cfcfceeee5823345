// Part of the stand-in backend (see Backend.java): the endpoints of one area of the app.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rewards (goods bought with BB豆), the raffle, guess the number and care requests. Tables
 * (seed/benefit.json): benefit_ads, benefit_goods (needScore, count = stock, excount),
 * benefit_exchanges, raffle_prizes (id = the result 1..8 the app maps to a slot), raffle_draws,
 * guess_rounds (number is the secret, user_id the winner or -1), guess_tries, care_requests.
 */
class BenefitApi {

	/** What one draw costs; the app takes the same 500 off the balance it shows. */
	static final int RAFFLE_COST = 500;
	static final Random random = new Random();

	static void register(final Backend b) {
		b.on("getbenefitads", r -> {
			JSONArray ads = new JSONArray();
			for (JSONObject a : b.rows("benefit_ads")) {
				ads.put(new JSONObject().put("url", b.pageUrl("benefit", a.getInt("id"))).put("image", a.optString("image"))
						.put("title", a.optString("title")).put("des_id", a.optInt("des_id")).put("action", a.optInt("action")));
			}
			return new JSONObject().put("ads", ads);
		});

		b.on("getbenefitgoodlist", r -> {
			JSONArray goods = new JSONArray();
			for (JSONObject g : b.rows("benefit_goods")) {
				goods.put(new JSONObject().put("goods_id", g.getInt("id")).put("name", g.optString("name"))
						.put("image", g.optString("image")).put("count", g.optInt("count"))
						.put("excount", g.optInt("excount")).put("needScore", g.optInt("needScore")));
			}
			return goods;
		});

		// Takes the price from the score and one piece from the stock; answers the new balance.
		b.on("exchangebenefit", r -> {
			JSONObject u = r.user();
			JSONObject g = b.need("benefit_goods", r.num("goods_id", -1), "10001");
			if (g.optInt("count") <= 0) {
				throw new Backend.Refusal("10001", "该福利已兑换完");
			}
			b.pay(u, g.optInt("needScore"));
			g.put("count", g.optInt("count") - 1).put("excount", g.optInt("excount") + 1);
			b.insert("benefit_exchanges", new JSONObject().put("user_id", u.getInt("id")).put("goods_id", g.getInt("id"))
					.put("name", g.optString("name")).put("image", g.optString("image")).put("count", 1)
					.put("time", Backend.now()));
			return u.optInt("score");
		});

		b.on("getmybenefit", r -> {
			JSONObject u = r.user();
			JSONArray out = new JSONArray();
			List<JSONObject> mine = b.where("benefit_exchanges", "user_id", u.getInt("id"));
			Collections.reverse(mine);
			for (JSONObject e : mine) {
				out.put(new JSONObject().put("id", e.getInt("id")).put("count", e.optInt("count"))
						.put("image", e.optString("image")).put("name", e.optString("name")).put("time", e.optString("time")));
			}
			return out;
		});

		// Takes the cost, draws one of the eight prizes and credits it.
		b.on("startraffle", r -> {
			JSONObject u = r.user();
			b.pay(u, RAFFLE_COST);
			List<JSONObject> prizes = b.rows("raffle_prizes");
			JSONObject p = prizes.get(random.nextInt(prizes.size()));
			u.put("score", u.optInt("score") + p.optInt("prize"));
			b.insert("raffle_draws", new JSONObject().put("user_id", u.getInt("id")).put("result", p.getInt("id"))
					.put("prize", p.optInt("prize")).put("time", Backend.now()));
			return new JSONObject().put("result", p.getInt("id")).put("score", u.optInt("score"));
		});

		// The latest round, without its number.
		b.on("getlastguessnumber", r -> {
			List<JSONObject> rounds = b.rows("guess_rounds");
			if (rounds.isEmpty()) {
				throw new Backend.Refusal("10001", "暂无竞猜");
			}
			JSONObject g = rounds.get(rounds.size() - 1);
			return round(b, g).put("needScore", g.optInt("needScore"));
		});

		// Each guess costs the round's needScore; a guess equal to the number wins the round.
		b.on("startguessnumber", r -> {
			JSONObject u = r.user();
			JSONObject g = b.need("guess_rounds", r.num("guessnumber_id", -1), "10001");
			if (g.optInt("user_id") > 0) {
				throw new Backend.Refusal("10001", "本轮竞猜已结束，请等待下一轮！");
			}
			int count = g.optInt("count");
			int answer = r.num("answer", -1);
			if (answer < 0 || answer >= Math.pow(10, count)) {
				throw new Backend.Refusal("10001", "请输入" + count + "位数字");
			}
			b.pay(u, g.optInt("needScore"));
			// the app drops leading zeros (0,4,2 comes as "42"), so the numbers are compared as numbers
			boolean hit = answer == Integer.parseInt(g.optString("number"));
			if (hit) {
				g.put("user_id", u.getInt("id"));
			}
			b.insert("guess_tries", new JSONObject().put("round_id", g.getInt("id")).put("user_id", u.getInt("id"))
					.put("answer", answer).put("hit", hit).put("time", Backend.now()));
			return new JSONObject().put("result", hit ? u.getInt("id") : 0)
					.put("number", String.format("%0" + count + "d", answer));
		});

		// Rounds that have a winner, newest first, size rows after last_guessnumber_id.
		b.on("getguessnumberhistory", r -> {
			List<JSONObject> ended = new ArrayList<JSONObject>();
			for (JSONObject g : b.rows("guess_rounds")) {
				if (g.optInt("user_id") > 0) {
					ended.add(0, round(b, g).put("number", g.optString("number")).put("count", "" + g.optInt("count")));
				}
			}
			return Backend.after(ended, "guessnumber_id", r.num("last_guessnumber_id", -1), r.num("size", 20));
		});

		// Asks the care staff to contact the user, once a day.
		b.on("needcare", r -> {
			JSONObject u = r.user();
			for (JSONObject c : b.where("care_requests", "user_id", u.getInt("id"))) {
				if (c.optString("time").startsWith(Backend.today())) {
					throw new Backend.Refusal("10001", "今天已经申请过关怀了，请耐心等待");
				}
			}
			b.insert("care_requests", new JSONObject().put("user_id", u.getInt("id")).put("time", Backend.now()));
			b.sendOut("碧碧关怀", u.optString("userName") + " 需要关怀，电话：" + u.optString("userPhone"));
			return "";
		});
	}

	/** A round as the app reads it: the winner's id and name, not the number. */
	private static JSONObject round(Backend b, JSONObject g) throws JSONException {
		JSONObject winner = g.optInt("user_id") > 0 ? b.find("users", "id", g.optInt("user_id")) : null;
		String name = winner == null ? "" : winner.optString("nickName");
		if (winner != null && name.isEmpty()) {
			name = winner.optString("userName");
		}
		return new JSONObject().put("guessnumber_id", g.getInt("id")).put("name", g.optString("name"))
				.put("icon", g.optString("icon")).put("user_id", g.optInt("user_id")).put("userName", name)
				.put("count", g.optInt("count"));
	}
}
