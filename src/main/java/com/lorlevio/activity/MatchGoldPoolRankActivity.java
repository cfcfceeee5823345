/*
 * Lists the donors to one league match's bean pool, in the order the server returns them.
 * setRootView reads the match id, and initView sets the image options and the title bar, hides the
 * empty message and starts the load. GetContributeRankByLeagueMatch fills the shared dataList on a
 * pool worker, then posts a status code to handler. On the UI thread, handler either shows the
 * empty message or attaches a new GoldPoolRankAdapter that reads dataList by position. The back
 * button returns RESULT_OK so that the calling screen reloads its pool.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.GoldPoolRankItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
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
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class MatchGoldPoolRankActivity extends BaseActivity implements View.OnClickListener {

	TextView none_tv;
	private ListView mListView;
	/**
	 * Memory and disk caching with RGB_565 bitmaps, applied to every donor photo that getView
	 * loads.
	 */
	DisplayImageOptions options;
	/**
	 * Created empty in initView before the load starts; the worker clears and refills it, and the
	 * adapter reads rows from it by position.
	 */
	private List<GoldPoolRankItem> dataList;
	GoldPoolRankAdapter adapter;
	
	private int leaguematchID;
	@Override
	public void setRootView() {
		// Uses the benefit screen's layout, whose list view and empty-message view serve as the
		// rank list here.
		setContentView(R.layout.activity_mybenefit);
		
		leaguematchID = getIntent().getIntExtra("leaguematchID",-1);
		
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
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("捐豆榜");
		TextView btn_left = (TextView) findViewById(R.id.btn_left);
		btn_left.setBackgroundResource(R.drawable.back_btn);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		none_tv = (TextView) findViewById(R.id.mybenefit_none_tv);
		none_tv.setText("暂无捐献BB豆");
		// Hidden until the load reports that there are no ranks.
		none_tv.setVisibility(View.GONE);
		
		mListView = (ListView) findViewById(R.id.mybenefit_listview);
		dataList = new ArrayList<GoldPoolRankItem>();
		
		GetContributeRankByLeagueMatch();
	}
	
	// 1: ranks loaded, 253: no ranks, 104: server error message
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.NONE:
				none_tv.setVisibility(View.VISIBLE);
				break;
			case ResponseStatus.SUCCESS:
				// The worker posts 1 only after adding at least one item, so this else branch is a
				// guard that shows the empty message instead of an empty list.
				if (dataList.size()>0) {
					none_tv.setVisibility(View.GONE);
					// A new adapter is set on each success, so the list is rebuilt from the
					// current dataList.
					adapter = new GoldPoolRankAdapter();
					mListView.setAdapter(adapter);
				}else {
					none_tv.setVisibility(View.VISIBLE);
				}
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Fills dataList from "ranks" on the worker thread and then posts 1. An empty array posts 253
	 * and leaves any earlier list in place. "10003" clears the session and opens login. An empty
	 * response, unparsable JSON or a "10000" without res.ranks posts nothing.
	 */
	private void GetContributeRankByLeagueMatch() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("leaguematch_id", ""+leaguematchID));
				String res = httpApi.get(HttpApi.getcontributerankbyleaguematch, params);
				DebugUtil.debug(res);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray resJson = json.getJSONObject("res").getJSONArray("ranks");
							if (resJson.length()>0) {
								// The list is cleared only after the array is known to be
								// non-empty, so an empty reply keeps the earlier rows.
								dataList.clear();
								for (int i = 0; i < resJson.length(); i++) {
									JSONObject data = resJson.optJSONObject(i);
									GoldPoolRankItem item = new GoldPoolRankItem();
									// The opt getters give 0 or "" for missing fields; an empty
									// photo then gets the default head image in getView.
									item.rank_id = data.optInt("rank_id");
									item.totalgold = data.optLong("totalgold");
									item.userName = data.optString("userName");
									item.photo = data.optString("photo");
									
									dataList.add(item);
								}
								handler.sendEmptyMessage(ResponseStatus.SUCCESS);
							}else {
								handler.sendEmptyMessage(ResponseStatus.NONE);
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// Clears the token and user info that other screens share, before it
							// opens login.
							MyApplication.token=null;
							MyApplication.mUserInfo=null;
							Intent mainIntent = new Intent(MatchGoldPoolRankActivity.this, LoginActivity.class);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// No data is returned; the calling screen checks only the result code before it
			// reloads.
			setResult(RESULT_OK,null);
			finish();
			break;
		default:
			break;
		}
	}

	class GoldPoolRankAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns 0 while dataList is null, so the list shows no rows instead of failing.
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
			RankViewHolder holder = null;
			View view = convertView;
			// The item is fetched before the row is inflated or reused, so new and recycled rows
			// are filled from the same entry.
			GoldPoolRankItem item = dataList.get(position);
			// Inflates and looks up the child views only when there is no recycled view; the
			// holder stored in the tag saves those lookups later.
			if (convertView == null) {
				holder = new RankViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.goldpoolrank_holder, null);
				holder.icon = (RoundImageView) view.findViewById(R.id.goldpoolrank_holder_head);
				holder.name = (TextView) view.findViewById(R.id.goldpoolrank_holder_name);
				holder.gold = (TextView) view.findViewById(R.id.goldpoolrank_holder_gold);
				holder.rank_tv = (TextView) view.findViewById(R.id.goldpoolrank_holder_rank_text);
				holder.rank_img = (ImageView) view.findViewById(R.id.goldpoolrank_holder_rank_img);
				holder.rank_view = (RelativeLayout) view.findViewById(R.id.goldpoolrank_holder_rank_view);
				view.setTag(holder);
			} else {
				holder = (RankViewHolder) view.getTag();
			}
			
			// The default image is set explicitly because a recycled row may still show another
			// donor's photo.
			if (!MyUtil.isEmpty(item.photo)) {
				ImageLoader.getInstance().displayImage(item.photo, holder.icon, options);
			} else {
				holder.icon.setImageResource(R.drawable.head_pic_def);
			}
			holder.name.setText(item.userName);
			holder.gold.setText(item.totalgold+" BB豆");
			// top three get a medal image, the rest show their rank number
			if (position == 0) {
				holder.rank_img.setImageResource(R.drawable.mc1);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			} else if (position ==1 ) {
				holder.rank_img.setImageResource(R.drawable.mc2);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			} else if (position == 2) {
				holder.rank_img.setImageResource(R.drawable.mc3);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);
			} else {
				// Each branch sets the visibility of both rank_img and rank_view, because a
				// recycled top-three row would otherwise keep its medal.
				holder.rank_img.setVisibility(View.GONE);
				// The number comes from the list position, not from rank_id, so the fourth row
				// shows "4".
				holder.rank_tv.setText(""+(position+1));
				holder.rank_view.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}

	/**
	 * Holds one row's child views so that getView can refill a recycled row without calling
	 * findViewById.
	 */
	class RankViewHolder {
		public RoundImageView icon;
		public TextView name;
		public TextView gold;
		public ImageView rank_img;
		public TextView rank_tv;
		public RelativeLayout rank_view;
	}
}
