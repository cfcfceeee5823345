/*
 * Lists the donors to one activity's gold pool in the order the server ranks them. setRootView
 * reads the activity id, and initView prepares the image options, the empty-state text and the
 * list. It then calls GetContributeRankByActivity, which fetches the ranking on the application's
 * thread pool, fills dataList and posts SUCCESS, NONE or ERROR to handler. handler shows either
 * the list or the empty text on the UI thread. RankAdapter reads dataList directly, drawing a
 * medal image for the first three rows and a number for the rest.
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

public class ActivityGoldPoolRankActivity extends BaseActivity implements View.OnClickListener {

	private ListView mListView;

	private int activity_id;

	/**
	 * The worker thread clears and refills this list and RankAdapter reads it. It is created in
	 * initView before the fetch starts.
	 */
	private List<GoldPoolRankItem> dataList;

	TextView none_tv;
	RankAdapter adapter;

	/**
	 * Avatars are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
	 * pixel and has no alpha.
	 */
	DisplayImageOptions options;
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_mybenefit);

		activity_id = getIntent().getIntExtra("activity_id", -1);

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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				// A new adapter is set on each success so that the ListView shows the refilled
				// dataList.
				if (dataList.size() > 0) {
					none_tv.setVisibility(View.GONE);
					adapter = new RankAdapter();
					mListView.setAdapter(adapter);
				} else {
					none_tv.setVisibility(View.VISIBLE);
				}
				break;
				
			// Sent when the server returns an empty ranks array; any rows already in dataList stay
			// as they were.
			case ResponseStatus.NONE:
				none_tv.setVisibility(View.VISIBLE);
				break;
				
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;

			default:
				break;
			}
		}

	};

	
	void initView() {
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		((TextView) findViewById(R.id.tv_title)).setText("捐豆榜");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		none_tv = (TextView) findViewById(R.id.mybenefit_none_tv);
		none_tv.setText("暂无捐献BB豆");
		// Stays hidden until a fetch reports no entries.
		none_tv.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.mybenefit_listview);

		dataList = new ArrayList<GoldPoolRankItem>();

		GetContributeRankByActivity();

	}

	private void GetContributeRankByActivity() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("activity_id", activity_id
						+ ""));

				String re = httpApi.get(HttpApi.getcontributerankbyactivity, params);

				// Logs the raw reply through DebugUtil before parsing it.
				DebugUtil.debug(re);

				if (!StringUtils.isEmpty(re)) {
					try {
						JSONObject json = new JSONObject(re);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {

							JSONArray resJson = json.optJSONObject("res")
									.optJSONArray("ranks");

							if (resJson.length() > 0) {

								// The list is cleared only once a non-empty array arrives, so an
								// empty reply keeps the previous rows.
								dataList.clear();

								for (int i = 0; i < resJson.length(); i++) {
									JSONObject d = resJson.optJSONObject(i);

									GoldPoolRankItem item = new GoldPoolRankItem();

									// Missing keys fall back to the opt defaults: 0 for rank_id
									// and totalgold, and an empty string for the names.
									item.rank_id = d.optInt("rank_id");
									item.totalgold = d.optLong("totalgold");
									item.userName = d.optString("userName");
									item.photo = d.optString("photo");

									dataList.add(item);
								}

								handler.sendEmptyMessage(ResponseStatus.SUCCESS);
							} else {
								handler.sendEmptyMessage(ResponseStatus.NONE);
							}
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {

							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(
									ActivityGoldPoolRankActivity.this,
									LoginActivity.class);
							ActivityGoldPoolRankActivity.this.startActivityForResult(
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
				// Runs after every outcome, including an empty reply or a JSON error. Neither of
				// those posts a message, so the empty text stays hidden.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// RESULT_OK tells ActivityGoldPoolActivity to reload its total. Leaving any other way
			// returns the default cancelled result and causes no reload.
			setResult(RESULT_OK, null);
			finish();
			break;
		}
	}

	class RankAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Callers get null rather than the item; getView reads dataList by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final GoldPoolRankItem item = dataList.get(position);

			RankViewHolder holder = null;

			// A new row inflates the layout and stores its child views in a RankViewHolder tag. A
			// recycled row gets those views back from its tag.
			if (convertView == null) {

				holder = new RankViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.goldpoolrank_holder, null);

				holder.icon = (RoundImageView) convertView
						.findViewById(R.id.goldpoolrank_holder_head);
				holder.name = (TextView) convertView
						.findViewById(R.id.goldpoolrank_holder_name);
				holder.gold = (TextView) convertView
						.findViewById(R.id.goldpoolrank_holder_gold);

				holder.rank_tv = (TextView) convertView
						.findViewById(R.id.goldpoolrank_holder_rank_text);

				holder.rank_img = (ImageView) convertView
						.findViewById(R.id.goldpoolrank_holder_rank_img);
				holder.rank_view = (RelativeLayout) convertView
						.findViewById(R.id.goldpoolrank_holder_rank_view);

				convertView.setTag(holder);

			} else {
				holder = (RankViewHolder) convertView.getTag();
			}

			// Both branches set the icon, so a recycled row never keeps another user's picture. An
			// empty photo URL shows the default head image.
			if (!MyUtil.isEmpty(item.photo))
			{
				ImageLoader.getInstance().displayImage(
						item.photo,
						holder.icon, options);
			}
			else
			{
				holder.icon.setImageResource(R.drawable.head_pic_def);
			}
			
			holder.name.setText(item.userName);
			holder.gold.setText(item.totalgold + " BB豆");

			// Positions 0 to 2 show the medal images mc1 to mc3 and hide the number. Later rows
			// hide the image and show position + 1, so position 3 shows "4". Every branch sets
			// both visibilities because the row may be recycled from the other kind.
			if (position == 0) {

				holder.rank_img.setImageResource(R.drawable.mc1);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);

			} else if (position == 1) {

				holder.rank_img.setImageResource(R.drawable.mc2);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);

			} else if (position == 2) {

				holder.rank_img.setImageResource(R.drawable.mc3);
				holder.rank_img.setVisibility(View.VISIBLE);
				holder.rank_view.setVisibility(View.GONE);

			} else {

				holder.rank_img.setVisibility(View.GONE);
				holder.rank_tv.setText(position + 1 + "");
				holder.rank_view.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	class RankViewHolder {
		public RoundImageView icon;
		public TextView name;
		public TextView gold;

		public TextView rank_tv;
		public ImageView rank_img;
		public RelativeLayout rank_view;
	}
}
