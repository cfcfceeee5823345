/*
 * Shows pending game-team applications in a pull-to-refresh list and lets the user accept or
 * refuse each one. GetGameTeamApplyList fetches a page on a pool thread, using last_apply_id as a
 * cursor and size as the page length, and posts the parsed page to handler. The handler fills
 * dataList and the adapter on the main thread. The adapter's accept and refuse buttons confirm in
 * a dialog and then post the decision; on success handler gets 259 and reloads from the first
 * page. A token-expired reply clears the session and opens LoginActivity, and a successful login
 * in onActivityResult reloads the list.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.lorlevio.data.GameTeamApplyItem;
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
import org.kymjs.kjframe.widget.RoundImageView;

public class GameTeamApplyActivity extends BaseActivity implements View.OnClickListener {

	PullToRefreshListView listview;
	TextView none_tv;
	ApplyAdapter mAdapter;
	/**
	 * Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
	 * pixel instead of the four of ARGB_8888.
	 */
	DisplayImageOptions options;
	/**
	 * Items shown by ApplyAdapter; after initView only handler changes it, clearing it for a first
	 * page and extending it for later ones.
	 */
	List<GameTeamApplyItem> dataList;
	/**
	 * Page length sent to the server; a page shorter than this is taken as the last one.
	 */
	int size = 20;
	/**
	 * Paging cursor: the apply_id of the last item received, sent with each request; -1 before any
	 * page has loaded.
	 */
	int last_apply_id = -1;
	/**
	 * Whether a pull-up should fetch another page; the fetch thread sets it from each page's
	 * length and the pull-up listener reads it.
	 */
	boolean hasMore;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_myinteract);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
		
		// Reset before the first fetch so that fetch replaces dataList instead of appending to it.
		last_apply_id = -1;
		GetGameTeamApplyList();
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

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("战队申请");

		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		btn_left.setBackgroundResource(R.drawable.back_btn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		
		none_tv = (TextView) findViewById(R.id.myinterac_none_tv);
		none_tv.setText("没有未处理的战队申请！");
		none_tv.setVisibility(View.GONE);

		dataList = new ArrayList<GameTeamApplyItem>();

		listview = (PullToRefreshListView) findViewById(R.id.myinteract_listview1);
		// BOTH enables pull-down to reload from the start and pull-up to fetch the next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);

		// Pauses image loading while the list scrolls and while it flings, so rows are not decoded
		// mid-scroll.
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down resets the cursor and hasMore so the fetch reloads page one and
				// replaces the list.
				last_apply_id = -1;
				hasMore = true;
				GetGameTeamApplyList();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// With no more pages no request is made, but onRefreshComplete is still called to
				// end the pull-up indicator.
				if (hasMore) {
					GetGameTeamApplyList();
				} else {
					listview.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Created on the main thread, so the fetch and decision threads post their results here to
	 * change views and dataList. Every case except 259 ends the refresh indicator; 259 starts a
	 * new fetch instead.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:// 错误提示
				showDialog(msg.obj.toString());
				listview.onRefreshComplete();
				break;
			case 244:// 第一页
				none_tv.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				dataList.clear();
				dataList.addAll((List<GameTeamApplyItem>) msg.obj);
				// A fresh adapter is attached for each first page, and this is where mAdapter gets
				// the value that the 245 case redraws.
				mAdapter = new ApplyAdapter();
				listview.setAdapter(mAdapter);
				listview.onRefreshComplete();
				break;
			case 245:// 下一页
				none_tv.setVisibility(View.GONE);
				dataList.addAll((List<GameTeamApplyItem>) msg.obj);
				// Appends the page in place and redraws the existing adapter instead of attaching
				// a new one.
				mAdapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				break;
			case 246:// 没有更多
				listview.onRefreshComplete();
				break;
			// Sent only when a first-page request returns an empty array; a later empty page sends
			// 246 instead and leaves the list visible.
			case ResponseStatus.NONE:// 无任何申请
				none_tv.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
				listview.onRefreshComplete();
				break;
			// Sent after an accept or refuse succeeds, so the list is reloaded from page one
			// instead of the row being removed locally.
			case 259:// 处理完成，重新加载
				last_apply_id = -1;
				hasMore = true;
				GetGameTeamApplyList();
				break;
			}
		}
	};

	/**
	 * Fetches one page on a pool thread and reports to handler with 244 for a first page, 245 for
	 * a later page, 246 for an empty later page, NONE for an empty first page, or ERROR; a
	 * token-expired reply sends nothing. The progress shown here is dismissed at the end of run.
	 */
	private void GetGameTeamApplyList() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Appending an empty string turns the ints into decimal strings, so the first
				// request sends last_apply_id=-1.
				params.add(new BasicNameValuePair("size", size + ""));
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("last_apply_id",
						last_apply_id + ""));

				String res = httpApi.get(HttpApi.getgameteamapplylist, params);
				// An empty or unparsable response shows the network failure through 104, which
				// also ends the pull.
				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray json = resJson.optJSONArray("res");
							if (json.length() > 0) {
								// A negative last_apply_id marks a first-page load: the page
								// replaces the list, and the handler gets 244 so a fresh adapter
								// is attached. Any other value appends the page to dataList and
								// sends 245. The handler puts the page in on the main thread.
								List<GameTeamApplyItem> page = new ArrayList<GameTeamApplyItem>();
								if (last_apply_id < 0) {
									// With size 20, a first page of 20 items sets hasMore so a
									// pull-up asks for more; a page of 12 clears it, and the next
									// pull-up just ends the indicator.
									if (json.length() >= size) {
										hasMore = true;
									} else {
										hasMore = false;
									}

									for (int i = 0; i < json.length(); i++) {
										JSONObject applyJson = json
												.optJSONObject(i);
										GameTeamApplyItem item = new GameTeamApplyItem();
										item.userName = applyJson
												.optString("userName");
										item.photo = applyJson
												.optString("photo");
										item.apply_id = applyJson.optInt("apply_id");
										// Overwritten for each item, so after the loop it holds
										// the last item's apply_id; if that is 57, the next
										// pull-up sends last_apply_id=57.
										last_apply_id = applyJson.optInt("apply_id");
										page.add(item);
									}
									handler.obtainMessage(244, page).sendToTarget();
								} else {
									// A full later page leaves hasMore as it was rather than
									// setting it; only pull-down, 259 and a first page set it back
									// to true.
									if (json.length() < size) {
										hasMore = false;
									}
									for (int i = 0; i < json.length(); i++) {
										JSONObject applyJson = json
												.optJSONObject(i);
										GameTeamApplyItem item = new GameTeamApplyItem();
										item.userName = applyJson
												.optString("userName");
										item.photo = applyJson
												.optString("photo");
										item.apply_id = applyJson.optInt("apply_id");
										last_apply_id = applyJson.optInt("apply_id");
										page.add(item);
									}
									handler.obtainMessage(245, page).sendToTarget();
								}
							} else {
								// Both branches clear hasMore; the cursor decides whether the
								// empty text replaces the list or the current list stays.
								if (last_apply_id < 0) {
									hasMore = false;
									handler.sendEmptyMessage(ResponseStatus.NONE);
								} else {
									hasMore = false;
									handler.sendEmptyMessage(246);
								}
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// 10003 drops the stored token and user info and opens LoginActivity
							// with request code 2801, whose login reloads the list. No handler
							// message is sent for this case.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									GameTeamApplyActivity.this,
									LoginActivity.class);
							GameTeamApplyActivity.this.startActivityForResult(
									mainIntent, RequestCode.LOGIN);
						} else {
							// Any other resCode shows the server's resDesp text in a dialog
							// through the ERROR case.
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = resJson.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
					}
				} else {
					handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
				}
				dismissProgress();
			}
		});
		// td is handed to the application's pool through execute rather than started with start().
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Posts acceptance of one application, identified by apply_id, on a pool thread. Success sends
	 * 259 so the list reloads; token expiry opens LoginActivity; other codes show resDesp. An
	 * empty reply or a JSONException sends no message, so the progress is dismissed and the list
	 * stays as it is.
	 */
	private void AcceptGameTeamApply(final int apply_id) {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("apply_id", apply_id + ""));

				String res = httpApi.post(HttpApi.acceptgameteamapply, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(259);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									GameTeamApplyActivity.this,
									LoginActivity.class);
							GameTeamApplyActivity.this.startActivityForResult(
									mainIntent, RequestCode.LOGIN);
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
	 * Same flow as AcceptGameTeamApply, posted to the refuse endpoint instead.
	 */
	private void RefuseGameTeamApply(final int apply_id) {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("apply_id", apply_id + ""));

				String res = httpApi.post(HttpApi.refusegameteamapply, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {
							handler.sendEmptyMessage(259);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(
									GameTeamApplyActivity.this,
									LoginActivity.class);
							GameTeamApplyActivity.this.startActivityForResult(
									mainIntent, RequestCode.LOGIN);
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

	// ////////////////////////////////////申请列表Adapter////////////////////////////////////
	class ApplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts rows straight from dataList, so changes made by handler appear once
			// notifyDataSetChanged runs or a new adapter is set.
			return dataList == null ? 0 : dataList.size();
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
			// item is final so the click listeners below capture this row's application, not the
			// one a recycled view showed before.
			final GameTeamApplyItem item = dataList.get(position);
			ApplyViewHolder holder = null;

			// A new row inflates the layout and caches its child views in a holder stored as the
			// tag; a recycled row reads the holder back and skips findViewById.
			if (convertView == null) {
				holder = new ApplyViewHolder();
				convertView = LayoutInflater.from(GameTeamApplyActivity.this)
						.inflate(R.layout.myteam_member_holder, null);

				holder.headimg = (RoundImageView) convertView
						.findViewById(R.id.myteam_member_holder_photo);
				holder.name = (TextView) convertView
						.findViewById(R.id.myteam_member_holder_name);
				holder.acceptBtn = (RelativeLayout) convertView
						.findViewById(R.id.myteam_member_holder_del);
				holder.refuseBtn = (RelativeLayout) convertView
						.findViewById(R.id.myteam_member_holder_refuse);
				holder.acceptBtn_title = (TextView) convertView
						.findViewById(R.id.myteam_member_holder_del_title);

				convertView.setTag(holder);
			} else {
				holder = (ApplyViewHolder) convertView.getTag();
			}
			
			// Rows without a photo URL show MyUtil.HEADPICDEF, so a recycled row never keeps the
			// previous user's image.
			if (!MyUtil.isEmpty(item.photo)) {
				ImageLoader.getInstance().displayImage(item.photo,
						holder.headimg, options);
			} else {
				ImageLoader.getInstance().displayImage(MyUtil.HEADPICDEF,
						holder.headimg, options);
			}
			holder.name.setText(item.userName);
			
			// The accept button is the layout's del view; it is relabelled and refuseBtn is shown
			// on every bind, so each row offers both choices.
			holder.refuseBtn.setVisibility(View.VISIBLE);
			holder.acceptBtn_title.setText("通过");
			// Listeners are set again on every bind because a recycled view would otherwise still
			// act on an earlier item. Confirm calls AcceptGameTeamApply; cancel only closes the
			// dialog.
			holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(GameTeamApplyActivity.this)
							.setTitle(
									"确定要通过 " + item.userName + " 的申请吗？")
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											AcceptGameTeamApply(item.apply_id);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			});
			holder.refuseBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(GameTeamApplyActivity.this)
							.setTitle(
									"确定要拒绝 " + item.userName + " 的申请吗？")
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											RefuseGameTeamApply(item.apply_id);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views so getView looks them up once per inflated row.
	 */
	class ApplyViewHolder {
		public RoundImageView headimg;
		public TextView name;
		public TextView acceptBtn_title;
		public RelativeLayout acceptBtn;
		public RelativeLayout refuseBtn;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login that a 10003 reply asked for reloads the list from the first page.
		if (requestCode == RequestCode.LOGIN && resultCode == RESULT_OK) {
			last_apply_id = -1;
			hasMore = true;
			GetGameTeamApplyList();
		}
	}

	// ////////////////////////////////////点击事件////////////////////////////////////
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_left:
			// Both the back button and the back key finish with RESULT_OK and no data.
			setResult(RESULT_OK, null);
			finish();
			break;

		default:
			break;
		}
	}

	// ////////////////////////////////////按键监听////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The back key finishes directly rather than passing to super; other keys keep their
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, null);
			finish();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
