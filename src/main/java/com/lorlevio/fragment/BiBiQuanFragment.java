/*
 * Shows a paged feed of comments in a pull-to-refresh list and lets a logged-in user post a new
 * one. Network calls run on the application's pool and report back through the handler. Only the
 * handler touches the views or swaps and extends commentList. last_comment_id is the paging
 * cursor: -1 asks for the first page, and each loaded page leaves it at the id of its last row, so
 * the next pull-up continues from there. A successful post clears the input and reloads from the
 * first page, and the views themselves are built only once the ONCREATE message reaches the
 * handler after onCreateView returns.
 */
package com.lorlevio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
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

public class BiBiQuanFragment extends BaseFragment implements
		View.OnClickListener {
	PullToRefreshListView listview;
	/**
	 * Rows asked for per request; a later reply with fewer rows than this ends paging.
	 */
	int size = 20;
	/**
	 * Paging cursor, written by the worker thread after each page and reset to -1 by a new view, a
	 * pull-down or a successful post; any negative value makes the next load a first page.
	 */
	int last_comment_id = -1;
	CommentAdapter commentAdapter;
	/**
	 * Replaced whole by a first page and extended by later pages, both only inside the handler.
	 */
	List<LOLZoneCommentItem> commentList;
	String commentNext;
	String commentPrevious;
	EditText comment_et;
	/**
	 * Built in initView with memory and disk caching and RGB_565 bitmaps; the adapter passes it to
	 * every avatar load.
	 */
	DisplayImageOptions options;
	/**
	 * Written by the worker after each page and read by the pull-up listener; false makes a
	 * pull-up only end the refresh, with no request.
	 */
	boolean hasMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields when the activity is recreated; onCreateView still
		// runs again, resetting the cursor and rebuilding the views.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BiBiQuanFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BiBiQuanFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_bibiquan, null);
			last_comment_id = -1;
			// getView() stays null until this method returns, so initView is deferred through the
			// handler instead of being called here.
			handler.sendEmptyMessage(ResponseStatus.ONCREATE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Each call makes a new empty commentList, so a rebuilt view shows no old rows until the
	 * first-page reply lands.
	 */
	void initView(View rootView) {
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		TextView title_center = (TextView) rootView.findViewById(R.id.tv_title);
		title_center.setText("BiBi圈 ");
		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		// Its interaction page, another page of the main shell, is reached from here.
		TextView rightTextView = (TextView) rootView.findViewById(R.id.btn_right);
		rightTextView.setText("互动");
		rightTextView.setVisibility(View.VISIBLE);
		rightTextView.setOnClickListener(this);
		comment_et = (EditText) rootView.findViewById(R.id.bibiquan_comment_et);
		RelativeLayout comment_btn = (RelativeLayout) rootView
				.findViewById(R.id.bibiquan_comment_btn);
		comment_btn.setOnClickListener(this);
		commentList = new ArrayList<LOLZoneCommentItem>();
		listview = (PullToRefreshListView) rootView.findViewById(R.id.comment_listview);
		// BOTH enables pull-down, which reloads from the start, and pull-up, which asks for the
		// next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		// Pauses avatar loading while the list is being scrolled or flung.
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor turns the next load into a first page, whose reply replaces
				// the list.
				last_comment_id = -1;
				hasMore = true;
				GetComment();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more rows there is nothing to request, but the pull must still be
				// completed or its indicator stays shown.
				if (hasMore) {
					GetComment();
				} else {
					listview.onRefreshComplete();
				}
			}
		});
		GetComment();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bibiquan_comment_btn:
			// Posting needs a logged-in user; the login screen is started on the activity, so its
			// result goes to the activity, not this fragment.
			if (MyApplication.mUserInfo == null) {
				Intent mainIntent = new Intent(getActivity(), LoginActivity.class);
				getActivity().startActivityForResult(mainIntent, RequestCode.LOGIN);
				return;
			}
			// Only this check trims the text; Comment sends it as typed.
			if (MyUtil.isEmpty(comment_et.getText().toString().trim())) {
				new AlertDialog.Builder(getActivity()).setTitle("提示")
						.setMessage("请输入BB内容！").setPositiveButton("确定", null).show();
				return;
			}
			Comment();
			break;
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		case R.id.btn_right:
			((MainActivity) getActivity()).showBiBiInteract();
			break;
		}
	}

	/**
	 * Fetches one page after last_comment_id on a pool thread. A first page (cursor < 0) goes with
	 * 207, which replaces commentList; a later page goes with 208, which appends it; an empty array
	 * or an empty reply sends 209; a non-10000 resCode sends 104 with resDesp.
	 */
	private void GetComment() {
		showProgress();
		// The Thread is only handed to the pool as a Runnable; the pool calls its run method and
		// the thread itself is never started.
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("size", size + ""));
				// Sends -1 on a first request, otherwise the id of the last row already loaded.
				params.add(new BasicNameValuePair("comment_id", last_comment_id
						+ ""));
				String res = httpApi.get(HttpApi.getcomment, params);
				boolean empty = MyUtil.isEmpty(res);
				try {
					if (!empty) {
						JSONObject resJson = new JSONObject(res);
						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							if (json.length() > 0) {
								// The rows reach commentList on the main thread (207, 208), where the
								// adapter reads it.
								List<LOLZoneCommentItem> page = new ArrayList<LOLZoneCommentItem>();
								if (last_comment_id < 0) {
									// A full first page is taken to mean more rows may follow.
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
										item.time = commentJson.optString("time");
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
										// Each row overwrites the cursor, so after the loop it
										// holds the last row's comment_id, where the next page
										// starts.
										last_comment_id = commentJson
												.optInt("comment_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_ZONE_COMMENT_SUCCESS, page).sendToTarget();
								} else {
									// A later page can only clear hasMore; with size 20, a reply
									// of 7 rows ends paging, while 20 rows leave it set.
									if (json.length() < size) {
										hasMore = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject commentJson = json
												.optJSONObject(i);
										LOLZoneCommentItem item = new LOLZoneCommentItem();
										item.comment = commentJson
												.optString("comment");
										item.time = commentJson.optString("time");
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
								// An empty page ends paging, so a further pull-up makes no
								// request.
								hasMore = false;
								handler.sendEmptyMessage(ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS);
							}
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} else {
						// An empty reply only ends the pull and the progress, shows no error and
						// leaves hasMore as it was.
						handler.sendEmptyMessage(ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtil.debug(e.toString());
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	private void Comment() {
		showProgress();
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Every post is sent with a fixed lolzone_id of -1; the adapter labels rows
				// without a positive lolzone_id as from this feed.
				params.add(new BasicNameValuePair("lolzone_id", "-1"));
				params.add(new BasicNameValuePair("token", MyApplication.token
						+ ""));
				// The text is read from the field on the worker thread, when the request is built.
				params.add(new BasicNameValuePair("comment", comment_et.getText()
						.toString()));

				String res = httpApi.post(HttpApi.comment, params);
				DebugUtil.debug(res);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(ResponseStatus.COMMENT_SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// No handler message follows an expired token, so the progress is
							// dismissed here directly before the stored login is cleared.
							dismissProgress();
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							// The page may have been left while the post ran.
							Activity activity = getActivity();
							if (activity != null) {
								Intent mainIntent = new Intent(activity,
										LoginActivity.class);
								activity.startActivityForResult(mainIntent,
										RequestCode.LOGIN);
							}
						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// A reply that is not valid JSON is reported with the same network-failure
						// text as an empty one.
						handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					}
				} else {
					handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Every branch except COMMENT_SUCCESS and ONCREATE ends the progress; a successful post hands
	 * over to a first-page load, whose reply ends it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.COMMENT_SUCCESS:
				// Clearing the input and the cursor makes the reload a first page, which replaces
				// all pages shown so far.
				comment_et.setText("");
				last_comment_id = -1;
				hasMore = true;
				GetComment();
				break;
			case ResponseStatus.ONCREATE:
				// Runs after onCreateView has returned, so getView() gives the inflated layout.
				initView(getView());
				break;
			case ResponseStatus.ERROR:
				// The page may have been left while the call ran.
				if (getActivity() != null)
					showDialog(msg.obj.toString());
				// A refused or failed load or post ends the pull and the progress too.
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_ZONE_COMMENT_SUCCESS:
				// A first page replaces the whole list, so a new adapter is attached instead of
				// being notified.
				commentList = (List<LOLZoneCommentItem>) msg.obj;
				commentAdapter = new CommentAdapter();
				listview.setAdapter(commentAdapter);
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_ZONE_MORE_COMMENT_SUCCESS:
				// Appends to the same list the current adapter reads, so notifying it is enough.
				commentList.addAll((List<LOLZoneCommentItem>) msg.obj);
				commentAdapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_ZONE_NO_COMMENT_SUCCESS:
				listview.onRefreshComplete();
				dismissProgress();
				break;
			}
		}
	};

	/**
	 * Reads commentList on every call, so it sees rows appended before notifyDataSetChanged.
	 */
	class CommentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Stays at zero before initView has created the list.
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
			View view = convertView;
			LOLZoneCommentItem item = commentList.get(position);
			CommentViewHolder holder;
			// A recycled row keeps its holder in the tag, so the view lookups run only for newly
			// inflated rows.
			if (convertView == null) {
				holder = new CommentViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.lol_comment_holder, null);
				holder.head = (RoundImageView) view
						.findViewById(R.id.comment_user_head);
				holder.comment_user_name = (TextView) view
						.findViewById(R.id.comment_user_name);
				holder.comment_time = (TextView) view
						.findViewById(R.id.comment_time);
				holder.comment_text = (TextView) view
						.findViewById(R.id.comment_text);
				holder.comment_zone = (TextView) view
						.findViewById(R.id.comment_zone);
				view.setTag(holder);
			} else {
				holder = (CommentViewHolder) view.getTag();
			}
			// Each bound field is set in both branches, so a recycled row keeps nothing from its
			// previous item.
			if (!MyUtil.isEmpty(item.photo)) {
				ImageLoader.getInstance().displayImage(item.photo, holder.head,
						options);
			} else {
				holder.head.setImageResource(R.drawable.head_pic_def);
			}
			// Falls back to userName when no nickname is set.
			if (!MyUtil.isEmpty(item.nickName)) {
				holder.comment_user_name.setText(item.nickName);
			} else {
				holder.comment_user_name.setText(item.userName);
			}
			holder.comment_text.setText(item.comment);
			holder.comment_time.setText(MyDateUtils.friendly_time(item.time));
			// A zone name is shown only with a positive lolzone_id; lolzone_id 0 with zoneName set
			// still gets the fixed label, as do posts sent from this page with -1.
			if (item.lolzone_id > 0 && !MyUtil.isEmpty(item.zoneName)) {
				holder.comment_zone.setText("From:" + item.zoneName);
			} else {
				holder.comment_zone.setText("From:BiBi圈");
			}
			return view;

		}

	}

	class CommentViewHolder {
		public TextView comment_user_name, comment_time, comment_text,comment_zone;
		public RoundImageView head;
	}
}
