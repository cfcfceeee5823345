// Stand-in for KJFrameForAndroid's ViewInject: only what this app calls.
package org.kymjs.kjframe.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import org.kymjs.kjframe.KJActivity;

public class ViewInject {

	/** Creates, shows and returns a progress dialog. */
	public static ProgressDialog getprogress(Activity aty, String msg, boolean cancelable) {
		if (KJActivity.appContext == null) {
			KJActivity.appContext = aty.getApplicationContext();
		}
		ProgressDialog dialog = new ProgressDialog(aty);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/** Long toast on the stored application context; nothing happens before one is known. */
	public static void longToast(String msg) {
		if (KJActivity.appContext != null) {
			Toast.makeText(KJActivity.appContext, msg, Toast.LENGTH_LONG).show();
		}
	}
}
