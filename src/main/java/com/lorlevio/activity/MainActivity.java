/*
 * Main screen of the app: a sliding-menu activity with a left menu, a right secondary menu and a
 * content area whose fragment the show methods swap. onCreate builds the content fragments once
 * and shows the main one. The menu fragments call back into the show and refresh methods, and the
 * static refresh methods let other code reach the fragments held in static fields. It also takes
 * or picks a photo, runs it through a square crop and hands the result to the left menu. Results
 * from other activities are routed to fragment refreshes by request code.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.fragment.ActivityFragment;
import com.lorlevio.fragment.BenefitFragment;
import com.lorlevio.fragment.BiBiCareFragment;
import com.lorlevio.fragment.BiBiInteractFragment;
import com.lorlevio.fragment.BiBiQuanFragment;
import com.lorlevio.fragment.GameNewsFragment;
import com.lorlevio.fragment.GameTeamRankFragment;
import com.lorlevio.fragment.GamingMatchFragment;
import com.lorlevio.fragment.InfoSquareFragment;
import com.lorlevio.fragment.LOLMatchFragment;
import com.lorlevio.fragment.LOLMatchLockFragment;
import com.lorlevio.fragment.LOLMatchNoneSchoolFragment;
import com.lorlevio.fragment.MainFragment;
import com.lorlevio.fragment.MenuFragment;
import com.lorlevio.fragment.MenuFragment2;
import com.lorlevio.fragment.SettingFragment;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.RequestCode;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingActivity;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends SlidingActivity{
	/**
	 * Request code for the camera launch; onActivityResult matches on it to start cropping the
	 * file named in mCurrentPhotoFile.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Computed once when the class loads, from the external storage root; doTakePhoto creates the
	 * folder with mkdirs before each shot, so it need not exist beforehand.
	 */
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera"); 
	private File mCurrentPhotoFile;//照相机拍照得到的图片  
	SlidingMenu sm;
	/**
	 * Static so that the static refresh methods below can reach them without an activity
	 * reference; each onCreate overwrites them with new instances, so they point at the fragments
	 * of the most recently created MainActivity.
	 */
	static MenuFragment menuFragment;
	static MenuFragment2 menuFragment2;
	static MainFragment contentFragment;
	static SettingFragment settingFragment;
	static GameTeamRankFragment mGameTeamRankFragment;
	static GameNewsFragment mGameNewsFragment;
	static GamingMatchFragment mGamingMatchFragment;
	static BenefitFragment mBenefitFragment;
	/**
	 * These fragments are not static and are reached only from instance code such as the show
	 * methods and onActivityResult.
	 */
	BiBiCareFragment mBiBiCareFragment;
	ActivityFragment mActivityFragment;
	InfoSquareFragment mInfoSquareFragment;
	BiBiQuanFragment mBiBiQuanFragment;
	BiBiInteractFragment mBiBiInteractFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setBehindContentView(R.layout.frame_menu);
		//左边菜单fragment
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		menuFragment = new MenuFragment();//菜单fragment
		fragmentTransaction.replace(R.id.menu, menuFragment);
		//右边二级菜单fragment, in no container: it finds its views in the secondary menu (frame_menu2)
		menuFragment2 = new MenuFragment2();
		fragmentTransaction.add(menuFragment2, "menu2");
		//右内容
		contentFragment = new MainFragment();
		settingFragment = new SettingFragment();
		mGameTeamRankFragment = new GameTeamRankFragment();
		mGameNewsFragment = new GameNewsFragment();
		mGamingMatchFragment = new GamingMatchFragment();
		mBenefitFragment = new BenefitFragment();
		mBiBiCareFragment = new BiBiCareFragment();
		mActivityFragment = new ActivityFragment();
		mInfoSquareFragment = new InfoSquareFragment();
		mBiBiQuanFragment = new BiBiQuanFragment();
		mBiBiInteractFragment = new BiBiInteractFragment();
		// Only the menus are attached in this transaction. The content fragments are just
		// constructed here and are put into R.id.content later by the show methods.
		fragmentTransaction.commit();
		
		// customize the SlidingMenu
		sm = getSlidingMenu();
		// LEFT_RIGHT enables two menus: the behind view set above is the left one, and frame_menu2
		// becomes the right, secondary one.
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setSecondaryMenu(R.layout.frame_menu2);
		sm.setShadowWidth(50);
		sm.setShadowDrawable(R.drawable.shadow);
		// 设置滑动菜单视图的宽度,数字为偏移部分
		sm.setBehindOffset(60);
		// 设置渐入渐出效果的值
		sm.setFadeDegree(0.35f);
		// 设置触摸屏幕的模式,全屏均可滑动
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// This call replaces the fixed offset of 60 set above; on a display 1080 pixels wide it
		// becomes 1080 / 4 = 270 pixels.
		sm.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth() / 4);

		// Puts MainFragment into the content area so the screen has content from the start.
		showMain();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The system may destroy this activity while the camera is in front; the photo's path
		// comes back with the new one (onRestoreInstanceState).
		if (mCurrentPhotoFile != null)
			outState.putString("photo", mCurrentPhotoFile.getPath());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getString returns null when the key is absent, which happens when no photo was pending
		// at save time, so the field then stays null.
		if (savedInstanceState.getString("photo") != null)
			mCurrentPhotoFile = new File(savedInstanceState.getString("photo"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The school flag is cleared only when menu_list2 is the selected index. With any other
		// index it stays true, so every later resume refreshes the zone list again until that menu
		// item is selected.
		if(MyApplication.fromSelectSchool){
			menuFragment2.refreshZoneList();//换学校后二级菜单里的我的赛区
		}
		if(MyApplication.fromSelectSchool && menuFragment.getIndex()==R.id.menu_list2){
			MyApplication.fromSelectSchool = false;
			this.showLOLMatch();
		}
	}
	
	//不显示二级菜单
    public void showMenu() {
		// The true argument makes SlidingMenu animate the slide rather than jump.
		getSlidingMenu().showMenu(true);
    }
    
    //显示二级菜单
    public void showMenu2() {
    	getSlidingMenu().showSecondaryMenu(true);
    }
    
    //主Fragment
    public void showMain() {
    	// Every show method follows this pattern: replace whatever is in R.id.content with a
    	// fragment built once in onCreate, so that fragment object is reused on each visit, then
    	// slide any open menu closed.
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, contentFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
  //活動FragmentR
    public void showActivityFragment() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mActivityFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
  //設置FragmentR
    public void showSetting() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, settingFragment).commit();
        getSlidingMenu().showContent(true);
    }

    //战队排名FragmentR
    public void showGameTeamRank() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mGameTeamRankFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //电竞信息广场FragmentR
    public void showInfoSquare() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mInfoSquareFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //碧碧关怀FragmentR
    public void showCare() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mBiBiCareFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //BiBi圈FragmentR
    public void showBiBiQuan() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mBiBiQuanFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //BiBi圈互动FragmentR
    public void showBiBiInteract() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mBiBiInteractFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //福利FragmentR
    public void showBenefit() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mBenefitFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //新闻资讯FragmentR
    public void showGameNewsFragment() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mGameNewsFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    //赛事预告FragmentR
    public void showGamingMatchFragment() {
    	getSupportFragmentManager().beginTransaction().replace(R.id.content, mGamingMatchFragment).commit();
        getSlidingMenu().showContent(true);
    }
    
    /**
     * Called with a zone chosen in the right menu; what happens depends on the left menu's
     * selected index. With menu_list1 or menu_list2 the match list for that zone is shown in
     * place. With menu_list3 or menu_list5 a separate activity opens with the zone id and name as
     * extras. With any other index nothing happens.
     */
    public void showLOLMatchFromRight(int lolzone_id, String lolzone_name) {
    	if(menuFragment.getIndex()==R.id.menu_list1 || menuFragment.getIndex()==R.id.menu_list2){
    		menuFragment.refreshMenuTextFromRight(2);
    		// A new fragment on each call, unlike the show methods, so that it carries the zone
    		// passed in.
    		LOLMatchFragment f = new LOLMatchFragment();
        	f.setLOLZoneId(lolzone_id);
        	getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
            getSlidingMenu().showContent(true);
    	}else if(menuFragment.getIndex()==R.id.menu_list3){
    		Intent it = new Intent(this,BiBiZoneActivity.class);
            it.putExtra("lolzone_id", lolzone_id);
            it.putExtra("lolzone_name", lolzone_name);
    		startActivity(it);
    	}else if(menuFragment.getIndex()==R.id.menu_list5){
    		Intent it = new Intent(this,ZoneInteractActivity.class);
            it.putExtra("lolzone_id", lolzone_id);
            it.putExtra("lolzone_name", lolzone_name);
    		startActivity(it);
    	}
    }
    
    //LOL赛区赛事
    public void showLOLMatch() {
    	// Picks one of three fragments from the user info. No user info gives the no-school
    	// fragment. A zone id above 0 with lock equal to 1 gives the match list for that zone; a
    	// zone id above 0 with any other lock value gives the lock fragment. A zone id of 0 or
    	// below with a school id above 0 gives the lock fragment; otherwise it gives the no-school
    	// fragment. For example, zone 5 with lock 0 shows the lock fragment.
    	if(MyApplication.getInstance().mUserInfo==null){
    		LOLMatchNoneSchoolFragment f = new LOLMatchNoneSchoolFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
            getSlidingMenu().showContent(true);
    	}else if(MyApplication.getInstance().mUserInfo.get_lolzone_id()>0){
    		if(MyApplication.getInstance().mUserInfo.get_lock()==1){
	    		LOLMatchFragment f = new LOLMatchFragment();
	    		f.setLOLZoneId(MyApplication.getInstance().mUserInfo.get_lolzone_id());
	            getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
	            getSlidingMenu().showContent(true);
    		}else{
    			LOLMatchLockFragment f = new LOLMatchLockFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
                getSlidingMenu().showContent(true);
    		}
    	}else{
    		if(MyApplication.getInstance().mUserInfo.get_school_id()>0){
    			LOLMatchLockFragment f = new LOLMatchLockFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
                getSlidingMenu().showContent(true);
    		}else{
        		LOLMatchNoneSchoolFragment f = new LOLMatchNoneSchoolFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
                getSlidingMenu().showContent(true);
    		}
    	}
    }
    
    /**
     * Passes the index straight to the left menu fragment.
     */
    public void refreshMenuTextFromRight(int index){
    	menuFragment.refreshMenuTextFromRight(index);
    }
    
    //刷新用户信息
    public static void refreshUserInfo(){
    	// Static, so this works without an activity reference, but it needs onCreate to have set
    	// menuFragment first; the other static refresh methods below need their fragments set in
    	// the same way.
    	menuFragment.setHeadPic();
    }
    
    //退出后隐藏二级菜单里的我的赛区
    public static void refreshZoneListLogout(){
    	menuFragment2.refreshZoneListLogout();
    }
    
    //刷新用户积分
    public static void refreshBenefitScore(){
    	mBenefitFragment.refreshBenefitScore();
    }
    
    //设置界面刷新
    public static void refreshSetting(){
    	settingFragment.refreshSetting();
    }
    
    //刷新队伍
    public static void refreshGameTeam(){
    	mGameTeamRankFragment.refreshGameTeam();
    }
    
    //刷新队伍、赛事
    public static void refreshNewsAndMatch(){
    	contentFragment.refreshNewsAndMatch();
    }
    
    /**
     * Starts the camera with a fresh output file. When the camera returns, onActivityResult gets
     * CAMERA_WITH_DATA back and crops that file.
     */
    public void doTakePhoto() {   
    	try {   
            // Launch camera to take photo   
    		PHOTO_DIR.mkdirs();// 创建照片的存储目录   
    		mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名   
    	    // onActivityResult reads the photo back from mCurrentPhotoFile, so this field must
    	    // still hold the same file when the camera returns (it is kept in the saved state).
    	    Intent intent = getTakePickIntent(mCurrentPhotoFile);     
            // When no app handles ACTION_IMAGE_CAPTURE, startActivityForResult throws
            // ActivityNotFoundException, which the catch below turns into a toast.
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {   
        	Toast.makeText(this, "not found camera", Toast.LENGTH_LONG).show();
        }   
    }
    
    // 拍照Intent，照片输出到指定文件   
    public static Intent getTakePickIntent(File f) {
        // Only builds the intent; Uri.fromFile gives a file URI for the given path, which the
        // camera app is asked to write to.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }
    
    /**
     * The name is the literal IMG, then the date and the time to the second, with no colons,
     * which FAT storage refuses, then ".jpg". Two shots taken within the same second get the
     * same name.
     */
    private String getPhotoFileName() {   
    	Date date = new Date(System.currentTimeMillis());   
    	// This constructor uses the device's default locale and time zone, so the time in the name
    	// is local time.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");   
    	return dateFormat.format(date) + ".jpg";   
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Only the back key is intercepted here; every other key goes to the default handling
		// below.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			new AlertDialog.Builder(MainActivity.this).setTitle("确定要退出吗？").setIcon(R.drawable.ic_launcher).setPositiveButton("确认", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			// Returning without calling super keeps the default back handling from running, so the
			// activity finishes only through the dialog's confirm button; the cancel button simply
			// closes the dialog.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	} 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
    	// Only the first matching branch below runs, and result codes other than RESULT_OK are
    	// ignored except in the crop branch.
    	DebugUtil.debug("requestCode="+requestCode+" resultCode="+resultCode);
        // A picked image arrives as a content URI in the result data, while the camera branch
        // below uses the file it asked the camera to write.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {//imageview裁剪check
            beginCrop(result.getData());
        } else if (requestCode == CAMERA_WITH_DATA && resultCode == RESULT_OK) {//imageview裁剪camera
            // This relies on mCurrentPhotoFile still holding the file from doTakePhoto, restored
            // from saved state if the activity was recreated while the camera was open.
            beginCrop(Uri.fromFile(mCurrentPhotoFile));
        } else if (requestCode == Crop.REQUEST_CROP) {//imageview裁剪pick/camera
            // This branch takes every result code, so cancelled and failed crops also reach
            // handleCrop.
            handleCrop(resultCode, result);
        }else if(requestCode==RequestCode.LOGIN && resultCode == RESULT_OK){//设置本人信息修改完回来
        	if(menuFragment.getIndex()==R.id.menu_list5){//个人福利刷新
        		refreshBenefitScore();
        	}
    		if(menuFragment.getIndex()==R.id.menu_list6){//设置里面用户名刷新
    			refreshSetting();
    		}
    		menuFragment2.refreshZoneList();//二级菜单里的我的赛区
        }else if(requestCode==RequestCode.GAMETEAMINFOFRAGMENT && resultCode == RESULT_OK){//人員空缺招募发布完回来
        	refreshGameTeam();//人員空缺招募刷新
        }else if(requestCode==RequestCode.LOTTERYMATCH && resultCode == RESULT_OK){//组织信息完善完回来
        	// isAdded is true only while that fragment is attached, which here means it is in the
        	// content area; only when it is not, the main fragment is refreshed if menu_list1 is
        	// selected.
        	if(mBiBiInteractFragment.isAdded()){//BiBi圈互动的奖池
        		mBiBiInteractFragment.refresh();
        	}else if(menuFragment.getIndex()==R.id.menu_list1){
        		refreshNewsAndMatch();
        	}
        }else if(requestCode==RequestCode.GAMETEAMINFO && resultCode == RESULT_OK){//发起战队回来
        	// Refreshes the main fragment only when menu_list1 is selected; otherwise the result
        	// has no effect here.
        	if(menuFragment.getIndex()==R.id.menu_list1){
        		refreshNewsAndMatch();
        	}
        }
    }
    
    private void beginCrop(Uri source) {
        // Every crop writes to the same file in the cache directory, so each new crop overwrites
        // the previous one.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // asSquare fixes the crop box to a 1:1 ratio, and start(this) sends the result back to
        // onActivityResult with Crop.REQUEST_CROP.
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
        	// On success the cropped image URI goes to the left menu; a cancelled crop matches
        	// neither branch and changes nothing.
        	menuFragment.setImageURI(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
