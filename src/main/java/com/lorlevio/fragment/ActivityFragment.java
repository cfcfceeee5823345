/*
 * Shows a pull-to-refresh list of activities that are fetched page by page from the server, and
 * opens a detail screen when a row is tapped. initView builds the list and starts the first load;
 * pulling down resets the cursor last_activity_id to -1 and reloads, and pulling up fetches the
 * next page only while hasMore is true. GetActivityList runs on the application's thread pool,
 * parses the JSON, and hands rows to handler, which changes dataList and the adapter on the main
 * thread. last_activity_id and hasMore are written by the loader thread and read on the UI thread.
 */
package com.lorlevio.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.ActivityDetailActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.ActivityItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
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

public class ActivityFragment extends BaseFragment implements View.OnClickListener{

	ActivityAdapter activityAdapter;
	PullToRefreshListView activityListView;
	/**
	 * Rows shown by the adapter; only the handler adds to or clears it, and initView replaces it
	 * with a new empty list.
	 */
	List<ActivityItem> dataList;
	TextView none_tv;
	DisplayImageOptions options;
	/**
	 * Set true before each fresh load; the loader sets it false when a page returns fewer than
	 * size rows or none.
	 */
	boolean hasMore;
	/**
	 * Page size sent with every request; a first page with at least this many rows keeps hasMore
	 * true.
	 */
	int size = 10;
	/**
	 * Paging cursor: -1 asks for the first page, and after each page it holds the activity_id of
	 * that page's last row. Example: a page ending with ID 57 makes the next request send
	 * last_activity_id=57.
	 */
	int last_activity_id = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across a host configuration change, but onCreateView still runs
		// again, and initView then rebuilds dataList and reloads from the first page.
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {	
		super.onResume();	
		// Reports the page start to the analytics library; onPause sends the matching onPageEnd.
		MobclickAgent.onPageStart("ActivityFragment"); 
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ActivityFragment"); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	void initView(View rootView){		
		// Caches images in memory and on disk and decodes them as RGB_565, which takes two bytes
		// per pixel instead of four.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
				  
		TextView textView = (TextView) rootView.findViewById(R.id.tv_title);
		textView.setText("活动");
		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		
		none_tv = (TextView)rootView.findViewById(R.id.activity_none_tv);
		
		dataList = new ArrayList<ActivityItem>();
		activityListView = (PullToRefreshListView)rootView.findViewById(R.id.activity_listview);
		// BOTH enables pull-down, which reloads, and pull-up, which fetches the next page.
		activityListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Pauses image loading while the list is scrolling or flinging.
		activityListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		activityListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With the cursor back at -1 the loader treats the result as a first page and
				// replaces the whole list.
				last_activity_id = -1;
				hasMore = true;
				GetActivityList();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When no pages remain the loader is skipped, but the refresh indicator is still
				// stopped here so it does not spin.
				if(hasMore)
					GetActivityList();
				else
					activityListView.onRefreshComplete();
			}	
		});
		activityAdapter = new ActivityAdapter();
		activityListView.setAdapter(activityAdapter);
		activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent it = new Intent(getActivity(),ActivityDetailActivity.class);
				// The -1 maps the clicked position, which counts one row ahead of the data, to its
				// dataList index; position 1 is dataList index 0.
				it.putExtra("activity_id", dataList.get(position -1).activity_id);
				it.putExtra("url", dataList.get(position -1).url);
				it.putExtra("title", dataList.get(position -1).title);
				getActivity().startActivity(it);
			}});
		// Starts the first page as soon as the view is built, so each run of onCreateView triggers
		// a fresh load.
		last_activity_id = -1;
		hasMore = true;
		GetActivityList();
	}
		
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_left:
			((MainActivity)getActivity()).showMenu();
			break;
		}
	}
	
	/**
	 * Built on the thread that creates the fragment, normally the main thread, so handleMessage
	 * runs where the list and views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Messages from the loader thread: 1 puts the rows in msg.obj in the list (in place of
			// the old ones when arg1 is 1) and refreshes it and the empty hint, 104 shows the
			// server's error text. Both end the refresh.
			switch(msg.what){
			case 1:
				if(msg.arg1 == 1)
					dataList.clear();
				if(msg.obj != null)
					dataList.addAll((List<ActivityItem>) msg.obj);
				activityAdapter.notifyDataSetChanged();
				activityListView.onRefreshComplete();
				if(dataList.size() > 0)
					none_tv.setVisibility(View.GONE);
				else
					none_tv.setVisibility(View.VISIBLE);
				break;
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				activityListView.onRefreshComplete();
				break;
			}
		}
	};
	
	/**
	 * Builds a GET request carrying the cursor and the page size and hands it to the application's
	 * shared pool; the Thread object serves only as a Runnable there and is never started itself.
	 */
	private void GetActivityList(){
		Thread td = new Thread(new Runnable(){
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The cursor is read when the task runs, not when GetActivityList is called, so a
				// pull-down reset made before then is the value sent.
				params.add(new BasicNameValuePair("last_activity_id", "" + last_activity_id));
				params.add(new BasicNameValuePair("size", "" + size));
				String res = httpApi.get(HttpApi.getactivitylist, params);
				DebugUtil.debug(res);
										
				// On an empty response 1 is posted without rows, so the list stays as it was and
				// the refresh ends.
				if(MyUtil.isEmpty(res)){
					handler.sendEmptyMessage(1);
					return;
				}
				try {
					JSONObject resJson = new JSONObject(res);
					// Any resCode other than HttpMsg.SUCCESS sends ERROR carrying resDesp instead
					// of rows.
					if(resJson.optString("resCode").equals(HttpMsg.SUCCESS)){
						JSONArray json = resJson.optJSONArray("res");
						// The rows go in the list on the main thread, where the adapter reads it.
						List<ActivityItem> list = new ArrayList<ActivityItem>();
						if (json.length() > 0) {
							// First page replaces the list (arg1 1); later pages append.
							if(last_activity_id < 0){
								// Example with size 10: a first page of 10 rows keeps hasMore
								// true, while one of 7 rows sets it false so that pulling up stops
								// requesting.
								if(json.length() >= size)
									hasMore = true;
								else
									hasMore = false;
								for(int i = 0;i < json.length();i++){
									ActivityItem item = new ActivityItem();
									JSONObject activityJson = json.optJSONObject(i);
									item.activity_id = activityJson.optInt("activity_id");
									item.icon = activityJson.optString("icon");
									item.title = activityJson.optString("title");
									item.url = activityJson.optString("url");
									item.isOpenGoldPool = activityJson.optInt("isOpenGoldPool");
									item.goldpool = activityJson.optInt("goldpool");
														
									// Updated on every row, so after the loop it holds the last
									// row's ID, which becomes the cursor for the next page.
									last_activity_id = activityJson.optInt("activity_id");
									list.add(item);
								}
								// arg1 set to 1 tells the handler to clear dataList before adding
								// these rows.
								handler.obtainMessage(1, 1, 0, list).sendToTarget();
							}else{
								// Later pages can only turn hasMore off; a full page leaves it as
								// the pull-down set it.
								if(json.length() < size)
									hasMore = false;
								for(int i = 0;i < json.length();i++){
									ActivityItem item = new ActivityItem();
									JSONObject activityJson = json.optJSONObject(i);
									item.activity_id = activityJson.optInt("activity_id");
									item.icon = activityJson.optString("icon");
									item.title = activityJson.optString("title");
									item.url = activityJson.optString("url");
									item.isOpenGoldPool = activityJson.optInt("isOpenGoldPool");
									item.goldpool = activityJson.optInt("goldpool");
														
									last_activity_id = activityJson.optInt("activity_id");
									list.add(item);
								}
								// obtainMessage(what, obj) leaves arg1 at 0, so the handler
								// appends these rows.
								handler.obtainMessage(1, list).sendToTarget();
							}
						}else{
							// An empty page ends paging but still posts 1 to stop the refresh and
							// show the empty hint; an empty first page empties the list.
							hasMore = false;
							handler.obtainMessage(1, last_activity_id < 0 ? 1 : 0, 0, list).sendToTarget();
						}		
					}else{
						Message msg = new Message();
						msg.what = ResponseStatus.ERROR;	
						msg.obj = resJson.optString("resDesp");
						handler.sendMessage(msg);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtil.debug(e.toString());
					// On malformed JSON, 1 is sent with no rows, so the refresh still ends and the
					// current list is kept.
					handler.sendEmptyMessage(1);
				}						
			}
			
		});
		MyApplication.getInstance().getPool().execute(td);		
	}
	

	/**
	 * Reads dataList directly; the handler changes that list and then calls notifyDataSetChanged
	 * so the counts stay in step.
	 */
	class ActivityAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return dataList ==null ?0:dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position; the click handler reads dataList itself instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ActivityViewHolder holder;
			View view = convertView;
			ActivityItem item = dataList.get(position);
			// New row views get a holder stored in their tag; reused views take it back, which
			// skips repeated findViewById calls.
			if (convertView == null) {
				holder = new ActivityViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(R.layout.bibiactivity_holder, null); 
				holder.icon= (ImageView) view.findViewById(R.id.bibiactivity_icon); 
				view.setTag(holder);
			} else {
				holder = (ActivityViewHolder) view.getTag();
			}
		
		// A row without an icon URL shows the default drawable, which also replaces any image left
		// over from a reused view.
		if (!MyUtil.isEmpty(item.icon)) {
			ImageLoader.getInstance().displayImage(item.icon, holder.icon, options);
		}
		else{
			holder.icon.setImageResource(R.drawable.defaultad);
		}
		return view;
		}
	}
	
	class ActivityViewHolder{
		public ImageView icon;
	}
}
