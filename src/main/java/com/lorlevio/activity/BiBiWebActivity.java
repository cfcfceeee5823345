/*
 * Shows one web page inside the app. setRootView reads the url and title extras, sets up the title
 * bar and a WebView with JavaScript turned on, and loads the url with the session token added when
 * a user is logged in. Links open in the same WebView, and the back key steps back through its
 * history before the screen closes.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;

import org.kymjs.kjframe.utils.StringUtils;

/**
 * In-app web page (ads, rules, match details): extras "url" and optional "title". Without a title
 * the page's own title is shown. A logged-in user's token goes along, as the news pages send it.
 */
public class BiBiWebActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;
	private TextView tv_title;
	/**
	 * Title taken from the intent. The chrome client reads it again on every page, so an empty
	 * value lets each loaded page's title take over the bar.
	 */
	private String title;

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_bibiweb);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(title);
		TextView leftTextView = (TextView) findViewById(R.id.btn_left);
		leftTextView.setBackgroundResource(R.drawable.back_btn);
		leftTextView.setVisibility(View.VISIBLE);
		leftTextView.setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.bibi_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			// Keeps every link inside this WebView instead of handing it to another app. Returning
			// true tells WebView the load is already handled.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String pageTitle) {
				// Runs for each page that loads, followed links included, so the bar follows the
				// page until a title extra is given.
				if (StringUtils.isEmpty(title)) {
					tv_title.setText(pageTitle);
				}
			}
		});
		// A missing url leaves the view blank. The token is joined with & when the url already has
		// a query and with ? otherwise: "page?id=3" becomes "page?id=3&token=…" and "page" becomes
		// "page?token=…".
		if (!StringUtils.isEmpty(url)) {
			if (!StringUtils.isEmpty(MyApplication.token)) {
				url += (url.contains("?") ? "&" : "?") + "token=" + MyApplication.token;
			}
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先退回上一页
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_left) {
			finish();
		}
	}
}
