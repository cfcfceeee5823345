/*
 * Registers a new account from a username, a password typed twice and an optional recommendation
 * code. A tap on the register button, or the Done action on the second password, runs check, and
 * only if it passes does Reg post the form on the app's thread pool. The worker turns the server
 * reply into a handler message. On success the returned token is stored, the info and
 * phone-verification screens open and this one finishes. An existing user or any other failure
 * shows a dialog and leaves the form for another try.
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
import com.lorlevio.util.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

public class RegActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The username is trimmed both when it is checked and when it is sent; the passwords are
     * compared and sent exactly as typed.
     */
    EditText username, mima, mima2, recomm_code;
    @Override
    public void setRootView() {
        setContentView(com.lorlevio.R.layout.activity_reg);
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
        tv_title.setText("注册");
        TextView leftTextView = (TextView) findViewById(com.lorlevio.R.id.btn_left);
        leftTextView.setBackgroundResource(com.lorlevio.R.drawable.back_btn);
        leftTextView.setVisibility(View.VISIBLE);
        leftTextView.setOnClickListener(this);

        username = (EditText) findViewById(R.id.reg_username);
        mima = (EditText) findViewById(R.id.reg_pw);
        mima2 = (EditText) findViewById(R.id.reg_pw2);
        recomm_code = (EditText) findViewById(R.id.reg_recomm_code);
        // Done on the second password field submits the form the same way as the register button;
        // returning false leaves the action unconsumed.
        mima2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (check())
                        Reg();
                }
                return false;
            }
        });

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.reg_btn);
        rl.setOnClickListener(this);
    }


    /**
     * Runs the rules in order and shows an alert for the first one that fails, returning true only
     * when all pass: required fields, matching passwords, username format, password format, then
     * the recommendation code. An empty code is allowed; any other code must be exactly 8
     * characters and pass recommCodeFormat, so a 7-character code fails.
     */
    private boolean check() {
        boolean flag = false;
        // A username of only spaces counts as empty, but the passwords are judged by raw length,
        // so a single space fills a password field.
        if (username.length() == 0 || mima.length() == 0 || mima2.length() == 0 || username.getText().toString().trim().equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.alert_msg_login_check)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else if (!mima.getText().toString().equals(mima2.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.alert_msg_reg_check)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else if (!MyUtil.checkUserName(username.getText().toString().trim())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.reg_username_error)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else if (!MyUtil.passwordFormat(mima.getText().toString())) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.reg_pw_error)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else if (recomm_code.length() > 0 && (recomm_code.length() != 8 || !MyUtil.recommCodeFormat(recomm_code.getText().toString()))) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_error)
                    .setMessage(R.string.reg_recomm_error)
                    .setPositiveButton(R.string.alert_btn_ok, null).show();
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * Created on the main thread with the activity, so its dialogs and screen changes run there;
     * the worker sends it REG_SUCCESS, REG_EXIST or ERROR.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case ResponseStatus.REG_SUCCESS:
                    // finish() keeps this screen out of the back stack once registration has
                    // succeeded. The phone step opens over the info step, which goes on to the
                    // province and school.
                    Intent it = new Intent(RegActivity.this, RegInfoActivity.class);
                    startActivity(it);
                    startActivity(new Intent(RegActivity.this, RegVerifyPhoneActivity.class));
                    finish();
                    break;
                // A taken username only shows an alert, and the form keeps what was typed.
                case ResponseStatus.REG_EXIST:
                    new AlertDialog.Builder(RegActivity.this)
                            .setTitle(R.string.alert_title_error)
                            .setMessage(R.string.reg_exist)
                            .setPositiveButton(R.string.alert_btn_ok, null).show();
                    break;
                case ResponseStatus.ERROR:
                    // msg.obj is either the server's resDesp or the fixed network-failure text
                    // that the worker supplies.
                    showDialog(msg.obj.toString());
                    dismissProgress();
                    break;
            }
        }
    };

    /**
     * Reads the four fields on the worker thread and posts them with devtype set to android. Every
     * outcome, including an empty or unparsable reply, sends one message to the handler.
     */
    private void Reg() {
        showProgress();
        Thread td = new Thread(new Runnable() {
            public void run() {
                String res;
                JSONObject json;

                HttpApi httpApi = new HttpApi();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", username.getText().toString().trim()));
                params.add(new BasicNameValuePair("password", mima.getText().toString()));
                // The code is sent even when it is empty; check has already limited it to empty or
                // 8 characters that pass recommCodeFormat.
                params.add(new BasicNameValuePair("recommcode", recomm_code.getText().toString()));
                params.add(new BasicNameValuePair("devtype", "android"));

                res = httpApi.post(HttpApi.reg, params);
                if (!StringUtils.isEmpty(res)) {
                    try {
                        json = new JSONObject(res);
                        String resCode = json.optString("resCode");
                        // On 10000 the response's res string is stored as the token before message
                        // 100 opens the next steps, so they already have it.
                        if (resCode.equals(HttpMsg.SUCCESS)) {
                            MyApplication.token = json.optString("res");
                            handler.sendEmptyMessage(ResponseStatus.REG_SUCCESS);
                        } else if (resCode.equals(HttpMsg.USEREXIST)) {
                            handler.sendEmptyMessage(ResponseStatus.REG_EXIST);
                        } else {
                            Message msg = new Message();
                            msg.what = ResponseStatus.ERROR;
                            msg.obj = json.optString("resDesp");
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DebugUtil.debug(e.toString());
                        handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
                    }
                } else {
                    handler.obtainMessage(ResponseStatus.ERROR, "网络连接失败，请稍后再试").sendToTarget();
                }
                // Runs after every outcome; the handler's ERROR case also dismisses the progress
                // indicator.
                dismissProgress();
            }
        });

        MyApplication.getInstance().getPool().execute(td);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_btn:
                // Only check gates the request here.
                if (check())
                    Reg();
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

}
