/*
 * Shows a paged list of posts for one game and one info category, and lets a logged-in user see a
 * poster's phone and QQ or open a screen to add a post. GetGamingInfo queries the server on a pool
 * thread, turns each JSON row into an InfoSquareItem, and posts the batch to handler, which
 * changes dataList on the main thread and redraws through InfoSquareAdapter. A category change, a
 * pull-down and a successful return from the add screen set last_info_id to -1 and reload; a
 * pull-up loads the next batch only while hasMore is true. last_info_id and hasMore are written by
 * the worker thread and read on the main thread.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.data.InfoSquareItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyDateUtils;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.widget.RoundImageView;

/**
 * Lists posts for one game and one info category, loaded page by page from a background task into
 * dataList and shown through InfoSquareAdapter.
 */
public class InfoSquareActivity extends BaseActivity implements View.OnClickListener{
	private List<InfoSquareItem> dataList;
	PullToRefreshListView listview;
	InfoSquareAdapter adapter;
	int game_id;
	int infotype_id;
	/**
	 * Page size sent to the server; it also sets hasMore, so with 20 a first page of 20 rows keeps
	 * paging on and one of 12 rows turns it off.
	 */
	int size = 20;
	DisplayImageOptions options;
	/**
	 * Gates pull-up loading; it starts false and is set by the first page's row count, or forced
	 * true by each reset.
	 */
	boolean hasMore;
	/**
	 * Paging cursor: -1 requests the first page, whose rows replace the list; after each
	 * batch it holds the info_id of the batch's last row, so the next request continues from
	 * there.
	 */
	int last_info_id = -1;//最后一个试讯的id
	TranslateAnimation animation_up;
	TranslateAnimation animation_down;
	
	ImageButton send_btn;
	
	private int mListViewFirstItem = 0; // 屏幕显示在第一个的item的序号
    private int mScreenY = 0; // 屏幕显示在第一个的item在当前屏幕的Y坐标
    private boolean mIsScrollToUp=false; // 上次滚动的方向，上或者下。当从上往下滚是true



	@Override
	public void setRootView() {
		setContentView(R.layout.activity_infosquare);
		// A missing extra gives -1, which is sent to the server unchanged as game_id.
		game_id = getIntent().getIntExtra("game_id", -1);
		// Starts at category 1, the value the radiobutton_1 case selects.
		infotype_id = 1;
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

	void initView(){
		// Images are cached in memory and on disk and decoded as RGB_565, 2 bytes per pixel
		// instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("电竞信息广场");
		TextView lBtn = (TextView) findViewById(R.id.btn_left);
		lBtn.setBackgroundResource(R.drawable.back_btn);
		lBtn.setVisibility(View.VISIBLE);
		lBtn.setOnClickListener(this);
		
		send_btn = (ImageButton) findViewById(R.id.infosquare_send_btn);
		send_btn.setOnClickListener(this);
		
		// Shifts the view 100 px down over 1000 ms; a repeat count of 1 plays it twice.
		animation_up=new TranslateAnimation(0f, 0f, 0f, 100f);
		animation_up.setDuration(1000);
		animation_up.setRepeatCount(1);

		animation_down=new TranslateAnimation(0f, 0f, 0f, -100f);
		animation_down.setDuration(1000);
		animation_down.setRepeatCount(1);
		
		RadioGroup radiogroup = (RadioGroup)findViewById(R.id.radiogroup_infosquare);
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's checked id, not checkedId; an id that matches no case leaves
				// infotype_id as it was but still reloads.
				int btn = group.getCheckedRadioButtonId();
		        switch (btn) {
		            case R.id.radiobutton_1:
		            	infotype_id = 1;		            	
		                break;
		            case R.id.radiobutton_2:
		            	infotype_id = 2;
		                break;
		            case R.id.radiobutton_3:
		            	infotype_id = 3;
		                break;
		            case R.id.radiobutton_4:
		            	infotype_id = 4;
		                break;
		            case R.id.radiobutton_5:
		            	infotype_id = 5;
		                break;
		            default:
		                break;
				}

				// The old category's rows are dropped and redrawn at once, and the cursor goes
				// back to -1, so the next response is handled as a first page.
				dataList.clear();
				adapter.notifyDataSetChanged();
				last_info_id = -1;
				hasMore = true;

				GetGamingInfo();
			}
		});
		//初始化数据源
		dataList = new ArrayList<InfoSquareItem>();
		//获取xml中配置的ListView
		listview = (PullToRefreshListView) findViewById(R.id.infosquare_listview);
		// BOTH enables pull-down (reload from the start) and pull-up (next page).
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is not cleared here; the first page replaces it only when it returns at
				// least one row.
				last_info_id = -1;
				hasMore = true;
				GetGamingInfo();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no more pages the footer spinner is closed here, since no request will
				// reach the handler to close it.
				if(hasMore){
					GetGamingInfo();
				} else {
					listview.onRefreshComplete();
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a user the login screen opens; onActivityResult acts only on
				// SENDGAMEINFO, so the tap is not repeated after login.
				if (MyApplication.mUserInfo == null) {
					Intent mainIntent = new Intent(
							mContext,
							LoginActivity.class);
					startActivityForResult(mainIntent, RequestCode.LOGIN);
				}else{
					// 列表头部占一个位置，所以减一
					final InfoSquareItem item = dataList.get(position-1);
					// A row with neither phone nor QQ opens nothing.
					if(MyUtil.isEmpty(item.phone) && MyUtil.isEmpty(item.qq)){
						
					}else{
						String qq="";
						String phone="";
						if(!MyUtil.isEmpty(item.qq)){
							qq = "QQ："+item.qq;
						}else{
							qq = "QQ："+"无";
						}
						
						if(!MyUtil.isEmpty(item.phone)){
							phone = "电话："+item.phone;
						}else{
							phone = "电话："+"无";
						}
						// Index 0 is the phone entry and index 1 the QQ entry; the dialog listener
						// acts only on index 0.
						final String[] mItems={phone,qq};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(InfoSquareActivity.this); 
						builder.setTitle("联系方式");  
				        builder.setItems(mItems, new DialogInterface.OnClickListener(){    
				            @Override  
				            public void onClick(DialogInterface dialog, int which) {
				            	// Tapping the phone entry dials at once with ACTION_CALL, which
				            	// needs the CALL_PHONE permission; a missing number or the QQ
				            	// entry only closes the dialog.
				            	if(which==0){
				            		if(MyUtil.isEmpty(item.phone)){
				            			
				            		} else {
						            	//拨打电话
										Intent intent = new Intent(
												Intent.ACTION_CALL, Uri.parse("tel:"+item.phone));
										startActivity(intent);
									}
				            	}
				                dialog.cancel();      
				            }  
				        });  
				        // The listener is empty because the dialog closes itself when a button is
				        // pressed.
				        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() { 
				            @Override  
				            public void onClick(DialogInterface dialog, int whichButton) {  
				            }  
				        }); 
				        
				        builder.create().show();
						
					}
				}
				 
			}
		
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// With no child rows getChildAt(0) would be null, so nothing is measured.
				if (view.getChildCount() > 0) {
					// 判断是往上滚还是往下滚，从上往下滚是true，反之false
					boolean ret = false;

					View firstView = view.getChildAt(0);// 获取当前显示在页面的第一个item
					int firstItemNum = firstVisibleItem; // 获取当前第一个item的位置
					int[] location = new int[2];
					firstView.getLocationOnScreen(location); // 获取firstView在当前屏幕的位置
					int y = location[1];

					// A new first-row index gives the direction directly; for the same row the
					// screen Y is compared, so moving from y 300 to 250 means the content moved up
					// and ret is true.
					if (firstItemNum != mListViewFirstItem) {
						if (firstItemNum > mListViewFirstItem)// 从上往下滚
						{
							ret = true;
						} else // 从下往上滚
						{
							ret = false;
						}

						mListViewFirstItem = firstItemNum;
						mScreenY = y;
					} else {
						if (mScreenY > y)// 从上往下滚
						{
							ret = true;
						} else if (mScreenY < y) { // 从下往上滚
							ret = false;
						}

						mScreenY = y;
					}

					// 当前的滚动和上一次是相反的，说明改方向了

					if (mIsScrollToUp != ret) {
						onScrollDirectionChanged(mIsScrollToUp);
					}

				}
			}
		});
		adapter = new InfoSquareAdapter();
		listview.setAdapter(adapter);
		GetGamingInfo();
	}

	private void onScrollDirectionChanged(boolean isScrollToUp) {
	}

	/**
	 * Only a successful return from the add screen reloads, clearing the list and starting again
	 * from the first page.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RequestCode.SENDGAMEINFO) {
			if (resultCode == RESULT_OK) {
				dataList.clear();
				adapter.notifyDataSetChanged();
				last_info_id = -1;
				hasMore = true;

				GetGamingInfo();
			}
		}
	}
	
	/**
	 * Shows the progress view, then builds the query on a worker thread. game_id, infotype_id and
	 * last_info_id are read when the task runs, not when this method is called.
	 */
	private void GetGamingInfo() {

		showProgress();
		
		// The Thread is only passed to the pool as a Runnable, so its run method runs on a pool
		// thread and no thread of its own is started.
		Thread td = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> listData = new ArrayList<NameValuePair>();
				listData.add(new BasicNameValuePair("game_id", game_id + ""));
				listData.add(new BasicNameValuePair("infotype_id", infotype_id
						+ ""));//信息类别
				listData.add(new BasicNameValuePair("info_id", last_info_id
						+ ""));//信息id
				listData.add(new BasicNameValuePair("size", size + ""));
				// The school filter is always sent as -1.
				listData.add(new BasicNameValuePair("school_id", "-1"));
				String res = httpApi.get(HttpApi.getgaminginfo, listData);
				if (MyUtil.isEmpty(res)) {
					// An empty response still closes the spinners and the progress view.
					handler.sendEmptyMessage(1);
				} else {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(res);
						String resCode = jsonObject.optString("resCode");
						// Any resCode other than success sends the server's resDesp text to the
						// handler to be shown in a dialog.
						if (!resCode.equals(HttpMsg.SUCCESS)) {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = jsonObject.optString("resDesp");
							InfoSquareActivity.this.handler.sendMessage(msg);
						} else {
							JSONArray json = jsonObject.optJSONArray("res");
							if(json.length() > 0){
								// The rows reach dataList on the main thread (1), where the adapter
								// reads it.
								List<InfoSquareItem> page = new ArrayList<InfoSquareItem>();
								// A negative cursor means a first page, so the new rows replace
								// the old ones (arg1 1).
								if(last_info_id < 0){
									// Only a full first page leaves more to fetch: with size 20,
									// 20 rows set hasMore true and 7 set it false.
									if(json.length() >= size){
										hasMore = true;
									}else{
										hasMore = false;
									}
									for(int i = 0; i < json.length(); i++) {
										JSONObject jsonItem = json.optJSONObject(i);
										InfoSquareItem item = new InfoSquareItem();
										item.user_id = jsonItem.optInt("user_id");
										item.time = jsonItem.optString("time");
										item.userName = jsonItem.optString("userName");
										item.photo = jsonItem.optString("photo");
										item.qq = jsonItem.optString("qq");
										item.phone = jsonItem.optString("phone");
										item.info = jsonItem.optString("info");
										item.info_id = jsonItem.optInt("info_id");
										
										// The cursor moves row by row and ends on the batch's last
										// info_id, which the next request sends.
										last_info_id =  jsonItem.optInt("info_id");
										page.add(item);
									}
									handler.obtainMessage(1, 1, 0, page).sendToTarget();
								}else{
									// A later page can only switch paging off; a short batch of 5
									// out of 20 means no more pages.
									if(json.length() < size){
										hasMore = false;
									}
									for(int i = 0; i < json.length(); i++) {
										JSONObject jsonItem = json.optJSONObject(i);
										InfoSquareItem item = new InfoSquareItem();
										item.user_id = jsonItem.optInt("user_id");
										item.time = jsonItem.optString("time");
										item.userName = jsonItem.optString("userName");
										item.photo = jsonItem.optString("photo");
										item.qq = jsonItem.optString("qq");
										item.phone = jsonItem.optString("phone");
										item.info = jsonItem.optString("info");
										item.info_id = jsonItem.optInt("info_id");
										
										last_info_id = jsonItem.optInt("info_id");
										page.add(item);
									}
									// This message leaves arg1 at 0, so the handler appends these
									// rows to the current ones.
									handler.obtainMessage(1, page).sendToTarget();
								}
							}else{
								// An empty batch ends paging and sends no rows, so the current
								// list is left as it is.
								hasMore = false;
								handler.sendEmptyMessage(1);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// Unparseable JSON is treated like an empty response: the spinners and
						// progress view end and the list is kept.
						handler.sendEmptyMessage(1);
					}

				}
			}

		});
		// Runs on the application's shared pool, so requests can overlap if several are started.
		MyApplication.getInstance().getPool().execute(td);
	}
	
	@Override
	public void onClick(View v) {
		// Adding a post needs a logged-in user; the add screen gets the current game and category,
		// and its result comes back in onActivityResult.
		switch (v.getId()) {
			case R.id.infosquare_send_btn:
				if (MyApplication.mUserInfo == null) {
					Intent mainIntent = new Intent(
							mContext,
							LoginActivity.class);
					startActivityForResult(mainIntent, RequestCode.LOGIN);
				}else{
					Intent it = new Intent(mContext, AddGameInfoActivity.class);
					it.putExtra("game_id", game_id);
					it.putExtra("infotype_id", infotype_id);
					startActivityForResult(it,RequestCode.SENDGAMEINFO);
				}
				break;
			case R.id.btn_left:
				finish();
				break;
		}
	}


	class InfoSquareAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getView and the item click read dataList by index, so this count must match it.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; the item click reads dataList directly at position minus one.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final InfoSquareItem item = dataList.get(position);
			PopViewHolder holder;
			
			// A new row view is inflated once and its child views are kept in the tag; recycled
			// views reuse the holder.
			if(null==convertView){
				holder =new PopViewHolder();
				convertView =LayoutInflater.from(mContext).inflate(R.layout.infosquare_holder, null);
				holder.name=(TextView) convertView.findViewById(R.id.infosquare_user_name);
				holder.content=(TextView) convertView.findViewById(R.id.infosquare_text);
				holder.time=(TextView) convertView.findViewById(R.id.infosquare_time);

				holder.icon=(RoundImageView) convertView.findViewById(R.id.infosquare_user_head);
				holder.qq = (ImageView)convertView.findViewById(R.id.infosquare_qq);
				holder.phone = (ImageView)convertView.findViewById(R.id.infosquare_phone);
				
				convertView.setTag(holder);
			}else{
				holder =(PopViewHolder) convertView.getTag();
			}
			
			// With no photo URL the default head image is set, so a recycled row does not keep the
			// previous user's picture.
			if(!MyUtil.isEmpty(item.photo)){
				ImageLoader.getInstance().displayImage(item.photo, holder.icon, options);
			}else{
				holder.icon.setImageResource(R.drawable.head_pic_def);
			}
			holder.name.setText(item.userName);
			holder.content.setText(item.info);
			holder.time.setText(MyDateUtils.friendly_time(item.time));
			
			// Both icons are set visible or gone every time, because a recycled row may still show
			// the previous row's state.
			if(!MyUtil.isEmpty(item.qq)){
				holder.qq.setVisibility(View.VISIBLE);
			}else{
				holder.qq.setVisibility(View.GONE);
			}
			
			if(!MyUtil.isEmpty(item.phone)){
				holder.phone.setVisibility(View.VISIBLE);
			}else{
				holder.phone.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Holds the child views of one row so getView does not look them up again.
	 */
	class PopViewHolder {
		public  TextView name;
		public  TextView content;
		public  TextView time;
		public  RoundImageView icon;
		public  ImageView qq;
		public  ImageView phone;
	}



	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there; every
	 * change to dataList shown here happens on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 1: rows changed (a page in obj, replacing the rows when arg1 is 1); redraw, close the
			// pull-to-refresh header or footer and hide the progress view.
			case 1:
				// sendEmptyMessage and obtainMessage(1, page) leave arg1 at 0, so those messages
				// keep the current rows.
				if (msg.arg1 == 1)
					dataList.clear();
				if (msg.obj != null)
					dataList.addAll((List<InfoSquareItem>) msg.obj);
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				dismissProgress();
				break;

			// 104: the server's error text from resDesp; the spinners and the progress view end.
			case ResponseStatus.ERROR:
				// msg.obj comes from optString, which gives an empty string rather than null when
				// resDesp is missing.
				showDialog(msg.obj.toString());
				listview.onRefreshComplete();
				dismissProgress();
				break;

			}

		}

	};




}
