/*
 * Shows the server's province list sorted by pinyin, with a letter side bar and a search box, and
 * opens the school picker for the chosen province. GetProvince fetches the data and converts it
 * into sourceDataList on the pool thread, then posts a message. handler, on the main thread, sorts
 * that list, builds the adapter and only then attaches the item-click and search listeners.
 * filterData rebuilds the shown list from sourceDataList on each text change, and picking an item
 * passes its id and name on and finishes this screen.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.ResponseStatus;
import com.lorlevio.util.SortListView.CharacterParser;
import com.lorlevio.util.SortListView.ClearEditText;
import com.lorlevio.util.SortListView.PinyinComparator;
import com.lorlevio.util.SortListView.SideBar;
import com.lorlevio.util.SortListView.SortAdapter;
import com.lorlevio.util.SortListView.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class SelectProvinceActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Full, unfiltered list; written by the worker thread in GetProvince and read on the main
	 * thread only after the success message arrives.
	 */
	private List<SortModel> sourceDataList;
	/** 汉字转换成拼音的类 */
	private CharacterParser characterParser;
	/** 根据拼音来排列ListView里面的数据类 */
	private PinyinComparator pinyinComparator;
	private ListView sortListView;
	private SortAdapter adapter;
	private ClearEditText mClearEditText;
	
	/** 显示字母 */
	private TextView dialog;
	private SideBar sideBar;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_province);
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
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.reg_select_province_school);
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.reg_province_sidrbar);
		dialog = (TextView) findViewById(R.id.reg_province_dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
				// -1 means no province starts with that letter, or the list is not loaded (yet), and
				// the list stays where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}
		});
		
		GetProvince();
	}
	
	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(JSONArray data) {
		// Entries are read in array order, so the result keeps the server's order until handler
		// sorts it.
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < data.length(); i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(data.optJSONObject(i).optString("provinceName"));
			sortModel.setId(data.optJSONObject(i).optInt("provinceId"));
			// 汉字转换成拼音
			String pinyin = characterParser.getSpelling(data.optJSONObject(i).optString("provinceName"));
			// Groups by the first character of the spelling, upper-cased: a spelling starting with
			// "b" gives "B", while one starting with a digit or any non-Latin character falls
			// under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			
			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		// An empty filter reuses sourceDataList itself, so the sort below reorders the source list
		// in place. Otherwise a name matches if it contains the text or its pinyin starts with it.
		// Both tests are case-sensitive.
		List<SortModel> filterDataList = new ArrayList<SortModel>();

		if (MyUtil.isEmpty(filterStr)) {
			filterDataList = sourceDataList;
		} else {
			filterDataList.clear();
			for (SortModel sortModel : sourceDataList) {
				String name = sortModel.getName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSpelling(name).startsWith(filterStr.toString())) {
					filterDataList.add(sortModel);
				}
			}
		}
		
		// Sorted again so the shown list keeps the same letter order as the full list.
		Collections.sort(filterDataList, pinyinComparator);
		adapter.updateListView(filterDataList);
	}
	
	/**
	 * Fetches with a GET and no parameters; only a SUCCESS code fills sourceDataList, from the
	 * province array inside res, and posts GET_PROVINCE_SUCCESS. Other codes post an ERROR message
	 * carrying resDesp.
	 */
	private void GetProvince() {     	
    	showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getprovince, null);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);	
						if(json.optString("resCode").equals(HttpMsg.SUCCESS)){//成功获取数据
							JSONArray province = json.optJSONObject("res").optJSONArray("province");
					 		// Conversion to SortModel, including every pinyin lookup, happens here
					 		// on the worker thread rather than in handler.
					 		sourceDataList = filledData(province);
							handler.sendEmptyMessage(ResponseStatus.GET_PROVINCE_SUCCESS);
						}else{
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
				// Runs after the success, error, empty-response and JSON-error paths alike, so the
				// progress indicator is dismissed for each of them.
				dismissProgress();
			}
		});
		MyApplication.getInstance().getPool().execute(td);
    }
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// The list, adapter and search box are wired only here, after sourceDataList is set,
			// so filterData never runs on a null source list.
			case ResponseStatus.GET_PROVINCE_SUCCESS:
				sortListView = (ListView) findViewById(R.id.reg_province_listview);
				sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent it = new Intent(SelectProvinceActivity.this, SelectSchoolActivity.class);
						// Read from the adapter, because after filtering the positions no longer
						// match sourceDataList.
						it.putExtra("provinceId", ((SortModel)adapter.getItem(position)).getId());
						it.putExtra("provinceName", ((SortModel)adapter.getItem(position)).getName());
						startActivity(it);
						// Finishing here takes the province picker off the back stack, so backing
						// out of the school screen does not return to it.
						finish();
					}
				});
				// Sorted before the adapter is built, so the list is grouped by letter from its
				// first draw and the side bar finds the first entry for each letter.
				Collections.sort(sourceDataList, pinyinComparator);
				adapter = new SortAdapter(SelectProvinceActivity.this, sourceDataList);
				sortListView.setAdapter(adapter);
				mClearEditText = (ClearEditText) findViewById(R.id.reg_province_edit);
				mClearEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Filters on every change, including deleting back to empty, which
						// restores the full list.
						filterData(s.toString());
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void afterTextChanged(Editable s) {
					}
					});
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		}
	}
}
