/*
 * Shows the comment board of one zone: the zone id and title come from the launching intent,
 * comments load page by page on the application pool, and a signed-in user can post a new one.
 * Page results return through the shared handler, which is the only code that changes the list
 * contents and the adapter. Paging state lives in last_comment_id and hasMore. A cursor of -1
 * marks a fresh load, and each loaded page moves the cursor to the id of its last comment. A
 * successful post resets that state and reloads from the top.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLZoneCommentItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyDateUtils;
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

public class BiBiZoneActivity extends BaseActivity implements View.OnClickListener { 
	EditText comment_et;

	PullToRefreshListView listview;
	/**
	 * Created anew on each first-page result and bound to the list; later pages only notify it.
	 */
	CommentAdapter commentAdapter;

	/**
	 * Backs the adapter; its contents change only inside the handler, on the main thread.
	 */
	List<LOLZoneCommentItem> commentList;
	/**
	 * Cleared when a page has fewer than size items or is empty, so pull-up then ends the refresh
	 * instead of sending a request. For example, with size 20 a page of 13 clears it.
	 */
	boolean hasMore;
	String commentPrevious, commentNext;
	/**
	 * Sent as the page size and used as the threshold for hasMore.
	 */
	int size = 20;
	/**
	 * Paging cursor sent as comment_id: -1 for a fresh load, otherwise the comment_id of the last
	 * item in the latest page.
	 */
	int last_comment_id = -1;

	/**
	 * Defaults to -1 when the extra is missing; it is sent with every load and every post.
	 */
	int lolzone_id;
	String lolzone_name;
	
	/**
	 * Shared by every row's avatar load: memory and disk caching, with RGB_565 using 2 bytes per
	 * pixel instead of 4.
	 */
	DisplayImageOptions options;

	@Override
	public void setRootView() {
		setContentView(R.layout.fragment_bibiquan);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// The extras must be read before initView, because initView puts lolzone_name in the title
		// bar.
		Intent intent = getIntent();
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		lolzone_name = intent.getStringExtra("lolzone_name");

		initView();
		
		// With the cursor at -1, the first response is handled as a first page, which replaces the
		// list.
		last_comment_id = -1;
		GetComment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start for the analytics agent, kept paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(lolzone_name);

		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		btn_left.setBackgroundResource(R.drawable.back_btn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);

		comment_et = (EditText) findViewById(R.id.bibiquan_comment_et);
		RelativeLayout comment_btn = (RelativeLayout) findViewById(R.id.bibiquan_comment_btn);
		comment_btn.setOnClickListener(this);

		commentList = new ArrayList<LOLZoneCommentItem>();
		listview = (PullToRefreshListView) findViewById(R.id.comment_listview);
		// BOTH allows pull-down to reload and pull-up to fetch the next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		// Image loading pauses during both scroll and fling.
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor makes the reply count as a first page, so it replaces the
				// list instead of appending.
				last_comment_id = -1;
				hasMore = true;
				GetComment();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more pages, the refresh indicator still has to be closed here, or it
				// keeps spinning.
				if (hasMore) {
					GetComment();
				} else {
					listview.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Runs on the pool thread and reports through handler. It sends 207 after a first page, 208
	 * after a later page, each with its items, and 209 when the page is empty or the call failed.
	 */
	private void GetComment() {
		// Every outcome of the load ends in a message whose handler case dismisses this progress.
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("size", "" + size));
				params.add(new BasicNameValuePair("lolzone_id", ""+lolzone_id));
				params.add(new BasicNameValuePair("comment_id", ""+last_comment_id));
				String res = httpApi.get(HttpApi.getcommentbyzoneid,
						params);

				DebugUtil.debug(res);
				// An empty reply is handled like an empty page: the refresh ends and the list is
				// untouched.
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						// A non-success code sends the empty-page message but leaves hasMore as it
						// was.
						if (resCode.equals(HttpMsg.SUCCESS)) {

							JSONArray json = resJson.optJSONArray("res");
							if (json.length() > 0) {
								// The page reaches the shown list on the main thread. A cursor of
								// -1 means a fresh load, so 207 drops the old items before the
								// page is added.
								List<LOLZoneCommentItem> page = new ArrayList<LOLZoneCommentItem>();
								if (last_comment_id < 0) {
									// A full page (20 items with size 20) may have a successor, so
									// hasMore stays true; 19 or fewer ends paging.
									if (json.length() >= size) {
										hasMore = true;
									} else {
										hasMore = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject commentJson = json
												.optJSONObject(i);
										LOLZoneCommentItem item = new LOLZoneCommentItem();
										item.comment = commentJson
												.optString("comment");
										item.time = commentJson
												.optString("time");
										item.nickName = commentJson
												.optString("nickName");
										item.userName = commentJson
												.optString("userName");
										item.zoneName = commentJson
												.optString("zoneName");
										item.photo = commentJson
												.optString("photo");
										item.user_id = commentJson
												.optInt("user_id");
										item.lolzone_id = commentJson
												.optInt("lolzone_id");
										item.comment_id = commentJson
												.optInt("comment_id");
										
										// The cursor moves on with each item, so after the loop it
										// holds the last item's comment_id. For example, if that
										// item has id 76, the next request sends 76. A missing id
										// reads as 0.
										last_comment_id = commentJson
												.optInt("comment_id");

										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_ZONE_COMMENT_SUCCESS, page).sendToTarget();
								} else {
									// A later page can only clear hasMore; pull-down and a
									// successful post set it back to true.
									if (json.length() < size) {
										hasMore = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject commentJson = json
												.optJSONObject(i);
										LOLZoneCommentItem item = new LOLZoneCommentItem();
										item.comment = commentJson
												.optString("comment");
										item.time = commentJson
												.optString("time");
										item.nickName = commentJson
												.optString("nickName");
										item.userName = commentJson
												.optString("userName");
										item.zoneName = commentJson
												.optString("zoneName");
										item.photo = commentJson
												.optString("photo");
										item.user_id = commentJson
												.optInt("user_id");
										item.lolzone_id = commentJson
												.optInt("lolzone_id");
										item.comment_id = commentJson
												.optInt("comment_id");
										
										last_comment_id = commentJson
												.optInt("comment_id");

										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_ZONE_MORE_COMMENT_SUCCESS, page).sendToTarget();
								}
							} else {
								// An empty success page ends paging and keeps the list as it was.
								hasMore = false;
								handler.sendEmptyMessage(ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS);
							}
						} else {
							handler.sendEmptyMessage(ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// The empty-page message goes first so the refresh and progress close,
						// then the error dialog follows.
						handler.sendEmptyMessage(ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS);
						handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					}
				} else {
					handler.sendEmptyMessage(ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS);
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Posts the text to this zone with the stored token. 10000 sends 109, and 10003 drops the
	 * session and opens the login screen. Any other reply only ends the progress.
	 */
	private void Comment() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("lolzone_id", ""+lolzone_id));
				// String concatenation turns a null token into the text "null".
				params.add(new BasicNameValuePair("token", ""+MyApplication.token));
				params.add(new BasicNameValuePair("comment", comment_et
						.getText().toString()));
				String res = httpApi.post(HttpApi.comment, params);

				DebugUtil.debug(res);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// The handler clears the input and reloads from the top so the new
							// post appears.
							handler.sendEmptyMessage(ResponseStatus.COMMENT_SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// token失效
							dismissProgress();
							// Clearing the user info also makes onClick send the user to login on
							// the next tap.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(mContext,
									LoginActivity.class);
							startActivityForResult(mainIntent,RequestCode.LOGIN);
						} else {
							dismissProgress();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						dismissProgress();
					}
				} else {
					dismissProgress();
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Created during activity construction on the main thread, so its cases run on that looper and
	 * may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			case ResponseStatus.GET_ZONE_COMMENT_SUCCESS:
				// 第一次获取评论数据
				commentList.clear();
				commentList.addAll((List<LOLZoneCommentItem>) msg.obj);
				commentAdapter = new CommentAdapter();
				listview.setAdapter(commentAdapter);

				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_ZONE_MORE_COMMENT_SUCCESS:
				commentList.addAll((List<LOLZoneCommentItem>) msg.obj);
				commentAdapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS:
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.ERROR:
				// By this point the preceding empty-page message has already closed the refresh
				// and progress.
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.COMMENT_SUCCESS:
				//评论成功
				comment_et.setText("");
				// Same reset as pull-down, so the reload replaces the list.
				last_comment_id = -1;
				hasMore = true;
				GetComment();
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bibiquan_comment_btn:
			// With no user info the user is treated as signed out, and login opens instead of a
			// post.
			if(MyApplication.mUserInfo == null){
				Intent mainIntent = new Intent(mContext, LoginActivity.class);
				startActivityForResult(mainIntent,RequestCode.LOGIN);
			}else{
				// Whitespace-only text counts as empty and only brings up a prompt.
				if(MyUtil.isEmpty(comment_et.getText().toString().trim())){
					new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("请输入BB内容！")
					.setPositiveButton("确定",null)
					.show();
				}else{
					Comment();
				}
			}
			
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}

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
			CommentViewHolder holder = null;
			LOLZoneCommentItem item = commentList.get(position);

			// Rows are recycled: a view is inflated only when none is passed in, and its child
			// views are looked up once and kept in the tag.
			if (convertView == null) {
				holder = new CommentViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.lol_comment_holder, null);
				holder.head = (RoundImageView) convertView
						.findViewById(R.id.comment_user_head);
				holder.comment_user_name = (TextView) convertView
						.findViewById(R.id.comment_user_name);
				holder.comment_time = (TextView) convertView
						.findViewById(R.id.comment_time);
				holder.comment_text = (TextView) convertView
						.findViewById(R.id.comment_text);
				holder.comment_zone = (TextView) convertView
						.findViewById(R.id.comment_zone);

				convertView.setTag(holder);
			} else {
				holder = (CommentViewHolder) convertView.getTag();
			}
			
			// The default head is set explicitly so that a recycled row does not keep another
			// user's avatar.
			if(!MyUtil.isEmpty(item.photo)){
				ImageLoader
				.getInstance()
				.displayImage(
						item.photo,
						holder.head, options);
			}else{
				holder.head
				.setImageResource(R.drawable.head_pic_def);
			}

			// The nickname is shown when present, otherwise the user name.
			if(!MyUtil.isEmpty(item.nickName)){
				holder.comment_user_name.setText(item.nickName);
			}else{
				holder.comment_user_name.setText(item.userName);
			}
			holder.comment_text.setText(item.comment);
			holder.comment_time.setText(MyDateUtils.friendly_time(item.time));
			// Hidden because every row here comes from the one zone named in the title bar.
			holder.comment_zone.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Keeps a row's child views so recycled rows skip findViewById.
	 */
	class CommentViewHolder {
		public RoundImageView head;
		public TextView comment_user_name;
		public TextView comment_time;
		public TextView comment_text;
		public TextView comment_zone;
	}

}
