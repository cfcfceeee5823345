/*
 * Fetches a ranking of teams for one zone and shows it as a list. setRootView reads lolzone_id
 * (default -1) and number (default 1) from the launching intent, and initView sets up the title
 * bar and starts the request. A worker on the application's pool calls the grade endpoint and
 * fills the shared gradeDataList with LOLTeamItem objects. It then sends message 1, and the
 * handler binds a new GradeAdapter. Each row shows the place, the team name and the grade, with
 * medal images for the first three places.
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

public class LOLGradeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both are read once from the intent and sent unchanged as the "lolzone_id" and "number" query
	 * parameters.
	 */
	private int lolzone_id,number;
	
	private ListView gradeListView;
	/**
	 * Written by the worker thread and read by GradeAdapter. It is cleared only when a non-empty
	 * result arrives, so an empty or failed reply leaves it as it was.
	 */
	private List<LOLTeamItem> gradeDataList;
	
	GradeAdapter adapter;
	
	@Override
	public void setRootView() {
		// The layout must be set before initView looks up views, and the extras must be read
		// before initView, because initView starts the request that sends them.
		setContentView(R.layout.activity_lolgrade);
		Intent intent=getIntent();
		lolzone_id=intent.getIntExtra("lolzone_id", -1);
		number=intent.getIntExtra("number", 1);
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
		//顶部
		TextView title=(TextView)findViewById(R.id.tv_title);
		title.setText(R.string.lol_grade);
		
		TextView leftButton=(TextView)findViewById(R.id.btn_left);
		leftButton.setBackgroundResource(R.drawable.back_btn);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(this);

		gradeListView=(ListView)findViewById(R.id.lolgrade_listview);
		
		gradeDataList=new ArrayList<LOLTeamItem>();
		
		GetLOLGrade();
	}
	
	private void GetLOLGrade()
	{
		showProgress();
		
		Thread td=new Thread(new Runnable()
		{
			@Override
			public void run(){
				 HttpApi httpApi = new HttpApi();
				 List<NameValuePair> params = new ArrayList<NameValuePair>();
				 params.add(new BasicNameValuePair("lolzone_id",lolzone_id+""));
				 params.add(new BasicNameValuePair("number",number+""));
			     // An empty reply skips parsing entirely; only the progress indicator is dismissed
			     // afterwards.
			     String res = httpApi.get(HttpApi.getlolgrade, params);
				 if(!StringUtils.isEmpty(res))
				 {
					 try {
						 JSONObject json=new JSONObject(res);
						 String resCode=json.optString("resCode");
						 // Any other resCode, or an empty "res" array, sends no message, so no
						 // adapter is bound and the list stays blank.
						 if(resCode.equals(HttpMsg.SUCCESS))
						 {
							 JSONArray resJson = json.optJSONArray("res");
							 JSONObject d; 
							 if(resJson.length()>0)
							 {
									gradeDataList.clear();
									for (int i = 0; i < resJson.length(); i++) {
										d = resJson.optJSONObject(i);
										LOLTeamItem item = new LOLTeamItem();
										// optInt and optString fall back to 0 and "" for missing
										// keys, so a partial record still becomes a row.
										item.teamId = d.optInt("lolteam_id");
										item.count = d.optInt("count");
										item.grade = d.optInt("grade");
										item.teamName=d.optString("teamName");
										item.headimg=d.optString("headimg");
										item.intro=d.optString("intro");
										item.url=d.optString("url");
										gradeDataList.add(item);
									}
									// Message 1 is the only code the handler acts on; it tells the
									// handler that gradeDataList holds a fresh result.
									handler.sendEmptyMessage(1);
							 }
						 }
					 } catch (JSONException e) {
						 e.printStackTrace();
						 DebugUtil.debug(e.toString());	
					 }
				 }			
				// Runs after every outcome, including a JSON parse failure, so the progress
				// indicator never stays up after the worker ends.
				dismissProgress();
			}
	    });	
		MyApplication.getInstance().getPool().execute(td);	
	}
	
	private Handler handler = new Handler() {
	      public void handleMessage(Message msg) {   
	        switch (msg.what) {  
	        case 1:
	        	// A new adapter is created for each result rather than notifying an existing one.
	        	if(gradeDataList.size()>0)
            	{
        			adapter = new GradeAdapter();
        			gradeListView.setAdapter(adapter);
            	}
	        	break;
	         default:  
	             break;  
	        }  
	     }  
	};	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.btn_left:
			finish();
			break;
		}
	}
	
	class GradeAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Returns 0 while the list is null, so an adapter bound early shows no rows.
			return gradeDataList==null? 0:gradeDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read gradeDataList directly by position, so no item object is returned here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GradeViewHolder holder;
			final LOLTeamItem item=gradeDataList.get(position);
			if(convertView==null)
			{
				holder=new GradeViewHolder();
				// Inflates without a parent, so the row's own layout parameters come from the
				// ListView.
				convertView=LayoutInflater.from(mContext).inflate(R.layout.lol_rank_holder,null);
				holder.lol_rank_place=(TextView)convertView.findViewById(R.id.lol_rank_place);
				holder.lol_rank_team=(TextView)convertView.findViewById(R.id.lol_rank_team);
				holder.lol_rank_grade=(TextView)convertView.findViewById(R.id.lol_rank_grade);
				convertView.setTag(holder);
			}
			else
			{
				holder=(GradeViewHolder)convertView.getTag();
			}
			
			// Positions 0 to 2 get medal backgrounds. From the fourth row on, the text is the
			// 1-based place, so position 3 shows "4". Each branch sets both, since a recycled row
			// keeps what its last place showed.
			if(position==0)
			{
				holder.lol_rank_place.setBackgroundResource(R.drawable.bb1st);
				holder.lol_rank_place.setText("");
			}
			else if(position==1)
			{
				holder.lol_rank_place.setBackgroundResource(R.drawable.bb2nd);
				holder.lol_rank_place.setText("");
			}
			else if(position==2)
			{
				holder.lol_rank_place.setBackgroundResource(R.drawable.bb3rd);
				holder.lol_rank_place.setText("");
			}
			else
			{
				holder.lol_rank_place.setBackgroundResource(0);
				holder.lol_rank_place.setText(""+(position+1));
			}

			holder.lol_rank_team.setText(item.teamName);
			// The integer grade is turned into text; a record with no grade shows 0.
			holder.lol_rank_grade.setText(item.grade + "");
			return convertView;
		}
	}
	
	/**
	 * Caches a row's three TextViews in the view's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class GradeViewHolder
	{
		public TextView lol_rank_place;
		public TextView lol_rank_team;
		public TextView lol_rank_grade;
	}
}
