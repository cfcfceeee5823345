/*
 * Shows a paged, pull-to-refresh list of past matches for one league. setRootView reads the title
 * and league id from the launching Intent, builds the views and requests the first page. Each
 * request runs on the application's thread pool and sends size, leaguematch_id and last_match_id.
 * The worker parses the JSON, moves last_match_id to the last item's match_id, updates hasMore1
 * and posts a numeric code to the main-thread Handler. The Handler maps that code to replacing the
 * list, appending to it, showing the empty text, showing an error dialog or just ending the
 * refresh.
 */
package com.lorlevio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.MyMatchLotteryItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchResHistoryActivity extends BaseActivity implements
		View.OnClickListener {
	PullToRefreshListView listview1;
	List<MyMatchLotteryItem> dataList1;
	TextView none_tv;
	/**
	 * Page size sent to the server; a page with fewer items than this ends paging.
	 */
	int size = 20;
	/**
	 * Written by the worker after each response; a pull-up only sends a request while this is
	 * true.
	 */
	boolean hasMore1;
	/**
	 * Paging cursor: -1 asks for the first page, otherwise it holds the match_id of the last item
	 * received. For example, after a page ending at match_id 8123, the next request sends 8123.
	 */
	int last_match_id = -1;
	/**
	 * League id from the Intent, -1 when the extra is absent; it is sent unchanged with every
	 * request.
	 */
	int leaguematch_id;
	String title;

	/**
	 * Replaced on every first-page result (244); append results (245) notify this same instance.
	 */
	ResultAdapter mAdapter1;
	DisplayImageOptions options;
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_myinteract);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		Intent it = getIntent();
		title=it.getStringExtra("title");
		leaguematch_id=it.getIntExtra("leaguematch_id", -1);
		initView();
		// Resets the cursor so the first request is treated as a first page and replaces the list.
		last_match_id = -1;
		GetMatchResHistory();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	void initView() {
		((TextView)findViewById(R.id.tv_title)).setText(title);
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		none_tv = (TextView) findViewById(R.id.myinterac_none_tv);
		none_tv.setText("赛事还没有比赛记录！");
		none_tv.setVisibility(View.GONE);

		dataList1 = new ArrayList<MyMatchLotteryItem>();
		listview1 = (PullToRefreshListView) findViewById(R.id.myinteract_listview1);
		// BOTH enables pull-down, which reloads from the first page, and pull-up, which fetches
		// the next page.
		listview1.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置滚动时不去加载图片
		listview1.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));

		listview1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Clearing the cursor and re-enabling paging makes the response take the replace
				// path.
				last_match_id = -1;
				hasMore1 = true;
				GetMatchResHistory();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no more pages, this only ends the refresh animation and sends no request.
				if (hasMore1) {
					GetMatchResHistory();
				} else {
					listview1.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Bound to the main thread's looper, so every list and view change happens here. Codes: NONE
	 * shows the empty text, 244 replaces the list and installs a new adapter, 245 appends, 246
	 * only stops the refresh, and ERROR shows the server's resDesp. Every branch ends the refresh
	 * indicator.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case ResponseStatus.NONE:
				none_tv.setVisibility(View.VISIBLE);
				listview1.onRefreshComplete();
				break;
			case 245:
				none_tv.setVisibility(View.GONE);
				// msg.obj is the page list built by the worker thread.
				dataList1.addAll((List<MyMatchLotteryItem>) msg.obj);
				mAdapter1.notifyDataSetChanged();
				listview1.onRefreshComplete();
				break;
			case 244:
				none_tv.setVisibility(View.GONE);
				dataList1.clear();
				dataList1.addAll((List<MyMatchLotteryItem>) msg.obj);
				// A fresh adapter makes the list rebind from scratch after a reload.
				mAdapter1 = new ResultAdapter();
				listview1.setAdapter(mAdapter1);
				listview1.onRefreshComplete();
				break;
			case 246:
				listview1.onRefreshComplete();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				listview1.onRefreshComplete();
				break;
			}
		}

	};

	/**
	 * Shows progress, then queues the worker on the application pool. The worker reads size,
	 * leaguematch_id and last_match_id when it runs, not when this method is called.
	 */
	private void GetMatchResHistory() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("size", size + ""));
				params.add(new BasicNameValuePair("leaguematch_id", leaguematch_id
						+ ""));
				params.add(new BasicNameValuePair("last_match_id",
						last_match_id + ""));
				String res = httpApi.get(HttpApi.getmatchreshistory, params);
				// An empty response skips parsing and is handled like a page with no data (246).
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							if (json.length() > 0) {
								// A negative last_match_id marks a first-page load, so the list is
								// replaced rather than appended to. The handler puts the page in on
								// the main thread.
								List<MyMatchLotteryItem> page = new ArrayList<MyMatchLotteryItem>();
								if (last_match_id < 0) {

									// On the first page hasMore1 is set either way: 20 items with
									// size 20 gives true, 15 gives false. Later pages can only
									// clear it.
									if (json.length() >= size)
										hasMore1 = true;
									else
										hasMore1 = false;
									for (int i = 0; i < json.length(); i++) {
										JSONObject matchJson = json
												.optJSONObject(i);
										MyMatchLotteryItem item = new MyMatchLotteryItem();
										item.team_a_name = matchJson
												.optJSONObject("team_a")
												.optString("teamName");
										item.team_b_name = matchJson
												.optJSONObject("team_b")
												.optString("teamName");
										item.matchTime = matchJson
												.optString("matchTime");
										item.resultCode = matchJson.optInt("resultCode");
										// The cursor advances with each item and ends at the last
										// item's match_id; optInt yields 0 when the field is
										// missing.
										last_match_id = matchJson
												.optInt("match_id");
										page.add(item);
									}
									handler.obtainMessage(244, page).sendToTarget();
								} else {
									if (json.length() < size)
										hasMore1 = false;
									for (int i = 0; i < json.length(); i++) {
										JSONObject matchJson = json
												.optJSONObject(i);
										MyMatchLotteryItem item = new MyMatchLotteryItem();
										item.team_a_name = matchJson
												.optJSONObject("team_a")
												.optString("teamName");
										item.team_b_name = matchJson
												.optJSONObject("team_b")
												.optString("teamName");
										item.matchTime = matchJson
												.optString("matchTime");
										item.resultCode = matchJson.optInt("resultCode");
										last_match_id = matchJson
												.optInt("match_id");
										page.add(item);
									}
									handler.obtainMessage(245, page).sendToTarget();
								}
							} else {
								// An empty first page shows the empty text, while an empty later
								// page just stops the refresh; both stop further paging.
								if (last_match_id < 0) {
									hasMore1 = false;
									handler.sendEmptyMessage(ResponseStatus.NONE);
								} else {
									hasMore1 = false;
									handler.sendEmptyMessage(246);
								}
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// Clears the stored session and opens the login screen for a result;
							// this branch posts no handler message.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									MatchResHistoryActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// Malformed JSON is handled like a page with no data and only ends the
						// refresh.
						handler.sendEmptyMessage(246);
					}
				} else {
					handler.sendEmptyMessage(246);
				}
				// Runs after every branch, including the login redirect and JSON failures.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_left:
			// Both the title-bar back button and the back key return RESULT_OK with no data.
			setResult(Activity.RESULT_OK, null);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_OK, null);
			this.finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Guards against the list being unset, although initView always creates it before any
			// adapter exists.
			return dataList1 == null ? 0 : dataList1.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; getView reads dataList1 directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ResultViewHolder holder = null;
			final MyMatchLotteryItem item = dataList1.get(position);
			// Inflates and caches the row's views only when no recycled row is offered; a recycled
			// row reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new ResultViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.myinteract_holder, null);
				holder.team_a = (TextView) convertView
						.findViewById(R.id.myinteract_holder_team_a);
				holder.team_b = (TextView) convertView
						.findViewById(R.id.myinteract_holder_team_b);
				holder.score_a = (TextView) convertView
						.findViewById(R.id.myinteract_holder_score_a);
				holder.score_b = (TextView) convertView
						.findViewById(R.id.myinteract_holder_score_b);
				holder.intro = (TextView) convertView
						.findViewById(R.id.myinteract_holder_intro);
				holder.time = (TextView) convertView
						.findViewById(R.id.myinteract_holder_time);
				holder.result = (TextView) convertView
						.findViewById(R.id.myinteract_holder_result);
				holder.resultscore=(TextView) convertView
						.findViewById(R.id.myinteract_holder_resultscore);
				convertView.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}

			holder.team_a.setText(item.team_a_name);
			holder.team_b.setText(item.team_b_name);
			holder.score_a.setText("");
			holder.score_b.setText("");
			holder.intro.setVisibility(View.GONE);
			// Expects "year-month-day hour:minute..." with a space and three dash-separated date
			// parts. Integer.valueOf drops leading zeros, so month "03" shows as 3, and the time
			// keeps its first five characters, hour:minute.
			String[] date = item.matchTime.split(" ")[0].split("-");
			String matchDate = date[0] + "年" + Integer.valueOf(date[1]) + "月"
					+ Integer.valueOf(date[2]) + "日";
			String matchTime = item.matchTime.split(" ")[1].substring(0, 5);
			holder.time.setText(matchDate + " " + matchTime);
			holder.time.setTextSize(20);
			
			// A resultCode above 0 means the match is decided: 1 shows team A as winner and any
			// other positive value shows team B. When it equals lotteryCode the text turns blue.
			// Otherwise resultscore is cleared and the text colour left on the recycled view
			// stays.
			if (item.resultCode>0) {
				if(item.resultCode==item.lotteryCode){
					holder.result.setTextColor(0xff02a8f1);
					if(item.resultCode==1){
						holder.result.setText("A队胜");
					}
					else{
						holder.result.setText("B队胜");
					}
				}
				else{
					holder.resultscore.setText("");
					if(item.resultCode==1){
						holder.result.setText("A队胜");						
					}
					else{
						holder.result.setText("B队胜");
					}
				}
			} else {
				// Grey text marks undecided matches.
				holder.result.setTextColor(0xff888888);
				holder.result.setText("比赛未结束");
			}

			return convertView;
		}
	}

	/**
	 * Caches the row's view lookups so recycled rows skip findViewById; getView clears score_a and
	 * score_b and hides intro on every bind.
	 */
	class ResultViewHolder {
		public TextView team_a;
		public TextView team_b;
		public TextView score_a;
		public TextView score_b;
		public TextView intro;
		public TextView time;
		public TextView result;
		public TextView resultscore;
	}

}
