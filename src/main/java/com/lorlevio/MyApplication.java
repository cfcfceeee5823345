/*
 * Holds process-wide state for the app: a singleton reference set in onCreate, a lazily built
 * thread pool that the screens use for network work, and static session fields such as the token
 * and current user. At start-up it restores the saved token from preferences and initialises the
 * shared ImageLoader, which must happen before any screen displays an image.
 */
package com.lorlevio;

import android.app.Application;

import com.lorlevio.data.UserInfo;
import com.lorlevio.data.VersionItem;
import com.lorlevio.util.DebugUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.kymjs.kjframe.utils.PreferenceHelper;
import org.kymjs.kjframe.utils.StringUtils;

public class MyApplication extends Application {

	private static MyApplication instance = null;
	// 线程池
	private ExecutorService mPool = null;
	
	/**
	 * The first call builds the five-thread pool, so callers can use the result without calling
	 * initPool first.
	 */
	public ExecutorService getPool() {
		
		if(mPool == null){
			initPool();
		}
		return mPool;
	}

	/**
	 * Replaces the pool used by every later getPool call.
	 */
	public void setPool(ExecutorService pool) {
		this.mPool = pool;
	}
	
	public void initPool(){
		// 创建线程池
		this.mPool = Executors.newFixedThreadPool(5);
	}

	public static String token = null;
	public static String umeng_deviceid = null;
	public static UserInfo mUserInfo = null;
	private static VersionItem ver = new VersionItem(1, 3, 1);
	public static VersionItem getVer() {
		return ver;
	}

	
	public static boolean fromSelectSchool;
	/** 是否已经显示过软件更新提示 */
	public static boolean hasShowVerDialog;
	public static String showVerDialogDate ;
	public static MyApplication getInstance()
	{
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		// Both flags are reset on every process start, so the update dialog can show again after a
		// restart.
		fromSelectSchool = false;
		hasShowVerDialog = false;
		
		// The token is read from the "lorlevio" preferences file under key "token", and it is kept
		// only when it is non-empty, so token stays null for a logged-out user.
		if(!StringUtils.isEmpty(PreferenceHelper.readString(this, "lorlevio", "token")))
		{
			token = PreferenceHelper.readString(this, "lorlevio", "token");
			DebugUtil.debug("token loaded");
		}
		
		// 创建默认的ImageLoader配置参数
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration
				.createDefault(this);

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(
				configuration);
	}
}
