/*
 * Shows one news article in a WebView, with its like and dislike counts, its comment count and a
 * paged list of comments, and lets the user vote once or post a comment. Each network call runs on
 * a worker task from the application pool. The task writes its results into fields and posts a
 * message to the handler, which updates the views on the main thread. Loading the news details
 * also resets and reloads the comments, because the SUCCESS message fetches the first page. The
 * local KJDB table of NewsLike rows records the vote for each news id, so the vote buttons know
 * whether a vote already exists.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.bean.NewsLike;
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

public class GameNewsDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private WebView mWebView;
	/**
	 * Page address read from the "url" extra; the session token is added to it as a query
	 * parameter when it is loaded.
	 */
	private String url;
	/**
	 * Defaults to -1 when the starting intent carries no "news_id" extra; every request and every
	 * KJDB query uses it as sent.
	 */
	private int news_id;
	TextView gamenewsdetail_count_tv;
	/**
	 * Comment count, filled in by GetNewsByID and again by a successful AddNewsComment, and shown
	 * by the handler.
	 */
	int news_count;
	// 新闻评论
	private ListViewForScrollView comment_listView;
	/**
	 * Filled only on the main thread by the handler, and cleared before each reload from the first
	 * page.
	 */
	private List<CommentItem> commentList;
	CommentAdapter comment_adapter;
	/**
	 * Page size sent as "size" with every comment request.
	 */
	static int size = 20;
	/**
	 * True while a comment fetch or a comment post is running, so reaching the bottom of the
	 * scroll view starts no second fetch with the same cursor.
	 */
	boolean isGettingComment;
	/**
	 * Paging cursor sent as "last_comment_id"; -1 asks for the first page, and after each page it
	 * holds the comment_id of that page's last item.
	 */
	int last_comment_id = -1;

	TextView comment_none;
	DisplayImageOptions options;

	/**
	 * Written by worker threads from the server response and read by the handler when it shows the
	 * counts.
	 */
	int likeCount, unlikeCount;

	private KJDB kjdb;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_gamenewsdetail);
		// Comment avatars are cached in memory and on disk and decoded as RGB_565, which uses 2
		// bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		// The id is read before initView, because initView starts the first request and that
		// request sends news_id.
		news_id = intent.getIntExtra("news_id", -1);
		isGettingComment = false;
		initView();
	}

	@Override
	public void initData() {
		super.initData();
		// The vote table is read and written through this instance by the handler, onClick,
		// refreshIsLike and checkHasLike.
		kjdb = KJDB.create();
	}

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

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// Destroying the WebView releases its resources, and the null field marks it as gone.
			mWebView.destroy();
			mWebView = null;
		}
	}

	void initView() {

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);

		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		showProgress();
		mWebView = (WebView) findViewById(R.id.gamenewsdetail_webview);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgress();
				super.onPageFinished(view, url);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);

		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setVerticalScrollbarOverlay(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setHorizontalScrollbarOverlay(false);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// With JavaScript and wide view port on, the page loads with the current token appended as
		// "?token=...".
		mWebView.loadUrl(url + "?token=" + MyApplication.token);

		gamenewsdetail_count_tv = (TextView) findViewById(R.id.gamenewsdetail_count_tv);
		comment_listView = (ListViewForScrollView) findViewById(R.id.gamenewsdetail_comment_listview);
		commentList = new ArrayList<CommentItem>();
		comment_adapter = new CommentAdapter();
		comment_listView.setAdapter(comment_adapter);
		comment_none = (TextView) findViewById(R.id.gamenewsdetail_comment_none);
		RelativeLayout digup_rl = (RelativeLayout) findViewById(R.id.gamenewsdetail_digup_rl);
		digup_rl.setOnClickListener(this);
		RelativeLayout digdown_rl = (RelativeLayout) findViewById(R.id.gamenewsdetail_digdown_rl);
		digdown_rl.setOnClickListener(this);
		LinearLayout toolbar_comment_ll = (LinearLayout) findViewById(R.id.gamenewsdetail_toolbar_comment);
		toolbar_comment_ll.setOnClickListener(this);
		RelativeLayout toolbar_count_rl = (RelativeLayout) findViewById(R.id.gamenewsdetail_toolbar_count);
		toolbar_count_rl.setOnClickListener(this);

		gamenewsdetail_digup_count = (TextView) findViewById(R.id.gamenewsdetail_digup_count);
		gamenewsdetail_digdown_count = (TextView) findViewById(R.id.gamenewsdetail_digdown_count);

		gamenewsdetail_digup_img = (ImageView) findViewById(R.id.gamenewsdetail_digup_img);
		gamenewsdetail_digdown_img = (ImageView) findViewById(R.id.gamenewsdetail_digdown_img);

		BottomScrollView mScrollView = (BottomScrollView) findViewById(R.id.gamenewsdetail_scrollview);
		mScrollView
				.setOnScrollToBottomListener(new BottomScrollView.OnScrollToBottomListener() {

					@Override
					public void onScrollBottomListener(boolean isBottom) {
						// The listener fires each time the scroll view reports its bottom; the
						// flag drops repeat reports while a fetch or post is still running.
						if (isBottom && !isGettingComment) {// 是否滚动到底部
							showProgress();
							GetCommentsByNewsID();
						}
					}
				});
		// Starts the chain: news details, then, through the handler's SUCCESS case, the first page
		// of comments.
		GetNewsByID();
	}

	TextView gamenewsdetail_digup_count, gamenewsdetail_digdown_count;
	ImageView gamenewsdetail_digup_img, gamenewsdetail_digdown_img;

	/**
	 * The handler is created with the activity on the main thread, so every case runs there and
	 * may touch views and commentList safely.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				gamenewsdetail_count_tv.setText(news_count + "");
				gamenewsdetail_digup_count.setText(likeCount + "");
				gamenewsdetail_digdown_count.setText(unlikeCount + "");
				// Vote icons come from the local record and not from the server response.
				refreshIsLike();
				// Resetting the cursor and the list before fetching turns this into a full reload,
				// not a further page.
				last_comment_id = -1;
				commentList.clear();
				GetCommentsByNewsID();
				break;

			case ResponseStatus.ERROR:
				// msg.obj holds the server's "resDesp" text.
				showDialog(msg.obj.toString());
				dismissProgress();
				break;

			case ResponseStatus.GET_COMMENT_LIST_SUCCESS: {
				// The worker builds each page in a separate list and only hands it over here, so
				// commentList is changed only on the main thread.
				commentList.addAll((List<CommentItem>) msg.obj);
				if (commentList.size() > 0) {
					DebugUtil.debug("comment size = " + commentList.size());
					comment_adapter.notifyDataSetChanged();
				}
				break;
			}

			// Sent after every successful comment response, even an empty page. It comes after the
			// page message on the same handler, so the list already holds that page when the empty
			// label is chosen.
			case ResponseStatus.GET_COMMENT_LIST_CHECKNONE: {
				if (commentList.size() > 0) {
					comment_none.setVisibility(View.GONE);
				} else {
					comment_none.setVisibility(View.VISIBLE);
				}
				// Refreshes the count, which a successful comment post has just updated.
				gamenewsdetail_count_tv.setText(news_count + "");
				break;
			}

			case ResponseStatus.LIKE_NEWS_OK: {
				gamenewsdetail_digup_count.setText(likeCount + "");
				gamenewsdetail_digdown_count.setText(unlikeCount + "");
				// arg1 carries the vote that was sent: 1 marks the up icon pressed and 0 marks the
				// down icon pressed.
				int islike = msg.arg1;
				if (islike > 0) {
					gamenewsdetail_digup_img
							.setImageResource(R.drawable.digup_video_pressed);
					gamenewsdetail_digdown_img
							.setImageResource(R.drawable.digdown_video_normal);
				} else {
					gamenewsdetail_digup_img
							.setImageResource(R.drawable.digup_video_normal);
					gamenewsdetail_digdown_img
							.setImageResource(R.drawable.digdown_video_pressed);
				}
				List<NewsLike> datas = kjdb.findAllByWhere(NewsLike.class,
						"newsid=" + news_id);
				// A row is saved only when none exists for this news id, so the first recorded
				// vote stays in place.
				if (datas.size() <= 0) {
					NewsLike n = new NewsLike();
					n.setIslike(islike);
					n.setNewsid(news_id);
					kjdb.save(n);
				}
				break;
			}

			default:
				break;
			}
		};
	};

	/**
	 * 新闻详情
	 */
	private void GetNewsByID() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("news_id", "" + news_id));
				String res = httpApi
						.get(HttpApi.getnewsbyid, params);
				// An empty response, a resCode other than success or unparsable JSON sends no
				// message; the progress indicator is still dismissed below.
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						// All three counts come from the "res" object and are missing keys read as
						// 0 by optInt.
						if (json.optString("resCode").equals(HttpMsg.SUCCESS)) {
							likeCount = json.optJSONObject("res").optInt(
									"likeCount");
							unlikeCount = json.optJSONObject("res").optInt(
									"unlikeCount");
							news_count = json.optJSONObject("res").optInt(
									"news_count");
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
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * 新闻评论
	 */
	private void GetCommentsByNewsID() {
		// Set before the fetch starts, so the scroll does not start a second one with the same cursor.
		isGettingComment = true;
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("news_id", "" + news_id));
				// Parameters are read when the task runs, so the request uses the cursor current
				// at that moment.
				params.add(new BasicNameValuePair("size", "" + size));
				params.add(new BasicNameValuePair("last_comment_id", ""
						+ last_comment_id));
				String res = httpApi.get(HttpApi.getcommentsbynewsid, params);
				DebugUtil.debug(res);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						if (json.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONArray resJson = json.optJSONArray("res");
							// An empty page leaves last_comment_id unchanged, so a later scroll to
							// the bottom asks for the same position again.
							if (resJson.length() > 0) {
								// The page goes in the shown list on the main thread (264).
								List<CommentItem> page = new ArrayList<CommentItem>();
								for (int i = 0; i < resJson.length(); i++) {
									JSONObject jsonobj = resJson
											.optJSONObject(i);
									CommentItem item = new CommentItem();
									item.comment_id = jsonobj
											.optInt("comment_id");
									item.user_id = jsonobj.optInt("user_id");
									item.likeCount = jsonobj.optInt("likeCount");
									item.content = jsonobj.optString("content");
									item.time = jsonobj.optString("commentTime");
									item.userName = jsonobj
											.optString("userName");
									item.photo = jsonobj.optString("photo");
									// The cursor is overwritten for every item, so it ends as the
									// id of the page's last item. For a page whose items have ids
									// 100, 99 and 98, the next request sends 98.
									last_comment_id = jsonobj
											.optInt("comment_id");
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
				// Cleared even when the request or parsing failed, so a later scroll can try
				// again.
				isGettingComment = false;
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * 新闻评论
	 */
	private void AddNewsComment(final String content) {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean reloading = false;
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("news_id", "" + news_id));
				params.add(new BasicNameValuePair("info", content));
				String res = httpApi.post(HttpApi.addnewscomment, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// On success "res" holds the new comment count for this news item.
							news_count = json.optInt("res");
							DebugUtil.debug("GetCommentsByNewsID ========");
							reloading = true;
							// Starts the reload from this worker thread. onActivityResult has
							// already reset the cursor and the list, so the fetch returns the
							// first page including the new comment.
							GetCommentsByNewsID();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// An expired token clears the stored session and opens the login
							// screen for a new sign-in.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									GameNewsDetailActivity.this,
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
				// A post that failed starts no comment fetch, so the scroll may load comments again.
				if (!reloading)
					isGettingComment = false;
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * 喜欢
	 */
	private void LikeNewsByID(final int islike) {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("news_id", "" + news_id));
				// islike is 1 for the up vote and 0 for the down vote.
				params.add(new BasicNameValuePair("islike", "" + islike));
				String res = httpApi.post(HttpApi.likenewsbyid, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// The new counts are written before the message is posted, so the
							// handler shows values from this response.
							likeCount = json.optJSONObject("res").optInt(
									"likeCount");
							unlikeCount = json.optJSONObject("res").optInt(
									"unlikeCount");
							Message msg = new Message();
							msg.what = ResponseStatus.LIKE_NEWS_OK;
							msg.arg1 = islike;
							handler.sendMessage(msg);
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Only a result from the comment screen that returned RESULT_OK posts a comment; other
		// results are ignored here.
		if (requestCode == RequestCode.GAMENEWS_COMMENT
				&& resultCode == RESULT_OK) {
			// The flag is set first so that scrolling, while the list is empty and the cursor
			// reset, starts no fetch before the post finishes.
			isGettingComment = true;
			last_comment_id = -1;
			commentList.clear();
			// A new adapter attached to the emptied list makes the list view drop the rows it
			// showed before.
			comment_adapter = new CommentAdapter();
			comment_listView.setAdapter(comment_adapter);
			// The comment text comes back in the "content" extra.
			String content = result.getStringExtra("content");
			AddNewsComment(content);
		}
	}

	@Override
	public void onClick(View v) {
		Intent comment_it;
		switch (v.getId()) {
		case R.id.gamenewsdetail_toolbar_comment:
			// Posting a comment needs a token; without one the login screen opens instead of the
			// comment screen.
			if (StringUtils.isEmpty(MyApplication.token)) {
				Intent mainIntent = new Intent(this, LoginActivity.class);
				startActivityForResult(mainIntent, RequestCode.LOGIN);
			} else {
				comment_it = new Intent(this, AddCommentActivity.class);
				startActivityForResult(comment_it,
						RequestCode.GAMENEWS_COMMENT);
			}
			break;
		case R.id.gamenewsdetail_digup_rl:
			// checkHasLike gives 0 for a stored down vote, 1 for a stored up vote and -1 when none
			// is stored; only -1 sends the vote. Each call runs its own database query.
			if (checkHasLike() == 0) {
				showDialog("您已踩过！");
			} else if (checkHasLike() == 1) {
				showDialog("您已赞过！");
			} else {
				LikeNewsByID(1);
			}
			break;
		case R.id.gamenewsdetail_digdown_rl:
			if (checkHasLike() == 0) {
				showDialog("您已踩过！");
			} else if (checkHasLike() == 1) {
				showDialog("您已赞过！");
			} else {
				LikeNewsByID(0);
			}
			break;
		case R.id.btn_left:
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * With several rows for the same news id, the last one in the loop sets the icons. With no
	 * row, both icons show as not pressed.
	 */
	private void refreshIsLike() {
		List<NewsLike> datas = kjdb.findAllByWhere(NewsLike.class,
				"newsid=" + news_id);
		if (datas.size() > 0) {
			for (NewsLike u : datas) {
				int islike = u.getIslike();
				if (islike > 0) {
					gamenewsdetail_digup_img
							.setImageResource(R.drawable.digup_video_pressed);
					gamenewsdetail_digdown_img
							.setImageResource(R.drawable.digdown_video_normal);
				} else {
					gamenewsdetail_digup_img
							.setImageResource(R.drawable.digup_video_normal);
					gamenewsdetail_digdown_img
							.setImageResource(R.drawable.digdown_video_pressed);
				}
			}
		}else{
			gamenewsdetail_digup_img
			.setImageResource(R.drawable.digup_video_normal);
	gamenewsdetail_digdown_img
			.setImageResource(R.drawable.digdown_video_normal);
		}
	}

	/**
	 * Returns the islike value of the last stored row for this news id, or -1 when none exists.
	 * onClick uses the value to refuse a second vote.
	 */
	private int checkHasLike() {
		int res = -1;
		// 如果已经点过喜欢，不能重复点
		List<NewsLike> datas = kjdb.findAllByWhere(NewsLike.class,
				"newsid=" + news_id);
		if (datas.size() > 0) {
			for (NewsLike u : datas) {
				res = u.getIslike();
			}
		}
		return res;
	}

	/**
	 * 加载HTML时调用
	 * 
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports 0 while commentList is still null.
			return commentList == null ? 0 : commentList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built in getView straight from commentList, so no item object is returned
			// here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			CommentViewHolder holder;
			final CommentItem item = commentList.get(position);
			if (convertView == null) {
				holder = new CommentViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.comment_holder, null);
				holder.name = (TextView) view.findViewById(R.id.comment_user_name);
				holder.content = (TextView) view.findViewById(R.id.comment_text);
				holder.time = (TextView) view.findViewById(R.id.comment_time);
				holder.icon = (RoundImageView) view
						.findViewById(R.id.comment_user_head);
				view.setTag(holder);
			} else {
				holder = (CommentViewHolder) view.getTag();
			}
			// Avatars with a photo address load through ImageLoader; without one the default head
			// image is shown, so a reused row never keeps the previous user's picture.
			if (!MyUtil.isEmpty(item.photo))
				ImageLoader.getInstance().displayImage(item.photo, holder.icon,
						options);
			else
				holder.icon.setImageResource(R.drawable.head_pic_def);
			holder.name.setText(item.userName);
			holder.content.setText(item.content);
			// The raw "commentTime" string is turned into relative text by
			// MyDateUtils.friendly_time before it is shown.
			holder.time.setText(MyDateUtils.friendly_time(item.time));
			return view;
		}
	}

	/**
	 * Holds the views of one inflated comment row so that reused rows skip findViewById.
	 */
	class CommentViewHolder {
		public TextView name, content, time;
		public RoundImageView icon;
	}

}
