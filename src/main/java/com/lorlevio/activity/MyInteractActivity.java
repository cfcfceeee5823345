/*
 * Shows the user's lottery rows for matches (teams, staked score, result) in a pull-to-refresh
 * list that loads pages of 20. Each request runs on the application's pool. It sends the token,
 * the page size and last_lottery_id1 as a cursor, parses the reply into MyMatchLotteryItem rows
 * and posts them to handler. On the main thread, handler then replaces or extends dataList1, shows
 * the empty-state text or an error dialog, and ends the refresh animation in each named case. The
 * UI listeners and the worker share last_lottery_id1 and hasMore1: -1 marks the next reply as a
 * first page, and hasMore1 gates pull-up loads.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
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

public class MyInteractActivity extends BaseActivity implements View.OnClickListener {

	TextView none_tv;
	PullToRefreshListView listview1;
	InteractAdapter mAdapter1;
	/**
	 * Rows the adapter reads. Only handler writes to it, on the main thread, after initView has
	 * created it.
	 */
	List<MyMatchLotteryItem> dataList1;
	/**
	 * The worker sets this after each page: true for a full first page, false for any short or
	 * empty page. Pull-up fetches only while it is true.
	 */
	boolean hasMore1;

	/**
	 * Page size sent with every request and compared with the reply length to decide hasMore1.
	 */
	int size = 20;
	/**
	 * Cursor sent as last_lottery_id. It is -1 for the first page; otherwise it holds the
	 * lottery_id of the last row received.
	 */
	int last_lottery_id1 = -1;

	DisplayImageOptions options;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_myinteract);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// initView must run before the first request, because handler uses dataList1 and listview1
		// when the reply arrives.
		initView();
		last_lottery_id1 = -1;
		GetMyLottery();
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
		((TextView) findViewById(R.id.tv_title)).setText("我的竞猜");
		TextView leftTextView = ((TextView) findViewById(R.id.btn_left));
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		none_tv = (TextView) findViewById(R.id.myinterac_none_tv);
		none_tv.setVisibility(View.GONE);

		dataList1 = new ArrayList<MyMatchLotteryItem>();
		listview1 = (PullToRefreshListView) findViewById(R.id.myinteract_listview1);
		// BOTH enables pull-down (reload from the first page) and pull-up (next page).
		listview1.setMode(PullToRefreshBase.Mode.BOTH);
		// Pauses image loading while the list scrolls or flings.
		listview1.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		listview1
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Resetting the cursor to -1 makes the next page replace the list
						// instead of appending to it.
						last_lottery_id1 = -1;
						hasMore1 = true;
						GetMyLottery();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (hasMore1) {
							GetMyLottery();
						} else {
							// With no more pages, the pull-up gesture is ended at once instead of
							// waiting for a reply.
							listview1.onRefreshComplete();
						}
					}
				});
	}

	private void GetMyLottery() {
		showProgress();
		// The Thread object serves only as a Runnable: the pool's execute runs its run method on a
		// worker thread, and it is never started itself.
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("size", "" + size));
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("last_lottery_id", ""
						+ last_lottery_id1));

				// Blocking GET. The reply is JSON with resCode and, on success, an array under
				// res.
				String res = httpApi.get(
						HttpApi.getmylotterylist, params);
				// An empty reply takes the same path as a network failure: the error dialog.
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							if (json.length() > 0) {
								// The page's rows reach dataList1 on the main thread (244, 245), where
								// the adapter reads it.
								List<MyMatchLotteryItem> page = new ArrayList<MyMatchLotteryItem>();
								// First page: the old rows are dropped (244). A full page means more
								// may follow. For example, with size 20, a page of 20 rows sets
								// hasMore1 and a page of 7 rows clears it.
								if (last_lottery_id1 < 0) {
									if (json.length() >= size) {
										hasMore1 = true;
									} else {
										hasMore1 = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject lotteryJson = json
												.optJSONObject(i);
										MyMatchLotteryItem item = new MyMatchLotteryItem();
										item.team_a_name = lotteryJson
												.optString("team_a_name");
										item.team_b_name = lotteryJson
												.optString("team_b_name");
										item.matchTime = lotteryJson
												.optString("matchTime");
										item.intro = lotteryJson
												.optString("intro");
										item.leaguematchName = lotteryJson
												.optString("leaguematchName");
										item.resultCode = lotteryJson
												.optInt("resultCode");
										item.lotteryCode = lotteryJson
												.optInt("lotteryCode");
										item.winScore = lotteryJson
												.optInt("winScore");
										item.score = lotteryJson
												.optInt("score");
										// Advances the cursor to the lottery_id of the last row.
										// optInt gives 0 for a missing id, which still counts as
										// past the first page.
										last_lottery_id1 = lotteryJson
												.optInt("lottery_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_MATCH_LOTTERY_SUCCESS, page).sendToTarget();
								} else {
									// Later pages can only clear hasMore1; a full page leaves it
									// as it was. For example, with size 20, a page of 12 rows
									// appends 12 rows and stops further pull-up loads.
									if (json.length() < size) {
										hasMore1 = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject lotteryJson = json
												.optJSONObject(i);
										MyMatchLotteryItem item = new MyMatchLotteryItem();
										item.team_a_name = lotteryJson
												.optString("team_a_name");
										item.team_b_name = lotteryJson
												.optString("team_b_name");
										item.matchTime = lotteryJson
												.optString("matchTime");
										item.intro = lotteryJson
												.optString("intro");
										item.leaguematchName = lotteryJson
												.optString("leaguematchName");
										item.resultCode = lotteryJson.optInt("resultCode");
										item.lotteryCode = lotteryJson.optInt("lotteryCode");
										item.winScore = lotteryJson.optInt("winScore");
										item.score = lotteryJson.optInt("score");
										last_lottery_id1 = lotteryJson
												.optInt("lottery_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_MORE_MATCH_LOTTERY_SUCCESS, page).sendToTarget();
								}
							} else {
								// An empty first page shows the empty-state text, while an empty
								// later page only ends the refresh.
								if (last_lottery_id1 < 0) {
									hasMore1 = false;
									handler.sendEmptyMessage(ResponseStatus.NONE);
								} else {
									hasMore1 = false;
									handler.sendEmptyMessage(ResponseStatus.GET_NO_MATCH_LOTTERY_SUCCESS);
								}
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// Clears the shared login state before opening LoginActivity. No
							// handler message is sent on this path.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									MyInteractActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							// Any other resCode shows the server's resDesp text in a dialog.
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON leads to the same network error dialog.
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					}
				} else {
					handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
				}
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener, and it closes the screen.
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Caches a row's TextViews so a recycled row skips findViewById.
	 */
	class InteractViewHolder {

		public TextView score_b;
		public TextView resultscore;
		public TextView result;
		public TextView time;
		public TextView intro;
		public TextView score_a;
		public TextView team_b;
		public TextView team_a;

	}

	class InteractAdapter extends BaseAdapter { 

		@Override
		public int getCount() {
			return dataList1 == null ? 0 : dataList1.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			MyMatchLotteryItem item = dataList1.get(position);
			InteractViewHolder holder;
			// A null convertView means a new row: inflate it, find its views once and store the
			// holder as the tag. A recycled row reuses the holder from its tag.
			if (convertView == null) {
				holder = new InteractViewHolder();

				view = LayoutInflater.from(mContext).inflate(
						R.layout.myinteract_holder, null);
				holder.team_a = (TextView) view.findViewById(R.id.myinteract_holder_team_a);
				holder.team_b = (TextView) view.findViewById(R.id.myinteract_holder_team_b);
				holder.score_a = (TextView) view.findViewById(R.id.myinteract_holder_score_a);
				holder.score_b = (TextView) view.findViewById(R.id.myinteract_holder_score_b);
				holder.intro = (TextView) view.findViewById(R.id.myinteract_holder_intro);
				holder.time = (TextView) view.findViewById(R.id.myinteract_holder_time);
				holder.result = (TextView) view.findViewById(R.id.myinteract_holder_result);
				holder.resultscore =  (TextView) view.findViewById(R.id.myinteract_holder_resultscore);
				view.setTag(holder);
			} else {
				holder = (InteractViewHolder) view.getTag();
			}
			// lotteryCode 1 puts the formatted stake beside team A and 3 puts it beside team B.
			// The other score field is blanked, since the row may be a recycled one.
			if(item.lotteryCode == 1){
				holder.team_a.setText(item.team_a_name);
				holder.team_b.setText(item.team_b_name);
				holder.score_a.setText("("+MyUtil.getFormatScore2(item.score)+"BB豆)");
				holder.score_b.setText("");
			}else if(item.lotteryCode == 3){
				holder.team_a.setText(item.team_a_name);
				holder.team_b.setText(item.team_b_name);
				holder.score_b.setText("("+MyUtil.getFormatScore2(item.score)+"BB豆)");
				holder.score_a.setText("");
			}
			holder.intro.setText(item.intro+"("+item.leaguematchName+")");
			// matchTime is "yyyy-MM-dd HH:mm..."
			String[] date = item.matchTime.split(" ")[0].split("-");
			String matchDate = date[0]+"年"+Integer.valueOf(date[1])+"月"+Integer.valueOf(date[2])+"日";
			// Keeps HH:mm from the time part; for example, 19:30:00 becomes 19:30.
			String matchTime = item.matchTime.split(" ")[1].substring(0, 5);
			holder.time.setText(matchDate+" "+matchTime);
			// A resultCode above 0 means a result exists, and a match with lotteryCode marks a
			// winning pick, shown in its own color with +winScore. For example, resultCode 3 with
			// lotteryCode 3 shows the team-B label and the win, while resultCode 1 with
			// lotteryCode 3 shows the team-A label and no score.
			if(item.resultCode > 0){
				if(item.resultCode == item.lotteryCode){
					holder.result.setTextColor(0xff02a8f1);
					if(item.resultCode == 1){
						holder.result.setText("A队胜");
					}else{
						holder.result.setText("B队胜");
					}
					holder.resultscore.setText("+"+item.winScore+" BB豆");
				}else{
					holder.result.setTextColor(0xff333333);
					holder.resultscore.setText("");
					if(item.resultCode == 1){
						holder.result.setText("A队胜");
					}else{
						holder.result.setText("B队胜");
					}
				}
			}else{
				// Unsettled matches get a third color and no score.
				holder.result.setTextColor(0xff888888);
				holder.result.setText("比赛未结束");
				holder.resultscore.setText("");
			}
			return view;
		}

	}

	/**
	 * Created during construction, so it is bound to the main looper. Worker results reach the
	 * views only through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// First page: replaces the rows and installs a new adapter, which also returns the
			// list to its top.
			case ResponseStatus.GET_MATCH_LOTTERY_SUCCESS:
				dataList1.clear();
				dataList1.addAll((List<MyMatchLotteryItem>) msg.obj);
				none_tv.setVisibility(View.GONE);
				mAdapter1 = new InteractAdapter();
				listview1.setAdapter(mAdapter1);
				listview1.onRefreshComplete();
				break;
			// Appends a page. This relies on mAdapter1, which only the first-page case creates.
			case ResponseStatus.GET_MORE_MATCH_LOTTERY_SUCCESS:
				dataList1.addAll((List<MyMatchLotteryItem>) msg.obj);
				none_tv.setVisibility(View.GONE);
				mAdapter1.notifyDataSetChanged();
				listview1.onRefreshComplete();
				break;
			case ResponseStatus.GET_NO_MATCH_LOTTERY_SUCCESS:
				listview1.onRefreshComplete();
				break;
			case ResponseStatus.NONE:
				none_tv.setVisibility(View.VISIBLE);
				listview1.onRefreshComplete();
				break;
			case ResponseStatus.ERROR:
				// msg.obj holds the error text that the worker passed.
				showDialog(msg.obj.toString());
				listview1.onRefreshComplete();
				break;
			default:
				break;
			}

		};
	};
}
