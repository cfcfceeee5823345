/*
 * Shows the current guess-the-number round and lets a signed-in user with a verified phone enter a
 * 3- or 4-digit guess on an on-screen keypad and submit it. initView binds the views and calls
 * GetLastGuessNumber, which fetches the round on a pool thread, stores it in the activity's fields
 * and posts SUCCESS to the handler; the handler then fills in the goods, status text and box
 * layout. The keypad edits the num1..num4 slots through addNumber and the delete button, and
 * refreshBoxNumber mirrors them into the box. The OK button builds answer and calls
 * StartGuessNumber, whose reply reaches the handler as GUESSNUMBER_OK. Background threads and the
 * handler share plain fields, which are written before each message is posted.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.widget.RoundImageView;

public class GuessNumberActivity extends BaseActivity implements View.OnClickListener {
	TextView result_show,needScore_tv;
	TextView goods_title,gn_box_number1,gn_box_number2,gn_box_number3,gn_box_number4,gn_box_title;
	ImageView start_btn;
	RoundImageView goods_icon;
	RelativeLayout gn_box_rl4,gn_box_bg_rl;
	DisplayImageOptions options;
	/**
	 * num1..num4 are digit slots where -1 means empty; count is the number of digits in the round
	 * (only 3 and 4 are handled); guesser is the winner's user id, and a value above 0 means the
	 * round is over; result is the server's outcome for the last guess.
	 */
	int num1,num2,num3,num4,guessnumber_id,guesser,result,needScore,count;
	/**
	 * answer holds the typed guess before sending and is replaced by the reply's number field
	 * after a successful guess.
	 */
	String guesserName,goodsIcon,goodsName,answer;
	/**
	 * Sets the layout, then calls initView, which looks up views in it and so must run after
	 * setContentView.
	 */
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_guessnumber);
		initView();
	}
	/**
	 * Paired with the MobclickAgent.onPause call in onPause so the analytics SDK can record time
	 * on this screen.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Bound to the thread that creates the activity, so network threads hand results here by
	 * message code instead of touching views themselves.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// guessnumber_id stays at 0 from initView unless the reply carried a positive id,
				// so 0 here means there is no usable round.
				if(guessnumber_id>0){
					if(!MyUtil.isEmpty(goodsIcon)){
						ImageLoader.getInstance().displayImage(goodsIcon,goods_icon,options);
					}else{
						goods_icon.setImageResource(R.drawable.zdmr);
					}
					goods_title.setText(goodsName);
					// A positive user_id means the round already has a winner; the start button
					// switches to its other image and onClick refuses new guesses.
					if(guesser>0){
						((TextView)findViewById(R.id.gn_result_show)).setText("本轮竞猜王："+guesserName);
				    	((ImageView)findViewById(R.id.gn_start_btn)).setImageResource(R.drawable.gn_startguess_btn_a);
					}else{
						((TextView)findViewById(R.id.gn_result_show)).setText("快来猜吧！");
						needScore_tv.setText(needScore+"BB豆一次");
				    	((ImageView)findViewById(R.id.gn_start_btn)).setImageResource(R.drawable.gn_startguess_btn);
					}
					// Only 3 and 4 are handled; for any other count the box keeps its layout, and
					// addNumber and the OK button also ignore input.
					if(count==3){
						gn_box_title.setText("请输入竞猜的3位数字");
						gn_box_rl4.setVisibility(View.GONE);
					}else if(count==4){
						gn_box_title.setText("请输入竞猜的4位数字");
						gn_box_rl4.setVisibility(View.VISIBLE);
					}
				}else{
					result_show.setText("数据获取失败，请重新进入！");
				}
				break;
			case ResponseStatus.ERROR:
				// msg.obj is the resDesp text that the sending thread put into the message.
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			case ResponseStatus.GUESSNUMBER_OK://开始竞猜返回
				// A positive result counts as a hit and is stored as guesser, so the start button
				// then reports the round as over.
				if(result>0){
					showDialog("恭喜你，猜中了");
					guesser=result;
					result_show.setText("恭喜你，猜中了");
					((ImageView)findViewById(R.id.gn_start_btn)).setImageResource(R.drawable.gn_startguess_btn_a);
				}else{
					showDialog("很遗憾，你没有猜中");
					// answer was overwritten with the reply's number field before this message was
					// sent, so this shows the round's number, not the typed guess.
					result_show.setText("上轮猜的数字是："+answer);
				}
				// The keypad box is hidden after either outcome.
				gn_box_bg_rl.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};
	void initView() {
		((TextView)findViewById(R.id.tv_title)).setText("猜数字");
		TextView leftTextView=((TextView) findViewById(R.id.btn_left));
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		TextView rightTextView=((TextView) findViewById(R.id.btn_right));
		rightTextView.setText("历史记录");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		gn_box_bg_rl=(RelativeLayout)findViewById(R.id.gn_box_bg_rl);
		gn_box_bg_rl.setVisibility(View.GONE);
		((ImageView)findViewById(R.id.gn_box_close)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number0_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number1_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number2_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number3_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number4_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number5_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number6_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number7_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number8_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number9_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number_del_btn)).setOnClickListener(this);
		((ImageView)findViewById(R.id.gn_number_ok_btn)).setOnClickListener(this);
		gn_box_rl4=(RelativeLayout)findViewById(R.id.gn_box_rl4);
		gn_box_number1 =(TextView)findViewById(R.id.gn_box_number1);
		gn_box_number2 =(TextView)findViewById(R.id.gn_box_number2);
		gn_box_number3 =(TextView)findViewById(R.id.gn_box_number3);
		gn_box_number4 =(TextView)findViewById(R.id.gn_box_number4);
		gn_box_title =(TextView)findViewById(R.id.gn_box_title);
		start_btn = (ImageView)findViewById(R.id.gn_start_btn);
		start_btn.setOnClickListener(this);
		goods_title = (TextView)findViewById(R.id.gn_goods_title);
		goods_icon = (RoundImageView)findViewById(R.id.gn_goods_icon);
		result_show = (TextView)findViewById(R.id.gn_result_show);
		needScore_tv = (TextView)findViewById(R.id.gn_needscore);
		// -1 marks an empty digit slot; guessnumber_id starts at 0 so the handler can tell whether
		// the fetch filled it.
		num1=-1;num2=-1;num3=-1;num4=-1;
		guessnumber_id=0;
		// Called last so every view is bound before the handler can use it.
		GetLastGuessNumber();
	}

	/**
	 * Fetches the current round with no parameters. A success code sends SUCCESS and an error code
	 * sends ERROR with resDesp. An empty reply or bad JSON sends nothing, so the screen keeps its
	 * defaults, though the progress is still dismissed.
	 */
	private void GetLastGuessNumber(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getlastguessnumber, null);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject resJson = json.optJSONObject("res");
							goodsIcon=resJson.optString("icon");
							goodsName=resJson.optString("name");
							guessnumber_id=resJson.optInt("guessnumber_id");
							guesser=resJson.optInt("user_id");
							guesserName=resJson.optString("userName");
							count=resJson.optInt("count");
							needScore=resJson.optInt("needScore");
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						} else {
							Message msg = new Message();
							msg.what=ResponseStatus.ERROR;
							msg.obj=json.optString("resDesp");
							handler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// Reached on every path, including an empty reply and a caught parse error.
				dismissProgress();
			}
		});
		// Runs on the application's shared pool; the Thread object serves only as a Runnable here.
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Posts the token, round id and answer string, so answer and guessnumber_id must already be
	 * set, which the OK button and GetLastGuessNumber do.
	 */
	private void StartGuessNumber(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("guessnumber_id", guessnumber_id+""));
				params.add(new BasicNameValuePair("answer",answer));
				String res = httpApi.post(HttpApi.startguessnumber,params);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject resjson=json.optJSONObject("res");
							result=resjson.optInt("result");
							answer=resjson.optString("number");
							handler.sendEmptyMessage(ResponseStatus.GUESSNUMBER_OK);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(GuessNumberActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							Message msg = new Message();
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
		case R.id.btn_left:
			this.finish();
			break;
		case R.id.btn_right:
			Intent it = new Intent(this, GuessNumberHistoryActivity.class);
			startActivity(it);
			break;
		case R.id.gn_start_btn:
			// A round with a winner takes no more guesses.
			if(guesser>0){
				showDialog("本轮竞猜已结束，请等待下一轮！");
			}else{
				if (MyApplication.mUserInfo == null) {
					Intent mainIntent = new Intent(mContext,
							LoginActivity.class);
					startActivityForResult(mainIntent, RequestCode.LOGIN);
					return;
				}
				if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())){
					Intent mainIntent = new Intent(mContext,
							VerifyPhoneActivity.class);
					startActivity(mainIntent);
					return;
				}
				// All slots go back to -1 and answer is cleared before the box is shown, so each
				// opening starts with a blank guess.
				num1=-1;num2=-1;num3=-1;num4=-1;answer="";
				refreshBoxNumber();
				gn_box_bg_rl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.gn_box_close:
			gn_box_bg_rl.setVisibility(View.GONE);
			break;
		case R.id.gn_number_del_btn:
			// Delete clears the last filled slot: with 4,7,-1 it sets num2 back to -1, giving
			// 4,-1,-1; with every slot empty nothing changes.
			if(count==3){
				if(num1>-1||num2>-1||num3>-1){
					if(num3>-1) num3=-1;
					else if(num2>-1) num2=-1;
					else if(num1>-1) num1=-1;
					refreshBoxNumber();
				}
			}else if(count==4){
				if(num1>-1||num2>-1||num3>-1||num4>-1){
					if(num4>-1) num4=-1;
					else if(num3>-1) num3=-1;
					else if(num2>-1) num2=-1;
					else if(num1>-1) num1=-1;
					refreshBoxNumber();
				}
			}
			break;
		case R.id.gn_number_ok_btn:
			if(count==3){
				if(num1>-1&&num2>-1&&num3>-1){
					// Login and phone are checked again before sending, matching the checks on the
					// start button.
					if (MyApplication.mUserInfo == null) {
						Intent mainIntent = new Intent(mContext,
								LoginActivity.class);
						startActivityForResult(mainIntent, RequestCode.LOGIN);
						return;
					}
					if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())){
						Intent mainIntent = new Intent(mContext,
								VerifyPhoneActivity.class);
						startActivity(mainIntent);
						return;
					}
					// Digits combine by position, e.g. 2,0,5 gives 2*100+0*10+5 = 205, sent as
					// "205"; a leading zero is not kept, since 0,4,7 gives "47".
					answer=(num1*100+num2*10+num3)+"";
					StartGuessNumber();
				}else{
					showDialog("请输入3位数字");
				}
			}else if(count==4){
				if(num1>-1&&num2>-1&&num3>-1&&num4>-1){
					if (MyApplication.mUserInfo == null) {
						Intent mainIntent = new Intent(mContext,
								LoginActivity.class);
						startActivityForResult(mainIntent, RequestCode.LOGIN);
						return;
					}
					if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())){
						Intent mainIntent = new Intent(mContext,
								VerifyPhoneActivity.class);
						startActivity(mainIntent);
						return;
					}
					// Same scheme for four digits: 1,0,2,3 gives 1000+0+20+3 = 1023.
					answer=(num1*1000+num2*100+num3*10+num4)+"";
					StartGuessNumber();
				}else{
					showDialog("请输入4位数字");
				}
			}
			break;
		case R.id.gn_number0_btn:
			addNumber(0);
			break;
		case R.id.gn_number1_btn:
			addNumber(1);
			break;
		case R.id.gn_number2_btn:
			addNumber(2);
			break;
		case R.id.gn_number3_btn:
			addNumber(3);
			break;
		case R.id.gn_number4_btn:
			addNumber(4);
			break;
		case R.id.gn_number5_btn:
			addNumber(5);
			break;
		case R.id.gn_number6_btn:
			addNumber(6);
			break;
		case R.id.gn_number7_btn:
			addNumber(7);
			break;
		case R.id.gn_number8_btn:
			addNumber(8);
			break;
		case R.id.gn_number9_btn:
			addNumber(9);
			break;
		}
	}

	/**
	 * Puts the digit into the first empty slot (a value below 0), left to right, and ignores the
	 * press when all slots are filled. Example: with count 4 and slots 3,5,-1,-1, adding 8 gives
	 * 3,5,8,-1.
	 */
	private void addNumber(int number){
		if(count==3){
			if(num1<0||num2<0||num3<0){
				if(num1<0) num1=number;
				else if(num2<0) num2=number;
				else if(num3<0) num3=number;
				refreshBoxNumber();
			}
		}else if(count==4){
			if(num1<0||num2<0||num3<0||num4<0){
				if(num1<0) num1=number;
				else if(num2<0) num2=number;
				else if(num3<0) num3=number;
				else if(num4<0) num4=number;
				refreshBoxNumber();
			}
		}
	}

	/**
	 * Copies each slot into its box and leaves the box blank when the slot is -1; num4 is updated
	 * even in 3-digit rounds, where its row is hidden.
	 */
	private void refreshBoxNumber(){
		if(num1>-1) gn_box_number1.setText(num1+"");
		else gn_box_number1.setText("");
		if(num2>-1) gn_box_number2.setText(num2+"");
		else gn_box_number2.setText("");
		if(num3>-1) gn_box_number3.setText(num3+"");
		else gn_box_number3.setText("");
		if(num4>-1) gn_box_number4.setText(num4+"");
		else gn_box_number4.setText("");
	}
}
