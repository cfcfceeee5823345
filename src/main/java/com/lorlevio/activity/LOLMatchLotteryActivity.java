/*
 * Shows one match by id together with the user's bean balance, and lets the user stake beans on
 * team A winning, a draw or team B winning. setRootView starts a chain of calls: GetUserScore
 * loads the balance on a pool thread, its success message makes the handler call GetMatchById, and
 * that request's success message fills the match views. A bet dialog picks an amount and an
 * outcome, then LotteryMatch posts it and the handler refreshes the balance and both teams' stake
 * totals. The fields score, item, lotteryScore and lotteryCode are written on worker threads or in
 * dialogs and read on the UI thread through the handler.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLMatchItem;
import com.lorlevio.data.LOLTeamItem;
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

public class LOLMatchLotteryActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Read from the "match_id" intent extra, -1 when absent, and sent unchanged as the match_id
	 * request parameter.
	 */
	private int match_id;
	/**
	 * User's balance, overwritten from the server reply by GetUserScore and by LotteryMatch and
	 * shown in score_tv with a " B" suffix.
	 */
	int score;
	/**
	 * Stake of the pending bet, always one of getLotteryScore's values; each bet dialog resets it
	 * to 100 before the user picks.
	 */
	int lotteryScore;
	/**
	 * Outcome of the pending bet, set by the dialog's confirm button: 1 for team A, 2 for a draw,
	 * 3 for team B.
	 */
	int lotteryCode;
	
	/**
	 * Match built by GetMatchById; null until that request succeeds, and the bet dialogs and
	 * LotteryMatch read its team names and matchID.
	 */
	LOLMatchItem item;
	
	TextView score_tv;//帐户总额
	
	DisplayImageOptions options;
	
	LinearLayout lol_match_lottery_ll; 
	TextView lol_match_not_exist_tv;
	RoundImageView match_img_a,match_img_b;//比赛队伍logo
	TextView match_date_tv,match_time_tv;//比赛时间
	TextView match_score_a_tv,match_score_b_tv;
	TextView match_team_a_tv,match_team_b_tv;//队伍名称
	TextView match_zone,match_room;//区域名称,房间
	RelativeLayout lol_match_lottery_btn1,lol_match_lottery_btn2,lol_match_lottery_btn3;//单选下注
	
	/**
	 * Dialog labels in the same index order as getLotteryScore, so picking index 4 ("1w B") stakes
	 * 10000.
	 */
	final String arrayScore[]={"100 B","500 B","1000 B","5000 B","1w B","10w B"};
	
	/**
	 * Created on the main thread, so every case below runs on the UI thread even though the
	 * network threads post the messages.
	 */
	private Handler handler=new Handler(){
    	@Override
 		public void handleMessage(Message msg) {
 			switch (msg.what) {
 			// Balance arrived: the match request starts only here, so a failed balance request
 			// leaves the match unloaded.
 			case 1:
 				//设置总额
 				GetMatchById();
 				score_tv.setText(score+" B");
 				break;
 			case ResponseStatus.GET_LOL_MATCH_LOTTERY_SUCCESS:
 				lol_match_not_exist_tv.setVisibility(View.GONE);
 				// Guards against a reply whose match_id was missing, since optInt then gives 0.
 				if(item!=null&&item.matchID>0){
 					//显示详情
 					lol_match_lottery_ll.setVisibility(View.VISIBLE);
 					
 					//设置图片
 					if(!MyUtil.isEmpty(item.team_a.headimg))
 					ImageLoader.getInstance().displayImage(item.team_a.headimg, match_img_a,options);
 					if(!MyUtil.isEmpty(item.team_b.headimg))
 					ImageLoader.getInstance().displayImage(item.team_b.headimg, match_img_b,options);
 					
 					//设置比赛时间
 					String arr[]=item.matchTime.split(" ");
 					String date[]=arr[0].split("-");
 					// Integer.valueOf drops leading zeros, so a month written "06" is shown as 6.
 					String match_date=date[0]+"年"+Integer.valueOf(date[1])+"月"+Integer.valueOf(date[2])+"日";
 					// Keeps hours and minutes only, e.g. "19:30:00" becomes "19:30".
 					String match_time=arr[1].substring(0,5);
 					match_date_tv.setText(match_date);
 					match_time_tv.setText(match_time);
 					
 					//设置比分
 					match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a));
 					match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b));
 					
 					//设置队伍名称
 					match_team_a_tv.setText(item.team_a.teamName);
 					match_team_b_tv.setText(item.team_b.teamName);
 					
 					//设置区域名称
 					if(!MyUtil.isEmpty(item.lolzone_name)){
 						match_zone.setVisibility(View.VISIBLE);
 						match_zone.setText(item.lolzone_name);
 					}
 					//设置房间
 					if(!MyUtil.isEmpty(item.room)){
 						match_room.setVisibility(View.VISIBLE);
 						match_room.setText(item.room);
 					}
 					// Only matches with hasdraw equal to 1 offer the draw bet, which is button 2.
 					if(item.hasdraw==1){
 						lol_match_lottery_btn2.setVisibility(View.VISIBLE);
 					}else{
 						lol_match_lottery_btn2.setVisibility(View.GONE);
 					}
 				}
 				break;
 			case ResponseStatus.LOL_MATCH_LOTTERY_NOTEXIST:
 				lol_match_not_exist_tv.setVisibility(View.VISIBLE);
 				lol_match_lottery_ll.setVisibility(View.GONE);
 				break;
 			// LotteryMatch has already stored the new balance and totals in score and item, so
 			// this only redraws them.
 			case ResponseStatus.LOTTERY_MATCH_SUCCESS:
 				//设置比分
 				score_tv.setText(score+" B");
 				match_score_a_tv.setText(MyUtil.getFormatScore(item.score_a));
 				match_score_b_tv.setText(MyUtil.getFormatScore(item.score_b));
 				break;
 			case ResponseStatus.SCOREERROR:
 				showDialog("下注BB豆必须大于0");
 				break;
 			case ResponseStatus.SCORELACK:
 				showDialog("BB豆不足");
 				break;
 			case ResponseStatus.MATCHOVERDUE:
 				showDialog("比赛已过期");
 				break;
 			// obj holds the server's resDesp text for any result code not handled elsewhere.
 			case ResponseStatus.ERROR:
 				showDialog(msg.obj.toString());
 				break;
 			}
 		}
	};
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolmatchlottery);
		match_id=getIntent().getIntExtra("match_id", -1);
		// Team logos are cached in memory and on disk and decoded as RGB_565, which uses two bytes
		// per pixel.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		initView();
		// Bet state starts empty before the balance request begins the load chain.
		score=0;
		lotteryScore=0;
		lotteryCode=0;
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
	
	void initView(){
		((TextView) findViewById(R.id.tv_title)).setText(R.string.lol_match_lottery);
		TextView btnLeft = (TextView) findViewById(R.id.btn_left);
		btnLeft.setBackgroundResource(R.drawable.back_btn);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		score_tv=(TextView) findViewById(R.id.btn_right);
		score_tv.setVisibility(View.VISIBLE);
		
		lol_match_lottery_ll=(LinearLayout) findViewById(R.id.lol_match_lottery_ll);
		lol_match_not_exist_tv=(TextView) findViewById(R.id.lol_match_lottery_notexist);
		match_img_a=(RoundImageView) findViewById(R.id.lol_match_img_a);
		match_img_b=(RoundImageView) findViewById(R.id.lol_match_img_b);
		match_date_tv=(TextView) findViewById(R.id.lol_match_date);
		match_time_tv=(TextView) findViewById(R.id.lol_match_time);
		match_score_a_tv=(TextView) findViewById(R.id.lol_match_score_a);
		match_score_b_tv=(TextView) findViewById(R.id.lol_match_score_b);
		match_team_a_tv=(TextView) findViewById(R.id.lol_match_team_a);
		match_team_b_tv=(TextView) findViewById(R.id.lol_match_team_b);
		match_zone=(TextView) findViewById(R.id.lol_match_lottery_zone);
		match_room=(TextView) findViewById(R.id.lol_match_lottery_room);
		lol_match_lottery_btn1=(RelativeLayout) findViewById(R.id.lol_match_lottery_btn1);
		lol_match_lottery_btn2=(RelativeLayout) findViewById(R.id.lol_match_lottery_btn2);
		lol_match_lottery_btn3=(RelativeLayout) findViewById(R.id.lol_match_lottery_btn3);
		lol_match_lottery_btn1.setOnClickListener(this);
		lol_match_lottery_btn2.setOnClickListener(this);
		lol_match_lottery_btn3.setOnClickListener(this);
	}
	
	private void GetUserScore() {
		// The progress indicator is dismissed at the end of the worker whatever the result code,
		// after the balance request and again after the match request.
		showProgress();
		Thread td=new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi=new HttpApi();
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res=httpApi.get(HttpApi.getuserscore, params);
				// An empty response sends no message, so the screen shows neither the balance nor
				// the match.
				if(!StringUtils.isEmpty(res)){
					try {
						JSONObject json=new JSONObject(res);
						String resCode=json.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							// A null res also ends the chain silently, without starting the match
							// request.
							if(!json.isNull("res")){
								score=json.optInt("res");
								handler.sendEmptyMessage(1);
							}
						}else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							MyApplication.token=null;
							MyApplication.mUserInfo=null;
							Intent mainIntent= new Intent(LOLMatchLotteryActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent,RequestCode.LOGIN);
						}else{
							Message msg=new Message();
							msg.what=ResponseStatus.ERROR;
							msg.obj=json.optString("resDesp");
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
	
	private void GetMatchById() {
		Thread td=new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi=new HttpApi();
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				// match_id goes out as text, so a missing extra sends "-1".
				params.add(new BasicNameValuePair("match_id", ""+match_id));
				String res=httpApi.get(HttpApi.getmatchbyid, params);
				if(!StringUtils.isEmpty(res)){
					try {
						JSONObject json=new JSONObject(res);
						String resCode=json.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							if(!json.isNull("res")){
								JSONObject resJson=json.optJSONObject("res");
								item=new LOLMatchItem();
								// Every match loaded by this screen is tagged with type 1.
								item.type=1;
								item.matchID=resJson.optInt("match_id");
								item.matchTime=resJson.optString("matchTime");
								item.score_a=resJson.optInt("score_a");
								item.score_b=resJson.optInt("score_b");
								item.score_draw=resJson.optInt("score_draw");
								item.hasdraw=resJson.optInt("hasdraw");
								item.intro=resJson.optString("intro");
								item.room=resJson.optString("room");
								item.url=resJson.optString("url");
								item.lolzone_name=resJson.optString("lolzone_name");
								// Each team's fields are copied into a new LOLTeamItem; both team
								// objects are read without a null check.
								JSONObject team_a_json=resJson.optJSONObject("team_a");
								LOLTeamItem team_a=new LOLTeamItem();
								team_a.headimg=team_a_json.optString("headimg");
								team_a.teamId=team_a_json.optInt("teamID");
								team_a.teamName=team_a_json.optString("teamName");
								item.team_a=team_a;
								JSONObject team_b_json=resJson.optJSONObject("team_b");
								LOLTeamItem team_b=new LOLTeamItem();
								team_b.headimg=team_b_json.optString("headimg");
								team_b.teamId=team_b_json.optInt("teamID");
								team_b.teamName=team_b_json.optString("teamName");
								item.team_b=team_b;
								// Sent only after item is fully built, so the handler never sees a
								// partly filled match.
								handler.sendEmptyMessage(ResponseStatus.GET_LOL_MATCH_LOTTERY_SUCCESS);
							}
						}else if(resCode.equals(HttpMsg.MATCHNOTEXIST)){
							// The server's not-exist code switches the screen to the not-exist
							// message instead of the details.
							handler.sendEmptyMessage(ResponseStatus.LOL_MATCH_LOTTERY_NOTEXIST);
						}else{
							Message msg=new Message();
							msg.what=ResponseStatus.ERROR;
							msg.obj=json.optString("resDesp");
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
	 * Posts the token, stake, match id and outcome code; the caller must have set lotteryScore and
	 * lotteryCode first and item must be loaded.
	 */
	private void LotteryMatch() {
		showProgress();
		Thread td=new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi=new HttpApi();
				List<NameValuePair> params=new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("score", ""+lotteryScore));
				params.add(new BasicNameValuePair("match_id", ""+item.matchID));
				params.add(new BasicNameValuePair("lotteryCode", ""+lotteryCode));
				String res=httpApi.post(HttpApi.lotterymatch, params);
				if(!StringUtils.isEmpty(res)){
					try {
						JSONObject json=new JSONObject(res);
						String resCode=json.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS)){
							if(!json.isNull("res")){
								JSONObject resjson=json.optJSONObject("res");
								// A success reply without a res object still sends the success
								// message, which then redraws the old values.
								if(resjson!=null){
									score=resjson.optInt("score");
									item.score_a=resjson.optInt("score_a");
									item.score_b=resjson.optInt("score_b");
									item.score_draw=resjson.optInt("score_draw");
								}
								handler.sendEmptyMessage(ResponseStatus.LOTTERY_MATCH_SUCCESS);
							}
						}else if(resCode.equals(HttpMsg.SCOREERROR)){
							//下注的豆必须大于0
							handler.sendEmptyMessage(ResponseStatus.SCOREERROR);
						}else if(resCode.equals(HttpMsg.SCORELACK)){
							//bb豆不足
							handler.sendEmptyMessage(ResponseStatus.SCORELACK);
						}else if(resCode.equals(HttpMsg.MATCHOVERDUE)){
							//比赛已过期
							handler.sendEmptyMessage(ResponseStatus.MATCHOVERDUE);
						}else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							MyApplication.token=null;
							MyApplication.mUserInfo=null;
							Intent mainIntent= new Intent(LOLMatchLotteryActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent,RequestCode.LOGIN);
						}else{
							Message msg=new Message();
							msg.what=ResponseStatus.ERROR;
							msg.obj=json.optString("resDesp");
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lol_match_lottery_btn1:
			// Matches the preselected first item, so confirming without touching the list stakes
			// 100.
			lotteryScore=getLotteryScore(0);
			
			new AlertDialog.Builder(LOLMatchLotteryActivity.this)
			.setTitle(item.team_a.teamName+" 队胜？")
			.setIcon(R.drawable.ic_launcher)
			.setSingleChoiceItems(arrayScore, 0,new DialogInterface.OnClickListener() {            
				@Override
				public void onClick(DialogInterface dialog, int which) {
					lotteryScore=getLotteryScore(which);
				}
			}).setPositiveButton("确认", new DialogInterface.OnClickListener() {            
			    @Override            
			    public void onClick(DialogInterface dialog, int which) {            
			    	// Code 1 bets on team A; the post happens only on confirm, and cancel changes
			    	// nothing but lotteryScore.
			    	lotteryCode=1;
			    	LotteryMatch();
			    }
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
			break;
		case R.id.lol_match_lottery_btn2:
			lotteryScore=getLotteryScore(0);
			new AlertDialog.Builder(LOLMatchLotteryActivity.this)
			.setTitle("平局？")
			.setIcon(R.drawable.ic_launcher)
			.setSingleChoiceItems(arrayScore, 0,new DialogInterface.OnClickListener() {            
				@Override
				public void onClick(DialogInterface dialog, int which) {
					lotteryScore=getLotteryScore(which);
				}
			}).setPositiveButton("确认", new DialogInterface.OnClickListener() {            
			    @Override            
			    public void onClick(DialogInterface dialog, int which) {            
			    	// Code 2 bets on a draw; this button is visible only when the match allows
			    	// draws.
			    	lotteryCode=2;
			    	LotteryMatch();
			    }
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
			break;
		case R.id.lol_match_lottery_btn3:
			lotteryScore=getLotteryScore(0);
			new AlertDialog.Builder(LOLMatchLotteryActivity.this)
			.setTitle(item.team_b.teamName+" 队胜？")
			.setIcon(R.drawable.ic_launcher)
			.setSingleChoiceItems(arrayScore, 0,new DialogInterface.OnClickListener() {            
				@Override
				public void onClick(DialogInterface dialog, int which) {
					lotteryScore=getLotteryScore(which);
				}
			}).setPositiveButton("确认", new DialogInterface.OnClickListener() {            
			    @Override            
			    public void onClick(DialogInterface dialog, int which) {            
			    	// Code 3 bets on team B.
			    	lotteryCode=3;
			    	LotteryMatch();
			    }
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
			    }
			}).show();
			break;
		case R.id.btn_left:
			// Leaving by the title bar's back button reports RESULT_OK with no data, the same as
			// the hardware back key.
			this.setResult(RESULT_OK, null);
			LOLMatchLotteryActivity.this.finish();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_OK, null);
			LOLMatchLotteryActivity.this.finish();
			// The back key is consumed here by finishing the activity, so the default back
			// handling is not run.
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	//下注选项序号转换为BB豆数量
	private int getLotteryScore(int position) {
		// Maps a dialog index to a stake: 0 to 100, 1 to 500, 2 to 1000, 3 to 5000, 4 to 10000, 5
		// to 100000; any other index gives 0.
		int res=0;
		switch (position) {
		case 0:
			res=100;
			break;
		case 1:
			res=500;
			break;
		case 2:
			res=1000;
			break;
		case 3:
			res=5000;
			break;
		case 4:
			res=10000;
			break;
		case 5:
			res=100000;
			break;
		}
		return res;
	}
}
