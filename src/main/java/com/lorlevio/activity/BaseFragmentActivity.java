/*
 * Base for the app's FragmentActivity screens. It hides the window title and records the
 * application context. Like the KJActivity base, it reports app start to PushAgent and manages one
 * lazily created progress dialog per activity.
 */
package com.lorlevio.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.lorlevio.R;
import com.umeng.message.PushAgent;

import org.kymjs.kjframe.ui.ViewInject;

public class BaseFragmentActivity extends FragmentActivity {

    
    Context mContext = null;
    private ProgressDialog mProgressDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Must run before any subclass sets its content view, because window features cannot be
    	// requested after that.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = getApplicationContext();
        
        PushAgent.getInstance(this).onAppStart();
    }
    
    
    
    /**
     * set the progress message
     *
     * @param text 消息文本
     */
    protected void setProgressContent(String text) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(text);
        }
    }

    /**
     * show progress dialog
     */
    protected void showProgress() {
        // As in BaseActivity, the first call builds the dialog and later calls only re-show a
        // hidden one.
        if (mProgressDialog == null) {
            mProgressDialog = ViewInject.getprogress(this,
                    getResources().getString(R.string.loading), false);
        }
        
        else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * dismiss progress dialog
     */
    protected void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected boolean success(String state) {
        // A null state is not "0", so it returns false.
        return "0".equals(state);
    }
}
