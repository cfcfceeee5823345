/*
 * Shows the teams of one match zone as a paged pull-to-refresh list, and lets an eligible user
 * create a team or ask to join one. Each network call runs on the application's thread pool and
 * reports back through the handler, which updates the list and opens dialogs on the activity's
 * thread. Paging is kept in last_team_id and hasMore, which both the workers and the refresh
 * callbacks read and write. A cursor of -1 asks for the first page and replaces the list, while
 * any other value appends to it. Creating and joining are offered only when the signed-in user's
 * zone id is positive, equals this screen's zone, and the status is SIGNUPING.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.LOLMatchStatus;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 英雄联盟比赛报名：战队列表
 */
public class LOLMatchCheckinActivity extends BaseActivity implements View.OnClickListener{
	PullToRefreshListView listview;// 战队列表
	/**
	 * Backs the adapter: a first page replaces its contents, later pages append, and both happen
	 * in the handler.
	 */
	List<LOLTeamItem> teamList;
	TeamsAdapter adapter;

	/**
	 * Sent as the page size and also used to judge the end. A page with fewer than 20 teams is
	 * taken as the last one.
	 */
	int size = 20;// 每页加载的数据
	/**
	 * The team_id of the last team received, sent back on the next request; -1 asks for the first
	 * page. For example, a first page ending with team_id 57 makes the next pull-up send
	 * last_team_id=57.
	 */
	int last_team_id = -1;
	/**
	 * Written by the worker after each response and read by the pull-up callback before it starts
	 * a request.
	 */
	boolean hasMore;// 是否有更多

	/**
	 * Filled from intent extras in setRootView. lolzone_id and status decide eligibility, and
	 * number is only passed through as a request parameter.
	 */
	private int lolzone_id;
	private String lolzone_name;
	private int number;
	private int status;
	
	RelativeLayout createTeam_btn;
	
	/**
	 * Built during construction on the activity's thread, so handleMessage runs there. The workers
	 * only post a what code and an optional payload.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				// For ERROR the payload is the server's resDesp string.
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.GET_TEAMS_SUCCESS:// 获取战队成功
				// A first page clears the list, builds a new adapter, and attaches the item-click
				// listener again.
				teamList.clear();
				teamList.addAll((List<LOLTeamItem>) msg.obj);
				adapter = new TeamsAdapter();
				listview.setAdapter(adapter);
				listview.onRefreshComplete();
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Same eligibility test as the create button and the per-row apply button.
						// Clicks by anyone else do nothing.
						if(MyApplication.mUserInfo!=null&&MyApplication.mUserInfo.get_lolzone_id()>0&&MyApplication.mUserInfo.get_lolzone_id()==lolzone_id&&status==LOLMatchStatus.SIGNUPING){
							// Removes one leading row from the list position to get the teamList
							// index, so position 1 maps to the first team.
							final int pos = position-1;
							new AlertDialog.Builder(LOLMatchCheckinActivity.this)
							.setTitle("提示").setMessage("确定要申请加入"+teamList.get(pos).teamName+"吗？")
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton("申请加入", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Checked again on confirm, because a worker seeing
									// TOKENOVERDUE can clear mUserInfo after the dialog opened.
									if (MyApplication.mUserInfo == null) {
										Intent mainIntent = new Intent(LOLMatchCheckinActivity.this, LoginActivity.class);
										startActivityForResult(mainIntent, RequestCode.LOGIN);
									}else{
										ApplyTeam(teamList.get(pos).teamId);
									}
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							}).show();
						}
					}
				});
				break;
			case ResponseStatus.GET_MORE_TEAMS_SUCCESS:// 加载更多战队
				// Later pages extend the same list and just notify the adapter the first page
				// built.
				teamList.addAll((List<LOLTeamItem>) msg.obj);
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				break;
			case ResponseStatus.GET_NO_TEAMS_SUCCESS:// 没有更多战队
				// The shown list stays as it is; only the refresh indicator is stopped.
				listview.onRefreshComplete();
				break;
			case ResponseStatus.CREATE_TEAM_SUCCESS:// 创建战队成功
				// After a team is created, paging restarts from the first page so the full list is
				// fetched again and replaced.
				last_team_id = -1;
				hasMore = true;
				GetTeamsByZoneId();
				break;
			case ResponseStatus.MUSTSETREALNAME:
				// The dialog only opens SetRealNameActivity. The request that was refused is not
				// retried afterwards.
				new AlertDialog.Builder(LOLMatchCheckinActivity.this)
				.setTitle("提示").setMessage("报名必须设置姓名，方便我们联系你")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent mainIntent = new Intent(LOLMatchCheckinActivity.this, SetRealNameActivity.class);
						startActivity(mainIntent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
				break;
			case ResponseStatus.MUSTBINDPHONE:
				// Like the real-name case: it opens VerifyPhoneActivity and does not retry the
				// request.
				new AlertDialog.Builder(LOLMatchCheckinActivity.this)
				.setTitle("提示").setMessage("报名必须绑定手机号，方便我们联系你")
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent mainIntent = new Intent(LOLMatchCheckinActivity.this, VerifyPhoneActivity.class);
						startActivity(mainIntent);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
				break;
			default:
				break;
			}

		};
	};

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolmatchcheckin);
		// If extras are missing, lolzone_id and status default to -1 and number to 1. With
		// lolzone_id -1 the eligibility test can never pass, because it needs a positive zone id
		// equal to this one.
		Intent intent=getIntent();
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		number = intent.getIntExtra("number", 1);
		status = intent.getIntExtra("status", -1);
		lolzone_name = intent.getStringExtra("lolzone_name");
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
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(lolzone_name);
		TextView back_btn = (TextView) findViewById(R.id.btn_left);
		back_btn.setBackgroundResource(R.drawable.back_btn);
		back_btn.setVisibility(View.VISIBLE);
		back_btn.setOnClickListener(this);

		createTeam_btn = (RelativeLayout)findViewById(R.id.lolmatchcheckin_createteam_btn);
		createTeam_btn.setOnClickListener(this);
		// Visibility is decided once here and is not recomputed when the login state changes
		// later.
		if(MyApplication.mUserInfo!=null&&MyApplication.mUserInfo.get_lolzone_id()>0&&MyApplication.mUserInfo.get_lolzone_id()==lolzone_id&&status==LOLMatchStatus.SIGNUPING){
			createTeam_btn.setVisibility(View.VISIBLE);
		}else{
			createTeam_btn.setVisibility(View.GONE);
		}
		
		teamList = new ArrayList<LOLTeamItem>();
		
		listview = (PullToRefreshListView) findViewById(R.id.lolmatchcheckin_listview);
		// BOTH enables pull-down, which reloads from the first page, and pull-up, which loads the
		// next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);

		// Pauses the shared image loader while the list is scrolling and while it is flinging.
		listview.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));

		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor to -1 makes the next response replace the list rather than
				// append to it.
				last_team_id = -1;
				hasMore = true;
				GetTeamsByZoneId();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Once the last page has arrived, pull-up only ends the refresh animation and
				// sends no request.
				if (hasMore)
					GetTeamsByZoneId();
				else
					listview.onRefreshComplete();
			}
		});
		// Initial load with last_team_id still -1, so the reply is treated as a first page.
		GetTeamsByZoneId();
	}
	
	private void GetTeamsByZoneId(){
		
		// Shown here on the caller's thread and dismissed by the worker when its request ends.
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				params.add(new BasicNameValuePair("lolzone_id", ""+lolzone_id));
				params.add(new BasicNameValuePair("number", ""+number));
				// Read when the worker runs, so the cursor at that moment decides which page is
				// requested.
				params.add(new BasicNameValuePair("last_team_id", ""+last_team_id));
				params.add(new BasicNameValuePair("size", ""+size));
				
				String res = httpApi.get(HttpApi.getteamsbyzoneid,params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						// Any resCode other than HttpMsg.SUCCESS is handled the same as an empty
						// result, but leaves hasMore unchanged.
						if (json.optString("resCode").equals(HttpMsg.SUCCESS)) {

							JSONArray teams = json.optJSONArray("res");
							if (teams.length() > 0) {
								// The page reaches the shown list on the main thread. A negative
								// cursor marks a first-page load: message 230 replaces the list
								// rather than appending to it, and rebuilds the adapter.
								List<LOLTeamItem> page = new ArrayList<LOLTeamItem>();
								// Tests the cursor before the loop below moves it.
								if (last_team_id < 0) {
									// For example, 20 teams against a size of 20 sets hasMore
									// true, while 12 teams sets it false.
									if (teams.length() >= size)
										hasMore = true;
									else
										hasMore = false;
									for (int i = 0; i < teams.length(); i++) {
										JSONObject teamJson = teams
												.optJSONObject(i);
										LOLTeamItem item = new LOLTeamItem();
										item.teamId = teamJson
												.optInt("team_id");
										item.teamName = teamJson
												.optString("teamName");
										item.schoolName = teamJson
												.optString("schoolName");
										item.userName = teamJson
												.optString("userName");
										item.creatorName = teamJson
												.optString("creatorName");
										item.memberCount = teamJson
												.optInt("memberCount");
										item.school_id = teamJson
												.optInt("school_id");
										// Updated on every row, so after the loop it holds the
										// team_id of the last team in the page.
										last_team_id = teamJson
												.optInt("team_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_TEAMS_SUCCESS, page).sendToTarget(); // 显示战队
								} else {
									// Only lowers hasMore, which was already true for pull-up to
									// get here. A full page of 20 leaves it true.
									if (teams.length() < size)
										hasMore = false;
									for (int i = 0; i < teams.length(); i++) {
										JSONObject teamJson = teams
												.optJSONObject(i);
										LOLTeamItem item = new LOLTeamItem();
										item.teamId = teamJson
												.optInt("team_id");
										item.teamName = teamJson
												.optString("teamName");
										item.schoolName = teamJson
												.optString("schoolName");
										item.userName = teamJson
												.optString("userName");
										item.creatorName = teamJson
												.optString("creatorName");
										item.memberCount = teamJson
												.optInt("memberCount");
										item.school_id = teamJson
												.optInt("school_id");
										last_team_id = teamJson
												.optInt("team_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_MORE_TEAMS_SUCCESS, page).sendToTarget(); // 显示战队
								}
							} else {
								// An empty array ends paging. On a first page, any teams already
								// shown stay on screen.
								hasMore = false;
								handler.sendEmptyMessage(ResponseStatus.GET_NO_TEAMS_SUCCESS);
							}
						} else {
							handler.sendEmptyMessage(ResponseStatus.GET_NO_TEAMS_SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						handler.sendEmptyMessage(ResponseStatus.GET_NO_TEAMS_SUCCESS);
					}
				} else {
					handler.sendEmptyMessage(ResponseStatus.GET_NO_TEAMS_SUCCESS);
				}
				// The progress indicator is dismissed whatever the outcome, including empty
				// responses, non-10000 codes and parse errors, which also end the refresh (232).
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	private void ApplyTeam(final int team_id){
		
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				// The session token from MyApplication identifies who is applying.
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("team_id", ""+team_id));
				
				String res = httpApi.post(HttpApi.applyteam, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						// A success code sends no message to the handler; only the progress
						// indicator is dismissed.
						if (!resCode.equals(HttpMsg.SUCCESS)) {
							// An expired token clears the stored token and user info and opens the
							// login screen for a result.
							if(resCode.equals(HttpMsg.TOKENOVERDUE)){
								MyApplication.token = null;
								MyApplication.mUserInfo = null;
								Intent mainIntent = new Intent(LOLMatchCheckinActivity.this, LoginActivity.class);
								startActivityForResult(mainIntent, RequestCode.LOGIN);
							}else if(resCode.equals(HttpMsg.MUSTSETREALNAME)){
								handler.sendEmptyMessage(ResponseStatus.MUSTSETREALNAME);
							}else if(resCode.equals(HttpMsg.MUSTBINDPHONE)){
								handler.sendEmptyMessage(ResponseStatus.MUSTBINDPHONE);
							}else{
								// Any other refusal passes the server's resDesp text to the
								// handler, which shows it in a dialog.
								Message msg = new Message();
								msg.what = ResponseStatus.ERROR;
								msg.obj = json.optString("resDesp");
								handler.sendMessage(msg);
							}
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
	
	private void CreateTeam(final String team_name){
		
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("team_name", team_name));
				
				// The new team's name is the only value sent besides the token. Which zone it
				// belongs to is not a parameter here.
				String res = httpApi.post(HttpApi.createteam, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// Success sends no data, only the code, and the handler reloads the
							// list.
							handler.sendEmptyMessage(ResponseStatus.CREATE_TEAM_SUCCESS); // 重新加载战队
						} else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(LOLMatchCheckinActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}else if(resCode.equals(HttpMsg.MUSTSETREALNAME)){
							handler.sendEmptyMessage(ResponseStatus.MUSTSETREALNAME);
						}else if(resCode.equals(HttpMsg.MUSTBINDPHONE)){
							handler.sendEmptyMessage(ResponseStatus.MUSTBINDPHONE);
						}else{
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
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lolmatchcheckin_createteam_btn:
			// A plain EditText inside the dialog collects the team name.
			final EditText teamname_et=new EditText(LOLMatchCheckinActivity.this);
			new AlertDialog.Builder(LOLMatchCheckinActivity.this)
			.setTitle("提示").setMessage("请输入战队名").setView(teamname_et)
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton("创建", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A user who is not logged in is sent to the login screen instead of creating
					// a team.
					if (MyApplication.mUserInfo == null) {
						Intent mainIntent = new Intent(LOLMatchCheckinActivity.this, LoginActivity.class);
						startActivityForResult(mainIntent, RequestCode.LOGIN);
					}else{
						// A name that is blank after trimming is ignored without any message.
						if(teamname_et.getText().toString().trim().length()>0){
							// A name that fails MyUtil.checkTeamName shows an error dialog and
							// sends no request.
							if(MyUtil.checkTeamName(teamname_et.getText().toString().trim())){
								CreateTeam(teamname_et.getText().toString().trim());
							}else{
								showDialog("战队名要求2-6个字符");
							}
						}
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}

	// 战队Adapter
	class TeamsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against the adapter asking for a count before teamList has been created.
			return teamList == null ? 0 : teamList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; the click handler reads teamList directly by index.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so it does not stay the same when the list is
			// reloaded.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			View view = convertView;
			// Rows map straight to teamList indices, without the offset used in the click handler.
			final LOLTeamItem item = teamList.get(position);
			
			// A recycled view reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.lol_teamcheckin_holder, null);

				holder.apply_btn = (RelativeLayout) view
						.findViewById(R.id.lol_teamcheckin_apply_btn);
				holder.teamname_tv = (TextView) view
						.findViewById(R.id.lol_teamcheckin_teamname);
				holder.membercount_tv = (TextView) view
						.findViewById(R.id.lol_teamcheckin_membercount);
				holder.userinfo_tv = (TextView) view
						.findViewById(R.id.lol_teamcheckin_userinfo);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Shows the creator's name when it is present and userName otherwise, with the school
			// in parentheses, for example "Li(No.1 High)".
			if(!MyUtil.isEmpty(item.creatorName)){
				holder.userinfo_tv.setText(item.creatorName+"("+item.schoolName+")");
			}else{
				holder.userinfo_tv.setText(item.userName+"("+item.schoolName+")");
			}
			
			// The denominator is fixed at 9, so memberCount 5 is shown as "5/9".
			holder.membercount_tv.setText(item.memberCount+"/9");
			holder.teamname_tv.setText(item.teamName);
			
			// Recomputed on every bind, so recycled rows always reflect the current login state.
			if(MyApplication.mUserInfo!=null&&MyApplication.mUserInfo.get_lolzone_id()>0&&MyApplication.mUserInfo.get_lolzone_id()==lolzone_id&&status==LOLMatchStatus.SIGNUPING){
				holder.apply_btn.setVisibility(View.VISIBLE);
			}else{
				holder.apply_btn.setVisibility(View.GONE);
			}

			return view;
		}
	}

	/**
	 * Caches a row's child views; an instance is stored as the row view's tag.
	 */
	class ViewHolder {
		public RelativeLayout apply_btn;
		public TextView teamname_tv;// 名字
		public TextView membercount_tv;// 人数
		public TextView userinfo_tv;// 创建者(学校)
	}

}
