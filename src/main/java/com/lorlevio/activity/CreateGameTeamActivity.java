/*
 * Lets a signed-in user with a verified phone name a new game team, optionally add an avatar, and
 * post the team to the server. The avatar comes from the gallery or the camera and goes through a
 * square crop. It is then copied to team_pic.jpg in the external cache and uploaded to an OSS
 * bucket. The upload callback stores the public URL in icon, and the handler redraws team_headimg.
 * CreateGameTeam runs the HTTP post on the application pool and reports results through handler
 * messages. Because icon is sent only when set, a team can be created with or without a finished
 * avatar upload.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.alibaba.sdk.android.oss.util.OSSToolKit;
import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.lorlevio.util.SelectPicPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.ui.ViewInject;
import org.kymjs.kjframe.utils.StringUtils;
import org.kymjs.kjframe.widget.RoundImageView;

public class CreateGameTeamActivity extends BaseActivity implements View.OnClickListener{
	RelativeLayout action_btn;
	EditText teamname_et;
	RoundImageView team_headimg;
	DisplayImageOptions options;
	/**
	 * Target file handed to the camera app; onActivityResult crops from this path, so it is saved
	 * and restored with the instance state.
	 */
	private File mCurrentPhotoFile;// 照相机拍照得到的图片  
	SelectPicPopupWindow mSelectPicPopupWindow;
	/**
	 * Request code for the camera intent; onActivityResult matches it to crop the captured file.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	/**
	 * Resolved once when the class loads; doTakePhoto calls mkdirs on it before each shot.
	 */
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	OSSService ossService = OSSServiceProvider.getService();
	/**
	 * Public URL of the uploaded avatar; null until an upload succeeds, and CreateGameTeam adds it
	 * to the request only when non-empty.
	 */
	String icon;
	static final String accessKey = "YOUR_OSS_ACCESS_KEY";
	static final String secretKey = "YOUR_OSS_SECRET_KEY";
	/**
	 * Handles messages on the thread that created the activity, so pool and OSS callbacks post
	 * results here instead of touching views themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Team created: opens the intro editor and closes this screen.
			case ResponseStatus.SUCCESS:
				Intent mainIntent = new Intent(CreateGameTeamActivity.this,GameTeamIntroEditActivity.class);
				startActivityForResult(mainIntent,2807);
				finish();
				break;
			case ResponseStatus.UPLOAD_HEADIMG_SUCCESS:
				// An empty icon falls back to the default team drawable; otherwise the URL is
				// loaded with the memory- and disk-cached options.
				if(MyUtil.isEmpty(icon))
				{
					team_headimg.setImageResource(R.drawable.zddeficon);
				}
				else
				{
					ImageLoader.getInstance().displayImage(icon,team_headimg,options);
				}
				break;
			case ResponseStatus.ERROR://异常处理
				// msg.obj carries the server's resDesp text, shown in a dialog before the progress
				// indicator is closed.
				showDialog(msg.obj.toString());
				dismissProgress();
				break;
			}
		}
	};
	@Override
	public void setRootView() {
		setContentView(R.layout.activity_creategameteam);
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of the alpha
		// channel.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)  
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Configures the OSS service before any view exists, so no tap can reach an upload first.
		init_oss();
		initView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// 拍照期间本界面可能被回收，照片路径随状态保存
		if(mCurrentPhotoFile != null)
			outState.putString("photo", mCurrentPhotoFile.getPath());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the path only when one was saved; otherwise mCurrentPhotoFile is left as it is.
		if(savedInstanceState.getString("photo") != null)
			mCurrentPhotoFile = new File(savedInstanceState.getString("photo"));
	}

	void initView()
	{
		((TextView)findViewById(R.id.tv_title)).setText("创建战队");
		TextView leftTextView=(TextView)findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.creategameteam_ok_btn)).setOnClickListener(this);
		teamname_et = (EditText)findViewById(R.id.creategameteam_name);
		team_headimg = (RoundImageView)findViewById(R.id.creategameteam_headimg);
		team_headimg.setOnClickListener(this);
		// Pressing Done on the keyboard runs the same login, phone and name checks as the OK
		// button.
		teamname_et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					if(MyApplication.mUserInfo == null)
					{
						Intent mainIntent = new Intent(CreateGameTeamActivity.this,LoginActivity.class);
						startActivityForResult(mainIntent,RequestCode.LOGIN);					
					}
					else
					{
						if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone()))
						{
							Intent mainIntent = new Intent(CreateGameTeamActivity.this,VerifyPhoneActivity.class);
							startActivity(mainIntent);
						}
						else
						{
							if(check())
								CreateGameTeam();
						}
					}
				}
				// Returning false lets the default Done handling still run.
				return false;
			}
		});
	}
	
	/**
	 * Validates the team name and shows an error dialog for the first problem found. Returns true
	 * only when the name is not blank and MyUtil.checkTeamName accepts it.
	 */
	private boolean check()
	{		
		boolean flag = false;
		// length() == 0 catches an empty field; the trim test also rejects a name of only spaces,
		// such as "   ".
		if(teamname_et.length() == 0 || teamname_et.getText().toString().trim().equals("")){
			new AlertDialog.Builder(CreateGameTeamActivity.this).setTitle(R.string.alert_title_error).setMessage("战队名不能为空").setPositiveButton(R.string.alert_btn_ok, null).show();
		}
		else
		{
			// The untrimmed text is checked here, while CreateGameTeam sends the trimmed text.
			if(!MyUtil.checkTeamName(teamname_et.getText().toString()))
			{
				new AlertDialog.Builder(CreateGameTeamActivity.this).setTitle(R.string.alert_title_error).setMessage("战队名必须为2-6个字符").setPositiveButton(R.string.alert_btn_ok, null).show();				
			}
			else
			{
				flag = true;
			}
		}
		return flag;			
	}
	
	/**
	 * Shows the photo-source popup only when the application token is set. This activity is the
	 * popup's click listener, so its buttons arrive in onClick as btn_pick_photo and
	 * btn_take_photo.
	 */
	private void showSelectPic()
	{
		if(!MyUtil.isEmpty(MyApplication.getInstance().token))
		{
			//实例化SelectPicPopupWindow  
			mSelectPicPopupWindow = new SelectPicPopupWindow(this,this);    
			//显示窗口  
			mSelectPicPopupWindow.showAtLocation(findViewById(R.id.creategameteam_view), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
		}
		else
		{
			Intent gotoIntent = new Intent(this,LoginActivity.class);
			startActivityForResult(gotoIntent,RequestCode.LOGIN);			
		}
	}

	/**
	 * Posts the token, the trimmed team name and, if present, icon from a pool task, then routes
	 * the outcome by resCode.
	 */
	private void CreateGameTeam()
	{
		showProgress();
		Thread td = new Thread(new Runnable() {					
			@Override
			public void run() {
				HttpApi httpApi = new HttpApi();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token",MyApplication.token));
				params.add(new BasicNameValuePair("team_name",teamname_et.getText().toString().trim()));
				if(!MyUtil.isEmpty(icon))
					params.add(new BasicNameValuePair("icon",icon));
				String res = httpApi.post(HttpApi.creategameteam, params);
				// An empty response skips all parsing, so only the progress indicator is closed.
				if(!StringUtils.isEmpty(res)) 
				{
					try {
						JSONObject json = new JSONObject(res);
						String resCode = json.optString("resCode");
						if (resCode.equals(HttpMsg.SUCCESS)) {
							// optInt yields 0 when res is missing or not a number; in that case
							// the cached team id is left unchanged.
							int team_id = json.optInt("res");
							if(team_id > 0)
							{
								MyApplication.mUserInfo.set_team_id(team_id);
							}
							handler.sendEmptyMessage(ResponseStatus.SUCCESS);
						} else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
							// An expired token clears the cached session and sends the user to log
							// in again.
							MyApplication.token = null;
							MyApplication.mUserInfo = null;
							Intent gotoIntent = new Intent(CreateGameTeamActivity.this,LoginActivity.class);
							startActivityForResult(gotoIntent,RequestCode.LOGIN);
						} else {
							// Any other code becomes an error dialog carrying the server's resDesp
							// text.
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
				// Reached after every branch, including a JSON parse failure, so the progress
				// indicator is closed.
				dismissProgress();
			}
		});
		
		// The Runnable is wrapped in a Thread but only handed to the pool, which runs it; the
		// Thread object itself is never started.
		MyApplication.getInstance().getPool().execute(td);									
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.creategameteam_headimg:
		{
			// Changing the avatar needs a logged-in user; otherwise the login screen opens.
			if(MyApplication.mUserInfo!=null)
				showSelectPic();
			else
			{
				Intent mainIntent = new Intent(this,LoginActivity.class);
				startActivityForResult(mainIntent,RequestCode.LOGIN);	
			}
		}
			break;
		case R.id.creategameteam_ok_btn:
		{
			// Login is required first, then a verified phone number, and only then the name checks
			// before the team is created.
			if(MyApplication.mUserInfo == null)
			{
				Intent mainIntent = new Intent(this,LoginActivity.class);
				startActivityForResult(mainIntent,RequestCode.LOGIN);					
			}
			else
			{
				if(MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone()))
				{
					Intent mainIntent = new Intent(this,VerifyPhoneActivity.class);
					startActivity(mainIntent);
				}				
				else
				{
					if(check())
						CreateGameTeam();
				}					
			}
		}
			break;
		case R.id.btn_pick_photo:
			// Opens the gallery picker; its result returns to onActivityResult with
			// Crop.REQUEST_PICK.
			Crop.pickImage(this);
			if (mSelectPicPopupWindow != null) {
				mSelectPicPopupWindow.dismiss();
			}
			break;
		case R.id.btn_take_photo:
			if (mSelectPicPopupWindow != null) {
				mSelectPicPopupWindow.dismiss();
			}
			// The camera writes to external storage, so a shot is refused when media is not
			// mounted.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				doTakePhoto();
			} else {
				ViewInject.longToast("没有SD卡");
			}
			break;
		case R.id.btn_left:
			finish();
			break;
		default:
			break;
		}
	}
	
	/** 
	 * 拍照获取图片 
	 */  
	public void doTakePhoto()  
	{  
		try  
		{  
			// mkdirs returns false when the directory already exists; the result is ignored
			// because only the directory's existence matters.
			PHOTO_DIR.mkdirs();// 创建照片的存储目录  
	        // Kept in the field because onActivityResult crops from this path rather than from the
	        // result intent.
	        mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名  
	            
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);  
			startActivityForResult(intent, CAMERA_WITH_DATA);
		}  
		catch (ActivityNotFoundException e)  
		{  
			Toast.makeText(this, "not found camera", Toast.LENGTH_LONG).show();  
		}  
	}
	  
	public static Intent getTakePickIntent(File f)  
	{  
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		// EXTRA_OUTPUT tells the camera app to write the full image to f instead of returning a
		// thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));  
		return intent;  
	}

	/** 
	 * 用当前时间给取得的图片命名 
	 */  
	private String getPhotoFileName()  
	{  
		
	    Date date = new Date(System.currentTimeMillis());  
	    // The quoted IMG is literal, so names are IMG_ followed by the date and time to the
	    // second, then .jpg.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");  
	    return dateFormat.format(date) + ".jpg"; 
	}
	
    private void beginCrop(Uri source) {  
        // The crop always writes to the same cropped file in the app cache, replacing the previous
        // one; its result comes back with Crop.REQUEST_CROP.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));  
        new Crop(source).output(outputUri).asSquare().start(this);  
    }  
      
    private void handleCrop(int resultCode, Intent result) {  
        // A cancelled crop, which is neither RESULT_OK nor RESULT_ERROR, does nothing.
        if (resultCode == RESULT_OK) {
        	saveHeadPic(Crop.getOutput(result));
        } else if (resultCode == Crop.RESULT_ERROR) {  
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();  
        }  
    }  
      
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {  
        // Both sources end in beginCrop: gallery results carry the content Uri, and camera results
        // use the saved file.
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {  
            beginCrop(result.getData());  
        }
        else if (requestCode == CAMERA_WITH_DATA && resultCode == RESULT_OK)  
        {  
            beginCrop(Uri.fromFile(mCurrentPhotoFile));  
        } 
        else if (requestCode == Crop.REQUEST_CROP) { 
            // Crop results are handled for every resultCode so that errors can be shown.
            handleCrop(resultCode, result);
        }
    }
    
    /**
     * Copies the cropped image into team_pic.jpg in the external cache in 1 KB chunks, then starts
     * the upload from that file.
     */
    void saveHeadPic(Uri uri)
    {
    	try {
    		InputStream inputStream;
			inputStream = getContentResolver().openInputStream(uri);			

    		File f = new File(getExternalCacheDir().getAbsoluteFile() + "/team_pic.jpg");
    		OutputStream out = new FileOutputStream(f);
    		byte buf[] = new byte[1024];
    		int len;
    		// read returns -1 at end of stream, which ends the loop.
    		while((len = inputStream.read(buf)) > 0)
    			out.write(buf, 0, len);
    		out.close();
    		inputStream.close();
    		// The upload starts only after both streams are closed, so the file is complete on
    		// disk.
    		asyncUpload();
			} catch (IOException e) {
				e.printStackTrace();
			}
    }
	
	/**
	 * Sets up the shared OSS service: host, public-read ACL, signing with the static key pair,
	 * reference clock and connection limits.
	 */
	private void init_oss(){
        ossService.setApplicationContext(getApplicationContext());
        ossService.setGlobalDefaultHostId("oss-cn-hangzhou.aliyuncs.com");
        ossService.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);
        ossService.setAuthenticationType(AuthenticationType.ORIGIN_AKSK);
        ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
            @Override
            public String generateToken(String httpMethod, String md5, 
                        String type, String date, String ossHeaders, String resource) {
                // Joins the request's method, MD5, content type, date, OSS headers and resource
                // with newlines, then signs the result with the key pair.
                String content = httpMethod + "\n" + md5 + "\n"
                    + type + "\n" + date + "\n" + ossHeaders + resource;
                return OSSToolKit.generateToken(accessKey, secretKey, content);
            }
        });
        
        // Sets the service's reference time to the device clock in epoch seconds, read once here.
        ossService.setCustomStandardTimeWithEpochSec(System.currentTimeMillis() / 1000l);

        ClientConfiguration conf =new ClientConfiguration();
        // Uses 15-second connect and socket timeouts and allows at most 50 connections.
        conf.setConnectTimeout(15*1000);
        conf.setSocketTimeout(15*1000);
        conf.setMaxConnections(50);
        ossService.setClientConfiguration(conf);
    }
	
	/**
	 * Uploads team_pic.jpg under a per-user, per-millisecond name. Success stores the public URL
	 * in icon and notifies the handler; failure is only logged.
	 */
	public void asyncUpload() {     
		OSSBucket bucket = ossService.getOssBucket("lorlevio-image");
		OSSFile imageFile = ossService.getOssFile(bucket, getImageName() + ".jpg");
        try {
			imageFile.setUploadFilePath(getExternalCacheDir().getAbsoluteFile() + "/team_pic.jpg", "image/jpeg");
			imageFile.uploadInBackground(new SaveCallback() {

			    @Override
			    public void onSuccess(String objectKey) {
			    	// icon is set before the message is sent because the handler reads the field,
			    	// not msg.obj.
			    	icon = MyUtil.ImageBaseUrl + objectKey;
			    	Message msg = new Message();
			    	msg.what = ResponseStatus.UPLOAD_HEADIMG_SUCCESS;
			    	msg.obj = MyUtil.ImageBaseUrl + objectKey;
			    	handler.sendMessage(msg);			    	
			    }
			                
			    @Override
			    public void onFailure(String objectKey, OSSException ossException) {
			    	DebugUtil.debug("error" + objectKey);
			    }
			                
			    @Override
			    public void onProgress(String objectKey, int byteCount, int totalSize) {
			        	
			    }
			        
			});  
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}                     
        
    }
	
    /**
     * Hashes the user name joined with the current millisecond, so repeated uploads by one user
     * get distinct keys. Requires mUserInfo to be set.
     */
    private String  getImageName() {
    	long time = System.currentTimeMillis(); 
    	return CreateGameTeamActivity.stringToMD5(MyApplication.mUserInfo.get_userName() + time);
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes, or null if either
     * exception is caught.
     */
    public static String stringToMD5(String string) {
    	String s = null;

    	try {
    		MessageDigest md5 = MessageDigest.getInstance("MD5");
    		byte[] bytes = md5.digest(string.getBytes("UTF-8"));
    		StringBuilder sb = new StringBuilder(bytes.length * 2);
    		for (byte b : bytes) {
    			// b & 0xFF reads the byte as unsigned, so -1 becomes ff. Values below 0x10 get a
    			// leading zero, so 0x0a becomes 0a, keeping two characters per byte.
    			if ((b & 0xFF) < 0x10) {
    				sb.append("0");
    			}
    			sb.append(Integer.toHexString(b & 0xFF));
    		}
    		s = sb.toString();
    		
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	
    	return s;
    }

}
