/*
 * Shows the team ranking for one zone and league round. setRootView reads lolzone_id (default -1)
 * and number (default 1) from the intent, and initView builds the list and starts the load. A pool
 * thread fetches the ranking, refills popDataList and sends message 1, after which the handler
 * attaches a fresh PopAdapter. That adapter marks the top three rows with medals and shows each
 * team's count. An empty response, a non-success code, an empty result or a JSON error sends no
 * message, so the list stays as it was.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.LOLTeamItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 赛事排行的活动
 *
 */
public class LOLPopActivity extends BaseActivity implements View.OnClickListener {
	
	private int lolzone_id;
	private int number;
	
	PopAdapter adapter;
	
	// 赛事排行列表
	private ListView popListView;
	private List<LOLTeamItem> popDataList;
	
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_lolpop);
		
		Intent intent = getIntent();
		// Defaults to -1 when the intent carries no zone, and that value is still sent to the
		// server.
		lolzone_id = intent.getIntExtra("lolzone_id", -1);
		number = intent.getIntExtra("number", 1);
		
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

	/**
	 * 初始化控件View
	 */
	void initView() {
		/**
		 * title
		 */
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.lol_pop);

		TextView btnleft = (TextView) findViewById(R.id.btn_left);
		btnleft.setBackgroundResource(R.drawable.back_btn);
		btnleft.setVisibility(View.VISIBLE);
		btnleft.setOnClickListener(this);
		
		popListView = (ListView) findViewById(R.id.lolpop_listview);
		// Created before GetLOLPop starts, so the worker always has a list to clear and fill.
		popDataList = new ArrayList<LOLTeamItem>();
		
		GetLOLPop();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				{
					// Message 1 is sent only after at least one row was added, so this check
					// passes whenever message 1 arrives.
					if(popDataList.size() > 0)
					{
						adapter = new PopAdapter();
						popListView.setAdapter(adapter);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * 获取赛事排行
	 */
	private void GetLOLPop() {
		showProgress();

		// 获取须要加载的数据
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Both ints go out as strings, so zone 5 and round 2 are sent as "5" and "2".
				params.add(new BasicNameValuePair("lolzone_id", lolzone_id+""));
				params.add(new BasicNameValuePair("number", number+""));
				
				String strresult = httpApi.get(HttpApi.getlolpop, params);

				// 置换数据到列表上
				if (!StringUtils.isEmpty(strresult)) {
					try {
						JSONObject json = new JSONObject(strresult);
						if (json.optString("resCode").equals(HttpMsg.SUCCESS) ) {
							
							JSONArray resJson = json.optJSONArray("res");
							
							// An empty array leaves the list untouched and sends no message.
							if(resJson.length() > 0)
							{
								// Cleared before refilling so a reload does not append to earlier
								// rows.
								popDataList.clear();
								
								for(int i = 0; i < resJson.length(); i++)
								{
									JSONObject d = resJson.optJSONObject(i);
									
									LOLTeamItem item = new LOLTeamItem();
									item.teamId = d.optInt("lolteam_id");
									item.count = d.optInt("count");
									item.grade = d.optInt("grade");
									item.teamName = d.optString("teamName");
									item.headimg = d.optString("headimg");
									item.intro = d.optString("intro");
									item.url = d.optString("url");
									
									popDataList.add(item);
								}
								
								// Sent once, after the whole array is parsed, so the new adapter
								// sees every row.
								handler.sendEmptyMessage(1);
							}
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
	public void onClick(View view) {
		 switch (view.getId()) {
		 case R.id.btn_left: {
			 this.finish();
		 }
		 break;
		 }
	}
	
	class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return popDataList == null ? 0 : popDataList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			final LOLTeamItem item = popDataList.get(position);

			final PopViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new PopViewHolder();
				view = LayoutInflater.from(mContext).inflate(
						R.layout.lol_rank_holder, null);
				
				viewHolder.lol_rank_place = (TextView) view
						.findViewById(R.id.lol_rank_place);
				viewHolder.lol_rank_team = (TextView) view
						.findViewById(R.id.lol_rank_team);
				viewHolder.lol_rank_grade = (TextView) view
						.findViewById(R.id.lol_rank_grade);
				view.setTag(viewHolder);
			} else {
				viewHolder = (PopViewHolder) view.getTag();
			}
			
			// Positions 0 to 2 show medal backgrounds instead of text. Later rows show the 1-based
			// rank, so position 3 shows "4". Each branch sets both, since a recycled row keeps
			// what its last place showed.
			if(position == 0) {
				viewHolder.lol_rank_place.setBackgroundResource(R.drawable.bb1st);
				viewHolder.lol_rank_place.setText("");
			} else if(position == 1) {
				viewHolder.lol_rank_place.setBackgroundResource(R.drawable.bb2nd);
				viewHolder.lol_rank_place.setText("");
			} else if(position == 2) {
				viewHolder.lol_rank_place.setBackgroundResource(R.drawable.bb3rd);
				viewHolder.lol_rank_place.setText("");
			} else {
				viewHolder.lol_rank_place.setBackgroundResource(0);
				viewHolder.lol_rank_place.setText((position+1)+"");
			}
			
			viewHolder.lol_rank_team.setText(item.teamName);
			// The score column shows item.count; grade is parsed from the reply but this row does
			// not display it.
			viewHolder.lol_rank_grade.setText(item.count +"");
			
			
			return view;
		}
	}
	
	/**
	 * 排行列表的ViewHolder
	 *
	 */
	class PopViewHolder {
		public TextView lol_rank_place;
		public TextView lol_rank_team;
		public TextView lol_rank_grade;
	}
	
}
