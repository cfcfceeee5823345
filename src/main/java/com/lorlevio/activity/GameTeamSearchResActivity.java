/*
 * Shows a paged list of teams that match a keyword, which comes from the launching Intent and can
 * be changed from the search box. Each search runs on a pool thread that asks the server for one
 * page, turns the JSON into GameTeamItem objects and posts them to the main-thread handler, which
 * replaces or extends dataList and refreshes the list. Paging state lives in last_team_id and
 * hasMore. A value of -1 starts over, and after each page last_team_id holds the id of that page's
 * last team, which is sent as last_id to get the next page. Pull-down, a new search and a
 * RESULT_OK return from the team info screen each reset that state before searching.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.GameTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.IconCenterEditText;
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
import org.kymjs.kjframe.widget.RoundImageView;

public class GameTeamSearchResActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Page size sent to the server; a page shorter than this means no more pages remain.
	 */
	int size = 20;

	/**
	 * Paging cursor: -1 asks for the first page, otherwise it is the team_id of the last row
	 * loaded. The worker thread writes it while parsing.
	 */
	int last_team_id = -1;
	private List<GameTeamItem> dataList;
	PullToRefreshListView listview;
	TeamsAdapter adapter;
	private IconCenterEditText icet_search;
	DisplayImageOptions options;

	/**
	 * Whether pull-up should ask for another page; it is set from the length of the latest page.
	 */
	boolean hasMore;
	String keyword;

	@Override
	public void setRootView() {
		setContentView(R.layout.fragment_gameteamrank);
		last_team_id = -1;
		// Must be read before initView, which puts it in the search box and runs the first search
		// with it.
		keyword = getIntent().getStringExtra("keyword");
		initView();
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
		// Row icons are cached in memory and on disk and decoded as RGB_565, which uses two bytes
		// per pixel instead of four for ARGB_8888.
		this.options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
				.build();

		((TextView) findViewById(R.id.tv_title)).setText("战队搜索");
		TextView textView = (TextView) findViewById(R.id.btn_left);
		textView.setBackgroundResource(R.drawable.back_btn);
		textView.setVisibility(View.VISIBLE);
		textView.setOnClickListener(this);

		icet_search = (IconCenterEditText) findViewById(R.id.gameteamrank_search);
		icet_search
				.setOnSearchClickListener(new IconCenterEditText.OnSearchClickListener() {
					@Override
					public void onSearchClick(View view) {
						// Empty and whitespace-only input both get the error dialog; valid input
						// is stored untrimmed as the new keyword.
						if (icet_search.length() == 0
								|| icet_search.getText().toString().trim()
										.equals("")) {
							new AlertDialog.Builder(GameTeamSearchResActivity.this)
									.setTitle(R.string.alert_title_error)
									.setMessage("搜索内容不能为空")
									.setPositiveButton(R.string.alert_btn_ok,
											null).show();
						} else {
							keyword = icet_search.getText().toString();
							last_team_id = -1;
							hasMore = true;
							SearchGameTeam();
						}
					}
				});
		icet_search.setText(keyword);

		dataList = new ArrayList<GameTeamItem>();
		listview = (PullToRefreshListView) findViewById(R.id.gameteamrank_listview);
		// BOTH turns on pull-down to reload from the start and pull-up to load the next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		// Image loading pauses while the list scrolls or flings.
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));

		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				last_team_id = -1;
				hasMore = true;
				SearchGameTeam();

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no more pages the pull-up spinner must still be closed, or it stays
				// visible.
				if (hasMore)
					SearchGameTeam();
				else
					listview.onRefreshComplete();

			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// list positions are offset by one for the pull-to-refresh header
				Intent it = new Intent(GameTeamSearchResActivity.this,
						GameTeamInfoActivity.class);
				it.putExtra("team_id", dataList.get(position - 1).team_id);
				startActivityForResult(it, RequestCode.GAMETEAMINFO);
			}
		});
		// adapter is still null here; the handler creates and sets it when the first fresh page
		// arrives.
		listview.setAdapter(adapter);
		SearchGameTeam();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only a RESULT_OK return from the team info screen reloads the results, starting again
		// from the first page.
		if( requestCode == RequestCode.GAMETEAMINFO && resultCode == RESULT_OK){
			last_team_id = -1;
			hasMore = true;
			SearchGameTeam(); 
		}
		
	}
	private void SearchGameTeam() {
		showProgress();
		// The Thread is used only as a Runnable: the app's pool calls its run on a pool thread,
		// and results reach the UI only through handler messages.
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {

				HttpApi api = new HttpApi();
				String content;
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("keyword", keyword));
				// Values are sent as strings; for example, the first request after a reset sends
				// last_id -1 and size 20.
				params.add(new BasicNameValuePair("last_id", last_team_id + ""));
				params.add(new BasicNameValuePair("size", size + ""));
				content = api.get(HttpApi.searchgameteam, params);
				if (!MyUtil.isEmpty(content)) {
					try {
						JSONObject job = new JSONObject(content);
						String resCode = job.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							job = job.optJSONObject("res");
							JSONArray jArray = job.optJSONArray("teams");
							if (jArray.length() > 0) {
								// a negative last_team_id means a fresh search, so the list is replaced;
								// the handler puts the page in on the main thread
								List<GameTeamItem> page = new ArrayList<GameTeamItem>();
								if (last_team_id < 0) {
									// Example: a page of 20 teams gives hasMore true and sets
									// last_team_id to the 20th team's id; a later page of 7 sets
									// hasMore false, so the next pull-up only closes the spinner.
									if (jArray.length() >= size)
										hasMore = true;
									else
										hasMore = false;
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jObject = jArray
												.optJSONObject(i);
										GameTeamItem item = new GameTeamItem();
										item.team_id = jObject
												.optInt("team_id");
										item.icon = jObject.optString("icon");
										item.teamName = jObject
												.optString("teamName");
										item.memberCount = jObject
												.optInt("memberCount");
										item.likeCount = jObject
												.optInt("likeCount");
										// Overwritten for each row, so after the loop it holds the
										// last row's team_id, which is the cursor for the next
										// request.
										last_team_id = jObject.optInt("team_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.SUCCESS, page).sendToTarget();
								} else {
									// This branch only ever clears hasMore; a full page leaves it
									// true, as the fresh branch set it.
									if (jArray.length() < size)
										hasMore = false;
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jObject = jArray
												.optJSONObject(i);
										GameTeamItem item = new GameTeamItem();
										item.team_id = jObject
												.optInt("team_id");
										item.icon = jObject.optString("icon");
										item.teamName = jObject
												.optString("teamName");
										item.memberCount = jObject
												.optInt("memberCount");
										item.likeCount = jObject
												.optInt("likeCount");
										last_team_id = jObject.optInt("team_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_MORE_SUCCESS, page).sendToTarget();
								}
							} else {
								// An empty teams array on a fresh search leaves last_team_id at
								// -1, and the NONE handler case uses that to clear the old rows.
								hasMore = false;
								handler.sendEmptyMessage(ResponseStatus.NONE);
							}
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							// The server's resDesp text becomes the dialog message.
							msg.obj = job.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// Malformed JSON is reported with a fixed message, not the exception text.
						handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					}

				} else {
					// An empty reply is sent as code 255, which only ends the pull and the
					// progress.
					handler.sendEmptyMessage(255);
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Message codes: 1 = fresh list, 254 = page appended, 253 = nothing returned, 104 = server
	 * error text in obj, 255 = no reply. Each ends the pull and the progress.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// A fresh page replaces all rows, and a new adapter is built and set each time.
				dataList.clear();
				dataList.addAll((List<GameTeamItem>) msg.obj);
				adapter = new TeamsAdapter();
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				// falls through: the pull and the progress end as on no reply
			case 255:
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.NONE:
				// a new search with no match leaves no rows of the last one
				if (last_team_id < 0 && adapter != null) {
					dataList.clear();
					adapter.notifyDataSetChanged();
				}
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_MORE_SUCCESS:
				// Appends the page after the rows already shown.
				dataList.addAll((List<GameTeamItem>) msg.obj);
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				dismissProgress();
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left: {
			// The back button closes the screen without setting a result.
			finish();
			break;
		}
		}
	}

	/**
	 * Holds one row's views so recycled rows skip findViewById; getView fills only icon, team_name
	 * and likecount.
	 */
	class TeamViewHolder {
		public RoundImageView icon;
		public TextView team_name;
		public TextView likecount;
		public TextView rank_tv;
		public ImageView rank_img;
		public RelativeLayout rank_view;
	}

	class TeamsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Rows come straight from dataList, which the handler changes only on the main thread.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// No item is returned here; the item click listener reads dataList directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			final GameTeamItem item = dataList.get(position);
			TeamViewHolder holder;
			// A new row view is inflated, with its holder stored as its tag, only when no recycled
			// view is passed in.
			if (convertView == null) {
				holder = new TeamViewHolder();
				view = LayoutInflater.from(GameTeamSearchResActivity.this).inflate(
						R.layout.gameteam_holder, null);
				holder.icon = (RoundImageView) view.findViewById(R.id.gameteam_holder_head);
				holder.team_name = (TextView) view
						.findViewById(R.id.gameteam_holder_name);
				holder.likecount = (TextView) view
						.findViewById(R.id.gameteam_holder_likecount);
				holder.rank_tv = (TextView) view
						.findViewById(R.id.gameteam_holder_rank_text);
				holder.rank_img = (ImageView) view
						.findViewById(R.id.gameteam_holder_rank_img);
				holder.rank_view = (RelativeLayout) view
						.findViewById(R.id.gameteam_holder_rank_view);

				view.setTag(holder);
			} else {
				holder = (TeamViewHolder) view.getTag();
			}
			// An empty icon URL skips the image load.
			if (!MyUtil.isEmpty(item.icon)) {
				ImageLoader.getInstance().displayImage(item.icon, holder.icon, options);
			}
			holder.team_name.setText(item.teamName);
			holder.likecount.setText("粉丝:" + item.likeCount + "人");
			return view;
		}

	}

}
