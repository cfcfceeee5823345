/*
 * Shows the esports info square: a header with a menu button and a grid of games, each opening
 * InfoSquareActivity for its game. initView sets up the views and calls GetGame, which fetches and
 * parses the list on the app's thread pool and posts it to handler. On the main thread, handler
 * copies the list into dataList and attaches a fresh adapter and click listener. A server-side
 * error reaches handler as a message shown in a dialog.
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
import android.widget.GridView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.InfoSquareActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.GameItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

/**
 * 电竞信息广场
 */
public class InfoSquareFragment extends BaseFragment  implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, but onCreateView runs again for the new
		// activity, so initView repeats the request.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so that Umeng analytics measures the time this page is
		// visible; the name must be the same in both calls.
		MobclickAgent.onPageStart("InfoSquareFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InfoSquareFragment");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_infosquare, null);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Caches icons in memory and on disk and decodes them as RGB_565, which needs two bytes per
	 * pixel and has no alpha.
	 */
	DisplayImageOptions options;
	GridView gridView;
	/**
	 * One list instance for the fragment's life. The handler clears and refills it rather than
	 * replacing it, so the adapter and the click listener always read this object.
	 */
	private List<GameItem> dataList;

	void initView(View rootView){
		options = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
	    .cacheOnDisk(true)
	    .bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		TextView mTextView = (TextView) rootView.findViewById(R.id.tv_title);
		mTextView.setText("电竞信息广场 ");// 标题
		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		leftTextView.setOnClickListener(this);
		gridView = (GridView) rootView.findViewById(R.id.infosquare_gridview);
		dataList = new ArrayList<GameItem>();
		GetGame();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Runs on the app's thread pool. Message 1 carries the games, which replace the list on the
	 * main thread; it is sent only for a non-empty success result, so an empty result keeps the
	 * old grid. Any resCode other than "10000" posts 104 with the server's resDesp. An empty
	 * response or bad JSON posts nothing.
	 */
	private void GetGame() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getgame, null);
				if(!MyUtil.isEmpty(res)){
					try {
						JSONObject resJson = new JSONObject(res);
						if(resJson.optString("resCode").equals(HttpMsg.SUCCESS)){
							JSONArray json = resJson.optJSONArray("res");
							if(json.length()>0){
								List<GameItem> list = new ArrayList<GameItem>();
								for(int i = 0 ; i < json.length() ; i++){
									JSONObject d = json.optJSONObject(i);
									GameItem item = new GameItem();
									item.gameID = d.optInt("gameID");
									item.gameName = d.optString("gameName");
									item.icon = d.optString("icon");
									list.add(item);
								}
								handler.obtainMessage(ResponseStatus.SUCCESS, list).sendToTarget();
							}
						}else{
							Message msg = new Message();
							msg.obj = resJson.optString("resDesp");
							msg.what = ResponseStatus.ERROR;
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
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. View work stays here, and the pool thread only sends messages.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				// Shows the server's resDesp, which is an empty string when the field is missing.
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.SUCCESS:
				// Clearing before addAll replaces the earlier games instead of appending to them.
				// A repeated request therefore shows only the latest list.
				dataList.clear();
				dataList.addAll((List<GameItem>) msg.obj);
				if(dataList.size()>0){
					adapter = new GameAdapter();
					gridView.setAdapter(adapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
							Intent it = new Intent(getActivity(), InfoSquareActivity.class);
							// Passes the numeric gameID under the extra key game_id, looked up by
							// the clicked position.
							it.putExtra("game_id", dataList.get(position).gameID);
							startActivity(it);
						}
					});
				}
				break;
			}
			
		}
	};
	
	
	GameAdapter adapter;
	class GameAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// Reports zero cells while no list is set.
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
			View view = convertView;
			GameItem item = dataList.get(position);
			PopViewHolder holder;
			// A recycled cell already holds its holder in its tag. Only a new cell is inflated and
			// has its child views looked up.
			if (convertView == null) {
				holder = new PopViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.game_item, null);
				holder.name = (TextView) view.findViewById(R.id.game_item_name);
				holder.icon = (RoundImageView) view.findViewById(R.id.game_item_icon);
				view.setTag(holder);
			} else {
				holder = (PopViewHolder) view.getTag();
			}
			holder.name.setText(item.gameName);
			// The icon is loaded only when its URL is non-empty.
			if(!StringUtils.isEmpty(item.icon)){
				ImageLoader.getInstance().displayImage(item.icon, holder.icon, options);
				
			}
			return view;
		}
		
	}
	/**
	 * Holds the two child views of one grid cell and is stored as that cell's tag.
	 */
	class PopViewHolder {
		public TextView name;
		public RoundImageView icon;
	}

}
