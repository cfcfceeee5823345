/*
 * Shows one match, picked by the "match_id" extra, and lets a logged-in user with a phone number
 * stake points on either team. Loading runs as a fixed chain: setRootView calls GetUserScore, the
 * handler's SUCCESS case calls GetMatchById, and that request's success message fills the views,
 * so the match is fetched only after the score request succeeds. Each network call runs on the
 * application's pool thread, writes its parsed result into the shared fields score and item, then
 * posts a ResponseStatus code to handler, which updates the views on the main thread. A bet picks
 * an amount in a dialog, sets lotteryCode to 1 for the first team or 3 for the second, and
 * LotteryMatch posts it and refreshes the balance and both pool totals. An expired token clears
 * the session and opens the login screen, and a successful login restarts the chain.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.data.MatchItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class MatchLotteryActivity extends BaseActivity implements
		View.OnClickListener {
	TextView match_team_a_tv,match_team_b_tv;
	RoundImageView match_img_a, match_img_b;
	TextView match_time_tv, match_score_a_tv, match_score_b_tv,match_room,match_count;
	TextView match_name;
	LinearLayout match_lottery_btn_a, match_lottery_btn_b,match_lottery_ll;
	TextView score_tv,match_not_exist_tv;

	/**
	 * Defaults to -1 when the launching intent carries no "match_id" extra; it is sent unchanged
	 * to the detail request.
	 */
	private int match_id;
	/**
	 * score holds the balance last reported by the server; lotteryScore and lotteryCode hold the
	 * pending bet's amount and side, set by the dialog before LotteryMatch reads them on a worker
	 * thread.
	 */
	int score, lotteryScore,lotteryCode;
	/**
	 * Labels for the bet dialog, in the same order as the amounts in getLotteryScore, so the
	 * chosen index maps straight to an amount.
	 */
	final String[] arrayScore = new String[] {"100 B", "500 B",
			"1000 B", "5000 B", "1w B", "10w B"};
	/**
	 * Null until GetMatchById parses a detail response; LotteryMatch later overwrites its two pool
	 * totals in place.
	 */
	MatchItem item;
	
	 DisplayImageOptions options;
	 
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_matchlottery);
		match_id = getIntent().getIntExtra("match_id", -1);
		 // Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
		 // per pixel instead of four and drops alpha.
		 options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		
		.cacheOnDisk(true)
		
		.bitmapConfig(Bitmap.Config.RGB_565)
		
		.build();
		
		initView();
		
		// Starts with no balance and no pending bet; the score request started next fills score.
		score = lotteryScore = lotteryCode = 0;
		// Starts the load chain; the match details are requested only after this call succeeds.
		GetUserScore();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		
	}

	@Override
	public void onPause() {
		super.onPause();
		


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A log-in that returns with RESULT_OK loads the score, and after it the match, again.
		if (requestCode == RequestCode.LOGIN && resultCode == RESULT_OK) {
			GetUserScore();
		}
	}

	void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("比赛详情");
		TextView tv = (TextView) findViewById(R.id.btn_left);
		tv.setBackgroundResource(R.drawable.back_btn);
		tv.setVisibility(View.VISIBLE);
		tv.setOnClickListener(this);
		
		score_tv = (TextView) findViewById(R.id.matchlottery_score);
		score_tv.setVisibility(View.VISIBLE);
		
		match_lottery_ll = (LinearLayout)findViewById(R.id.match_lottery_ll);
		match_not_exist_tv = (TextView) findViewById(R.id.match_lottery_notexist);
		
		match_img_a = (RoundImageView) findViewById(R.id.matchlottery_img_a);
		match_img_b = (RoundImageView) findViewById(R.id.matchlottery_img_b);
		match_img_a.setOnClickListener(this);
		match_img_b.setOnClickListener(this);
		
		match_time_tv = (TextView) findViewById(R.id.matchlottery_time);
		match_score_a_tv = (TextView) findViewById(R.id.matchlottery_score_a);
		match_score_b_tv = (TextView) findViewById(R.id.matchlottery_score_b);
		
		match_team_a_tv = (TextView) findViewById(R.id.matchlottery_team_a);
		match_team_b_tv = (TextView) findViewById(R.id.matchlottery_team_b);
		
		match_name= (TextView) findViewById(R.id.matchlottery_name);
		match_count = (TextView) findViewById(R.id.matchlottery_count);
		match_room = (TextView) findViewById(R.id.matchlottery_room);

		match_lottery_btn_a = (LinearLayout) findViewById(R.id.matchlottery_buy_a);
		match_lottery_btn_b = (LinearLayout) findViewById(R.id.matchlottery_buy_b);
		match_lottery_btn_a.setOnClickListener(this);
		match_lottery_btn_b.setOnClickListener(this);
		
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so it binds to the
	 * main looper and every case below runs there, after the worker thread has written the fields
	 * it reads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case ResponseStatus.SUCCESS:
				// Score success is the only trigger for the detail request, so a failed or
				// token-expired score call leaves the match unloaded.
				GetMatchById();
				score_tv.setText(score + " BB豆");
				break;

			case ResponseStatus.ERROR:
				// obj carries the server's resDesp text, set by the worker that sent this message.
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.GET_LOL_MATCH_LOTTERY_SUCCESS:
				match_not_exist_tv.setVisibility(View.GONE);
				// A zero or missing match_id in the response leaves the content hidden even though
				// the not-exist notice has been cleared.
				if (item != null && item.matchID > 0) {
					match_lottery_ll.setVisibility(View.VISIBLE);
					if (!MyUtil.isEmpty(item.team_a.headimg)) {
					ImageLoader.getInstance().displayImage(item.team_a.headimg, match_img_a, options);
					}
					if (!MyUtil.isEmpty(item.team_b.headimg)) {
						ImageLoader.getInstance().displayImage(item.team_b.headimg, match_img_b, options);
					}
					
					// matchTime is expected as "yyyy-MM-dd HH:mm:ss": Integer.valueOf strips
					// leading zeros, so a month field of "07" shows as 7, and substring(0, 5)
					// keeps only hours and minutes. A value without a space, or with a time part
					// shorter than five characters, throws here.
					String[] date = item.matchTime.split(" ")[0].split("-");
					String matchDate = date[0]+"年"+Integer.valueOf(date[1])+"月"+Integer.valueOf(date[2])+"日";
					String matchTime = item.matchTime.split(" ")[1].substring(0, 5);
					match_time_tv.setText("比赛时间："+matchDate+" "+matchTime);
					match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a) + " BB豆");
					match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b) + " BB豆");
					match_team_a_tv.setText(item.team_a.teamName);
					match_team_b_tv.setText(item.team_b.teamName);
					match_count.setText("竞猜人气："+item.lotteryCount);
					if (!MyUtil.isEmpty(item.intro)){
						match_name.setVisibility(View.VISIBLE);
						match_name.setText(item.intro);
					}
					// The room row is made visible in both branches; only its text differs.
					if (!MyUtil.isEmpty(item.room)){
						match_room.setVisibility(View.VISIBLE);
						match_room.setText("直播房间："+item.room);
					}else {
						match_room.setVisibility(View.VISIBLE);
						match_room.setText("直播房间：无");
					}
					
				} 
				break;
			case ResponseStatus.LOL_MATCH_LOTTERY_NOTEXIST:
				match_not_exist_tv.setVisibility(View.VISIBLE);
				match_lottery_ll.setVisibility(View.GONE);
				break;
			case ResponseStatus.LOTTERY_MATCH_SUCCESS:
				// score and both pool totals were overwritten by LotteryMatch before this message
				// was sent.
				score_tv.setText(score + " BB豆");
				match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a) + " BB豆");
				match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b) + " BB豆");
				break;
			case ResponseStatus.MATCHOVERDUE:
				showDialog("比赛已过期");
				break;
			case ResponseStatus.SCORELACK:
				showDialog("BB豆不足");
				break;

			case ResponseStatus.SCOREERROR:
				showDialog("下注BB豆必须大于0");
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Requests the balance for the current token. On success it stores score and posts SUCCESS; on
	 * an unknown error code it posts ERROR with the server's description. An empty response or a
	 * JSON parse error posts nothing, so the dismissed progress indicator is the only feedback.
	 */
	private void GetUserScore() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.get(HttpApi.getuserscore, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// A null res posts nothing, so the detail request is not started.
							if (!json.isNull("res")) {
								score = json.optInt("res");
								handler.sendEmptyMessage(ResponseStatus.SUCCESS);
							}
				
						} else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
				    		// The session is cleared before login opens, so the bet buttons' null
				    		// check will send the user to log in again; the login result returns
				    		// through onActivityResult.
				    		MyApplication.token = null;
				    		MyApplication.mUserInfo = null;
				    		Intent mainIntent = new Intent(MatchLotteryActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
				    	} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
						}
						}catch (JSONException  e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					} 
				}
				// Reached on each handled path, including failures, so the progress shown at the
				// start is dismissed.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Fetches the match details and builds a fresh MatchItem with both teams before posting
	 * GET_LOL_MATCH_LOTTERY_SUCCESS. It shows no progress of its own, because it runs only after
	 * GetUserScore's success, and dismisses the indicator at the end.
	 */
	private void GetMatchById() {
		Thread td = new Thread(new Runnable() {

			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("match_id",""+match_id));
				String res = httpApi.get(HttpApi.getmatchdetailbyid,params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
							if (resCode.equals(HttpMsg.SUCCESS)) {
								// 解析比赛详情
								if (!json.isNull("res")) {
									JSONObject resJson = json.optJSONObject("res");
									// The message is sent only after every field, both teams
									// included, has been filled, so the handler never reads a
									// half-built item.
									item = new MatchItem();
									item.matchID = resJson.optInt("match_id");
									item.matchTime = resJson
											.optString("matchTime");
									item.score_a = resJson.optInt("score_a");
									item.score_b = resJson.optInt("score_b");
									item.intro = resJson
											.optString("intro");
									item.room = resJson
											.optString("room");
									item.lotteryCount = resJson.optInt("lotteryCount");
									JSONObject team_a_json = resJson
											.optJSONObject("team_a");
									LOLTeamItem team_a = new LOLTeamItem();
									team_a.headimg = team_a_json
											.optString("headimg");
									team_a.teamId = team_a_json
											.optInt("teamID");
									team_a.teamName = team_a_json
											.optString("teamName");
									item.team_a = team_a;
									JSONObject team_b_json = resJson
											.optJSONObject("team_b");
									LOLTeamItem team_b = new LOLTeamItem();
									team_b.headimg = team_b_json
											.optString("headimg");
									team_b.teamId = team_b_json
											.optInt("teamID");
									team_b.teamName = team_b_json
											.optString("teamName");
									item.team_b = team_b;

									handler.sendEmptyMessage(ResponseStatus.GET_LOL_MATCH_LOTTERY_SUCCESS);
								}
							} else  if(json.optString("resCode").equals(HttpMsg.MATCHNOTEXIST)) {//比赛不存在
								handler.sendEmptyMessage(ResponseStatus.LOL_MATCH_LOTTERY_NOTEXIST);
							} else {
								Message msg = new Message();
								msg.what = ResponseStatus.ERROR;
								msg.obj = json.optString("resDesp");
								handler.sendMessage(msg);
							}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Posts the pending bet: token, amount, match id and side code. Success overwrites score and
	 * both pool totals from the response; the score-error, lack-of-funds and expiry codes each map
	 * to their own handler message and dialog.
	 */
	private void LotteryMatch() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("score", ""+lotteryScore));
				params.add(new BasicNameValuePair("match_id", ""+item.matchID));
				params.add(new BasicNameValuePair("lotteryCode", ""+lotteryCode));
				String res = httpApi.post(HttpApi.lotterygamingmatch, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							if (!json.isNull("res")) {
								JSONObject resjson = json.optJSONObject("res");
								// If res is not an object, the fields keep their old values, but
								// the success message still refreshes the views.
								if (resjson != null){
									score = resjson.optInt("score");
									item.score_a = resjson.optInt("score_a");
									item.score_b = resjson.optInt("score_b");
								}
								handler.sendEmptyMessage(ResponseStatus.LOTTERY_MATCH_SUCCESS);
							}
						}else if (resCode.equals(HttpMsg.SCOREERROR)){
							handler.sendEmptyMessage(ResponseStatus.SCOREERROR);
						}else if (resCode.equals(HttpMsg.SCORELACK)){
							handler.sendEmptyMessage(ResponseStatus.SCORELACK);
						}else if (resCode.equals(HttpMsg.MATCHOVERDUE)){
							handler.sendEmptyMessage(ResponseStatus.MATCHOVERDUE);
						} else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(MatchLotteryActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
						}
						}catch (JSONException  e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					} 
				}
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Both this button and the hardware back key finish with RESULT_OK and no data.
		case R.id.btn_left:
			setResult(RESULT_OK, null);
			finish();
			break;
		case R.id.matchlottery_img_a:
			// Opens the team page for the first team; item must already be loaded, since its team
			// id is read here.
			Intent it = new Intent(MatchLotteryActivity.this,GameTeamInfoActivity.class);
			it.putExtra("team_id", item.team_a.teamId);
			startActivityForResult(it, RequestCode.GAMETEAMINFO);
			break;
		case R.id.matchlottery_img_b:
			Intent it2 = new Intent(MatchLotteryActivity.this,GameTeamInfoActivity.class);
			it2.putExtra("team_id", item.team_b.teamId);
			startActivityForResult(it2, RequestCode.GAMETEAMINFO);
			break;
		case R.id.matchlottery_buy_a:
			// A bet needs a logged-in user with a phone number; otherwise login or phone
			// verification opens instead of the dialog.
			if (MyApplication.mUserInfo == null) {
				Intent mainIntent = new Intent(MatchLotteryActivity.this,
						LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			} else {
				if (MyUtil.isEmpty(MyApplication.mUserInfo
						.get_userPhone())) {
					// 验证手机
					Intent mainIntent = new Intent(MatchLotteryActivity.this,
							VerifyPhoneActivity.class);
					startActivity(mainIntent);
				} else {
					// Reset to the first amount because the dialog preselects index 0 and its item
					// listener fires only when the user taps, so an earlier selection would
					// otherwise carry over.
					lotteryScore = getLotteryScore(0);
					
					new AlertDialog.Builder(this)
					.setTitle(item.team_a.teamName+" 队胜？")
					.setIcon(R.drawable.ic_launcher)
					.setSingleChoiceItems(arrayScore,0, new DialogInterface.OnClickListener() { 
					    @Override 
					    public void onClick(DialogInterface dialog,int which) { 
					    	lotteryScore = getLotteryScore(which);
					    } 
					})
					.setPositiveButton("确认", new DialogInterface.OnClickListener() { 
					    @Override 
					    public void onClick(DialogInterface dialog,int which) { 
					    	// Side code 1 marks the first team; the second team's button sends 3.
					    	// The code is set here and read by LotteryMatch on its worker thread.
					    	lotteryCode = 1;
					    	LotteryMatch();
					    } 
					})
					.setNegativeButton("取消",new DialogInterface.OnClickListener() { 
					    @Override 
					    public void onClick(DialogInterface dialog,int which) { 
					    } 
					})
					.show();
				}
			}
			break;
		case R.id.matchlottery_buy_b:
			if (MyApplication.mUserInfo == null) {
				Intent mainIntent = new Intent(MatchLotteryActivity.this,
						LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			} else {
				if (MyUtil.isEmpty(MyApplication.mUserInfo
						.get_userPhone())) {
					// 验证手机
					Intent mainIntent = new Intent(MatchLotteryActivity.this,
							VerifyPhoneActivity.class);
					startActivity(mainIntent);
				} else {
					// Same reset as for the first team, matching the preselected index 0.
					lotteryScore = getLotteryScore(0);
					new AlertDialog.Builder(this)
					.setTitle(item.team_b.teamName+" 队胜？")
					.setIcon(R.drawable.ic_launcher)
					.setSingleChoiceItems(arrayScore,0, new DialogInterface.OnClickListener() { 
					    @Override 
					    public void onClick(DialogInterface dialog,int which) { 
					    	lotteryScore = getLotteryScore(which);
					    	
					    } 
					}).setPositiveButton("确认", new DialogInterface.OnClickListener() { 
					    @Override 
					    public void onClick(DialogInterface dialog,int which) { 
					    	// Side code 3 marks the second team.
					    	lotteryCode = 3;
					    	LotteryMatch();
					    } 
					}).setNegativeButton("取消",new DialogInterface.OnClickListener() { 
					    @Override 
					    public void onClick(DialogInterface dialog,int which) { 
					    } 
					}).show();
				}
			}
			break;

		default:
			break;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			setResult(RESULT_OK, null);
			finish();
			return false;
		}else{
		return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Maps a dialog index to its stake: indexes 0 to 5 give 100, 500, 1000, 5000, 10000 and
	 * 100000, in arrayScore order; for example, index 3 gives 5000. Any other index gives 0.
	 */
	private int getLotteryScore(int index){
		int res = 0;
		
		switch (index) {
		case 0:
			res = 100;
			break;
		case 1:
			res = 500;
			break;
		case 2:
			res = 1000;
			break;
		case 3:
			res = 5000;
			break;
		case 4:
			res = 10000;
			break;
		case 5:
			res = 100000;
			break;
		default:
			break;
		}
		
		return res;
	}
}
