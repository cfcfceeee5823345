/*
 * Shows one activity's web page with its comment list and like/unlike controls, keeping counts and
 * paging state in fields shared between pool threads and the main thread. initView loads the page
 * and calls GetActivityByID, whose success message fills the counters, restores the stored vote
 * and starts GetCommentsByActivityID; reaching the bottom of the scroll view fetches further
 * pages. Each network method runs on the application's thread pool, writes fields and posts a
 * message to handler, which is where views and commentList change. A comment returned from
 * AddCommentActivity clears the list and is posted, then paging restarts from the top.
 */
package com.lorlevio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.bean.ActivityLike;
import com.lorlevio.data.CommentItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.BottomScrollView;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.MyDateUtils;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJDB;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener {

	private String url;
	/**
	 * This is -1 when the intent lacks the extra; it is sent unchanged in every request and is the
	 * key for stored votes.
	 */
	private int activity_id;
	private WebView mWebView;
	String title;
	TextView gamenewsdetail_count_tv;
	int comment_count;
	/**
	 * The number of comments asked for in each page request.
	 */
	static int size = 20;
	/**
	 * This is the paging cursor. A value of -1 asks for the first page, and after each page it
	 * holds the comment_id of the page's last item; a page ending at id 38 makes the next request
	 * send 38.
	 */
	int last_comment_id = -1;
	CommentAdapter comment_adapter;
	private ListViewForScrollView comment_listView;
	private List<CommentItem> commentList;
	/**
	 * True while a comment fetch or comment post is in flight; the scroll listener starts no new
	 * page while it is set.
	 */
	boolean isGettingComment;
	private int mLastY = 0;
	DisplayImageOptions options;
	
	private KJDB kjdb;
	TextView gamenewsdetail_digup_count;
	TextView gamenewsdetail_digdown_count;
	ImageView gamenewsdetail_digup_img;
	ImageView gamenewsdetail_digdown_img;
	TextView comment_none;
	/**
	 * These counters are written by pool threads from server replies and read by handler once the
	 * matching message arrives.
	 */
	int likeCount;
	int unlikeCount;
	/**
	 * A value greater than zero lets the pool page open. It stays 0 until GetActivityByID
	 * succeeds, so an early tap shows the not-open dialog.
	 */
	int isOpenGoldPool;
	ImageView match_bbjc_img;
	TextView match_bbjc_text;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The WebView is destroyed so its resources go with the activity, and the field is nulled so
	 * nothing touches the destroyed view.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	/**
	 * Builds the image options CommentAdapter uses and reads url, title and activity_id from the
	 * intent before initView, which needs all three.
	 */
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_gamenewsdetail);
		
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		activity_id = intent.getIntExtra("activity_id", -1);
		
		isGettingComment = false;
		initView();
	}

	/**
	 * The KJDB instance created here is what checkHasLike, refreshIsLike and handler use to read
	 * and save votes.
	 */
	@Override
	public void initData() {
		super.initData();
		kjdb = KJDB.create();
	}

	void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		TextView btn = (TextView) findViewById(R.id.btn_left);
		btn.setBackgroundResource(R.drawable.back_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(this);
		
		LinearLayout gamenews_bbjc_ll = (LinearLayout)findViewById(R.id.gamenews_bbjc_ll);
		gamenews_bbjc_ll.setVisibility(View.VISIBLE);
		gamenews_bbjc_ll.setOnClickListener(this);
		match_bbjc_img = (ImageView)findViewById(R.id.match_bbjc_img);
		match_bbjc_text = (TextView)findViewById(R.id.match_bbjc_text);
		
		showProgress();
		mWebView = (WebView) findViewById(R.id.gamenewsdetail_webview);
		// Links open inside this WebView rather than leaving the screen, and the progress shown
		// just above is closed once a page finishes loading.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgress();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// The page URL carries the session token as a query parameter.
		mWebView.loadUrl(url+"?token="+MyApplication.token);
		
		gamenewsdetail_count_tv = (TextView)findViewById(R.id.gamenewsdetail_count_tv);
		comment_listView = (ListViewForScrollView) findViewById(R.id.gamenewsdetail_comment_listview);
		commentList = new ArrayList<CommentItem>();
		comment_adapter = new CommentAdapter();
		comment_listView.setAdapter(comment_adapter);
		comment_none = (TextView)findViewById(R.id.gamenewsdetail_comment_none);
		
		RelativeLayout up = (RelativeLayout)findViewById(R.id.gamenewsdetail_digup_rl);
		up.setOnClickListener(this);
		RelativeLayout down = (RelativeLayout)findViewById(R.id.gamenewsdetail_digdown_rl);
		down.setOnClickListener(this);
		
		LinearLayout comment = (LinearLayout) findViewById(R.id.gamenewsdetail_toolbar_comment);
		comment.setOnClickListener(this);
		RelativeLayout count = (RelativeLayout) findViewById(R.id.gamenewsdetail_toolbar_count);
		count.setOnClickListener(this);
		gamenewsdetail_digup_count = (TextView)findViewById(R.id.gamenewsdetail_digup_count);
		gamenewsdetail_digdown_count = (TextView)findViewById(R.id.gamenewsdetail_digdown_count);
		gamenewsdetail_digup_img = (ImageView)findViewById(R.id.gamenewsdetail_digup_img);
		gamenewsdetail_digdown_img = (ImageView)findViewById(R.id.gamenewsdetail_digdown_img);
		
		BottomScrollView mScrollView = (BottomScrollView) findViewById(R.id.gamenewsdetail_scrollview);
		// Reaching the bottom loads the next page from last_comment_id, unless a fetch or post is
		// already running.
		mScrollView.setOnScrollToBottomListener(new BottomScrollView.OnScrollToBottomListener() {
			@Override
			public void onScrollBottomListener(boolean isBottom) {
				if (isBottom && !isGettingComment) {
					// 加载更多
					showProgress();
					GetCommentsByActivityID();
				}
			}
		});

		// Comments are not requested here; the first page is fetched only after this call
		// succeeds.
		GetActivityByID();
	}

	/**
	 * Fetches the counters and the pool flag. On success handler's SUCCESS case updates the views
	 * and begins comment paging, while an empty reply, a non-success code or bad JSON only closes
	 * the progress.
	 */
	private void GetActivityByID() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("activity_id", ""+activity_id));
				String res = httpApi.get(HttpApi.getactivitybyid, params);
				if (!StringUtils.isEmpty(res)) {
					// 解析结果
					JSONObject json;
					try {
						json = new JSONObject(res);
						String resCode = json.optString("resCode");// 返回码
						if (resCode.equals(HttpMsg.SUCCESS)) {
							
							likeCount = json.optJSONObject("res").optInt("likeCount");
							unlikeCount = json.optJSONObject("res").optInt("unlikeCount");
							comment_count = json.optJSONObject("res").optInt("comment_count");
							isOpenGoldPool = json.optJSONObject("res").optInt("isOpenGoldPool");
							// The fields are set before the message is sent, so handler reads the
							// new values when it runs.
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				dismissProgress();
			}
		});

		// The Runnable runs on one of the application's pool threads; the Thread object itself is
		// never started.
		MyApplication.getInstance().getPool().execute(td);
		
	}

	/**
	 * Requests up to size comments after last_comment_id, moves the cursor to the last id received
	 * and posts the page to handler. A success reply always also sends CHECKNONE, so the empty
	 * label and count refresh even for an empty page.
	 */
	private void GetCommentsByActivityID() {
		// Set before the fetch starts, so the scroll does not start a second one with the same cursor.
		isGettingComment = true;
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("activity_id", ""+activity_id));
				params.add(new BasicNameValuePair("size", ""+size));
				params.add(new BasicNameValuePair("last_comment_id", ""+last_comment_id));
				String res = httpApi.get(HttpApi.getcommentsbyactivityid, params);
				if (!StringUtils.isEmpty(res)) {
					// 解析结果
					JSONObject json;
					try {
						json = new JSONObject(res);
						String resCode = json.optString("resCode");// 返回码
						if (resCode.equals(HttpMsg.SUCCESS)) {
							
							JSONArray resJson = json.optJSONArray("res");
							// An empty page adds nothing and leaves the cursor where it was.
							if(resJson.length() > 0){
								// The page goes in the shown list on the main thread (264).
								List<CommentItem> page = new ArrayList<CommentItem>();
								for(int i  = 0; i < resJson.length(); i ++){
									JSONObject jsonobj = resJson.optJSONObject(i);
									CommentItem item = new CommentItem();
									item.comment_id = jsonobj.optInt("comment_id");
									item.user_id = jsonobj.optInt("user_id");
									item.likeCount = jsonobj.optInt("likeCount");
									item.content = jsonobj.optString("content");
									item.time = jsonobj.optString("commentTime");
									item.userName = jsonobj.optString("userName");
									item.photo = jsonobj.optString("photo");
									last_comment_id = jsonobj.optInt("comment_id");
									page.add(item);
								}
								handler.obtainMessage(ResponseStatus.GET_COMMENT_LIST_SUCCESS, page).sendToTarget();
							}
							handler.sendEmptyMessage(ResponseStatus.GET_COMMENT_LIST_CHECKNONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// Cleared on every outcome, including failed or empty replies, so a later scroll
				// can try again.
				isGettingComment = false;
				dismissProgress();
			}
		});

		MyApplication.getInstance().getPool().execute(td);
		
	}

	/**
	 * 发布评论
	 */
	private void AddActivityComment(final String content) {
		// Posts the comment with the token. On success the reply's res becomes comment_count and
		// the list, already cleared by onActivityResult, is refilled from the first page; an
		// expired token clears the session and opens login; any other code shows resDesp in a
		// dialog.
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean reloading = false;
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("activity_id", ""+activity_id));
				params.add(new BasicNameValuePair("info", content));
				String res = httpApi.post(HttpApi.addactivitycomment, params);
				if (!StringUtils.isEmpty(res)) {
					// 解析结果
					JSONObject json;
					try {
						json = new JSONObject(res);
						String resCode = json.optString("resCode");// 返回码
						if (resCode.equals(HttpMsg.SUCCESS)) {
							comment_count = json.optInt("res");
							showProgress();
							reloading = true;
							// GetCommentsByActivityID raises isGettingComment itself and clears it
							// when done; reloading keeps this thread from clearing the flag that
							// fetch has just set.
							GetCommentsByActivityID();
						} else if(resCode.equals(HttpMsg.TOKENOVERDUE)){
							// The session is cleared before login opens, so the rest of the app
							// sees the user as logged out.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(ActivityDetailActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else{
							Message msg=new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				// A post that failed starts no comment fetch, so the scroll may load comments again.
				if (!reloading)
					isGettingComment = false;
				dismissProgress();
			}
		});

		MyApplication.getInstance().getPool().execute(td);
		
	}

	/**
	 * Here islike is 1 for like and 0 for unlike. On success the server's new counts are stored
	 * and LIKE_NEWS_OK carries islike in arg1, so handler can highlight the right button and save
	 * the vote.
	 */
	private void LikeActivityByID(final int islike) {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("activity_id", ""+activity_id));
				params.add(new BasicNameValuePair("islike", ""+islike));
				String res = httpApi.post(HttpApi.likeactivitybyid, params);
				if (!StringUtils.isEmpty(res)) {
					// 解析结果
					JSONObject json;
					try {
						json = new JSONObject(res);
						String resCode = json.optString("resCode");// 返回码
						if (resCode.equals(HttpMsg.SUCCESS)) {
							likeCount = json.optJSONObject("res").optInt("likeCount");
							unlikeCount = json.optJSONObject("res").optInt("unlikeCount");
							
							Message msg=new Message();
							msg.what = ResponseStatus.LIKE_NEWS_OK;
							msg.arg1 = islike;
							handler.sendMessage(msg);
						} else{
							Message msg=new Message();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Only a comment returned from AddCommentActivity is handled. The list is emptied and the
		// cursor reset before posting, and isGettingComment is raised so scrolling fetches no
		// pages during the post.
		if (requestCode == RequestCode.ACTIVITY_COMMENT && resultCode == Activity.RESULT_OK) {
			// 重新加载
			isGettingComment = true;
			last_comment_id = -1;
			commentList.clear();
			comment_adapter = new CommentAdapter();
			comment_listView.setAdapter(comment_adapter);
			
			// The text comes from the "content" extra of AddCommentActivity's result intent.
			String content = result.getStringExtra("content");
			AddActivityComment(content);
			
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent it = null;
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.gamenewsdetail_toolbar_comment:
			// Without a token the user goes to login instead of the comment editor.
			if(StringUtils.isEmpty(MyApplication.token)){
				Intent mainIntent = new Intent(ActivityDetailActivity.this,
						LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			}
			else{
				it = new Intent(this, AddCommentActivity.class);
				startActivityForResult(it, RequestCode.ACTIVITY_COMMENT);
			}
			break;
		case R.id.gamenews_bbjc_ll:
			// The flag comes from the last GetActivityByID reply, so the pool page opens only once
			// the server has reported it open.
			if(isOpenGoldPool > 0){
				it = new Intent(this, ActivityGoldPoolActivity.class);
				it.putExtra("activity_id", activity_id);
				startActivity(it);
			}
			else{
				showDialog("豆池暂未开放，敬请期待");
			}
			break;
		case R.id.gamenewsdetail_digup_rl:
			// Both buttons send a vote only when checkHasLike finds no stored vote (-1). A stored
			// 0 or 1 shows the matching dialog, so a saved vote blocks any further vote on this
			// activity.
			if(checkHasLike() == 0){
				showDialog("您已踩过！");
			}
			else if(checkHasLike() == 1){
				showDialog("您已赞过！");
			}
			else{
				LikeActivityByID(1);
			}
			break;
		case R.id.gamenewsdetail_digdown_rl:
			if(checkHasLike() == 0){
				showDialog("您已踩过！");
			}
			else if(checkHasLike() == 1){
				showDialog("您已赞过！");
			}
			else{
				LikeActivityByID(0);
			}
			break;
		}
	}
	
	/**
	 * 刷新点赞踩情况图示
	 */
	private void refreshIsLike() {
		// The up icon is highlighted when the stored islike is above 0, and the down icon
		// otherwise. With several rows the last one read wins, and with none both icons show
		// unpressed.
		int islike = -1;
		List<ActivityLike> datas = kjdb
				.findAllByWhere(ActivityLike.class,
						"activityid=" + activity_id);
		if (datas.size() > 0) {
			for (ActivityLike u : datas) {
				islike = u.getIslike();
				if(islike > 0){
					gamenewsdetail_digup_img.setImageResource(R.drawable.digup_video_pressed);
					gamenewsdetail_digdown_img.setImageResource(R.drawable.digdown_video_normal);
				}
				else{
					gamenewsdetail_digup_img.setImageResource(R.drawable.digup_video_normal);
					gamenewsdetail_digdown_img.setImageResource(R.drawable.digdown_video_pressed);
				}
			}
		}
		else{
			gamenewsdetail_digup_img.setImageResource(R.drawable.digup_video_normal);
			gamenewsdetail_digdown_img.setImageResource(R.drawable.digdown_video_normal);
		}
	}
	
	/**
	 * 检验是否赞踩过 0-踩过；1-赞过
	 */
	private int checkHasLike() {
		// Returns -1 when no row exists for this activity_id, otherwise the islike of the last row
		// found.
		int islike = -1;
		List<ActivityLike> datas = kjdb
				.findAllByWhere(ActivityLike.class,
						"activityid=" + activity_id);
		if (datas.size() > 0) {
			for (ActivityLike u : datas) {
				islike = u.getIslike();
			}
		}
		return islike;
	}

	/**
	 * Built on the main thread, so every case runs there and can touch views and commentList
	 * without extra locking.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				gamenewsdetail_count_tv.setText(""+comment_count);
				gamenewsdetail_digup_count.setText(""+likeCount);
				gamenewsdetail_digdown_count.setText(""+unlikeCount);
				if(isOpenGoldPool > 0){
					match_bbjc_img.setBackgroundResource(R.drawable.bbjc);
					match_bbjc_text.setText("豆池已开放");
				}
				else{
					match_bbjc_img.setBackgroundResource(R.drawable.bbjc2);
					match_bbjc_text.setText("豆池暂未开放");
				}
				refreshIsLike();
				// Resets paging so the comment list is rebuilt from the first page each time the
				// activity details arrive.
				last_comment_id = -1;
				commentList.clear();
				
				GetCommentsByActivityID();
				break;
			case ResponseStatus.ERROR:
				// ERROR carries the server's resDesp text in obj.
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			case ResponseStatus.GET_COMMENT_LIST_SUCCESS:// 更新评论
				// Pages are appended in arrival order; the adapter is told of the change only when
				// the list has items.
				commentList.addAll((List<CommentItem>) msg.obj);
				if(commentList.size() > 0){
					comment_adapter.notifyDataSetChanged();
					comment_none.setVisibility(View.GONE);
				}
				else{
					comment_none.setVisibility(View.VISIBLE);
				}
				break;
			case ResponseStatus.GET_COMMENT_LIST_CHECKNONE:// 更新评论
				if(commentList.size() > 0){
					comment_none.setVisibility(View.GONE);
				}
				else{
					comment_none.setVisibility(View.VISIBLE);
				}
				// The count shown comes from comment_count, which AddActivityComment may have just
				// updated.
				gamenewsdetail_count_tv.setText(""+comment_count);
				break;
			case ResponseStatus.LIKE_NEWS_OK:
				gamenewsdetail_digup_count.setText(""+likeCount);
				gamenewsdetail_digdown_count.setText(""+unlikeCount);
				int islike = msg.arg1;
				if(islike > 0){
					gamenewsdetail_digup_img.setImageResource(R.drawable.digup_video_pressed);
					gamenewsdetail_digdown_img.setImageResource(R.drawable.digdown_video_normal);
				}
				else{
					gamenewsdetail_digup_img.setImageResource(R.drawable.digup_video_normal);
					gamenewsdetail_digdown_img.setImageResource(R.drawable.digdown_video_pressed);
				}
				
				//保存到本地数据库
				List<ActivityLike> datas = kjdb
						.findAllByWhere(ActivityLike.class,
								"activityid=" + activity_id);
				// A vote is saved only if none exists yet for this activity, so the first stored
				// vote is kept.
				if(datas.size() <= 0){
					ActivityLike activityLike = new ActivityLike();
					activityLike.setIslike(islike);
					activityLike.setActivityid(activity_id);
					kjdb.save(activityLike);
				}
				
				break;
			}
		}
	};

	/**
	 * Reads commentList directly, so its row count follows whatever handler last put in the list;
	 * rows are reused through a CommentViewHolder kept in each view's tag.
	 */
	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentList == null ? 0 : commentList.size();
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
			CommentItem item = commentList.get(position);
			CommentViewHolder holder = null;
			if (convertView == null) {
				holder = new CommentViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_holder, null);
				holder.name = (TextView) convertView.findViewById(R.id.comment_user_name);
				holder.content = (TextView) convertView.findViewById(R.id.comment_text);
				holder.time = (TextView) convertView.findViewById(R.id.comment_time);
				holder.icon = (RoundImageView) convertView.findViewById(R.id.comment_user_head);
				
				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}
			
			// 头像
			if (!MyUtil.isEmpty(item.photo)) {
				ImageLoader.getInstance().displayImage(item.photo, holder.icon,
						options);
			} else {
				// Rows without a photo get the default head image, which also replaces a picture
				// left in a reused row.
				holder.icon.setImageResource(R.drawable.head_pic_def);
			}
			holder.name.setText(item.userName);
			holder.content.setText(item.content);
			// friendly_time turns the raw commentTime string into the text shown.
			holder.time.setText(MyDateUtils.friendly_time(item.time));
			
			return convertView;
		}
	}

	class CommentViewHolder {
		public TextView name;
		public TextView content;
		public TextView time;
		public RoundImageView icon;
	}

}
