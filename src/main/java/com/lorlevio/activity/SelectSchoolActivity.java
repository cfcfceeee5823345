/*
 * Shows the schools of one province in a letter-indexed list, lets the user narrow the list by
 * typing, and saves the tapped school to the server. setRootView reads the province id from the
 * intent and starts GetSchool. GetSchool fetches and parses the list on the application's thread
 * pool, then messages the main-thread handler. The handler, not initView, creates the adapter and
 * attaches the row-click and search-box listeners, so search and row clicks only work once a
 * non-empty list has loaded. A row click stores schoolid and calls UpdateSchool, which posts it
 * with the province id and finishes the activity on success.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.lorlevio.util.RequestCode;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class SelectSchoolActivity extends BaseActivity implements View.OnClickListener {
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ClearEditText mClearEditText;
	
	private CharacterParser characterParser;
	/**
	 * Every school parsed from the last successful fetch; filterData reads it as the unfiltered
	 * source, and the handler sorts it before wrapping it in the adapter.
	 */
	private List<SortModel> sourceDataList;
	
	private PinyinComparator pinyinComparator;
	
	/**
	 * Province id from the launching intent, or -1 when the extra is absent; it is sent with both
	 * the school query and the school update.
	 */
	private int provinceid;
	/**
	 * Id of the school the user tapped; it stays -1 until a row click sets it just before
	 * UpdateSchool runs.
	 */
	private int schoolid;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_reg_school);
		provinceid = getIntent().getIntExtra("provinceId", -1);
		schoolid = -1;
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
	 * Wires the title, back button and side bar, then starts the fetch; the list view and search
	 * box are set up later by the handler once data arrives.
	 */
	void initView() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.reg_select_school);

		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.reg_school_sidrbar);
		dialog = (TextView) findViewById(R.id.reg_school_dialog);
		sideBar.setTextView(dialog);

		// adapter is null until the first successful load, so touching a letter before then does
		// nothing; a -1 position from the adapter is ignored the same way.
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});
		
		GetSchool();
	}

	/**
	 * Turns each JSON object's schoolName and schoolId into a SortModel and tags it with the
	 * upper-cased first letter of the name's spelling from CharacterParser. For example, a
	 * spelling starting "beijing" gets "B", while one starting with a digit gets "#"; the
	 * comparator and side bar group on this tag. A missing schoolId falls back to optInt's default
	 * of 0.
	 */
	private List<SortModel> filledData(JSONArray data) {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		for (int i = 0; i < data.length(); i++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(data.optJSONObject(i).optString("schoolName"));
			sortModel.setId(data.optJSONObject(i).optInt("schoolId"));
			// 汉字转换成拼音
			String pinyin = characterParser.getSpelling(data.optJSONObject(i).optString("schoolName"));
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
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// Keeps a school when the typed text appears anywhere in its name, or when its spelling
		// starts with the text; for example, typing "bei" keeps a name whose spelling begins
		// "beijing". The kept list is sorted and pushed to the adapter, while sourceDataList still
		// holds every school.
		List<SortModel> filterDataList = new ArrayList<SortModel>();

		if (MyUtil.isEmpty(filterStr)) {
			// An empty filter passes the source list itself, not a copy, so the sort below
			// reorders sourceDataList in place.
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

		// 根据a-z进行排序
		Collections.sort(filterDataList, pinyinComparator);
		adapter.updateListView(filterDataList);
	}
	
	/**
	 * Runs the province's school query off the main thread. Only a SUCCESS code with a non-empty
	 * res array replaces sourceDataList and messages the handler. An empty response, any other
	 * code, an empty array or a JSON error just dismisses the progress shown at the start, so no
	 * list is built.
	 */
	private void GetSchool() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("provinceid", provinceid+""));
				String res = httpApi.get(HttpApi.getschool, params);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONArray school = json.optJSONArray("res");
							if(school.length()>0){
								sourceDataList = filledData(school);
								// sourceDataList is assigned before this message is sent, so the
								// handler always sees the filled list.
								handler.sendEmptyMessage(ResponseStatus.GET_SCHOOL_SUCCESS);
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
		// The Thread is passed to the pool as a plain Runnable, so its run method executes on a
		// pool thread rather than the Thread being started itself.
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Saves schoolid and provinceid for the current token. On SUCCESS it copies whichever of
	 * school_id, lolzone_id and lock came back non-null into the cached user info, sets
	 * MyApplication.fromSelectSchool and finishes. An expired token clears the cached session and
	 * opens LoginActivity; any other code sends resDesp to the handler for a dialog.
	 */
	private void UpdateSchool() {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", MyApplication.token));
				params.add(new BasicNameValuePair("schoolid", schoolid+""));
				params.add(new BasicNameValuePair("provinceid", provinceid+""));
				String res = httpApi.post(HttpApi.updateschool, params);
				DebugUtil.debug(res);
				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							JSONObject resjson = json.optJSONObject("res");
							// Right after registering there is a token but no user info yet; the
							// server keeps the school, and the next log-in reads it.
							if (MyApplication.mUserInfo != null) {
							if(!resjson.isNull("school_id")){
								MyApplication.mUserInfo.set_school_id(resjson.optInt("school_id"));
							}		
							if(!resjson.isNull("lolzone_id")){
								MyApplication.mUserInfo.set_lolzone_id(resjson.optInt("lolzone_id"));
							}		
							if(!resjson.isNull("lock")){
								MyApplication.mUserInfo.set_lock(resjson.optInt("lock"));
							}	
							}
							MyApplication.fromSelectSchool = true;
							SelectSchoolActivity.this.finish();
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent mainIntent = new Intent(SelectSchoolActivity.this, LoginActivity.class);
							startActivityForResult(mainIntent, RequestCode.LOGIN);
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
				dismissProgress();
			}

		});
		MyApplication.getInstance().getPool().execute(td);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// Back returns explicitly to province selection by starting SelectProvinceActivity
			// before finishing this screen.
			Intent it = new Intent(this, SelectProvinceActivity.class);
			startActivity(it);
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * The hardware back key takes the same path as the title-bar back button; returning false
	 * after finish reports the key as unhandled, and every other key goes to the superclass.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK://按了返回键
			Intent it = new Intent(this, SelectProvinceActivity.class);
			startActivity(it);
			finish();
			return false; 
		default: break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Created along with the activity on the main thread, so its cases run where views may be
	 * touched; ERROR shows the server's resDesp text, and GET_SCHOOL_SUCCESS builds the list UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ResponseStatus.ERROR:
				showDialog(msg.obj.toString());
				break;
			case ResponseStatus.GET_SCHOOL_SUCCESS:
				sortListView = (ListView) findViewById(R.id.reg_school_listview);
				sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The id is read from the adapter's item at the clicked position, since
						// after typing the adapter may show a filtered subset in a different order
						// from sourceDataList.
						schoolid = ((SortModel)adapter.getItem(position)).getId();
						UpdateSchool();
					}
					
				});
				// 根据a-z进行排序源数据
				Collections.sort(sourceDataList, pinyinComparator);
				adapter = new SortAdapter(SelectSchoolActivity.this, sourceDataList);
				sortListView.setAdapter(adapter);
				// 根据输入框输入值的改变来过滤搜索
				mClearEditText = (ClearEditText) findViewById(R.id.reg_school_edit);
				mClearEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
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
			default:
				break;
			}

		}
	};
}
