// Stand-in for the old Aliyun OSS SDK's OSSFile: only what this app calls.
// "Uploading" copies the file on a background thread to <filesDir>/oss/<bucket>/<key>.
package com.alibaba.sdk.android.oss.storage;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSSFile {

	private final Context context;
	private final OSSBucket bucket;
	private final String key;
	private File source;

	public OSSFile(Context context, OSSBucket bucket, String key) {
		this.context = context;
		this.bucket = bucket;
		this.key = key;
	}

	/**
	 * contentType is ignored here, while the SDK sends it as the uploaded object's content type.
	 */
	public void setUploadFilePath(String path, String contentType) throws FileNotFoundException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		source = file;
	}

	public void uploadInBackground(final SaveCallback callback) {
		new Thread("oss-upload") {
			@Override
			public void run() {
				try {
					copy(callback);
				} catch (Exception e) {
					callback.onFailure(key, new OSSException("upload of " + key + " failed", e));
					return;
				}
				callback.onSuccess(key);
			}
		}.start();
	}

	private void copy(SaveCallback callback) throws IOException {
		if (context == null || source == null) {
			throw new IOException("no application context or no upload file path");
		}
		File target = new File(context.getFilesDir(), "oss/" + bucket.name + "/" + key);
		File dir = target.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		int total = (int) source.length(), done = 0, n;
		byte[] buf = new byte[8192];
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					callback.onProgress(key, done, total);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
