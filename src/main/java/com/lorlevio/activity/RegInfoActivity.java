/*
 * Lets a newly registered user add a nickname and a real name, or skip the step, before moving on
 * to SelectProvinceActivity. Saving runs check, then posts both trimmed names with the stored
 * token on the app's thread pool. Success opens the province screen and finishes this one. An
 * expired token clears the session and opens login, and any other server code shows its message
 * through the handler.
 */
package com.lorlevio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class RegInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Each field is optional on its own, but check requires at least one of them to hold non-blank
     * text.
     */
    EditText nickname, realname;

    @Override
    public void setRootView() {
        setContentView(com.lorlevio.R.layout.activity_reg_info);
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

    void initView() {
        TextView tv_title = (TextView) findViewById(com.lorlevio.R.id.tv_title);
        tv_title.setText(R.string.reg_wanshan);

        TextView rightTextView = (TextView) findViewById(com.lorlevio.R.id.btn_right);
        rightTextView.setText(R.string.reg_tiaoguo);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setOnClickListener(this);

        nickname = (EditText) findViewById(R.id.reg_nickname);
        realname = (EditText) findViewById(R.id.reg_realname);

        // Done on the real-name field saves the same way as the save button; returning false
        // leaves the action unconsumed.
        realname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (check())
                        UpdateNickAndRealName();
                }
                return false;
            }
        });

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.reg_info_save);
        rl.setOnClickListener(this);
    }

    /**
     * Shows an alert for the first failing rule and returns true only if none fails. A non-blank
     * real name must pass checkRealName, a non-blank nickname must pass checkName, and at least
     * one of them must be non-blank. Example: a blank real name with a valid nickname passes, and
     * the real name is then sent as an empty string after trimming.
     */
    private boolean check() {
        boolean flag = false;
        // The format checks see the untrimmed text, while UpdateNickAndRealName sends the trimmed
        // text.
        if (realname.length() > 0 && !realname.getText().toString().trim().equals("") && !MyUtil.checkRealName(realname.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.reg_realname_error)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else if (nickname.length() > 0 && !nickname.getText().toString().trim().equals("") && !MyUtil.checkName(nickname.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.reg_nickname_error)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else if ((realname.length() == 0 || realname.getText().toString().trim().equals("")) && (nickname.length() == 0 || nickname.getText().toString().trim().equals(""))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.reg_nick_realname_error)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * Reads the fields on the worker thread. Only the success code moves on; an empty or
     * unparsable reply is only logged, and the user stays on this screen.
     */
    private void UpdateNickAndRealName() {
        showProgress();
        Thread td = new Thread(new Runnable() {
            public void run() {
                String res;
                JSONObject json;

                HttpApi httpApi = new HttpApi();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", MyApplication.token));
                params.add(new BasicNameValuePair("realname", realname.getText().toString().trim()));
                params.add(new BasicNameValuePair("nickname", nickname.getText().toString().trim()));

                res = httpApi.post(HttpApi.updatenickandrealname, params);
                if (!StringUtils.isEmpty(res)) {
                    try {
                        json = new JSONObject(res);
                        String resCode = json.optString("resCode");
                        // On 10000 the flow continues to SelectProvinceActivity and this screen
                        // finishes, the same as the skip button.
                        if (resCode.equals(HttpMsg.SUCCESS)) {
                            Intent it = new Intent(RegInfoActivity.this, SelectProvinceActivity.class);
                            startActivity(it);
                            finish();
                        } else if (resCode.equals(HttpMsg.TOKENOVERDUE)) {
                            MyApplication.token = null;
                            MyApplication.mUserInfo = null;
                            Intent mainIntent = new Intent(RegInfoActivity.this, LoginActivity.class);
                            startActivityForResult(mainIntent, RequestCode.LOGIN);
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
                // Runs on every path, so the progress indicator is cleared even when nothing else
                // is shown.
                dismissProgress();
            }
        });

        MyApplication.getInstance().getPool().execute(td);
    }

    /**
     * Handles only ERROR, showing the server's resDesp; success and token expiry are handled in
     * the worker itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ResponseStatus.ERROR:
                    showDialog(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_info_save:
                if (check())
                    UpdateNickAndRealName();
                break;
            // The right-hand button moves on to SelectProvinceActivity without sending either name.
            case R.id.btn_right:
                Intent it = new Intent(this, SelectProvinceActivity.class);
                startActivity(it);
                finish();
                break;

        }
    }

    // The back key is ignored on this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

}
