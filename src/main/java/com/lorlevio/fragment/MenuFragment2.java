/*
 * Shows a menu with the user's own zone, a hot-zone list and a full zone list, each entry opening
 * that zone's matches in MainActivity. A fetch runs on the application's pool with the current
 * token and parses the JSON response into new lists and the shared mMyZone item. It then posts the
 * lists to the handler on the main thread. The handler swaps in non-null lists, shows or hides the
 * own-zone row, and binds adapters and click listeners. refreshZoneList resets the own zone and
 * fetches again, while refreshZoneListLogout only resets and hides it.
 */
package com.lorlevio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.LOLZoneItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.ResponseStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目录菜单栏
 */
public class MenuFragment2 extends BaseFragment implements View.OnClickListener {
	/**
	 * Both adapters hold the list objects that the handler puts in the fields, not copies.
	 */
	ZoneAdapter hotzoneAdapter, zonesAdapter;
	ListViewForScrollView hotzoneListView, zonesListView;
	/**
	 * Both lists start empty in initViews and are only ever replaced by the handler, never
	 * cleared. The item listeners read these fields at click time, so a position indexes whichever
	 * list is current.
	 */
	private List<LOLZoneItem> hotZoneList, zonesList;
	/**
	 * The worker thread writes this item in place, and the handler and onClick read it. The row
	 * and the button treat it as set only when lolzone_id is above 0.
	 */
	LOLZoneItem mMyZone;
	LinearLayout myzone_ll;
	TextView myzone_tv;

	public MenuFragment2() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);// 销毁或创建时都保留该fragment
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frame_menu2, null);
		initViews();
		return view;
	}

	/**
	 * Views are looked up in the host activity, not in the view just inflated, so these ids must
	 * already exist in the activity's layout when onCreateView runs.
	 */
	private void initViews() {
		hotzoneListView = (ListViewForScrollView) getActivity().findViewById(R.id.menu2_hotzone_listview);
		zonesListView = (ListViewForScrollView) getActivity().findViewById(R.id.menu2_zones_listview);
		myzone_ll = (LinearLayout) getActivity().findViewById(R.id.menu2_my_zone_ll);
		// Stays hidden until a response carries a user zone whose id is positive.
		myzone_ll.setVisibility(View.GONE);
		LinearLayout myzone_btn = (LinearLayout) getActivity().findViewById(R.id.menu2_myzone_btn);
		myzone_btn.setOnClickListener(this);
		myzone_tv = (TextView) getActivity().findViewById(R.id.menu2_myzone_tv);
		hotZoneList = new ArrayList<LOLZoneItem>();
		zonesList = new ArrayList<LOLZoneItem>();
		mMyZone = new LOLZoneItem();
		GetZoneList();
	}

	// 用户未登录以及登录的zone获取，可通过同一个接口
	private void GetZoneList() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// MyApplication.token is read when the task runs, so a refresh after login sends
				// the new token.
				params.add(new BasicNameValuePair("token", MyApplication.token));
				String res = httpApi.get(HttpApi.getzonelist, params);
				// An empty response, or a resCode other than SUCCESS, posts nothing, and the views
				// keep their previous content. A JSONException is only logged.
				boolean empty = MyUtil.isEmpty(res);
				try {
					if (!empty) {
						JSONObject resJson = new JSONObject(res);
						String resCode = resJson.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject json = resJson.optJSONObject("res");
							// A null entry tells the handler to keep its current list. It stays
							// null when the key is missing, null or holds an empty array.
							List<LOLZoneItem> hot = null, zones = null;
							// Without userZone, mMyZone keeps its old values, which is why both
							// refresh methods replace it before anything else.
							if (!json.isNull("userZone")) {
								JSONObject zonejson = json.optJSONObject("userZone");
								mMyZone.zoneName = zonejson.optString("lolzone_name");
								mMyZone.lolzone_id = zonejson.optInt("lolzone_id");
							}
							if (!json.isNull("hotZone")) {
								JSONArray hotzonejson = json.optJSONArray("hotZone");
								int size = hotzonejson.length();
								// An empty array keeps the previous entries; the list is replaced
								// only when new items arrive.
								if (size > 0) {
									hot = new ArrayList<LOLZoneItem>();
									for (int i = 0; i < size; i++) {
										LOLZoneItem item = new LOLZoneItem();
										JSONObject itemjson = hotzonejson.optJSONObject(i);
										item.zoneName = itemjson.optString("lolzone_name");
										item.lolzone_id = itemjson.optInt("lolzone_id");
										hot.add(item);
									}
								}
							}
							if (!json.isNull("zones")) {
								JSONArray zonesjson = json.optJSONArray("zones");
								int size = zonesjson.length();
								if (size > 0) {
									zones = new ArrayList<LOLZoneItem>();
									for (int i = 0; i < size; i++) {
										LOLZoneItem item = new LOLZoneItem();
										JSONObject itemjson = zonesjson.optJSONObject(i);
										item.zoneName = itemjson.optString("lolzone_name");
										item.lolzone_id = itemjson.optInt("lolzone_id");
										zones.add(item);
									}
								}
							}
							// Parsing runs on a pool thread, so the new lists reach the fields and
							// the views through the handler.
							handler.obtainMessage(ResponseStatus.SUCCESS, new Object[] { hot, zones }).sendToTarget();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtil.debug(e.toString());
				}
			}
		});
		// The Thread object is never started itself; it is handed to the pool as a Runnable, and
		// its run body executes on a pool worker.
		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so the lists and views change
	 * only there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.SUCCESS:
				Object[] lists = (Object[]) msg.obj;
				// Example: with hot = [A, B] and zones = null, hotZoneList becomes [A, B] and
				// zonesList keeps its earlier entries.
				if (lists[0] != null)
					hotZoneList = (List<LOLZoneItem>) lists[0];
				if (lists[1] != null)
					zonesList = (List<LOLZoneItem>) lists[1];
				if (mMyZone != null && mMyZone.lolzone_id > 0) {
					myzone_ll.setVisibility(View.VISIBLE);
					myzone_tv.setText(mMyZone.zoneName);
				} else {
					myzone_ll.setVisibility(View.GONE);
				}
				// A new adapter and listener are built on each success when the list has entries.
				// An empty list leaves any earlier adapter attached.
				if (hotZoneList.size() > 0) {
					hotzoneAdapter = new ZoneAdapter(getActivity(), hotZoneList);
					hotzoneListView.setAdapter(hotzoneAdapter);
					hotzoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							((MainActivity) getActivity()).showLOLMatchFromRight(
							        hotZoneList.get(position).lolzone_id, hotZoneList.get(position).zoneName);
						}
					});
				}
				if (zonesList.size() > 0) {
					zonesAdapter = new ZoneAdapter(getActivity(), zonesList);
					zonesListView.setAdapter(zonesAdapter);
					zonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							((MainActivity) getActivity()).showLOLMatchFromRight(zonesList.get(position).lolzone_id,
							        zonesList.get(position).zoneName);
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MenuFragment2");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MenuFragment2");
	}

	public int getIndex() {
		return index;
	}

	/**
	 * 重新获取区服列表
	 */
	public void refreshZoneList() {
		// Resetting first means a response without userZone leaves the id unset, so the handler
		// hides the row.
		mMyZone = new LOLZoneItem();
		GetZoneList();
	}

	public void refreshZoneListLogout() {
		// Sends no request. The zone lists stay as fetched, and only the own-zone row and the
		// button's target are cleared.
		mMyZone = new LOLZoneItem();
		myzone_ll.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// index starts at 0 and nothing shown changes it. A view whose id equals it toggles the
		// sliding menu instead of reaching the switch.
		if (index == v.getId()) {
			((MainActivity) getActivity()).getSlidingMenu().toggle();
		} else {
			switch (v.getId()) {
			case R.id.menu2_myzone_btn:
				// Uses the same positive-id rule as the handler, so a click does nothing before a
				// user zone arrives.
				if (mMyZone != null && mMyZone.lolzone_id > 0) {
					((MainActivity) getActivity()).showLOLMatchFromRight(mMyZone.lolzone_id, mMyZone.zoneName);
				}
				break;
			default:
				break;
			}
		}
	}

	int index = 0;

	class ZoneViewHolder {
		public TextView zone_tv;
	}

	/**
	 * Works on the list reference it was given. Rows are recycled through a ZoneViewHolder kept as
	 * the view tag, and getItemId returns the position.
	 */
	class ZoneAdapter extends BaseAdapter {
		private List<LOLZoneItem> list = null;
		private Context mContext;

		public ZoneAdapter(Context mContext, List<LOLZoneItem> list) {
			this.mContext = mContext;
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list reports 0 rows, so getView is not asked for any.
			return list == null ? 0 : list.size();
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
			ZoneViewHolder holder;
			LOLZoneItem item = list.get(position);
			// A row is inflated only when no recycled view is passed in; otherwise its holder
			// comes back from the tag.
			if (convertView == null) {
				holder = new ZoneViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.lol_menu_zone_holder, null);
				holder.zone_tv = (TextView) view.findViewById(R.id.menu_zone_tv);
				view.setTag(holder);
			} else {
				holder = (ZoneViewHolder) view.getTag();
			}
			holder.zone_tv.setText(item.zoneName);
			return view;
		}
	}

}
