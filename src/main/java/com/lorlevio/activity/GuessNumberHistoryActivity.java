/*
 * Shows a paged list of past guess-number results fetched from the server, with pull-to-refresh in
 * both directions. setRootView builds the views and loads the first page. Pulling down restarts
 * from cursor -1, and pulling up asks for the rows after the last one received while hasMore1 is
 * true. Each request runs on a pool thread, parses rows into a fresh list and posts it with a
 * result code to handler, which updates dataList1, the adapter and the empty text on the main
 * thread and ends the pull. last_guessnumber_id and hasMore1 are shared by the pull callbacks and
 * the worker.
 */
package com.lorlevio.activity;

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
import com.lorlevio.data.GuessNumberHistoryItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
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
import org.kymjs.kjframe.widget.RoundImageView;

public class GuessNumberHistoryActivity extends BaseActivity implements
		View.OnClickListener {
	PullToRefreshListView listview1;
	GuessNumberAdapter mAdapter1;

	/**
	 * Page size sent as "size" and compared with the returned row count: 20 or more rows on a
	 * first page means more may follow, and fewer means the end.
	 */
	int size = 20;
	/**
	 * Gate for pull-up: when false, pulling up makes no request.
	 */
	boolean hasMore1;

	DisplayImageOptions options;
	List<GuessNumberHistoryItem> dataList1;
	TextView none_tv;

	/**
	 * Paging cursor: -1 asks for a first page, otherwise it holds the guessnumber_id of the last
	 * row received, e.g. 480 after a page ending at id 480, so the next request sends
	 * last_guessnumber_id=480.
	 */
	int last_guessnumber_id = -1;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_guessnumberhistory);
		// Images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of 4
		// for ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		initView();
		last_guessnumber_id = -1;
		GetGuessNumberHistory();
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
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText("猜数字历史");

		TextView leftButton = (TextView) findViewById(R.id.btn_left);
		leftButton.setBackgroundResource(R.drawable.back_btn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);

		none_tv = (TextView) findViewById(R.id.guessnumber_history_none_tv);
		none_tv.setVisibility(View.GONE);

		dataList1 = new ArrayList<GuessNumberHistoryItem>();
		listview1 = (PullToRefreshListView) findViewById(R.id.guessnumber_history_listview);
		// BOTH enables pull-down for a reload and pull-up for the next page.
		listview1.setMode(PullToRefreshBase.Mode.BOTH);
		// Image loading pauses while the list scrolls and while it flings.
		listview1
				.setOnScrollListener(new PauseOnScrollListener(ImageLoader
						.getInstance(), true, true));
		// Set a listener to be invoked when the list should be refreshed.
		listview1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				last_guessnumber_id = -1;
				// Resetting both fields makes the request a first page, so its rows come back as
				// 244 and replace the list instead of being appended.
				hasMore1 = true;
				GetGuessNumberHistory();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// onRefreshComplete must still be called when nothing is fetched, or the pull
				// indicator stays shown.
				if (hasMore1) {
					GetGuessNumberHistory();
				} else {
					listview1.onRefreshComplete();
				}
			}
		});
	}

	private void GetGuessNumberHistory() {
		// The progress shown here is dismissed at the end of run on every path.
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("size", "" + size));
				params.add(new BasicNameValuePair("last_guessnumber_id", ""
						+ last_guessnumber_id));

				// The call blocks until the response arrives, which is why it runs on a worker.
				String res = httpApi.get(HttpApi.getguessnumberhistory, params);
				if (!MyUtil.isEmpty(res)) {
					JSONObject resJson;
					try {
						resJson = new JSONObject(res);
						// A resCode other than success posts ResponseStatus.ERROR with the
						// server's resDesp text.
						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							if (json.length() > 0) {
								// The page's rows reach dataList1 on the main thread (244, 245), where
								// the adapter reads it.
								List<GuessNumberHistoryItem> page = new ArrayList<GuessNumberHistoryItem>();
								// The branch is chosen once, before the loop; the loop then
								// overwrites the cursor, so the next call takes the append branch.
								if (last_guessnumber_id < 0) {
									if (json.length() >= size) {
										hasMore1 = true;
									} else {
										hasMore1 = false;
									}

									for (int i = 0; i < json.length(); i++) {
										JSONObject historyJson = json
												.optJSONObject(i);
										GuessNumberHistoryItem item = new GuessNumberHistoryItem();

										item.guessnumber_id = historyJson
												.optInt("guessnumber_id");
										item.guesser = historyJson
												.optInt("user_id");
										item.icon = historyJson
												.optString("icon");
										item.name = historyJson
												.optString("name");
										item.number = historyJson
												.optString("number");
										item.count = historyJson
												.optString("count");
										item.userName = historyJson
												.optString("userName");

										// Updated on every row, so after the loop it holds the id
										// of the last row in server order.
										last_guessnumber_id = historyJson
												.optInt("guessnumber_id");
										page.add(item);
									}
									// Rows are built on the worker thread. The list and the list view
									// are only touched in the handler, on the main thread.
									handler.obtainMessage(244, page).sendToTarget();
								} else {
									// This branch only ever clears hasMore1; a full page leaves it
									// true from the earlier request.
									if (json.length() < size) {
										hasMore1 = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject historyJson = json
												.optJSONObject(i);
										GuessNumberHistoryItem item = new GuessNumberHistoryItem();

										item.guessnumber_id = historyJson
												.optInt("guessnumber_id");
										item.guesser = historyJson
												.optInt("user_id");
										item.icon = historyJson
												.optString("icon");
										item.name = historyJson
												.optString("name");
										item.number = historyJson
												.optString("number");
										item.count = historyJson
												.optString("count");
										item.userName = historyJson
												.optString("userName");

										last_guessnumber_id = historyJson
												.optInt("guessnumber_id");
										page.add(item);
									}
									handler.obtainMessage(245, page).sendToTarget();
								}
							} else {
								// An empty array ends paging either way: on a first request the
								// empty text is shown, on a later one the pull is just completed.
								if (last_guessnumber_id < 0) {
									hasMore1 = false;
									handler.sendEmptyMessage(ResponseStatus.NONE);
								} else {
									hasMore1 = false;
									handler.sendEmptyMessage(246);
								}
							}
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}

				} else {
					// An empty response only ends the pull.
					handler.sendEmptyMessage(246);
				}
				dismissProgress();
			}
		});
		// The Thread is never started itself; it is handed to execute as a Runnable and its run
		// delegates to the inner Runnable.
		MyApplication.getInstance().getPool().execute(td);

	}

	/**
	 * Result codes from the worker: 244 is a first page and 245 an appended page (their rows in
	 * obj), 246 no further rows or an empty response, 253 no rows at all, and 104 a server error
	 * text in obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// The server's text is shown in a dialog and the pull is ended without touching the
			// rows.
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				listview1.onRefreshComplete();
				break;
			case 244:
				// A first page replaces the rows.
				dataList1.clear();
				dataList1.addAll((List<GuessNumberHistoryItem>) msg.obj);
				none_tv.setVisibility(View.GONE);
				// Each first page gets a new adapter; case 245 notifies this one, which exists
				// because an append only follows a first page.
				mAdapter1 = new GuessNumberAdapter();
				listview1.setAdapter(mAdapter1);
				listview1.onRefreshComplete();
				break;
			case 245:
				dataList1.addAll((List<GuessNumberHistoryItem>) msg.obj);
				none_tv.setVisibility(View.GONE);
				mAdapter1.notifyDataSetChanged();
				listview1.onRefreshComplete();
				break;
			case 246:
				listview1.onRefreshComplete();
				break;
			// Rows already in dataList1 are not cleared here; only the empty text is shown.
			case ResponseStatus.NONE:
				none_tv.setVisibility(View.VISIBLE);
				listview1.onRefreshComplete();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_left:
			finish();
			break;
		}
	}

	/**
	 * Reads dataList1 directly, so it must only be touched on the main thread where handler
	 * changes the list.
	 */
	class GuessNumberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList1 == null ? 0 : dataList1.size();
		}

		@Override
		public Object getItem(int position) {
			// Nothing calls for items through this method here; getView takes rows from dataList1
			// by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final GuessNumberHistoryItem item = dataList1.get(position);
			// A new row view is inflated only when there is none to recycle; the holder stored as
			// its tag saves the four findViewById lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.guessnumberhistory_holder, null);
				holder.guessnumber_histroy_icon = (RoundImageView) convertView
						.findViewById(R.id.guessnumber_histroy_icon);
				holder.guessnumber_histroy_name = (TextView) convertView
						.findViewById(R.id.guessnumber_histroy_name);
				holder.guessnumber_histroy_guesser = (TextView) convertView
						.findViewById(R.id.guessnumber_histroy_guesser);
				holder.guessnumber_histroy_number = (TextView) convertView
						.findViewById(R.id.guessnumber_histroy_number);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The loader is only called for a non-empty icon address.
			if (!MyUtil.isEmpty(item.icon)) {
				ImageLoader.getInstance().displayImage(item.icon,
						holder.guessnumber_histroy_icon, options);
			}
			holder.guessnumber_histroy_name.setText(item.name);
			// The guesser line shows userName; the user_id kept in item.guesser is not displayed.
			holder.guessnumber_histroy_guesser.setText("竞猜王:"
					+ item.userName);
			holder.guessnumber_histroy_number.setText(item.number);
			return convertView;
		}
	}

	class ViewHolder {
		public RoundImageView guessnumber_histroy_icon;// 图标
		public TextView guessnumber_histroy_name;// display 名称
		public TextView guessnumber_histroy_guesser;// 竞猜王
		public TextView guessnumber_histroy_number;// 猜到的数字
	}

}
