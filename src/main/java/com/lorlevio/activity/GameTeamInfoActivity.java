/*
 * Shows one game team's details, fetched by the team_id extra, and lets a logged-in user with a
 * phone number on record apply to join the team or like it. Each network call runs as a Runnable
 * on the application's pool. The worker parses the JSON reply, writes the team fields into
 * activity fields, then posts a message to handler, which fills the views on the main thread. A
 * successful like triggers a fresh fetch so the count and button state redraw, and a successful
 * login does the same. The member list travels as the message object and is read by MemberAdapter.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.GameTeamMember;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.widget.RoundImageView;

public class GameTeamInfoActivity extends BaseActivity implements View.OnClickListener{
	
	ScrollView scrollView;
	ImageView rank_img;
	RelativeLayout rank_view;
	TextView rank_text;
	LinearLayout noinfo;
	int team_id, likeCount, team_rank, isLike;
	String team_name, icon, url, intro;
	
	RoundImageView team_headimg;
	TextView teamname_tv,likecount_tv,intro_tv;
	ListViewForScrollView membersListView;
	WebView intro_webview;
	RelativeLayout apply_btn, like_btn;
	TextView like_btn_title;
	
	private List<GameTeamMember> teamMemberList;
	
	DisplayImageOptions options;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_gameteaminfo);
		// -1 is the fallback when the Intent has no team_id extra, and it is still sent to the
		// server as "-1".
		team_id = getIntent().getIntExtra("team_id", -1);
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
		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("战队详情");
		
		TextView leftTextView = (TextView)findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		scrollView = (ScrollView)findViewById(R.id.gameteaminfo_scrollview);
		noinfo = (LinearLayout)findViewById(R.id.gameteaminfo_noinfo);
		
		rank_img = (ImageView)findViewById(R.id.gameteaminfo_rank_img);
		rank_view = (RelativeLayout)findViewById(R.id.gameteaminfo_rank_view);
		rank_text = (TextView)findViewById(R.id.gameteaminfo_rank_text);
		
		teamMemberList = new ArrayList<GameTeamMember>();
		
		team_headimg = (RoundImageView)findViewById(R.id.gameteaminfo_headimg);
		teamname_tv = (TextView)findViewById(R.id.gameteaminfo_teamname);
		likecount_tv = (TextView)findViewById(R.id.gameteaminfo_likecount);
		intro_tv = (TextView)findViewById(R.id.gameteaminfo_intro);
		intro_webview = (WebView)findViewById(R.id.gameteaminfo_webview);
		// Dismisses the progress indicator once the intro page has finished loading.
		intro_webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgress();
				super.onPageFinished(view, url);
			}
		});
		
		intro_webview.getSettings().setJavaScriptEnabled(true);
		//网页支持JavaScript方法的调用 
		intro_webview.setWebChromeClient(new WebChromeClient());
		// Colour 0 is fully transparent, so the page draws over the layout's own background.
		intro_webview.setBackgroundColor(0);
		
		membersListView = (ListViewForScrollView)findViewById(R.id.gameteaminfo_memberlist);
		
		apply_btn = (RelativeLayout)findViewById(R.id.gameteaminfo_apply_btn);
		apply_btn.setOnClickListener(this);
		like_btn = (RelativeLayout)findViewById(R.id.gameteaminfo_like_btn);
		like_btn.setOnClickListener(this);
		like_btn_title = (TextView)findViewById(R.id.gameteaminfo_like_btn_title);
		
		// The first fetch starts here, after every view above is bound, so the reply always finds
		// its target views set.
		GetGameTeamInfoByTeamId();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the WebView after destroy lets the SUCCESS case in handler detect a closed
		// screen and skip touching views.
		if(intro_webview!=null)
		{
			intro_webview.destroy();
			intro_webview = null;
		}
	}
	
	/**
	 * Runs on the thread that built the activity and is the only place fetched data reaches views.
	 * Workers post ERROR with the server's resDesp string, SUCCESS with the member list, or one of
	 * the two action results.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				// Shows the server's resDesp text; optString gives an empty string if that field
				// is missing.
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			case ResponseStatus.SUCCESS:
				if(intro_webview == null)//onDestroy已执行，界面已关闭
					break;
				// The list is replaced before the new MemberAdapter is set below, so getCount and
				// getView read the same list.
				teamMemberList = (List<GameTeamMember>) msg.obj;
				scrollView.setVisibility(View.VISIBLE);
				noinfo.setVisibility(View.GONE);
				if(!MyUtil.isEmpty(icon))
				{
					ImageLoader.getInstance().displayImage(icon, team_headimg,options); 
				}
				else
				{
					team_headimg.setImageResource(R.drawable.zddeficon);
				}
				
				if(!MyUtil.isEmpty(team_name))
				{
					teamname_tv.setText(team_name);
				}

				likecount_tv.setText("粉丝:"+likeCount+"人");

				// Any value other than 1, including the 0 that optInt yields for a missing field,
				// gets the unfollowed style.
				if(isLike==1)//已关注，亮灯
				{
					like_btn_title.setTextColor(0xffffffff);
					like_btn.setBackgroundResource(R.drawable.member_del_btn_shape);
				}
				else//未关注
				{
					like_btn_title.setTextColor(0xff02a8f1);
					like_btn.setBackgroundResource(R.drawable.member_del2_btn_shape);
				}
				
				if(!MyUtil.isEmpty(intro))
				{
					intro_tv.setText(intro);
					intro_tv.setVisibility(View.VISIBLE);
				}
				else
				{
					intro_tv.setVisibility(View.GONE);
				}
				
				if(!MyUtil.isEmpty(url))
				{
					// The session token is appended after a "?" so the page request carries it as
					// a query parameter.
					intro_webview.loadUrl(url+"?token="+MyApplication.token);
					intro_webview.setVisibility(View.VISIBLE);
				}
				else
				{
					intro_webview.setVisibility(View.GONE);
				}
				
				// Ranks 1 to 3 show a medal image. Any other value, including 0 when team_rank is
				// absent, shows the number as text in rank_view; for example, rank 7 shows "7".
				if(team_rank==1)
				{
					rank_img.setImageResource(R.drawable.mc1);
					rank_img.setVisibility(View.VISIBLE);
					rank_view.setVisibility(View.GONE);
				}
				else if(team_rank==2)
				{
					rank_img.setImageResource(R.drawable.mc2);
					rank_img.setVisibility(View.VISIBLE);
					rank_view.setVisibility(View.GONE);
				}
				else if(team_rank==3)
				{
					rank_img.setImageResource(R.drawable.mc3);
					rank_img.setVisibility(View.VISIBLE);
					rank_view.setVisibility(View.GONE);
				}
				else
				{
					rank_img.setVisibility(View.GONE);
					rank_text.setText(""+team_rank);
					rank_view.setVisibility(View.VISIBLE);
				}
				// A new adapter is built on every SUCCESS, so a refetch after liking rebuilds the
				// member rows.
				membersListView.setAdapter(new MemberAdapter());
				break;
			case ResponseStatus.APPLY_TEAM_SUCCESS:
				showDialog("申请成功，请耐心等待队长确认！");
				break;
			case ResponseStatus.LIKE_TEAM_SUCCESS:
				// Refetching redraws likeCount and the button colour from the server's new isLike
				// instead of toggling them locally.
				GetGameTeamInfoByTeamId();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Shows progress, then requests the team by team_id on the pool thread. The token is added
	 * only when a user is logged in, so guests can still view the team.
	 */
	private void GetGameTeamInfoByTeamId(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				if(MyApplication.mUserInfo!=null)
				{
					paramsList.add(new BasicNameValuePair("token", MyApplication.token));
				}
				paramsList.add(new BasicNameValuePair("team_id", team_id+""));
				String result = httpApi.get(HttpApi.getgameteaminfobyteamid, paramsList);
				if(!MyUtil.isEmpty(result))
				{
					try {
						List<GameTeamMember> list = new ArrayList<GameTeamMember>();
						JSONObject jsonObject = new JSONObject(result);
						// optString returns an empty string when resCode is absent, so equals
						// cannot throw here and such a reply goes to the error branch.
						String resCode = jsonObject.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS))
						{
							JSONObject api_res_json = jsonObject.optJSONObject("res");
							// isNull is true for a missing or JSON-null teamMembers. The list then
							// stays empty and the adapter shows no rows.
							if(!api_res_json.isNull("teamMembers"))
							{
								JSONArray member_json = api_res_json.optJSONArray("teamMembers");
								if(member_json.length()>0)
								{
									for(int i=0;i<member_json.length();i++)
									{
										JSONObject infoJson = member_json.optJSONObject(i);
										GameTeamMember item = new GameTeamMember();
										item.user_id = infoJson.optInt("user_id");
										item.photo = infoJson.optString("photo");
										item.userName = infoJson.optString("userName");
										list.add(item);
									}
								}
							}
							
							// These fields are written before the message is sent, so handler sees
							// them when it handles SUCCESS.
							icon = api_res_json.optString("icon");
							likeCount = api_res_json.optInt("likeCount");
							team_rank = api_res_json.optInt("team_rank");
							url = api_res_json.optString("url");
							team_name = api_res_json.optString("team_name");
							intro = api_res_json.optString("intro");
							isLike = api_res_json.optInt("isLike");
							handler.obtainMessage(ResponseStatus.SUCCESS, list).sendToTarget();
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = jsonObject.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}	
				}
				// Reached on every path, including an empty reply, so the indicator does not stay
				// up after the request.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * 申请加入战队
	 */
	private void ApplyGameTeam(){
		// Posts the token and team_id to the apply endpoint. Success only shows a waiting notice
		// and does not refetch the team.
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				paramsList.add(new BasicNameValuePair("token", MyApplication.token));
				paramsList.add(new BasicNameValuePair("team_id", team_id+""));
				String result = httpApi.post(HttpApi.applygameteam, paramsList);
				if(!MyUtil.isEmpty(result))
				{
					try {
						JSONObject jsonObject = new JSONObject(result);
						String resCode = jsonObject.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS))
						{
							handler.sendEmptyMessage(ResponseStatus.APPLY_TEAM_SUCCESS);
						}
						else if(resCode.equals(HttpMsg.TOKENOVERDUE))
						{
							// An expired token clears the stored session and opens LoginActivity;
							// onActivityResult refetches the team after a successful login.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(GameTeamInfoActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = jsonObject.optString("resDesp");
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
	 * Follows the same request pattern as ApplyGameTeam but calls the like endpoint. On success,
	 * handler refetches the team so the new count and isLike show.
	 */
	private void LikeGameTeam(){
		showProgress();
		Thread td = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
				paramsList.add(new BasicNameValuePair("token", MyApplication.token));
				paramsList.add(new BasicNameValuePair("team_id", team_id+""));
				String result = httpApi.post(HttpApi.likegameteam, paramsList);
				if(!MyUtil.isEmpty(result))
				{
					try {
						JSONObject jsonObject = new JSONObject(result);
						String resCode = jsonObject.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS))
						{
							handler.sendEmptyMessage(ResponseStatus.LIKE_TEAM_SUCCESS);
						}
						else if(resCode.equals(HttpMsg.TOKENOVERDUE))
						{
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(GameTeamInfoActivity.this,LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = jsonObject.optString("resDesp");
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
		Intent intent;
		// Both action buttons need a logged-in user with a phone number. A missing login opens
		// LoginActivity for a result, a missing phone opens VerifyPhoneActivity without one, and
		// in either case no request is sent.
		switch (v.getId()) {
		case R.id.gameteaminfo_apply_btn:
			if(MyApplication.mUserInfo==null)
			{
				intent = new Intent(mContext,LoginActivity.class);
				startActivityForResult(intent, RequestCode.LOGIN);
				return;
			}
			
			if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone()))//没有手机号码需要去验证
			{
				intent = new Intent(mContext,VerifyPhoneActivity.class);
				startActivity(intent);
				return;
			}
			ApplyGameTeam();
			break;
		case R.id.gameteaminfo_like_btn:
			if(MyApplication.mUserInfo==null)
			{
				intent = new Intent(mContext,LoginActivity.class);
				startActivityForResult(intent, RequestCode.LOGIN);
				return;
			}
			
			if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone()))//没有手机号码需要去验证
			{
				intent = new Intent(mContext,VerifyPhoneActivity.class);
				startActivity(intent);
				return;
			}
			LikeGameTeam();
			break;
		case R.id.btn_left:
			// RESULT_OK with no data is returned here and on the back key, so the caller sees the
			// same result either way.
			setResult(RESULT_OK, null);
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class MemberViewHolder
	{
		public RoundImageView headimg;
		public TextView name;
		public RelativeLayout delbtn;
	}
	
	/**
	 * 
	 * 成员列表适配器
	 *
	 */
	class MemberAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount() {
			// Reads the activity's current list on every call, so it reflects the list that
			// handler set just before attaching this adapter.
			return teamMemberList == null ? 0 : teamMemberList.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			MemberViewHolder holder;
			final GameTeamMember item = teamMemberList.get(position);
			if(convertView == null)
			{
				holder = new MemberViewHolder();
				convertView = LayoutInflater.from(GameTeamInfoActivity.this).inflate(R.layout.myteam_member_holder, null);
				
				holder.headimg = (RoundImageView)convertView.findViewById(R.id.myteam_member_holder_photo);
				holder.name = (TextView)convertView.findViewById(R.id.myteam_member_holder_name);
				holder.delbtn = (RelativeLayout)convertView.findViewById(R.id.myteam_member_holder_del);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (MemberViewHolder) convertView.getTag();
			}
			
			if(!MyUtil.isEmpty(item.photo))
			{
				ImageLoader.getInstance().displayImage(item.photo, holder.headimg,options); 	
			}
			else
			{
				// Members without a photo get MyUtil.HEADPICDEF through the same loader and
				// options.
				ImageLoader.getInstance().displayImage(MyUtil.HEADPICDEF, holder.headimg,options);
			}
			holder.name.setText(item.userName);
			
			// The remove button from the shared row layout is always hidden, because this screen
			// only lists members.
			holder.delbtn.setVisibility(View.GONE);
			
			return convertView;
		}
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here with the same result as the title-bar back button, and the default
        // handling in super is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, null);
			finish();
			return false;
        } else {

            return super.onKeyDown(keyCode, event);
        }
        
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only a successful login triggers a refetch, so isLike and the token-dependent fields
		// reflect the newly logged-in user.
		if (requestCode == RequestCode.LOGIN) {
			if (resultCode == RESULT_OK) {
				GetGameTeamInfoByTeamId();
			}
		}	
	}
}
