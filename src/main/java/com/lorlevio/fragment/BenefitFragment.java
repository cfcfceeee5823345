/*
 * Shows a rewards page: an auto-scrolling banner of ads, a list of goods that can be exchanged for
 * points, and the user's current points in the title bar. Each request runs on the application's
 * thread pool and reports back to a main-thread Handler by message code. That handler drives the
 * chain: view creation posts ONCREATE, initView requests the ads, the ad message requests the
 * goods and then runs the goods handling, and each goods message refreshes the score if a user is
 * logged in. A confirmed exchange posts the goods id, stores the returned score and reloads the
 * goods. Worker threads and the handler share adList, goodsList and score.
 */
package com.lorlevio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.view.autoscrollviewpager.AutoScrollViewPager;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.activity.BiBiWebActivity;
import com.lorlevio.activity.LoginActivity;
import com.lorlevio.activity.MainActivity;
import com.lorlevio.data.GoodsItem;
import com.lorlevio.data.LOLZoneAdItem;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.ListViewForScrollView;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class BenefitFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Runs on the main thread, so every view update from the worker threads below goes through one
	 * of these message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ResponseStatus.GET_BENEFIT_AD_SUCCESS:
				// 获取广告图片
				if (adList.size() > 0) {
					// A new adapter is built only when at least one ad was parsed; with no ads the
					// pager keeps whatever it had and only the goods request below runs.
					adapter = new MyPagerAdapter();
					ads_pager.setAdapter(adapter);
					// AutoScrollViewPager takes the interval in milliseconds; the factor of 3
					// slows each page-change animation to three times its normal length.
					ads_pager.setInterval(3600);
					ads_pager.setScrollDurationFactor(3);
					ads_pager.startAutoScroll();

					// A tap on the banner is told apart from a swipe by hand, because the pager
					// itself consumes the gesture.
					ads_pager.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// Remember where the finger went down, so ACTION_UP can measure
								// how far it moved.
								pos_x = event.getX();
								pos_y = event.getY();
								break;
							case MotionEvent.ACTION_UP:
								float pos_up_x = event.getX();
								float pos_up_y = event.getY();

								// A movement under 10 pixels on both axes counts as a tap. For
								// example, down at (100,50) and up at (105,58) is a tap; up at
								// (130,50) is a swipe and opens nothing.
								if ((Math.abs(pos_x - pos_up_x) < 10)
										&& (Math.abs(pos_y - pos_up_y) < 10)) {

									// The ad shown on the current page decides what happens:
									// action 1 opens its url at once, action 4 first needs a
									// logged-in user, and any other action does nothing.
									if (adList.get(ads_pager.getCurrentItem()).action == 1) {
										Intent it = new Intent(
												getActivity(),
												BiBiWebActivity.class);
										it.putExtra(
												"url",
												adList.get(
														ads_pager
																.getCurrentItem()).url);
										// The title extra is added only when the ad has a
										// non-empty title.
										if (!MyUtil.isEmpty(adList.get(
												ads_pager.getCurrentItem()).title))
											it.putExtra(
													"title",
													adList.get(
															ads_pager
																	.getCurrentItem()).title);
										startActivity(it);
									} else if (adList.get(
											ads_pager.getCurrentItem()).action == 4) {

										if (MyApplication.mUserInfo != null) {
											Intent it = new Intent(
													getActivity(),
													BiBiWebActivity.class);
											it.putExtra(
													"url",
													adList.get(
															ads_pager
																	.getCurrentItem()).url);
											if (!MyUtil.isEmpty(adList.get(
													ads_pager.getCurrentItem()).title))
												it.putExtra(
														"title",
														adList.get(
																ads_pager
																		.getCurrentItem()).title);
											startActivity(it);
										} else {
											// Without a user, the login screen is started through
											// the activity with RequestCode.LOGIN, so the result
											// goes to the activity, not to this fragment.
											Intent mainIntent = new Intent(
													getActivity(),
													LoginActivity.class);
											getActivity()
													.startActivityForResult(
															mainIntent, RequestCode.LOGIN);
										}
									}
								}
								break;
							}

							// Returning false leaves the event to the pager, so swiping and
							// auto-scroll keep working.
							return false;
						}
					});

				}
				// 开始获取兑换
				GetBenefitGoodList();
				// falls through
			case ResponseStatus.GET_BENEFIT_GOODS_SUCCESS:
				// 获取兑换列表
				if (msg.obj != null) {
					// When control falls through from the ad case, msg.obj is null because that
					// message was sent empty, so the goods already held are kept. Only a non-null
					// list from the goods request replaces them.
					goodsList.clear();
					goodsList.addAll((List<GoodsItem>) msg.obj);
				}
				// A fresh adapter and click listener are set on every goods message that leaves at
				// least one item.
				if (goodsList.size() > 0) {
					GoodsAdapter goodsAdapter = new GoodsAdapter();
					goodsListView.setAdapter(goodsAdapter);
					goodsListView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, final int position, long id) {
									// 处理item点击事件
									if (MyApplication.mUserInfo == null) {

										Intent mainIntent = new Intent(
												getActivity(),
												LoginActivity.class);
										getActivity()
												.startActivityForResult(
														mainIntent,
														RequestCode.LOGIN);

									} else {
										// The confirm dialog names the chosen item; only the
										// positive button sends the exchange, and the negative
										// button just closes it.
										new AlertDialog.Builder(getActivity())
												.setTitle("提示")
												.setMessage(
														"确定要兑换"
																+ goodsList
																		.get(position).name
																+ "吗？")
												.setIcon(R.drawable.ic_launcher)
												.setPositiveButton(
														"兑换",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// position is captured from the click, so the goods
																// id is read from goodsList when the button is
																// pressed.
																ExchangeBenefit(goodsList
																		.get(position).goods_id);
															}
														})
												.setNegativeButton(
														"取消",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

															}
														}).show();
									}
								}
							});
				}

				// The score is requested on both passes, from the ad fall-through and again when
				// the goods arrive. With no user, the score label is cleared.
				if (MyApplication.mUserInfo != null) {
					GetUserScore();
				} else {
					score_tv.setText("");
				}
				break;
			// The server has already returned the new score, so the goods are reloaded to show
			// updated stock and exchange counts, then the score is written by falling into
			// SUCCESS.
			case ResponseStatus.EXCHANGE_BENEFIT_SUCCESS:
				Toast.makeText(getActivity(), "兑换成功！", Toast.LENGTH_LONG).show();
				showProgress();
				GetBenefitGoodList();
				// falls through to show the new score
			case ResponseStatus.SUCCESS:
				// score was set by the worker thread before it sent this message.
				score_tv.setText(new StringBuilder().append(score)
						.append(" BB豆").toString());
				break;

			case ResponseStatus.ERROR:
				// msg.obj carries the server's resDesp text.
				showDialog(msg.obj.toString());
				break;

			// Posted from onCreateView so that initView runs after that method has returned, when
			// getView() gives the inflated layout.
			case ResponseStatus.ONCREATE:
				initView(getView());
				break;
			}
		}
	};
	
	/**
	 * The pager, adList and options are set in initView and then read by MyPagerAdapter and the
	 * touch listener.
	 */
	AutoScrollViewPager ads_pager;
	private List<LOLZoneAdItem> adList;
	DisplayImageOptions options;
	MyPagerAdapter adapter;
	/**
	 * Finger position at ACTION_DOWN, compared against ACTION_UP to detect a tap.
	 */
	float pos_x, pos_y;
	TextView score_tv;
	ListViewForScrollView goodsListView;
	List<GoodsItem> goodsList;
	GoodsAdapter GoodsAdapter;
	/**
	 * Latest score from the server; written on worker threads and shown by the SUCCESS case.
	 */
	int score;

	/**
	 * Fragment实例化时调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance, with all its fields, is kept across configuration changes of the
		// host activity.
		setRetainInstance(true);

	}

	public void onResume() {
		super.onResume();
		// Page start and end are reported to the analytics library under the same name, so they
		// pair up.
		MobclickAgent.onPageStart("BenefitFragment"); // 统计页面
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BenefitFragment");
	}

	/**
	 * 为Fragment加载布局时调用
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_bibibenefit, null);// 创建显示界面
		// The layout is built without a parent; all lookups and requests wait for the ONCREATE
		// message.
		destroyProgress();
		handler.sendEmptyMessage(ResponseStatus.ONCREATE);
		return view;
	}

	/**
	 * 与Fragment相关联的Activity的onCreate()方法调用完成后执行
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 初始化界面
	 */
	void initView(View rootView) {
		// Shared by the banner and the goods rows: images are cached in memory and on disk and
		// decoded as RGB_565.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		TextView leftTextView = (TextView) rootView.findViewById(R.id.btn_left);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setBackgroundResource(R.drawable.menu);
		// The left title button opens the side menu through onClick.
		leftTextView.setOnClickListener(this);

		// The right title button is used as the score label.
		score_tv = (TextView) rootView.findViewById(R.id.btn_right);
		score_tv.setVisibility(View.VISIBLE);

		score = 0;
		ads_pager = (AutoScrollViewPager) rootView
				.findViewById(R.id.bibibenefit_view_pager);

		// Fresh lists on each initView, so a recreated view starts with no ads and no goods.
		adList = new ArrayList<LOLZoneAdItem>();

		goodsList = new ArrayList<GoodsItem>();
		goodsListView = (ListViewForScrollView) rootView
				.findViewById(R.id.benefit_listview);
		// Must come after the lists and views above exist, because its reply fills adList and the
		// handler then uses all of them.
		GetBenefitAds();
	}

	/**
	 * 点击事件监听方法
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			((MainActivity) getActivity()).showMenu();
			break;
		}
	}

	private void GetBenefitAds() {
		// The progress shown here is dismissed by this thread only when the response is empty or
		// not successful; otherwise the goods request dismisses it.
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getbenefitads, null);

				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) { // success

							JSONObject json = resJson.optJSONObject("res");

							// A missing or null "ads" entry skips parsing but still sends the
							// success message, so the goods are still requested.
							if (!json.isNull("ads")) {
								JSONArray adsjson = json.optJSONArray("ads");

								// An empty array leaves adList as it was.
								if (adsjson.length() > 0) {
									adList.clear();
									for (int i = 0; i < adsjson.length(); i++) {
										LOLZoneAdItem item = new LOLZoneAdItem();
										JSONObject adjson = adsjson
												.optJSONObject(i);
										// optString and optInt give "" and 0 for missing keys, so
										// an ad without an action does nothing when tapped.
										item.url = adjson.optString("url");
										item.image = adjson.optString("image");
										item.title = adjson.optString("title");
										item.des_id = adjson.optInt("des_id");
										item.action = adjson.optInt("action");
										adList.add(item);
									}
								}
							}

							handler.sendEmptyMessage(ResponseStatus.GET_BENEFIT_AD_SUCCESS);
						} else {
							dismissProgress();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
						// The goods are still requested, which ends the progress.
						handler.sendEmptyMessage(ResponseStatus.GET_BENEFIT_AD_SUCCESS);
					}
				} else {
					// With an empty response neither the ads nor the goods are requested.
					dismissProgress();
				}
				
			}
		});

		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Also called after a successful exchange, to reload stock and exchange counts.
	 */
	private void GetBenefitGoodList() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				String res = httpApi.get(HttpApi.getbenefitgoodlist, null);

				DebugUtil.debug(res);

				if (!MyUtil.isEmpty(res)) {
					try {
						JSONObject resJson = new JSONObject(res);
						if (resJson.optString("resCode").equals(HttpMsg.SUCCESS)) { // success

							JSONArray json = resJson.optJSONArray("res");
							List<GoodsItem> list = null;
							if (json.length() > 0) {
								// As with the ads, an empty array keeps the current goods. The new
								// goods replace the list on the main thread (235).
								list = new ArrayList<GoodsItem>();
								for (int i = 0; i < json.length(); i++) {
									GoodsItem item = new GoodsItem();
									JSONObject goodsJson = json.optJSONObject(i);
									item.name = goodsJson.optString("name");
									item.image = goodsJson.optString("image");
									item.goods_id = goodsJson.optInt("goods_id");
									item.count = goodsJson.optInt("count");
									item.excount = goodsJson.optInt("excount");
									item.needScore = goodsJson.optInt("needScore");

									list.add(item);
								}
							}

							// list stays null when the array is empty, which the handler reads as
							// keep the current goods.
							handler.obtainMessage(ResponseStatus.GET_BENEFIT_GOODS_SUCCESS, list).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
				}
				
				// Runs after every attempt, whether it succeeded, failed or threw, ending the
				// progress from the ad or exchange request.
				dismissProgress();
			}
		});

		MyApplication.getInstance().getPool().execute(td);
	}

	/**
	 * Sends the global token and reports the result by message code: SUCCESS for a score, ERROR
	 * with the server text, or a jump to login when the token has expired.
	 */
	private void GetUserScore() {
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				String res = httpApi.get(HttpApi.getuserscore, params);
				DebugUtil.debug(res);

				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {

							// With no "res" value, score and the label stay unchanged.
							if (!json.isNull("res")) {
								score = json.optInt("res");
								handler.sendEmptyMessage(ResponseStatus.SUCCESS);
							}

						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// An expired token logs the user out everywhere by clearing both
							// globals before the login screen opens.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(getActivity(),
									LoginActivity.class);
							getActivity().startActivityForResult(mainIntent,
									RequestCode.LOGIN);

						} else {
							Message msg = new Message();
							msg.what = ResponseStatus.ERROR;
							msg.obj = json.optString("resDesp");
							handler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DebugUtil.debug(e.toString());
					}
					
					// Progress is dismissed only when a response arrived.
					dismissProgress();
				}
			}
		});

		MyApplication.getInstance().getPool().execute(td);
	}

	private void ExchangeBenefit(final int goods_id) {
		showProgress();
		Thread td = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",
						MyApplication.token));
				// The id is sent as its decimal text, e.g. 42 becomes "42".
				params.add(new BasicNameValuePair("goods_id", "" + goods_id));
				String res = httpApi.post(HttpApi.exchangebenefit, params);

				if (!StringUtils.isEmpty(res)) {
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");

						if (resCode.equals(HttpMsg.SUCCESS)) {

							if (!json.isNull("res")) {
								score = json.optInt("res");
								// Keeps the cached user's score in step with the value the server
								// returned.
								MyApplication.mUserInfo.set_score(score);
								handler.sendEmptyMessage(ResponseStatus.EXCHANGE_BENEFIT_SUCCESS);
							}

						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							MyApplication.token = null;
							MyApplication.mUserInfo = null;

							Intent mainIntent = new Intent(getActivity(),
									LoginActivity.class);
							getActivity().startActivityForResult(mainIntent,
									RequestCode.LOGIN);

						} else {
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

	class MyPagerAdapter extends PagerAdapter {
		@Override
		public View instantiateItem(ViewGroup container, int position) {

			// One page is inflated per position and loaded with the ad's image through the shared
			// options.
			View imageLayout = LayoutInflater.from(getActivity()).inflate(
					R.layout.lol_zone_ad_holder, container, false);

			ImageView bg_pic = (ImageView) imageLayout
					.findViewById(R.id.lol_zone_ad_holder_image);
			ImageLoader.getInstance().displayImage(
					adList.get(position).image, bg_pic, options);

			// The page view is itself the key returned to the pager, which isViewFromObject checks
			// by identity and destroyItem removes.
			container.addView(imageLayout, 0);

			return imageLayout;
		}

		@Override
		public int getCount() {
			return adList == null ? 0 : adList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	class GoodsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return goodsList == null ? 0 : goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are never looked up through getItem; the click listener reads goodsList by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final GoodsItem item = goodsList.get(position);

			GoodsViewHolder holder = null;
			// Views are reused: a new row is inflated only when none is passed in, and its holder
			// is kept in the tag for later calls.
			if (convertView == null) {
				holder = new GoodsViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.benefit_goods_holder, null);
				holder.benefit_goods_image = (ImageView) view
						.findViewById(R.id.benefit_goods_image);
				holder.bibibenefit_goods_count = (TextView) view
						.findViewById(R.id.bibibenefit_goods_count);
				holder.bibibenefit_goods_name = (TextView) view
						.findViewById(R.id.bibibenefit_goods_name);
				holder.bibibenefit_exchange = (TextView) view
						.findViewById(R.id.bibibenefit_exchange);
				holder.bibibenefit_goods_score = (TextView) view
						.findViewById(R.id.bibibenefit_goods_score);

				view.setTag(holder);
			} else {
				holder = (GoodsViewHolder) view.getTag();
			}

			// With an empty image URL the row keeps whatever image it showed before.
			if (!MyUtil.isEmpty(item.image))
				ImageLoader.getInstance().displayImage(item.image,
						holder.benefit_goods_image, options);

			holder.bibibenefit_goods_count.setText("库存:" + item.count);
			holder.bibibenefit_goods_name.setText(item.name);
			holder.bibibenefit_exchange.setText("已兑换:" + item.excount);
			// The required points are formatted by MyUtil.getFormatScore before the label is
			// added.
			holder.bibibenefit_goods_score.setText("兑换条件"
					+ MyUtil.getFormatScore(item.needScore) + " BB豆");

			return view;
		}
	}

	class GoodsViewHolder {
		public ImageView benefit_goods_image;
		public TextView bibibenefit_goods_count, bibibenefit_goods_name,
				bibibenefit_exchange, bibibenefit_goods_score;
	}

	
	 /**
	  * Public entry that reloads the score label; it does not check for a logged-in user first.
	  */
	 public void refreshBenefitScore(){
		 GetUserScore();
	 }
}
