/*
 * Runs a prize-wheel draw. A start tap checks that a user is logged in and has a phone number,
 * then posts the session token to the raffle endpoint on the app's thread pool. The worker thread
 * stores result and score in fields and hands control to the main-thread handler. The handler maps
 * the prize id to one of eight image slots and starts a 70 ms timer that lights each slot in turn,
 * and then an alert names the prize. isRaffling is shared by the click handler, the worker, the
 * result handler and the timer, so a second draw cannot start until the current one has ended or
 * failed.
 */
package com.lorlevio.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevio.MyApplication;
import com.lorlevio.R;
import com.lorlevio.net.HttpApi;
import com.lorlevio.net.HttpMsg;
import com.lorlevio.util.DebugUtil;
import com.lorlevio.util.MyUtil;
import com.lorlevio.util.RequestCode;
import com.lorlevio.util.ResponseStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RaffleActivity extends BaseActivity implements View.OnClickListener {
    TextView rightTextView;

    /**
     * Eight prize highlights, raffle_zp1 to raffle_zp8, which showResultByRes and showAlertByRes
     * address as indexes 0 to 7; each of those methods hides them all before showing one.
     */
    ImageView raffle_zp1, raffle_zp2, raffle_zp3, raffle_zp4, raffle_zp5, raffle_zp6, raffle_zp7, raffle_zp8, raffle_start;
    /**
     * Set when a draw starts and cleared on every end path: an empty or unparsable reply, token
     * expiry, a server error, or the timer's last tick. onClick starts no new draw while it is
     * true.
     */
    boolean isRaffling = false;

    @Override
    public void setRootView() {
        setContentView(R.layout.activity_raffle);
        getIntent();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page session to the Umeng analytics agent; the call in onPause closes it.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    void initView() {
        TextView leftTextView = (TextView) findViewById(com.lorlevio.R.id.btn_left);
        leftTextView.setBackgroundResource(com.lorlevio.R.drawable.back_btn);
        leftTextView.setVisibility(View.VISIBLE);
        leftTextView.setOnClickListener(this);

        rightTextView = (TextView) findViewById(com.lorlevio.R.id.btn_right);
        rightTextView.setVisibility(View.VISIBLE);


        raffle_zp1 = (ImageView) findViewById(R.id.raffle_zp1);
        raffle_zp2 = (ImageView) findViewById(R.id.raffle_zp2);
        raffle_zp3 = (ImageView) findViewById(R.id.raffle_zp3);
        raffle_zp4 = (ImageView) findViewById(R.id.raffle_zp4);
        raffle_zp5 = (ImageView) findViewById(R.id.raffle_zp5);
        raffle_zp6 = (ImageView) findViewById(R.id.raffle_zp6);
        raffle_zp7 = (ImageView) findViewById(R.id.raffle_zp7);
        raffle_zp8 = (ImageView) findViewById(R.id.raffle_zp8);
        raffle_start = (ImageView) findViewById(R.id.raffle_start);
        raffle_start.setOnClickListener(this);

        // All slots start hidden, so nothing is highlighted until a draw begins.
        hideZP();
        refreshScore();
    }

    /**
     * Shows the cached user's score followed by the BB豆 unit in the right-hand title text, or
     * clears it when no user is logged in; it is called after the local deduction and after the
     * server's score arrives.
     */
    private void refreshScore() {
        if (MyApplication.mUserInfo != null) {
            rightTextView.setText(MyApplication.mUserInfo.get_score() + " BB豆");
        } else {
            rightTextView.setText("");
        }
    }

    private void hideZP() {
        raffle_zp1.setVisibility(View.GONE);
        raffle_zp2.setVisibility(View.GONE);
        raffle_zp3.setVisibility(View.GONE);
        raffle_zp4.setVisibility(View.GONE);
        raffle_zp5.setVisibility(View.GONE);
        raffle_zp6.setVisibility(View.GONE);
        raffle_zp7.setVisibility(View.GONE);
        raffle_zp8.setVisibility(View.GONE);
    }

    /**
     * Highlights one slot for a non-negative tick count. The count is reduced modulo 8, so tick 9
     * lights raffle_zp2 again.
     */
    private void showResultByRes(int res) {
        res = res % 8;
        hideZP();

        switch (res) {
            case 0:
                raffle_zp1.setVisibility(View.VISIBLE);
                break;
            case 1:
                raffle_zp2.setVisibility(View.VISIBLE);
                break;
            case 2:
                raffle_zp3.setVisibility(View.VISIBLE);
                break;
            case 3:
                raffle_zp4.setVisibility(View.VISIBLE);
                break;
            case 4:
                raffle_zp5.setVisibility(View.VISIBLE);
                break;
            case 5:
                raffle_zp6.setVisibility(View.VISIBLE);
                break;
            case 6:
                raffle_zp7.setVisibility(View.VISIBLE);
                break;
            case 7:
                raffle_zp8.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Shows the final slot and a prize dialog for an index already in 0 to 7. Unlike
     * showResultByRes it does not reduce modulo 8, so any other value leaves every slot hidden and
     * shows an empty message.
     */
    private void showAlertByRes(int res) {
        hideZP();
        String resMsg = "";
        switch (res) {
            case 0:
                raffle_zp1.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了100BB豆";
                break;
            case 1:
                raffle_zp2.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了10000BB豆";
                break;
            case 2:
                raffle_zp3.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了300BB豆";
                break;
            case 3:
                raffle_zp4.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了3000BB豆";
                break;
            case 4:
                raffle_zp5.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了500BB豆";
                break;
            case 5:
                raffle_zp6.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了50000BB豆";
                break;
            case 6:
                raffle_zp7.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了1000BB豆";
                break;
            case 7:
                raffle_zp8.setVisibility(View.VISIBLE);
                resMsg = "恭喜你获得了5000BB豆";
                break;
        }

        showDialog(resMsg);
    }

    /**
     * Written by the draw's worker thread and read on the main thread after the handler receives
     * SUCCESS. result starts as the server's prize id and is then replaced by the wheel slot;
     * score is the balance the server reports for the draw.
     */
    int result, score;

    /**
     * Sets isRaffling before any network work so that repeat taps are ignored, then queues the
     * request on the shared pool; only the server's success code leads to the animation.
     */
    private void StartRaffle() {
        isRaffling = true;
        showProgress();
        Thread td = new Thread(new Runnable() {
            public void run() {
                String res;
                JSONObject json;

                HttpApi httpApi = new HttpApi();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("token", MyApplication.token));

                res = httpApi.post(HttpApi.startraffle, params);
                if (!MyUtil.isEmpty(res)) {
                    try {
                        json = new JSONObject(res);
                        String resCode = json.optString("resCode");
                        // The res object supplies result and score; a missing key reads as 0
                        // through optInt.
                        if (resCode.equals(HttpMsg.SUCCESS)) {
                            json = json.optJSONObject("res");
                            result = json.optInt("result");
                            score = json.optInt("score");
                            handler.sendEmptyMessage(ResponseStatus.SUCCESS);
                        } else if (resCode.equals(HttpMsg.TOKENOVERDUE)){
                            // An expired token logs the user out locally and opens the login
                            // screen. No message goes to the handler on this path, so the flag is
                            // cleared here.
                            MyApplication.token=null;
                            MyApplication.mUserInfo = null;
                            Intent mainIntent = new Intent(RaffleActivity.this, LoginActivity.class);
                            startActivityForResult(mainIntent, RequestCode.LOGIN);
                            isRaffling = false;
                        } else {
                            Message msg = new Message();
                            msg.what = ResponseStatus.ERROR;
                            msg.obj = json.optString("resDesp");
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DebugUtil.debug(e.toString());
                        isRaffling = false;
                    }
                } else {
                    isRaffling = false;
                }
                // Runs on every worker path, including success.
                dismissProgress();
            }
        });
        MyApplication.getInstance().getPool().execute(td);
    }

    /**
     * Created with the activity on the main thread, so its cases can touch views; the worker sends
     * it only SUCCESS or ERROR.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case ResponseStatus.SUCCESS:
                    // Takes 500 off the cached score so the balance drops as soon as the draw is
                    // accepted; the last timer tick later overwrites it with the server's score.
                    MyApplication.mUserInfo.set_score(MyApplication.mUserInfo.get_score() - 500);
                    refreshScore();

                    // Map the server's prize id to its slot on the wheel
                    switch (result) {
                        case 1:
                            result = 1;
                            break;
                        case 2:
                            result = 3;
                            break;
                        case 3:
                            result = 5;
                            break;
                        case 4:
                            result = 7;
                            break;
                        case 5:
                            result = 4;
                            break;
                        case 6:
                            result = 8;
                            break;
                        case 7:
                            result = 2;
                            break;
                        case 8:
                            result = 6;
                            break;
                    }

                    // Adding 15 makes the final tick land on raffle_zp<result>, because (result +
                    // 15) % 8 equals result - 1. Example: server id 2 becomes slot 3, time_total
                    // is 18, and 18 % 8 = 2 lights raffle_zp3 with the 300BB豆 message. An id
                    // outside 1 to 8 is not remapped; 0 gives 15 % 8 = 7, which is raffle_zp8.
                    time_total = result + 15;
                    time_count = 0;
                    // Every draw spins from raffle_zp1, matching the time_count of 0 set just
                    // above.
                    showResultByRes(0);
                    timer_handler.postDelayed(runnable, 70);
                    break;
                case ResponseStatus.ERROR:
                    // Shows the server's resDesp text as it is; the flag is cleared here because
                    // the worker leaves it set on this path.
                    showDialog(msg.obj.toString());
                    dismissProgress();
                    isRaffling = false;
                    break;
            }
        }
    };


    /**
     * Runs the spin ticks on the main thread; the runnable reposts itself here until the draw
     * ends.
     */
    private Handler timer_handler = new Handler();
    int time_count;
    int time_total;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick shows slot time_count % 8 and reposts itself 70 ms later until time_total
            // ticks have run.
            if (time_count < time_total) {
                time_count++;
                showResultByRes(time_count);
                timer_handler.postDelayed(this, 70);
            } else {
                // Drops any pending copy of the tick before the result is shown.
                timer_handler.removeCallbacks(runnable);
                // The alert names slot time_total % 8, the same slot the last tick highlighted.
                // Both counters reset so the next draw starts from 0.
                showAlertByRes(time_total % 8);
                // Replaces the locally reduced score with the balance the server returned for this
                // draw.
                MyApplication.mUserInfo.set_score(score);
                refreshScore();
                time_count = 0;
                time_total = 0;
                isRaffling = false;
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.raffle_start:
                if (MyApplication.mUserInfo == null) {
                    Intent mainIntent = new Intent(mContext, LoginActivity.class);
                    startActivityForResult(mainIntent, RequestCode.LOGIN);
                } else if (MyUtil.isEmpty(MyApplication.mUserInfo.get_userPhone())) {
                    Intent mainIntent = new Intent(mContext, VerifyPhoneActivity.class);
                    startActivity(mainIntent);
                } else if (!isRaffling) {
                    StartRaffle();
                }
                break;
            case R.id.btn_left:
                // The title bar's back button closes the screen.
                finish();
                break;
        }
    }

}
