/*
 * Lists the signed-in user's benefits, fetched with the stored token on the application's thread
 * pool. The worker fills the shared dataList in place and then posts a status to handler. On the
 * main thread, handler either attaches a new BenefitAdapter over that list or shows the empty hint
 * none_tv. An expired token clears the session and opens login instead, and any other failure code
 * shows the server's resDesp in a dialog.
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
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.MyBenefitItem;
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

/*
 * 我的福利页面
 * 
 * */
public class MyBenefitActivity extends BaseActivity implements View.OnClickListener{

	private ListView mListView;
	BenefitAdapter adapter;
	private List<MyBenefitItem> dataList;
	TextView none_tv;
	DisplayImageOptions options;
	
	/**
	 * SUCCESS builds a new adapter each time rather than notifying an old one, since no adapter is
	 * set before the first non-empty load. The size check still shows the hint if the list turns
	 * out empty.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				if(dataList.size() > 0)
				{
					none_tv.setVisibility(View.GONE);
					adapter = new BenefitAdapter();
					mListView.setAdapter(adapter);
				}
				else
				{
					none_tv.setVisibility(View.VISIBLE);
				}
				break;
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
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_mybenefit);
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
		options = new DisplayImageOptions.Builder() 
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
		        .build();
		
		((TextView) findViewById(R.id.tv_title)).setText("我的福利");
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		none_tv = (TextView) findViewById(R.id.mybenefit_none_tv);
		// The hint starts hidden and appears only on NONE or on a SUCCESS with no rows.
		none_tv.setVisibility(View.GONE);
		mListView = (ListView) findViewById(R.id.mybenefit_listview);
		dataList = new ArrayList<MyBenefitItem>();
		GetMyBenefit();
	}
	
	private void GetMyBenefit()
	{
		showProgress();
		Thread td = new Thread(new Runnable()
		{
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The request depends on MyApplication.token, which the expired-token branch below
				// clears.
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.get(HttpApi.getmybenefit, params);
				DebugUtil.debug(res);
				if(!StringUtils.isEmpty(res))
				{
					JSONObject json;
					try {
						json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if(resCode.equals(HttpMsg.SUCCESS))
						{
							
							JSONArray resJson = json.optJSONArray("res");
							// An empty or missing array leaves the previous dataList untouched and
							// sends 253 to show the empty hint. Only a non-empty array clears the
							// list and fills it again.
							if(resJson != null && resJson.length() > 0)
							{
								dataList.clear();
								for(int i = 0;i < resJson.length(); i++)
								{
									JSONObject d = resJson.optJSONObject(i);
									MyBenefitItem item = new  MyBenefitItem();
									
									item.id = d.optInt("id");
									item.count = d.optInt("count");
									item.image = d.optString("image");
									item.name = d.optString("name");
									item.time = d.optString("time");
									
									dataList.add(item);
								}
								handler.sendEmptyMessage(ResponseStatus.SUCCESS);
							}
							else
							{
								handler.sendEmptyMessage(ResponseStatus.NONE);
							}
						}
						else if(resCode.equals(HttpMsg.TOKENOVERDUE))
						{
							// An expired token clears the stored token and user info and opens
							// login, and no message reaches the handler.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(MyBenefitActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
						}
						else
						{
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
						}
						
					} catch (JSONException e) {
						// A malformed reply is only logged and no message is posted, so neither
						// the list nor the hint changes, though progress is still dismissed.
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
		switch(v.getId())
		{
		case R.id.btn_left:
			// Back finishes without setting a result.
			finish();
			break;
		}
	}
	
	class PopViewHolder
	{
		public TextView name;
		public ImageView icon;
	}
	
	class BenefitAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// A null list counts as zero rows.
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

			// Rows are recycled through the PopViewHolder tag. Only the name and image are bound,
			// and an item with an empty image URL skips the loader.
			View view = convertView;
			MyBenefitItem item = dataList.get(position);
			PopViewHolder holder;
			if(convertView == null)
			{
				holder = new PopViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.mybenefit_holder, null);
				holder.name = (TextView) view.findViewById(R.id.mybenefit_holder_name_tv);
				holder.icon = (ImageView) view.findViewById(R.id.mybenefit_holder_img);
				view.setTag(holder);
			}
			else
			{
				holder = (PopViewHolder) view.getTag();
			}
			holder.name.setText(item.name);
			//通过ImageLoader加载图片
			if(!MyUtil.isEmpty(item.image))
				ImageLoader.getInstance().displayImage(item.image, holder.icon, options);
			
			return view;
		}
	}

}
