/*
 * Lists the teams the user follows in a pull-to-refresh list that pages 20 at a time, using the
 * same layout and view ids as MyInteractActivity. GetMyLikeGameTeam runs on the application's pool
 * with last_like_id as its cursor. It builds GameTeamItem rows from res.teams and posts them to
 * handler. handler replaces the list (244), appends to it (245), only ends the refresh (246),
 * shows the empty state, or shows an error dialog. Tapping a team opens its detail screen, and a
 * RESULT_OK from that screen or from login reloads the list from the first page.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.GameTeamItem;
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
import org.kymjs.kjframe.widget.RoundImageView;

public class MyLikeGameTeamActivity extends BaseActivity implements View.OnClickListener {

	TextView none_tv;
	PullToRefreshListView listview;
	TeamsAdapter mAdapter;
	List<GameTeamItem> dataList;
	/**
	 * Gates pull-up loads. It is true after a full first page and false after any short or empty
	 * page.
	 */
	boolean hasMore;
	int size = 20;
	/**
	 * Cursor sent as last_like_id. It is -1 for the first page; otherwise it holds the like_id of
	 * the last team received.
	 */
	int last_like_id = -1;

	DisplayImageOptions options;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_myinteract);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
		last_like_id = -1;
		GetMyLikeGameTeam();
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
		((TextView) findViewById(R.id.tv_title)).setText("我关注的战队");
		TextView leftTextView = ((TextView) findViewById(R.id.btn_left));
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		none_tv = (TextView) findViewById(R.id.myinterac_none_tv);
		// Replaces the shared layout's empty-state text with this screen's own message.
		none_tv.setText("您还没有关注的战队！");
		none_tv.setVisibility(View.GONE);

		dataList = new ArrayList<GameTeamItem>();
		listview = (PullToRefreshListView) findViewById(R.id.myinteract_listview1);
		// BOTH enables pull-down (reload) and pull-up (next page).
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		listview
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						last_like_id = -1;
						hasMore = true;
						GetMyLikeGameTeam();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						if (hasMore) {
							GetMyLikeGameTeam();
						} else {
							// With no more pages, the pull-up gesture ends at once.
							listview.onRefreshComplete();
						}
					}
				});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent(MyLikeGameTeamActivity.this, GameTeamInfoActivity.class);
				// position 0 is the pull-to-refresh header
				it.putExtra("team_id", dataList.get(position-1).team_id);
				startActivityForResult(it, RequestCode.GAMETEAMINFO);
			}
		});
	}

	private void GetMyLikeGameTeam() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("size", "" + size));
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("last_like_id", ""
						+ last_like_id));

				String res = httpApi.get(
						HttpApi.getmylikegameteam, params);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject resJsonObject = resJson.optJSONObject("res");
							// Here the array sits under teams inside the res object, not directly
							// under res.
							JSONArray json = resJsonObject.optJSONArray("teams");
							if (json.length() > 0) {
								// The handler puts the page in dataList on the main thread:
								// 244 replaces the list, 245 appends to it.
								List<GameTeamItem> page = new ArrayList<GameTeamItem>();
								if (last_like_id < 0) {
									// For example, with size 20, a first page of 20 teams allows
									// pull-up and a page of 5 stops it.
									if (json.length() >= size) {
										hasMore = true;
									} else {
										hasMore = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject teamJson = json
												.optJSONObject(i);
										GameTeamItem item = new GameTeamItem();
										item.teamName = teamJson
												.optString("teamName");
										item.icon = teamJson
												.optString("icon");
										// gameteam_id is stored as team_id, which item clicks pass
										// to GameTeamInfoActivity.
										item.team_id = teamJson.optInt("gameteam_id");
										item.likeCount = teamJson.optInt("likeCount");
										// Advances the cursor to the like_id of the last team in
										// the page.
										last_like_id = teamJson
												.optInt("like_id");
										page.add(item);
									}
									handler.obtainMessage(244, page).sendToTarget();
								} else {
									// Later pages can only clear hasMore; a short page ends
									// paging.
									if (json.length() < size) {
										hasMore = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject teamJson = json
												.optJSONObject(i);
										GameTeamItem item = new GameTeamItem();
										item.teamName = teamJson
												.optString("teamName");
										item.icon = teamJson
												.optString("icon");
										item.team_id = teamJson.optInt("gameteam_id");
										item.likeCount = teamJson.optInt("likeCount");
										last_like_id = teamJson
												.optInt("like_id");
										page.add(item);
									}
									handler.obtainMessage(245, page).sendToTarget();
								}
							} else {
								// An empty first page shows the empty state, while an empty later
								// page only ends the refresh.
								if (last_like_id < 0) {
									hasMore = false;
									handler.sendEmptyMessage(ResponseStatus.NONE);
								} else {
									hasMore = false;
									handler.sendEmptyMessage(246);
								}
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// For resCode 10003, the token and user info are cleared and the login
							// screen opens instead of updating the list; a login reloads it.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									MyLikeGameTeamActivity.this,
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
						// Unparsable JSON posts 246, which only ends the refresh and shows no
						// dialog. An empty reply takes the same path.
						handler.sendEmptyMessage(246);
					}
				} else {
					handler.sendEmptyMessage(246);
				}
				dismissProgress();
			}
		});
		// The pool calls run on a worker thread; the Thread object itself is not started.
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// Returns RESULT_OK to the screen that started this one, before closing.
			setResult(RESULT_OK, null);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Caches a row's views so a recycled row skips findViewById.
	 */
	class TeamViewHolder {

		public TextView likecount;

		public TextView team_name;

		public RoundImageView icon;

	}

	class TeamsAdapter extends BaseAdapter { 

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			GameTeamItem item = dataList.get(position);
			TeamViewHolder holder;
			// A new row is inflated and its holder stored as the tag; a recycled row reuses the
			// tag.
			if (convertView == null) {
				holder = new TeamViewHolder();

				view = LayoutInflater.from(MyLikeGameTeamActivity.this).inflate(
						R.layout.gameteam_holder, null);
				holder.icon = (RoundImageView) view
						.findViewById(R.id.gameteam_holder_head);
				holder.team_name = (TextView) view
						.findViewById(R.id.gameteam_holder_name);
				holder.likecount = (TextView) view
						.findViewById(R.id.gameteam_holder_likecount);

				view.setTag(holder);
			} else {
				holder = (TeamViewHolder) view.getTag();
			}

			// Loads the icon through the shared ImageLoader with the memory and disk caching set
			// up in options. Empty icon values are skipped.
			if (!MyUtil.isEmpty(item.icon)) {
				ImageLoader.getInstance().displayImage(item.icon,
						holder.icon, options);
			}
			holder.team_name.setText(item.teamName);
			holder.likecount.setText("粉丝:"+item.likeCount+"人");
			return view;
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Restores the list's visibility, because the empty-state case hides it. It then
			// replaces the rows and installs a new adapter.
			case 244:
				none_tv.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				dataList.clear();
				dataList.addAll((List<GameTeamItem>) msg.obj);
				mAdapter = new TeamsAdapter();
				listview.setAdapter(mAdapter);
				listview.onRefreshComplete();
				break;
			// Appends a page and relies on mAdapter from case 244.
			case 245:
				none_tv.setVisibility(View.GONE);
				dataList.addAll((List<GameTeamItem>) msg.obj);
				mAdapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				break;
			// Only ends the refresh. Posted for an empty later page, unparsable JSON or an empty
			// reply.
			case 246:
				listview.onRefreshComplete();
				break;
			// Swaps the hidden list for the empty-state text.
			case ResponseStatus.NONE:
				none_tv.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				listview.onRefreshComplete();
				break;
			case ResponseStatus.ERROR:
				// msg.obj carries the server's resDesp text.
				showDialog(msg.obj.toString());
				listview.onRefreshComplete();
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2808 comes from item clicks, 2801 from the login that a 10003 reply opened. A
		// RESULT_OK from either reloads the list from the first page.
		if((requestCode == RequestCode.GAMETEAMINFO || requestCode == RequestCode.LOGIN) && resultCode == RESULT_OK){
			// Resetting both the cursor and hasMore mirrors a pull-down, so the reply replaces the
			// whole list.
			last_like_id = -1;
			hasMore = true;
			GetMyLikeGameTeam();
		}
	}
}
