/*
 * Shows a league match's team ranking in a pull-to-refresh list and lets a signed-in user who has
 * a phone number vote for a team. Each ranking load or vote runs on the application's thread pool,
 * parses the JSON reply and posts a message to handler, which changes the views on the main
 * thread. GetGameTeamRankByLeagueMatch runs at setup, on a tab change, on pull-down, after a
 * successful vote and when the team info screen returns OK. leaguematch_id comes from the
 * launching Intent and isLikeRank from the checked tab, and the worker thread reads both when it
 * builds the request.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.TeamVoteItem;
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

/*
 * 投票节
 * 
 * */
public class MatchTeamVoteActivity extends BaseActivity implements View.OnClickListener{

	PullToRefreshListView listview;
	/**
	 * Read from the "leaguematch_id" extra, or -1 when the extra is missing, and sent to the
	 * server as it is.
	 */
	int leaguematch_id;
	int isLikeRank;
	String title;
	VoteAdapter adapter;
	/**
	 * The handler replaces this list as a whole after each successful load, and both the adapter
	 * and the row click listener index into it.
	 */
	private List<TeamVoteItem> dataList;
	/**
	 * Built once in initView, with memory and disk caching and RGB_565 bitmaps, which take two
	 * bytes per pixel instead of four.
	 */
	DisplayImageOptions options;
	
	/**
	 * Background threads post here so the UI work runs on the main thread. 1 puts in the new list
	 * (when it carries one), refreshes the list and ends the pull animation, 104 shows the
	 * server's resDesp and ends the pull, and 263 reloads the ranking after a vote.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null)
					dataList = (List<TeamVoteItem>) msg.obj;
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				listview.onRefreshComplete();
				break;
			case ResponseStatus.VOTE_SUCCESS:
				GetGameTeamRankByLeagueMatch();
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_matchteamvote);
		// The title and id are read before initView, because initView puts the title on screen and
		// starts the first load.
		Intent it = getIntent();
		title = it.getStringExtra("title");
		leaguematch_id = it.getIntExtra("leaguematch_id", -1);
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

	void initView()
	{
		options = new DisplayImageOptions.Builder() 
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
		        .build();
		((TextView) findViewById(R.id.tv_title)).setText(title);
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		RadioGroup group = (RadioGroup) findViewById(R.id.radiogroup_matchteamvote);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId()) {
				case R.id.matchteamvote_radiobutton_1:
					isLikeRank = 1;
					break;
				case R.id.matchteamvote_radiobutton_2:
					// The selected tab's value is sent as "isLikeRank": 1 for the first button, -1
					// for the second. Until a button is checked, isLikeRank stays at its int default
					// of 0, and the first load at setup sends that 0.
					isLikeRank = -1;
					break;
				default:
					break;
				}
				// Any change to the checked button reloads the list. An unknown id leaves isLikeRank
				// as it was but still reloads.
				GetGameTeamRankByLeagueMatch();
			}
			
		});
		dataList = new ArrayList<TeamVoteItem>();
		listview = (PullToRefreshListView) findViewById(R.id.matchteamvote_listview);
		// Only pull-down is enabled, so the empty onPullUpToRefresh below is never reached.
		listview.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		// Image loading pauses while the list scrolls or flings and resumes when it stops.
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				GetGameTeamRankByLeagueMatch();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(MatchTeamVoteActivity.this,GameTeamInfoActivity.class);
				// Subtracts one so the clicked row maps to its dataList index, which assumes one
				// row sits before the items in the list's own positions.
				it.putExtra("team_id", dataList.get(position - 1).team_id);
				startActivityForResult(it, RequestCode.GAMETEAMINFO);
			}
			
		});
		adapter = new VoteAdapter();
		listview.setAdapter(adapter);
		GetGameTeamRankByLeagueMatch();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		
		// Only a return from the team info screen with RESULT_OK reloads the ranking. Other
		// requests and results are ignored.
		if(requestCode == RequestCode.GAMETEAMINFO && resultCode == RESULT_OK)
		{
			GetGameTeamRankByLeagueMatch();
		}
	}
	
	//获取列表数据
	private void GetGameTeamRankByLeagueMatch()
	{
		// Progress shows on the calling thread, and the worker calls dismissProgress after it has
		// handled the reply.
		showProgress();
		
		Thread td = new Thread(new Runnable()
		{
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				// Both values are read when the pooled task runs, not when it is queued, so a tab
				// change made in between is already picked up.
				params.add(new BasicNameValuePair("leaguematch_id", "" + leaguematch_id));
				params.add(new BasicNameValuePair("isLikeRank", "" + isLikeRank));
				
				String res = httpApi.get(HttpApi.getgameteamrankbyleaguematch, params);
				// An empty reply sends message 1 with no list, so the old rows stay and the pull
				// animation stops.
				if(!MyUtil.isEmpty(res))
				{
					JSONObject resJson;
					try {
						resJson = new JSONObject(res);
						// Any resCode other than success posts ERROR with resDesp, which the
						// handler shows in a dialog.
						if(resJson.optString("resCode").equals(HttpMsg.SUCCESS))
						{
							// A new list replaces the old one on the main thread, so a response
							// with zero teams leaves it empty.
							List<TeamVoteItem> list = new ArrayList<TeamVoteItem>();
							JSONArray json = resJson.optJSONObject("res").optJSONArray("teams");
							if(json.length() > 0)
							{
								for(int i = 0;i < json.length(); i++)
								{
									JSONObject infoJson  = json.optJSONObject(i);
									TeamVoteItem item = new TeamVoteItem();
									
									item.team_id = infoJson.optInt("team_id");
									// matchteam_id holds the entry's "id" field and is kept apart
									// from team_id. team_id opens the team screen, and
									// matchteam_id is what a vote sends.
									item.matchteam_id = infoJson.optInt("id");
									item.voteCount = infoJson.optInt("voteCount");
									item.likeCount = infoJson.optInt("likeCount");
									item.teamName = infoJson.optString("teamName");
									item.icon = infoJson.optString("icon");
									list.add(item);
								}
							}
							// refresh the list even when it was emptied
							handler.obtainMessage(1, list).sendToTarget();
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// A malformed reply is handled like an empty one, so the list stays and
						// the refresh ends.
						handler.sendEmptyMessage(1);
					}					
				}
				else
				{
					handler.sendEmptyMessage(1);
				}
				dismissProgress();
			}	
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	//提交投票
	private void GameTeamVote(final int team_id)
	{
		// Posts the token and the given id under the key "team_id". The adapter passes the row's
		// matchteam_id here.
		showProgress();
		Thread td = new Thread(new Runnable()
		{
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("team_id", "" + team_id));
				
				
				String res = httpApi.post(HttpApi.gameteamvote, params);
				if(!MyUtil.isEmpty(res))
				{
					JSONObject json;
					try {
						json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS))
						{
							// Success does not change any counts locally. The handler reloads the
							// whole ranking, so votes and order come from the server.
							handler.sendEmptyMessage(ResponseStatus.VOTE_SUCCESS);
						}
						//自动登录失败，跳到登录
						else if(resCode.equals(HttpMsg.TOKENOVERDUE))
						{
							// An expired token clears the stored token and user info and opens
							// login, so the user can sign in again.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(MatchTeamVoteActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
						}
						
					} catch (JSONException e) {
						// A malformed vote reply is only logged and no message is posted, so the
						// list stays as it was.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and the title bar's back button both finish with RESULT_OK, so the caller can
		// react.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, null);
			this.finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_left:
			setResult(RESULT_OK, null);
			this.finish();
			break;
		}
	}
	
	class PopViewHolder
	{
		public TextView teamName,likeCount,voteCount;
		public ImageView rank_img;
		public RelativeLayout voteBtn,rank_view;
		public RoundImageView icon;
		public TextView rank_tv;
	}
	
	class VoteAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// A null list counts as zero rows, so the adapter can be set before any data arrives.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position, and the click listeners read dataList directly
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			final TeamVoteItem item = dataList.get(position);
			PopViewHolder holder;
			// A new row inflates its layout once and keeps its views in a PopViewHolder tag. A
			// recycled row takes them back from that tag.
			if(convertView == null)
			{
				holder = new PopViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.teamvote_holder, null);
				holder.teamName = (TextView) view.findViewById(R.id.teamvote_holder_name);
				holder.likeCount = (TextView) view.findViewById(R.id.teamvote_holder_likecount);
				holder.voteCount = (TextView) view.findViewById(R.id.teamvote_holder_votecount);
				holder.icon = (RoundImageView) view.findViewById(R.id.teamvote_holder_head);
				holder.rank_img = (ImageView) view.findViewById(R.id.teamvote_holder_rank_img);
				holder.rank_tv = (TextView) view.findViewById(R.id.teamvote_holder_rank_text);
				holder.voteBtn = (RelativeLayout) view.findViewById(R.id.teamvote_holder_vote_btn);
				holder.rank_view = (RelativeLayout) view.findViewById(R.id.teamvote_holder_rank_view);
				view.setTag(holder);
			}
			else
			{
				holder = (PopViewHolder) view.getTag();
			}
			//通过ImageLoader加载图片
			if(!MyUtil.isEmpty(item.icon))
				ImageLoader.getInstance().displayImage(item.icon, holder.icon, options);
			else
				holder.icon.setImageResource(R.drawable.zdmr);
			
			// By this point the icon has been set in both cases, either loaded from its URL or
			// reset to the default drawable, so a recycled row never shows the previous team's
			// picture.
			holder.teamName.setText(item.teamName);
			holder.likeCount.setText("粉丝:" + item.likeCount + "人");
			holder.voteCount.setText("人气:" + item.voteCount + "人");
			
			// Positions 0 to 2 show the medal images mc1 to mc3. From position 3 on, the number
			// shown is position + 1, so the fourth row reads 4. Each branch sets both
			// visibilities, because a recycled row may come from the other kind.
			if(position == 0)
			{
				holder.rank_img.setImageResource(R.drawable.mc1);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			}
			else if(position == 1)
			{
				holder.rank_img.setImageResource(R.drawable.mc2);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			}
			else if(position == 2)
			{
				holder.rank_img.setImageResource(R.drawable.mc3);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			}
			else
			{
				holder.rank_img.setVisibility(View.GONE);
				holder.rank_tv.setText("" + (position + 1));
				holder.rank_view.setVisibility(View.VISIBLE);
			}
			
			// A new listener is bound on every getView, so a recycled row votes for the item it
			// now shows and not the one it was first built for.
			holder.voteBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(final View v) {
					// Voting needs a signed-in user with a phone number. A missing user opens
					// login, a missing phone opens phone verification, and neither one repeats the
					// vote afterwards.
					if (MyApplication.mUserInfo == null) {
						Intent mainIntent = new Intent(mContext, LoginActivity.class);
						startActivityForResult(mainIntent, RequestCode.LOGIN);
					} 
					else if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone()))
					{
						Intent mainIntent = new Intent(mContext, VerifyPhoneActivity.class);
						startActivity(mainIntent);
					}
					else
					{
						//投票
						GameTeamVote(item.matchteam_id);
					}
					
				}
				
			});
			return view;
		}
	}

}
