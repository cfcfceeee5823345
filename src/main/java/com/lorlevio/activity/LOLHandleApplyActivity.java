/*
 * Lists the pending join applications for one team and lets the user accept them. The list is
 * paged with a cursor. last_apply_id starts at -1, and after each page it holds the apply_id of
 * the page's last item, which is sent to get the next page of up to size items. Pull-down resets
 * the cursor and replaces the list. Pull-up loads the next page while hasMore is true. A
 * successful accept sets hasChange and reloads from the first page. Leaving by the back button or
 * the back key then returns RESULT_OK. A TOKENOVERDUE reply clears the stored login and opens
 * LoginActivity.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLApplyItem;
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
import org.kymjs.kjframe.utils.StringUtils;

public class LOLHandleApplyActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Read from the intent, with -1 if missing. It is sent with every list and accept request.
	 */
	int team_id;
	String team_name;

	DisplayImageOptions options;
	PullToRefreshListView listview;
	ApplyAdapter applyAdapter;
	List<LOLApplyItem> applyList;
	/**
	 * Set by the worker from page sizes and checked by pull-up before another page is requested.
	 */
	boolean hasMore;
	/**
	 * Page size sent to the server and compared with each reply's length to decide hasMore.
	 */
	int size = 20;
	/**
	 * A value below zero means the next request is for the first page. Example: a first page of 20
	 * items whose last apply_id is 57 leaves 57 here, and the next pull-up sends last_apply_id=57.
	 */
	int last_apply_id = -1;
	/**
	 * Becomes true only after a successful accept, and decides whether RESULT_OK is set on
	 * leaving.
	 */
	boolean hasChange;// 是否有更新

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolhandleapply);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		Intent intent = getIntent();
		team_id = intent.getIntExtra("team_id", -1);
		team_name = intent.getStringExtra("team_name");
		initView();

		// Both are reset before the first load, so that reply is treated as a first page and
		// replaces the list.
		hasChange = false;
		last_apply_id = -1;
		GetApplyList();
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
		// 顶部
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(team_name);

		TextView leftButton = (TextView) findViewById(R.id.btn_left);
		leftButton.setBackgroundResource(R.drawable.back_btn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);

		applyList = new ArrayList<LOLApplyItem>();

		listview = (PullToRefreshListView) findViewById(R.id.lolhandleapply_listview);
		// BOTH enables pull-down for a fresh first page and pull-up for the next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		// Pauses image loading while the list is scrolled or flung.
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting the cursor makes the reply arrive as a first page, which clears and
				// rebinds the list.
				last_apply_id = -1;
				hasMore = true;
				GetApplyList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (hasMore) {
					GetApplyList();
				} else {
					// With no pages left, the refresh is ended at once; otherwise the pull-up
					// indicator would keep spinning.
					listview.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Replies go to the handler as 239 (first page, new adapter), 240 (a later page for the
	 * existing adapter), 241 (only end refresh and progress) or 104 (show the server's error text).
	 * 239 and 240 carry the page's items, which reach the shown list on the main thread.
	 */
	private void GetApplyList() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("size", "" + size));
				params.add(new BasicNameValuePair("team_id", "" + team_id));
				params.add(new BasicNameValuePair("last_apply_id", ""
						+ last_apply_id));
				String res = httpApi.get(HttpApi.getapplylist, params);
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							List<LOLApplyItem> page = new ArrayList<LOLApplyItem>();
							if (json.length() > 0) {
								// The cursor's sign chooses between replacing the list (first
								// page) and appending to it (later page).
								if (last_apply_id < 0) {
									// A full page suggests more may follow. With size 20, a reply
									// of 20 items sets hasMore true and 19 sets it false.
									if (json.length() >= size)
										hasMore = true;
									else
										hasMore = false;
									JSONObject mJson;
									for (int i = 0; i < json.length(); i++) {
										mJson = json.optJSONObject(i);
										LOLApplyItem item = new LOLApplyItem();
										item.schoolName = mJson
												.optString("schoolName");
										item.name = mJson.optString("realName");
										item.apply_id = mJson.optInt("apply_id");
										// Overwritten for each item, so after the loop it holds
										// the last item's apply_id and acts as the cursor for the
										// next page.
										last_apply_id = mJson.optInt("apply_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_APPLY_LIST_SUCCESS, page).sendToTarget();
								} else {
									// Later pages can only turn hasMore off; a full page leaves it
									// as the first page set it.
									if (json.length() < size)
										hasMore = false;
									JSONObject mJson;
									for (int i = 0; i < json.length(); i++) {
										mJson = json.optJSONObject(i);
										LOLApplyItem item = new LOLApplyItem();
										item.schoolName = mJson
												.optString("schoolName");
										item.name = mJson.optString("realName");
										item.apply_id = mJson.optInt("apply_id");
										last_apply_id = mJson.optInt("apply_id");
										page.add(item);
									}
									handler.obtainMessage(ResponseStatus.GET_MORE_APPLY_LIST_SUCCESS, page).sendToTarget();
								}
							} else {
								// An empty first page still goes out as GET_APPLY_LIST_SUCCESS
								// with an empty list, so earlier rows are cleared. An empty later
								// page only ends the refresh.
								hasMore = false;
								if (last_apply_id < 0) {
									handler.obtainMessage(ResponseStatus.GET_APPLY_LIST_SUCCESS, page).sendToTarget();
								} else
									handler.sendEmptyMessage(ResponseStatus.GET_NO_APPLY_LIST_SUCCESS);
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// 清除登录状态，跳转到登录界面
							handler.sendEmptyMessage(ResponseStatus.GET_NO_APPLY_LIST_SUCCESS);
							// The refresh is ended first, then the stored login is dropped and
							// LoginActivity is started with RequestCode.LOGIN.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									LOLHandleApplyActivity.this,
									LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						} else {
							// Ends the refresh and progress first, since the ERROR case only shows
							// the dialog.
							handler.sendEmptyMessage(ResponseStatus.GET_NO_APPLY_LIST_SUCCESS);
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// A malformed reply ends the refresh and progress without telling the
						// user.
						handler.sendEmptyMessage(ResponseStatus.GET_NO_APPLY_LIST_SUCCESS);
					}
				} else {
					handler.sendEmptyMessage(ResponseStatus.GET_NO_APPLY_LIST_SUCCESS);
				}
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Posts the accept for one application. On success it reloads the list from the first page, so
	 * the accepted entry's removal shows only if the server drops it from the list.
	 */
	private void AcceptApply(final int apply_id) {
		showProgress();

		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("team_id", "" + team_id));
				params.add(new BasicNameValuePair("apply_id", "" + apply_id));
				String res = httpApi.post(HttpApi.acceptapply, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// Resetting the cursor and hasMore makes the following GetApplyList
							// load a fresh first page that replaces the list.
							hasChange = true;
							last_apply_id = -1;
							hasMore = true;
							GetApplyList();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// 清除登录状态，跳转到登录界面
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									LOLHandleApplyActivity.this,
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
				// Runs after every outcome of the accept request, including a parse failure or an
				// empty reply.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.GET_APPLY_LIST_SUCCESS:
				// A first page replaces the whole list and binds a new adapter.
				applyList.clear();
				applyList.addAll((List<LOLApplyItem>) msg.obj);
				applyAdapter = new ApplyAdapter();
				listview.setAdapter(applyAdapter);
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_MORE_APPLY_LIST_SUCCESS:
				// Appends the page. Notification happens only if a first page has already bound an
				// adapter.
				applyList.addAll((List<LOLApplyItem>) msg.obj);
				if (applyAdapter != null)
					applyAdapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.GET_NO_APPLY_LIST_SUCCESS:
				listview.onRefreshComplete();
				dismissProgress();
				break;
			case ResponseStatus.ERROR:
				// Shows the server's resDesp text. Ending the refresh is left to the message the
				// worker sends before it.
				showDialog(msg.obj.toString()); // 显示服务器返回的错误描述
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// RESULT_OK is set only if an application was accepted; otherwise the result is left
			// at its default.
			if (hasChange)
				setResult(RESULT_OK, null);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Intercepts the back key so the same result rule as the back button applies before
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasChange)
				setResult(RESULT_OK, null);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void doAcceptApply(int apply_id) {
		AcceptApply(apply_id);
	}

	class ApplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return applyList == null ? 0 : applyList.size();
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
			ApplyViewHolder holder;
			final LOLApplyItem item = applyList.get(position);
			if (convertView == null) {
				holder = new ApplyViewHolder();
				convertView = LayoutInflater.from(LOLHandleApplyActivity.this)
						.inflate(R.layout.lolhandleapply_holder, null);
				holder.name_tv = (TextView) convertView
						.findViewById(R.id.lolhandleapply_holder_name_tv);
				holder.school_tv = (TextView) convertView
						.findViewById(R.id.lolhandleapply_holder_school_tv);
				holder.accept_btn = (RelativeLayout) convertView
						.findViewById(R.id.lolhandleapply_holder_accept_btn);
				convertView.setTag(holder);
			} else {
				holder = (ApplyViewHolder) convertView.getTag();
			}
			holder.name_tv.setText(item.name);
			holder.school_tv.setText(item.schoolName);
			// The listener is reset on every bind, so a recycled row accepts the application it
			// now shows and not the one it was created for.
			holder.accept_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doAcceptApply(item.apply_id);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches the row's two TextViews and accept button in the view's tag for reuse.
	 */
	class ApplyViewHolder {
		public TextView name_tv;
		public TextView school_tv;
		public RelativeLayout accept_btn;
	}
}
