/*
 * Shows a paged, tab-filtered list of news rows fetched from the HttpApi getnews call in a
 * pull-to-refresh list, and opens GameNewsDetailActivity for a tapped row. Initial view setup, a
 * tab change and a pull-down each reset the cursor and call GetNews. A pull-up calls it with the
 * current cursor. GetNews asks on a pool thread and posts the parsed rows to handler, which merges
 * them into dataList and advances the cursor. NewsAdapter then draws each row in one of four
 * layouts, chosen by isBigImage and how many image URLs are filled. newstype, last_news_id,
 * hasMore and dataList are changed on the main thread, and isInitOK is set by the worker.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.GameNewsDetailActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.GameNewsItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyDateUtils;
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

/**
 * The tab listener, refresh listener, worker Runnable and handler are all inner classes, so they
 * read and write the fields below directly rather than through arguments.
 */
public class GameNewsFragment extends BaseFragment implements View.OnClickListener
{
	RadioButton rb1;
	RadioButton rb2;
	RadioButton rb3;
	RadioButton rb4;
	RadioButton rb5;
	RadioGroup group;
	ImageButton send_btn;
	PullToRefreshListView listview;
	NewsAdapter adapter;
	
	/**
	 * False from initView until the first reply is handled. The tab listener does nothing while it
	 * is false.
	 */
	boolean isInitOK;//是否已经进行了初始化
	/**
	 * Sent as the page size, and compared with the length of each reply to decide hasMore.
	 */
	int size=10;//每页显示条数
	/**
	 * Paging cursor. The handler compares it with a reply's arg2 to tell whether the reply is
	 * still wanted.
	 */
	int last_news_id=-1;
	/**
	 * Starts at -1, which is also what the first tab sets. It is sent to the server as-is and
	 * matched against a reply's arg1.
	 */
	int newstype=-1;
	/**
	 * Read by pull-up. Resets set it to true, and the handler sets it from the size of each page.
	 */
	boolean hasMore;
	
	/**
	 * Changed only in handler, on the main thread. NewsAdapter indexes into it by row position.
	 */
	private List<GameNewsItem> dataList;
	DisplayImageOptions options;//ImageLoader的显示配置
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment object and its fields outlive activity recreation. onCreateView still runs
		// again, so initView rebuilds the views, replaces dataList and loads the first page anew.
		setRetainInstance(true);
	    DebugUtil.debug("onCreate =======");

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Pairs with onPageEnd in onPause. Both calls must use the same page name for the visit to
		// be counted.
		MobclickAgent.onPageStart("GameNewsFragment"); //统计页面
		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("GameNewsFragment");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	    DebugUtil.debug("onDestroyView =======");
		// Only the radio group reference is dropped. The other view fields keep pointing at the
		// old views until initView assigns them again.
		group=null;
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{	    
		View view=inflater.inflate(R.layout.fragment_gamenews, null);
		initView(view);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Wires the title bar, tabs, list and adapter to the fields above, then starts the first load.
	 * Every call creates a fresh dataList and adapter.
	 */
	void initView(View rootView)
	{
		// Images are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4
		// of ARGB_8888, which halves bitmap memory but drops transparency.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		TextView tv_title=(TextView)rootView.findViewById(R.id.tv_title);
		tv_title.setText("游戏资讯");
		
		TextView tv_left=(TextView)rootView.findViewById(R.id.btn_left);
		tv_left.setVisibility(View.VISIBLE);
		tv_left.setBackgroundResource(R.drawable.menu);
		tv_left.setOnClickListener(this);
		
		// Cleared before the listeners are attached, so check changes made while the layout
		// settles, or before the first reply, start no request.
		isInitOK=false;
		rb1=(RadioButton)rootView.findViewById(R.id.radiobutton_1);
		rb2=(RadioButton)rootView.findViewById(R.id.radiobutton_2);
		rb3=(RadioButton)rootView.findViewById(R.id.radiobutton_3);
		rb4=(RadioButton)rootView.findViewById(R.id.radiobutton_4);
		rb5=(RadioButton)rootView.findViewById(R.id.radiobutton_5);
		
		group=(RadioGroup)rootView.findViewById(R.id.radiogroup_gamenews);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				// Every case runs the same reset: it sets newstype, moves the cursor back to -1,
				// sets hasMore to true and fetches. The isChecked test passes for the button that
				// has just been checked.
				switch (checkedId)
				{
				case R.id.radiobutton_1:
					if(rb1.isChecked()&&isInitOK)
					{
						newstype=-1;
						last_news_id=-1;
						hasMore=true;
					    DebugUtil.debug("getnews =======41 "+rb1.isChecked());
						GetNews();
					}
					break;
					
				case R.id.radiobutton_2:
					if(rb2.isChecked()&&isInitOK)
					{
						newstype=2;
						last_news_id=-1;
						hasMore=true;
					    DebugUtil.debug("getnews =======42 "+rb2.isChecked());
						GetNews();
					}
					break;
					
				case R.id.radiobutton_3:
					if(rb3.isChecked()&&isInitOK)
					{
						newstype=3;
						last_news_id=-1;
						hasMore=true;
					    DebugUtil.debug("getnews =======43 "+rb3.isChecked());
						GetNews();
					}
					break;
					
				case R.id.radiobutton_4:
					if(rb4.isChecked()&&isInitOK)
					{
						newstype=4;
						last_news_id=-1;
						hasMore=true;
					    DebugUtil.debug("getnews =======44 "+rb4.isChecked());
						GetNews();
					}
					break;
					
				case R.id.radiobutton_5:
					if(rb5.isChecked()&&isInitOK)
					{
						// The fifth button sends newstype 1, so button order and newstype values
						// do not line up. Keep these pairs in step with what the server expects.
						newstype=1;
						last_news_id=-1;
						hasMore=true;
					    DebugUtil.debug("getnews =======45 "+rb5.isChecked());
						GetNews();
					}
					break;

				default:
					break;
				}
			}
		});
		
		dataList=new ArrayList<GameNewsItem>();
        listview=(PullToRefreshListView)rootView.findViewById(R.id.gamenews_listview);
        // BOTH turns on the pull-down and the pull-up callbacks below.
        listview.setMode(PullToRefreshBase.Mode.BOTH);
        // The two true flags pause image loading while the list scrolls and while it flings, and
        // resume it when scrolling stops.
        listview.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// A pull-down keeps the current tab and asks for the first page. The handler sees
				// arg2 == -1 and replaces dataList.
				last_news_id=-1;
				hasMore=true;
				GetNews();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// After a short page, no request is made. onRefreshComplete is still needed, or
				// the pull-up indicator stays on screen.
				if(hasMore)
				{
					GetNews();
				}
				else
				{
					listview.onRefreshComplete();
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id)
			{
				//第一条是刷新头部
				GameNewsItem item=dataList.get(position-1);
				// Only url and news_id are passed to the detail screen. Nothing else from the row
				// goes with the intent.
				Intent it=new Intent(getActivity(),GameNewsDetailActivity.class);
				it.putExtra("url", item.url);
				it.putExtra("news_id", item.news_id);
				startActivity(it);
			}
		});
		
		// Created after dataList is replaced, so getCount reads the new list.
		adapter=new NewsAdapter();
		listview.setAdapter(adapter);
		
		// isInitOK was set to false above, so this branch runs on every initView call and the
		// first page is always requested here.
		if(isInitOK==false)
		{
		    DebugUtil.debug("getnews =======1 ");

			last_news_id=-1;
			hasMore=true;
			GetNews();
		}

        
	}
	
	/**
	 * Reads newstype and last_news_id at the moment of the call and never changes them itself.
	 * Each path in run() posts one message to handler, and it is handler that applies the rows and
	 * ends the pull indicator.
	 */
	private void GetNews()
	{
		// The request runs on the application pool. The Thread is only passed as a Runnable, and
		// start() is never called on it. run() asks with the newstype and last_news_id that GetNews
		// was called with, and hands them back with the rows, so that the main thread can tell a
		// reply that the user has since moved away from.
		final int type=newstype, last=last_news_id;
		Thread td = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("newstype", type+""));			
				params.add(new BasicNameValuePair("last_news_id", last+""));
				params.add(new BasicNameValuePair("size", size+""));

				String res=null;
				res = httpApi.get(HttpApi.getnews,params);            
              
				if(MyUtil.isEmpty(res))
				{
					// isInitOK becomes true once any response has been handled, even an empty or
					// unparsable one. Until then the tab listener ignores check changes, so tabs
					// cannot start a second request during the first load. Message 1 without rows
					// ends the pull indicator.
					isInitOK=true;
					handler.sendEmptyMessage(1);
					return;
				}
				try
				{
					// Text that is not JSON throws JSONException, which the catch below turns into
					// a rowless message 1.
					JSONObject resJson=new JSONObject(res);
					String resCode = resJson.optString("resCode");
					if(resCode.equals(HttpMsg.SUCCESS))
					{
						JSONArray json=resJson.optJSONArray("res");
						// last_news_id is the paging cursor. -1 asks for the first page, and after
						// a batch it holds the news_id of the last row. If a batch ends with
						// news_id 41, the next pull-up sends last_news_id=41. The rows, the cursor
						// and hasMore are put in place on the main thread (message 1), where the
						// adapter reads them.
						List<GameNewsItem> list=new ArrayList<GameNewsItem>();
						if(json.length()>0)
						{
							// Both branches parse rows the same way. Whether the rows replace or
							// extend the list is decided in handler, from the cursor carried in
							// arg2.
							if(last<0)//刷新最新的信息，之前内容不保存，所以新的插入到顶部
							{
								for(int i=0;i<json.length();i++)
								{
									JSONObject infoJson=json.optJSONObject(i);
									GameNewsItem item=new GameNewsItem();
									// optInt gives 0 and optString gives an empty string when a
									// key is absent, so a row with no image2 key carries an empty
									// string in image2.
									item.news_id=infoJson.optInt("news_id");
									item.title=infoJson.optString("title");
									item.url=infoJson.optString("url");
									item.addTime=infoJson.optString("addTime");
									item.image1=infoJson.optString("image1");
									
									item.image2=infoJson.optString("image2");
									item.image3=infoJson.optString("image3");
									item.isAd=infoJson.optString("isAd");
									item.news_count=infoJson.optInt("news_count");
									item.isHot=infoJson.optInt("isHot");
									
									item.isRecomm=infoJson.optInt("isRecomm");
									item.likeCount=infoJson.optInt("likeCount");
									item.unlikeCount=infoJson.optInt("unlikeCount");
									item.isBigImage=infoJson.optInt("isBigImage");
									item.newstype_id=infoJson.optInt("newstype_id");
									
									item.school_id=infoJson.optInt("school_id");
									
									list.add(item);
								}
								// obtainMessage(what, arg1, arg2, obj) carries the request's type
								// and cursor along with the rows, for the staleness test in
								// handler.
								handler.obtainMessage(1, type, last, list).sendToTarget();
							}
							else
							{
								for(int i=0;i<json.length();i++)
								{
									JSONObject infoJson=json.optJSONObject(i);
									GameNewsItem item=new GameNewsItem();
									item.news_id=infoJson.optInt("news_id");
									item.title=infoJson.optString("title");
									item.url=infoJson.optString("url");
									item.addTime=infoJson.optString("addTime");
									item.image1=infoJson.optString("image1");
									
									item.image2=infoJson.optString("image2");
									item.image3=infoJson.optString("image3");
									item.isAd=infoJson.optString("isAd");
									item.news_count=infoJson.optInt("news_count");
									item.isHot=infoJson.optInt("isHot");
									
									item.isRecomm=infoJson.optInt("isRecomm");
									item.likeCount=infoJson.optInt("likeCount");
									item.unlikeCount=infoJson.optInt("unlikeCount");
									item.isBigImage=infoJson.optInt("isBigImage");
									item.newstype_id=infoJson.optInt("newstype_id");
									
									item.school_id=infoJson.optInt("school_id");
									
									list.add(item);
								}
								handler.obtainMessage(1, type, last, list).sendToTarget();
							}
						}
						else//发送空数据
						{
							// An empty array still posts message 1 so the pull indicator is
							// dismissed. On a first-page request it empties the list, so a tab with
							// no news shows none of the old rows.
							handler.obtainMessage(1, type, last, list).sendToTarget();
						}
					}
					else
					{
						// Any resCode other than "10000" leaves dataList and hasMore as they were,
						// shows resDesp in a dialog and ends the pull indicator (104).
						Message msg=new Message();
						msg.what=ResponseStatus.ERROR;
						msg.obj=resJson.optString("resDesp");
						handler.sendMessage(msg);	
					}
				}
				catch (JSONException e)
				{
					// A parse failure posts message 1 with no obj. The handler then only refreshes
					// the adapter and ends the indicator, and the list and cursor stay as they
					// were.
					e.printStackTrace();
				    DebugUtil.debug(e.toString());
				    handler.sendEmptyMessage(1);
				}
				
				// Reached after success, a server error or a parse failure. The empty-response
				// path returns earlier and sets the flag itself.
				isInitOK=true;
			}
		});
		
		// Runs on the application's executor, not on the UI thread, because httpApi.get is a
		// blocking network call.
		MyApplication.getInstance().getPool().execute(td);
	}
	
	/**
	 * Created at field initialisation, so it posts to the looper of the thread that constructs the
	 * fragment. Message 1 notifies the adapter, so the list keeps its place, and ends the pull
	 * indicator; message 104 shows the server's resDesp text and ends the pull indicator too.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the handler's looper, which is where dataList, the adapter and the list view
			// may safely be changed.
			switch (msg.what) {
			case 1:
				// arg1 and arg2 are the newstype and cursor that the rows in msg.obj were asked
				// with. Rows asked for before a tab change or a pull-down are dropped: the newer
				// request's reply follows. A first page (cursor -1) replaces the list. A full page
				// means more may follow: with size 10, a reply of 7 rows sets hasMore false, and
				// later pull-ups end without a request until a pull-down or a tab change sets it
				// true again. The cursor moves to the news_id of the last row.
				if(msg.obj!=null&&msg.arg1==newstype&&msg.arg2==last_news_id)
				{
					// msg.obj is the List<GameNewsItem> built in run(). The cast is unchecked.
					List<GameNewsItem> list=(List<GameNewsItem>)msg.obj;
					if(msg.arg2<0)
						dataList.clear();
					dataList.addAll(list);
					hasMore=list.size()>=size;//有更多数据
					if(list.size()>0)//保存最新数据
						last_news_id=list.get(list.size()-1).news_id;
				}
				// Runs for every message 1, including dropped and rowless ones, so the indicator
				// ends in every case.
				adapter.notifyDataSetChanged();
				listview.onRefreshComplete();
				break;
				
			case ResponseStatus.ERROR:
				// msg.obj is the resDesp string. optString makes it an empty string when the key
				// is absent, so toString() has an object to work on.
				showDialog(msg.obj.toString());
				listview.onRefreshComplete();
				break;
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		// Only the title bar's left button is registered with this listener.
		switch (v.getId())
		{
		// The cast requires the hosting activity to be MainActivity. Any other host throws
		// ClassCastException here.
		case R.id.btn_left:
			((MainActivity)getActivity()).showMenu();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Row positions are indexes into dataList. The list's refresh header shifts click positions by
	 * one, but not the positions the adapter is given.
	 */
	class NewsAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return dataList==null?0:dataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// getItem returns null, so rows are looked up through dataList directly, as the click
			// listener does.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is simply its position, so ids change when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view=convertView;

			final GameNewsItem item=dataList.get(position);
			NewsViewHolder holder;

			// 如果内存中没有数据，才会进行创建
			if (convertView == null)
			{
				// A new row inflates all four layouts at once. Only one is made visible per item
				// below.
				holder = new NewsViewHolder();// 存放视图,减少回收过程中的重复查找
				view = LayoutInflater.from(getActivity()).inflate(R.layout.gamenews_holder, null);
				
				holder.gamenews_1_ll=(RelativeLayout) view.findViewById(R.id.gamenews_1_ll);
				holder.gamenews_2_ll=(LinearLayout) view.findViewById(R.id.gamenews_2_ll);
				holder.gamenews_3_ll=(LinearLayout) view.findViewById(R.id.gamenews_3_ll);
				holder.gamenews_4_ll=(LinearLayout) view.findViewById(R.id.gamenews_4_ll);
				holder.gamenews_1_title=(TextView) view.findViewById(R.id.gamenews_1_title);
				holder.gamenews_2_title=(TextView) view.findViewById(R.id.gamenews_2_title);
				holder.gamenews_3_title=(TextView) view.findViewById(R.id.gamenews_3_title);
				holder.gamenews_4_title=(TextView) view.findViewById(R.id.gamenews_4_title);
				holder.gamenews_1_image=(ImageView) view.findViewById(R.id.gamenews_1_image);
				
				holder.gamenews_2_image1=(ImageView) view.findViewById(R.id.gamenews_2_image1);
				holder.gamenews_2_image2=(ImageView) view.findViewById(R.id.gamenews_2_image2);
				holder.gamenews_3_image1=(ImageView) view.findViewById(R.id.gamenews_3_image1);
				holder.gamenews_3_image2=(ImageView) view.findViewById(R.id.gamenews_3_image2);
				holder.gamenews_3_image3=(ImageView) view.findViewById(R.id.gamenews_3_image3);
				holder.gamenews_4_image=(ImageView) view.findViewById(R.id.gamenews_4_image);
				
				holder.gamenews_comment_rl=(RelativeLayout) view.findViewById(R.id.gamenews_comment_rl);
				holder.gamenews_comment_count=(TextView) view.findViewById(R.id.gamenews_comment_count);
				holder.gamenews_comment_time=(TextView) view.findViewById(R.id.gamenews_comment_time);
				holder.gamenews_1_comment_count=(TextView) view.findViewById(R.id.gamenews_1_comment_count);
				
				// The holder rides on the view. When the view is recycled, the else branch gets
				// its looked-up children back without further findViewById calls.
				view.setTag(holder);
			} else
			{
				holder = (NewsViewHolder) view.getTag();
			}
			
			//判断显示哪一个
			if(item.isBigImage==1)//只显示大图
			{
				// isBigImage == 1 takes precedence over the image count and uses layout 4 with
				// image1. All four visibilities are set in every branch, so a recycled row never
				// shows a layout left over from its previous item.
				holder.gamenews_1_ll.setVisibility(View.GONE);
				holder.gamenews_2_ll.setVisibility(View.GONE);
				holder.gamenews_3_ll.setVisibility(View.GONE);
				holder.gamenews_4_ll.setVisibility(View.VISIBLE);
				
				holder.gamenews_4_title.setText(item.title);
				holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
				// Set to VISIBLE again because the no-image branch hides this image, and a
				// recycled row may come from that branch.
				holder.gamenews_4_image.setVisibility(View.VISIBLE);
				//加载图片
				if(!MyUtil.isEmpty(item.image1))
				{
					ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_4_image, options);
				}
				else
				{
					holder.gamenews_4_image.setImageResource(R.drawable.defaultbenefitimg);
				}
				//时间、评论
				holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
				// Concatenating with "" passes a String. setText(int) would treat the number as a
				// string resource id.
				holder.gamenews_comment_count.setText(""+item.news_count);
			}
			else
			{
				// Checked from most images to fewest: three, then two, then image1 alone, then
				// none. A row with image1 and image3 but no image2 falls to the single-image
				// layout.
				if(!MyUtil.isEmpty(item.image1)&&!MyUtil.isEmpty(item.image2)&&!MyUtil.isEmpty(item.image3))//三图
				{
					holder.gamenews_1_ll.setVisibility(View.GONE);
					holder.gamenews_2_ll.setVisibility(View.GONE);
					holder.gamenews_3_ll.setVisibility(View.VISIBLE);
					holder.gamenews_4_ll.setVisibility(View.GONE);
					
					holder.gamenews_3_title.setText(item.title);
					holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
					
					if(!MyUtil.isEmpty(item.image1))
					{
						ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_3_image1, options);
					}
					else
					{
						holder.gamenews_3_image1.setImageResource(R.drawable.defaultbenefitimg);
					}
					if(!MyUtil.isEmpty(item.image2))
					{
						ImageLoader.getInstance().displayImage(item.image2, holder.gamenews_3_image2, options);
					}
					else
					{
						holder.gamenews_3_image2.setImageResource(R.drawable.defaultbenefitimg);
					}
					if(!MyUtil.isEmpty(item.image3))
					{
						ImageLoader.getInstance().displayImage(item.image3, holder.gamenews_3_image3, options);
					}
					else
					{
						holder.gamenews_3_image3.setImageResource(R.drawable.defaultbenefitimg);
					}
					
					holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
					holder.gamenews_comment_count.setText(""+item.news_count);
				}
				else if(!MyUtil.isEmpty(item.image1)&&!MyUtil.isEmpty(item.image2))//双图
				{
					holder.gamenews_1_ll.setVisibility(View.GONE);
					holder.gamenews_2_ll.setVisibility(View.VISIBLE);
					holder.gamenews_3_ll.setVisibility(View.GONE);
					holder.gamenews_4_ll.setVisibility(View.GONE);
					
					holder.gamenews_2_title.setText(item.title);
					holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
					
					
					if(!MyUtil.isEmpty(item.image1))
					{
						ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_2_image1, options);
					}
					else
					{
						holder.gamenews_2_image1.setImageResource(R.drawable.defaultbenefitimg);
					}
					if(!MyUtil.isEmpty(item.image2))
					{
						ImageLoader.getInstance().displayImage(item.image2, holder.gamenews_2_image2, options);
					}
					else
					{
						holder.gamenews_2_image2.setImageResource(R.drawable.defaultbenefitimg);
					}
					holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
					holder.gamenews_comment_count.setText(""+item.news_count);
				}
				else if(!MyUtil.isEmpty(item.image1))//单图
				{
					holder.gamenews_1_ll.setVisibility(View.VISIBLE);
					holder.gamenews_2_ll.setVisibility(View.GONE);
					holder.gamenews_3_ll.setVisibility(View.GONE);
					holder.gamenews_4_ll.setVisibility(View.GONE);
					
					holder.gamenews_1_title.setText(item.title);
					holder.gamenews_1_image.setVisibility(View.VISIBLE);
					// The single-image layout hides the shared comment row and shows the count in
					// its own view, with no time.
					holder.gamenews_comment_rl.setVisibility(View.GONE);
					//加载图片
					if(!MyUtil.isEmpty(item.image1))
					{
						ImageLoader.getInstance().displayImage(item.image1, holder.gamenews_1_image, options);
					}
					else
					{
						holder.gamenews_1_image.setImageResource(R.drawable.defaultbenefitimg);
					}
					holder.gamenews_1_comment_count.setText(""+item.news_count);
				}
				else//无图片
				{
					// With no images, layout 4 is reused with its image hidden, so the big-image
					// and no-image rows share a title view.
					holder.gamenews_4_ll.setVisibility(View.VISIBLE);
					holder.gamenews_2_ll.setVisibility(View.GONE);
					holder.gamenews_3_ll.setVisibility(View.GONE);
					holder.gamenews_1_ll.setVisibility(View.GONE);
					
					holder.gamenews_4_title.setText(item.title);
					holder.gamenews_4_image.setVisibility(View.GONE);
					holder.gamenews_comment_rl.setVisibility(View.VISIBLE);
					//时间、评论
					holder.gamenews_comment_time.setText(MyDateUtils.friendly_time(item.addTime));
					holder.gamenews_comment_count.setText(""+item.news_count);
				}
			}

			return view;

		}
	}
	
	/**
	 * Holds one row's children, grouped by layout number 1 to 4, plus the shared comment row used
	 * by layouts 2 to 4.
	 */
	class NewsViewHolder
	{
		public RelativeLayout gamenews_1_ll;
		public LinearLayout gamenews_2_ll;
		public LinearLayout gamenews_3_ll;
		public LinearLayout gamenews_4_ll;
		public TextView gamenews_1_title;
		public TextView gamenews_2_title;
		public TextView gamenews_3_title;
		public TextView gamenews_4_title;
		public ImageView gamenews_1_image;
		public ImageView gamenews_2_image1;
		public ImageView gamenews_2_image2;
		public ImageView gamenews_3_image1;
		public ImageView gamenews_3_image2;
		public ImageView gamenews_3_image3;
		public ImageView gamenews_4_image;
		public RelativeLayout gamenews_comment_rl;
		public TextView gamenews_comment_count;
		public TextView gamenews_comment_time;
		public TextView gamenews_1_comment_count;

	}
	
}
