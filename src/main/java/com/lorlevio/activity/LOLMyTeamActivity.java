/*
 * Shows the signed-in user's team. One background request loads the team's name, zone, creator,
 * league number, status, creator flag and members, and the main-thread handler copies them into
 * the views and chooses which action buttons to show. The worker writes shared fields (team_id,
 * status, isCreator and the names), which the handler, the adapter and the quit, dismiss and
 * delete requests read later. Until a load succeeds, those requests send team_id 0. Each request
 * runs on the application's pool between showProgress and dismissProgress. An overdue token sends
 * the user to login, and any other failure code reaches the handler as an error dialog. Deleting a
 * member, or a RESULT_OK return from the apply-handling screen, reloads the team; a successful
 * quit or dismiss closes the activity.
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
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLTeamMemberItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.LOLMatchStatus;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

// 我的战队
public class LOLMyTeamActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Server id of the team, set by each successful load and sent with the quit, dismiss and
	 * delete requests; it stays 0 until the first load succeeds.
	 */
	int team_id;
	/**
	 * Match status from the last load; the handler and the adapter show action or delete buttons
	 * only when it equals LOLMatchStatus.SIGNUPING.
	 */
	int status = 0;
	/**
	 * Greater than 0 when the server marks the user as this team's creator; dismiss, apply
	 * handling and member deletion require it, while quit requires it to be below 1.
	 */
	int isCreator = 0;
	
	String team_name;
	String creator_name;
	String zoneName;
	
	/**
	 * League round from the server, shown after the zone name, so a number of 3 with zone Z reads
	 * Z(第3届联赛).
	 */
	int number;
	
	RelativeLayout dismiss_btn;
	RelativeLayout handle_apply_btn;
	RelativeLayout quit_btn;
	
	TextView teamname_tv;
	TextView zone_tv;
	TextView creator_tv;
	ListViewForScrollView member_listview;
	
	// 队员列表
	private List<LOLTeamMemberItem> teamMemberList;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolmyteam);
		initView();
		
		// Must run after initView, because the handler reads teamMemberList and writes to the
		// views that initView creates.
		GetMyTeamInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 初始化控件View
	 */
	void initView() {
		/**
		 * title
		 */
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("我的战队");

		TextView btnleft = (TextView) findViewById(R.id.btn_left);
		btnleft.setBackgroundResource(R.drawable.back_btn);
		btnleft.setVisibility(View.VISIBLE);
		btnleft.setOnClickListener(this);
		
		dismiss_btn = (RelativeLayout) findViewById(R.id.lolmyteam_dismiss_btn);
		dismiss_btn.setOnClickListener(this);
		
		handle_apply_btn = (RelativeLayout) findViewById(R.id.lolmyteam_handle_apply_btn);
		handle_apply_btn.setOnClickListener(this);
		
		quit_btn = (RelativeLayout) findViewById(R.id.lolmyteam_quit_btn);
		quit_btn.setOnClickListener(this);
		
		teamname_tv = (TextView) findViewById(R.id.lolmyteam_teamname);
		zone_tv = (TextView) findViewById(R.id.lolmyteam_zone);
		creator_tv = (TextView) findViewById(R.id.lolmyteam_creator);
		member_listview = (ListViewForScrollView) findViewById(R.id.lolmyteam_member_listview);
		
		// Created here so the list exists before GetMyTeamInfo's first reply reaches the handler.
		teamMemberList = new ArrayList<LOLTeamMemberItem>();
	}
	
	/**
	 * Main-thread side of the requests: message 1 fills the header from fields the worker set
	 * before sending it, and ResponseStatus.ERROR shows the server's resDesp text in a dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				teamname_tv.setText(team_name);
				zone_tv.setText(zoneName + "(第"+number+ "届联赛)");
				creator_tv.setText("创建人:" + creator_name);
				
				// A null obj means the server returned no members, so the previous list is kept;
				// only a non-empty reply replaces it.
				if (msg.obj != null)
					teamMemberList = (List<LOLTeamMemberItem>) msg.obj;
				// An adapter is attached only when there is at least one member; with an empty
				// list the list view keeps any adapter it already had.
				if(teamMemberList.size() > 0)
				{
					TeamAdapter adapter = new TeamAdapter();
					member_listview.setAdapter(adapter);
				}
				
				// During sign-up, the creator sees dismiss and handle-apply and a plain member
				// sees quit; in any other status all three are hidden.
				if(status == LOLMatchStatus.SIGNUPING)
				{
					if(isCreator > 0)
					{
						dismiss_btn.setVisibility(View.VISIBLE);
						handle_apply_btn.setVisibility(View.VISIBLE);
						quit_btn.setVisibility(View.GONE);
					}
					else
					{
						dismiss_btn.setVisibility(View.GONE);
						handle_apply_btn.setVisibility(View.GONE);
						quit_btn.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					dismiss_btn.setVisibility(View.GONE);
					handle_apply_btn.setVisibility(View.GONE);
					quit_btn.setVisibility(View.GONE);
				}
				
				break;

			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			}
		}
	};
	
	private void GetMyTeamInfo() {
		// Runs the request on a pool thread and sends no message on an empty response or a JSON
		// error, so then only the progress closes.
		showProgress();

		// 获取须要加载的数据
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				// Only the token is sent; no team id is passed with this request.
				String strresult = httpApi.get(HttpApi.getmyteaminfo, params);

				// 置换数据到列表上
				if (!StringUtils.isEmpty(strresult)) {
					try {
						JSONObject json = new JSONObject(strresult);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject resjson = json.optJSONObject("res");
							
							zoneName = resjson.optString("zoneName");
							team_name = resjson.optString("team_name");
							creator_name = resjson.optString("creator_name");
							
							number = resjson.optInt("number");
							status = resjson.optInt("status");
							
							isCreator = resjson.optInt("isCreator");
							
							team_id = resjson.optInt("team_id");
							
							JSONArray teamMembers = resjson
									.optJSONArray("teamMembers");

							List<LOLTeamMemberItem> list = null;
							if (teamMembers.length() > 0) {
								// A new list, which message 1 puts in place on the main thread, so a
								// reload after a delete or an application does not duplicate rows.
								list = new ArrayList<LOLTeamMemberItem>();
								
								for (int i = 0; i < teamMembers.length(); i++) {
	
									LOLTeamMemberItem item = new LOLTeamMemberItem();
									item.member_id = teamMembers
											.optJSONObject(i).optInt("user_id");
									item.member_name = teamMembers
											.optJSONObject(i).optString("realName");
									item.member_phone = teamMembers
											.optJSONObject(i).optString("userPhone");
									list.add(item);
								}
							}
							
							// Sent even when list is null, so the header and buttons still refresh
							// for a team with no members.
							handler.obtainMessage(1, list).sendToTarget();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// Clears the stored token and user info before opening login, so the
							// later token check in onClick finds it empty.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							/**
							 * 没有登录到登录页面
							 */
							Intent mainIntent = new Intent();
							mainIntent.setClass(LOLMyTeamActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							// Any other code goes to the handler's error case, with the server's
							// resDesp as the dialog text.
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

				// Runs after every handled outcome, including an empty response or a JSON error,
				// closing the progress opened at the start.
				dismissProgress();
			}
		});

		// The Thread object serves only as a Runnable here; the pool runs it, and Thread.start is
		// never called.
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * 退出战队
	 */
	private void QuitTeam() {
		// Posts the team_id from the last load. Overdue-token and error handling match the team
		// load, but success closes the screen.
		showProgress();

		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("team_id", team_id+""));
				
				String strresult = httpApi.post(HttpApi.quitteam, params);

				if (!StringUtils.isEmpty(strresult)) {
					try {
						JSONObject json = new JSONObject(strresult);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							// On success the screen closes instead of reloading.
							finish();
							
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							/**
							 * 没有登录到登录页面
							 */
							Intent mainIntent = new Intent();
							mainIntent.setClass(LOLMyTeamActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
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
	
	/**
	 * 删除队员
	 */
	private void DelTeamMember(final int member_id) {
		// member_id is the one captured when the member's row was bound; success starts a fresh
		// GetMyTeamInfo, whose new list replaces the old one in message 1.
		showProgress();

		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("team_id", team_id+""));
				params.add(new BasicNameValuePair("member_id", member_id+""));
				
				String strresult = httpApi.post(HttpApi.delteammember, params);

				if (!StringUtils.isEmpty(strresult)) {
					try {
						JSONObject json = new JSONObject(strresult);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							// Reloads so the removed member leaves the list and the header
							// reflects the server's current state.
							GetMyTeamInfo();
							
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							/**
							 * 没有登录到登录页面
							 */
							Intent mainIntent = new Intent();
							mainIntent.setClass(LOLMyTeamActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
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
	
	/**
	 * 解散战队
	 */
	private void DismissTeam() {
		// Follows the same flow as QuitTeam against the dismissteam endpoint; the dismiss button
		// calls it only after the isCreator check and a confirmation.
		showProgress();

		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				params.add(new BasicNameValuePair("team_id", team_id+""));
				
				String strresult = httpApi.post(HttpApi.dismissteam, params);

				if (!StringUtils.isEmpty(strresult)) {
					try {
						JSONObject json = new JSONObject(strresult);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							finish();
							
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							/**
							 * 没有登录到登录页面
							 */
							Intent mainIntent = new Intent();
							mainIntent.setClass(LOLMyTeamActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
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
	public void onClick(View view) {
		 // Each case re-checks isCreator besides the handler's visibility rules, so a click before
		 // the first load, while isCreator is still 0, can only reach quit.
		 switch (view.getId()) {
		 case R.id.lolmyteam_dismiss_btn:
			 {
				 if(isCreator > 0)
				 {
					 new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定要解散战队吗?")
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton("确定", 
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DismissTeam();
									}
						}).setNegativeButton("取消", 
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).show();
				 }
			 }
			break;
		 case R.id.lolmyteam_handle_apply_btn:
			 {
				 if(isCreator > 0)
				 {
					/** 判断是否已登录 */
					if (!StringUtils.isEmpty(MyApplication.token)) {
						/**
						 * 处理申请页面
						 */
						Intent mainIntent = new Intent();
						mainIntent.setClass(LOLMyTeamActivity.this,
								LOLHandleApplyActivity.class);
						// The apply screen gets the team id and name from the last load; its
						// RESULT_OK return under HANDLEACCEPT reloads this team.
						mainIntent.putExtra("team_id", team_id);
						mainIntent.putExtra("team_name", team_name);
						startActivityForResult(mainIntent, RequestCode.HANDLEACCEPT);
					} else {
						/**
						 * 没有登录到登录页面
						 */
						Intent mainIntent = new Intent();
						mainIntent.setClass(LOLMyTeamActivity.this,
								LoginActivity.class);
						startActivityForResult(mainIntent, RequestCode.LOGIN);
					}
				 }
			 }
			break;
		 case R.id.lolmyteam_quit_btn:
			 {
				 // isCreator < 1 is the complement of isCreator > 0, so for any value exactly one
				 // of quit and dismiss can proceed.
				 if(isCreator < 1)
				 {
					 new AlertDialog.Builder(this)
						.setTitle("提示")
						.setMessage("确定要退出该战队吗?")
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton("确定", 
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										QuitTeam();
									}
						}).setNegativeButton("取消", 
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).show();
				 }
			 }
			break;
		 case R.id.btn_left: {
			 this.finish();
		 }
		 break;
		 }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		DebugUtil.debug("requestCode=" + requestCode + " resultCode="
				+ resultCode);
		// Only the apply-handling result reloads; a return from login under RequestCode.LOGIN is
		// just logged.
		if (requestCode == RequestCode.HANDLEACCEPT) {
			if (resultCode == RESULT_OK) {
				GetMyTeamInfo();
			}
		}
	}
	
	/**
	 * Reads teamMemberList directly; the handler builds a new adapter on each load instead of
	 * notifying this one, so rows always index the list message 1 just installed.
	 */
	class TeamAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return teamMemberList == null ? 0 : teamMemberList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows look members up in teamMemberList by position, so binding does not use getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			final LOLTeamMemberItem item = teamMemberList.get(position);

			final TeamViewHolder viewHolder;
			// A new row inflates and caches its three child views; a recycled convertView brings
			// its holder back through the tag.
			if (convertView == null) {
				viewHolder = new TeamViewHolder();
				view = LayoutInflater.from(LOLMyTeamActivity.this).inflate(
						R.layout.lolmyteam_holder, null);
				viewHolder.name_tv = (TextView) view
						.findViewById(R.id.lolmyteam_holder_name_tv);
				viewHolder.phone_tv = (TextView) view
						.findViewById(R.id.lolmyteam_holder_phone_tv);
				viewHolder.del_btn = (RelativeLayout) view
						.findViewById(R.id.lolmyteam_holder_del_btn);
				view.setTag(viewHolder);
			} else {
				viewHolder = (TeamViewHolder) view.getTag();
			}
				
			viewHolder.name_tv.setText(item.member_name);
			viewHolder.phone_tv.setText(item.member_phone);
			
			// Same rule as the creator buttons; the else branch hides the button again on a
			// recycled row that showed it. The new listener captures this row's member_id,
			// replacing the one from the row's previous position.
			if(status == LOLMatchStatus.SIGNUPING && isCreator > 0)
			{
				viewHolder.del_btn.setVisibility(View.VISIBLE);
				viewHolder.del_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doDelMember(item.member_id);
					}
				});
			}
			else
			{
				viewHolder.del_btn.setVisibility(View.GONE);
			}

			return view;
		}
	}
	
	/**
	 * 队员列表的ViewHolder
	 *
	 */
	class TeamViewHolder {
		public TextView name_tv;
		public TextView phone_tv;
		public RelativeLayout del_btn;
	}
	
	/**
	 * Asks for confirmation before DelTeamMember; the negative button does nothing, and the dialog
	 * closes on its own after either button.
	 */
	private void doDelMember(final int member_id)
	{
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("确定要删除该队员吗?")
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton("确定", 
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						DelTeamMember(member_id);
					}
		}).setNegativeButton("取消", 
		new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				
			}
		}).show();
	}
}
