/*
 * Shows a ranked list of game teams fetched from the server, with a search box, a menu button and
 * a create-team button in the title bar. initView builds the views and starts the first load, and
 * pull-down refresh and refreshGameTeam reload the same way. GetGameTeamRank runs the request on
 * the application's pool, parses the teams and posts them to handler. The handler replaces
 * teamsList on the main thread and tells TeamsAdapter to redraw. After initView, teamsList is only
 * replaced from the handler, and the adapter reads it for every row.
 */
package com.lorlevio.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.lorlevio.activity.CreateGameTeamActivity;
import com.lorlevio.activity.GameTeamInfoActivity;
import com.lorlevio.activity.GameTeamSearchResActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.activity.VerifyPhoneActivity;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.widget.RoundImageView;

public class GameTeamRankFragment extends BaseFragment implements
		View.OnClickListener {

	private IconCenterEditText icet_search;
	
	PullToRefreshListView teamsListView;
	TeamsAdapter teamsAdapter;
	/**
	 * Rows in display order. Index i is ranked i+1 and sits at ListView position i+1 because of
	 * the refresh header.
	 */
	List<GameTeamItem> teamsList;

	/**
	 * Image options shared by every row: memory and disk caching, and RGB_565, which uses two
	 * bytes per pixel instead of the four of ARGB_8888.
	 */
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across configuration changes. onCreateView still
		// runs initView again, which makes a new empty teamsList and fetches the ranking anew.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("GameTeamRankFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GameTeamRankFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_gameteamrank, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	void initView(View rootView) {

		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		((TextView) rootView.findViewById(R.id.tv_title)).setText("战队榜");
		TextView leftTextView = ((TextView) rootView.findViewById(R.id.btn_left));
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);

		TextView rightTextView = ((TextView) rootView.findViewById(R.id.btn_right));
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setText("创建战队");
		rightTextView.setOnClickListener(this);

		icet_search = (IconCenterEditText) rootView
				.findViewById(R.id.gameteamrank_search);
		icet_search.setOnSearchClickListener(new IconCenterEditText.OnSearchClickListener() {

			@Override
			public void onSearchClick(View view) {
				// Blank input is rejected: an empty field, or one holding only spaces, shows an
				// error dialog. Otherwise the untrimmed text is sent, so "  ab " arrives as "  ab
				// ".
				if ((icet_search.length() == 0)
						|| icet_search.getText().toString().trim().equals("")) {

					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.alert_title_error)
							.setMessage("搜索内容不能为空")
							.setPositiveButton(R.string.alert_btn_ok, null)
							.show();
				}
				else {
					Intent it = new Intent(context, GameTeamSearchResActivity.class);
			    	it.putExtra("keyword", icet_search.getText().toString());
			    	getActivity().startActivity(it);
				}

			}
		});
		
		teamsList = new ArrayList<GameTeamItem>();
		
		teamsListView = (PullToRefreshListView) rootView.findViewById(R.id.gameteamrank_listview);
		// Only pull-down is enabled. The empty pull-up callback exists because OnRefreshListener2
		// requires it.
		teamsListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		// Image loads pause while the list is scrolled or flung, and resume when it stops.
		teamsListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		teamsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetGameTeamRank();
			}
		});
		teamsAdapter = new TeamsAdapter();
		teamsListView.setAdapter(teamsAdapter);
		teamsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// the pull-to-refresh header occupies position 0
				Intent it = new Intent(getActivity(), GameTeamInfoActivity.class);
				// Example: tapping the first team gives position 1, which reads index 0.
				it.putExtra("team_id", teamsList.get(position - 1).team_id);
				// The activity starts this request, so the result goes to the hosting activity and
				// not to this fragment.
				getActivity().startActivityForResult(it, RequestCode.GAMETEAMINFOFRAGMENT);
			}

		});
		
		// Every view creation triggers a fresh load, so the rows shown always come from a new
		// request.
		GetGameTeamRank();
	}

	/**
	 * Lets the hosting activity reload the ranking. It behaves exactly like a pull-down.
	 */
	public void refreshGameTeam() {
		GetGameTeamRank();
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;

		case R.id.btn_right:
			// Checks run in order. The user must be logged in, then have a phone number, then have
			// no team, where team_id > 0 means one already exists. Only then does the create
			// screen open. Only the login screen is started for a result, and that result goes to
			// this fragment.
			if (MyApplication.mUserInfo == null){
				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			}
			else if (MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())) {
				Intent mainIntent = new Intent(getActivity(), VerifyPhoneActivity.class);
				startActivity(mainIntent);
			}
			else if (MyApplication.mUserInfo.get_team_id() > 0) {
				showDialog("已拥有战队，不可再创建");
			}
			else {
				Intent mainIntent = new Intent(getActivity(), CreateGameTeamActivity.class);
				startActivity(mainIntent);
			}
			break;

		default:
			break;
		}
	}
	
	private void GetGameTeamRank(){

		// The progress indicator is dismissed inside the worker on each path: success, server
		// error, bad JSON and empty response.
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {

				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The only parameter is size=30, so each call sends the same request.
				params.add(new BasicNameValuePair("size", "30"));
				String res = httpApi.get(HttpApi.getgameteamrank, params);

				// A null or empty body is handled like a network failure.
				if (!MyUtil.isEmpty(res)) {
					
					try {
						JSONObject resJson = new JSONObject(res);
						// resCode is compared as a string. Any other code leaves the list
						// untouched and shows resDesp through 104, which also ends the pull.
						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) {
							
							JSONObject json = resJson.optJSONObject("res");
							// list stays null when "teams" is null, absent or an empty array. The
							// handler then keeps the rows already shown and only redraws.
							List<GameTeamItem> list = null;
							
							if (!json.isNull("teams")) {
								JSONArray teamsjson = json.optJSONArray("teams");
								
								if (teamsjson.length() > 0) {
									
									list = new ArrayList<GameTeamItem>();
									
									for (int i = 0; i < teamsjson.length(); i++) {
										GameTeamItem item = new GameTeamItem();
										JSONObject teamJson = teamsjson.optJSONObject(i);
										// The opt getters give 0 or an empty string for missing
										// fields instead of throwing, so a partial team still
										// becomes a row.
										item.team_id = teamJson.optInt("team_id");
										item.icon = teamJson.optString("icon");
										item.teamName = teamJson.optString("teamName");
										item.memberCount = teamJson.optInt("memberCount");
										item.likeCount = teamJson.optInt("likeCount");
										
										list.add(item);
									}
								}
							}
							
							// The new rows replace the list on the main thread, where the adapter reads
							// it. The order in the response is the displayed rank.
							handler.obtainMessage(ResponseStatus.SUCCESS, list).sendToTarget();
						}
						else {
							handler.obtainMessage(ResponseStatus.ERROR, resJson.optString("resDesp")).sendToTarget();
						}
						
						dismissProgress();
					}
					catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
						dismissProgress();
					}
				}
				else {
					handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					dismissProgress();
				}
			}
		});
		// The Thread is only used as a Runnable here. The pool calls its run method on a pool
		// thread.
		MyApplication.getInstance().getPool().execute(td);
	}
	
	class TeamsAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return teamsList == null ? 0 : teamsList.size();
		}

		@Override
		public Object getItem(int position) {

			// Row data is read from teamsList by position, both in getView and in the click
			// listener, rather than through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			GameTeamItem item = teamsList.get(position);

			TeamViewHolder holder;
			// Recycled rows reuse the holder from their tag, so each branch below must set every
			// view it changes. Each row sets icon, name and fans, and every rank branch sets the
			// visibility of both rank views.
			if (convertView == null) {
				holder = new TeamViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(R.layout.gameteam_holder, null);
				holder.icon = (RoundImageView) view.findViewById(R.id.gameteam_holder_head);
				holder.team_name = (TextView) view.findViewById(R.id.gameteam_holder_name);
				holder.likecount = (TextView) view.findViewById(R.id.gameteam_holder_likecount);
				holder.rank_tv = (TextView) view.findViewById(R.id.gameteam_holder_rank_text);
				holder.rank_img = (ImageView) view.findViewById(R.id.gameteam_holder_rank_img);
				holder.rank_view = (RelativeLayout) view.findViewById(R.id.gameteam_holder_rank_view);
				
				view.setTag(holder);
			} else {
				holder = (TeamViewHolder) view.getTag();
			}

			if (!MyUtil.isEmpty(item.icon)){
				ImageLoader.getInstance().displayImage(item.icon, holder.icon,options);
			}
			else {
				holder.icon.setImageResource(R.drawable.zdmr);
			}
			
			holder.team_name.setText(item.teamName);
			holder.likecount.setText("粉丝:" + item.likeCount + "人");
			
			// The top three ranks get medal images. From the fourth on, a number is shown; for
			// example, position 3 shows "4".
			if (position == 0) {
				holder.rank_img.setImageResource(R.drawable.mc1);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			}
			else if (position == 1) {
				holder.rank_img.setImageResource(R.drawable.mc2);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			}
			else if (position == 2) {
				holder.rank_img.setImageResource(R.drawable.mc3);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			}
			else { 
				holder.rank_img.setVisibility(View.GONE);
				holder.rank_tv.setText("" + (position+1));
				holder.rank_view.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}

	class TeamViewHolder{
		
		public RoundImageView icon;
		public TextView team_name;
		public TextView likecount;
		
		public ImageView rank_img;
		public RelativeLayout rank_view;
		public TextView rank_tv;
	}

	/**
	 * Built without a looper argument, so it delivers on the looper of the thread that constructs
	 * the fragment. SUCCESS carries a List or null, and ERROR carries a message string.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// With a null list the previous rows stay in place, and the refresh still ends.
				if (msg.obj != null)
					teamsList = (List<GameTeamItem>) msg.obj;
				teamsAdapter.notifyDataSetChanged();
				teamsListView.onRefreshComplete();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				teamsListView.onRefreshComplete();
				break;
			default:
				break;
			}

		}
	};

}
