/*
 * Lets a logged-in user replace the mobile number held on the shared user object with a new one
 * confirmed by an SMS code. Tapping the get-code view checks the new number, locks that view for a
 * 60-second countdown and posts a captcha request. Tapping the option view validates the new
 * number and a six-digit code, then posts the change. Both replies go through convertResponseData,
 * which tells them apart by an int type: 0 only shows the server message, while 1 also updates the
 * stored number and closes with RESULT_OK. The fields phoneNew and code are filled during
 * validation and read later by the request and reply handlers.
 */
package com.bc.sfpt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.sp.MSPUtils;
import com.bc.sfpt.utils.MStringUtils;
import com.bc.sfpt.utils.MTools;
import com.bc.sfpt.widget.CustomCountDownTimer;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.spring.springboot.domain.ResultDto;

public class ChangePhoneActivity extends BaseActivity implements View.OnClickListener {
    public static final String tag = "ChangePhoneActivity";
    /**
     * Read from the user object in onCreate; it is sent as the current mobile and compared with
     * the new entry so that an unchanged number is rejected.
     */
    private String oldPhone = null;
    /**
     * Filled from the input box by startCountDownTimer and isValidateInfo; the reply handler saves
     * this same field, so it must still hold the number that was sent.
     */
    private String phoneNew;
    private String code;

    private View optionView = null;

    private TextView getCodeView;
    private EditText editPhone;
    private EditText editCode;
    private TextView oldPhoneView;

    /**
     * Passed to both requests; its visibility doubles as an in-flight flag, since a VISIBLE
     * loading view makes new taps return early.
     */
    private View loadingView = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_change_phone);

        oldPhone = MyApp.getInstance().getUserDto().getMobile();

        bindView();
        bindListener();

        // With no stored number the label is cleared rather than showing the prefix text alone.
        if (!TextUtils.isEmpty(oldPhone)) {
            oldPhoneView.setText(getString(R.string.current_phone) + oldPhone);
        } else {
            oldPhoneView.setText("");
        }
    }

    private void bindView() {
        loadingView = findViewById(R.id.loading_view);
        // Hidden at start so the busy checks do not treat the screen as already waiting on a
        // request.
        loadingView.setVisibility(View.GONE);
        backView = (ImageView) findViewById(R.id.title_back_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(R.string.change_phone);

        optionView = findViewById(R.id.option_tv);
        oldPhoneView = (TextView) findViewById(R.id.phone);

        getCodeView = (TextView) findViewById(R.id.get_code_view);
        editPhone = (EditText) findViewById(R.id.new_phone);
        editCode = (EditText) findViewById(R.id.code);
    }

    private void bindListener() {
        optionView.setOnClickListener(this);
        backView.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
    }

    /**
     * Guards run in order: a valid phone, no request already showing the loading view, and no
     * rapid repeat tap; only after all three pass is the view locked and the code requested.
     */
    private void startCountDownTimer() {
        phoneNew = editPhone.getText().toString();
        if (!MStringUtils.isPhone(phoneNew)) {
            toastShort(R.string.toast_input_phone_error);
            return;
        }

        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (MTools.isFastDoubleClick()) {
            // 两次点击的时间很短
            return;
        }

        // The view stays unclickable until onFinish, so at most one code can be asked for per 60
        // seconds.
        getCodeView.setClickable(false);
        countDownTimer = new CustomCountDownTimer(60000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                // Example: with 42,500 ms left, integer division gives 42, which is shown before
                // the countdown suffix.
                getCodeView.setText(millisUntilFinished / 1000 + getString(R.string.send_validate_code_time));
            }

            public void onFinish() {
                getCodeView.setClickable(true);
                getCodeView.setText(getString(R.string.send_validate_code));
            }
        };
        countDownTimer.start();
        // The countdown starts before the request is sent, so the view stays locked for the full
        // minute whatever the reply is.
        requestValidateCode();
    }

    private void requestValidateCode() {
        requestParams = new RequestParams();
        requestParams.put("mobile", phoneNew);
        MyApp.getInstance().getMasterDataService().requestHttpServerData("fake/tyzf/api/user/captcha", "POST", requestParams,
                loadingView, new RespCallback() {
                    @Override
                    public void onSuccess(String response) {
                        convertResponseData(response, 0);
                    }
                });
    }


    /**
     * Reads both inputs into fields and stops at the first failure with a toast; a true result
     * means phoneNew and code are ready for requestServer.
     */
    private boolean isValidateInfo() {
        phoneNew = editPhone.getText().toString();
        if (!MStringUtils.isPhone(phoneNew)) {
            toastShort(R.string.toast_input_phone_error);
            return false;
        }

        if (phoneNew.equals(oldPhone)) {
            toastShort("相同的手机号");
            return false;
        }

        code = editCode.getText().toString().trim();
        // The code must be exactly 6 characters after trimming; for example, " 12345 " trims to 5
        // characters and is rejected.
        if (TextUtils.isEmpty(code) || code.trim().length() != 6) {
            toastShort(getString(R.string.toast_input_code));
            return false;
        }
        return true;
    }

    /**
     * Uses the same busy and double-tap guards as the code request, then sends the user id and
     * type together with the old number, the new number and the code.
     */
    private void requestServer() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (MTools.isFastDoubleClick()) {
            // 两次点击的时间很短
            return;
        }
        requestParams = new RequestParams();
        requestParams.put("user_id", MyApp.getInstance().getUserDto().getUser_id());
        requestParams.put("user_type", MyApp.getInstance().getUserDto().getUser_type());
        requestParams.put("mobile", oldPhone);
        requestParams.put("new_mobile", phoneNew);
        requestParams.put("code_num", code);
        MyApp.getInstance().getMasterDataService().requestHttpServerData("fake/tyzf/api/user/updateMobile", "POST",
                requestParams, loadingView, new RespCallback() {
                    @Override
                    public void onSuccess(String response) {
                        convertResponseData(response, 1);
                    }
                });
    }

    /**
     * Parses the reply with Gson and treats flag "1" as success. A null response is ignored
     * without a message, and a parse error or a null result lands in the catch block and shows the
     * generic data-error toast.
     */
    private void convertResponseData(String response, int requestType) {
        if (response == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            ResultDto resultDto = gson.fromJson(response, ResultDto.class);
            if ("1".equals(resultDto.getFlag())) {
                toastLong(resultDto.getMessage());
                // Only the change request (type 1) has side effects; a successful captcha reply
                // just shows its message.
                if (requestType == 1) {
                    if ("3".equals(MyApp.getInstance().getUserDto().getUser_type())) {
                        // 更换手机号后，保存新的手机号作为登录名
                        MSPUtils.storePrefs("prefs_UName", phoneNew, getApplicationContext());
                    }
                    // Updates the in-memory user so later screens see the new number, then hands
                    // RESULT_OK back to the caller.
                    MyApp.getInstance().getUserDto().setMobile(phoneNew);
                    setResult(RESULT_OK);
                    finish();
                }
                return;
            } else {
                // A failure reply without a message falls back to the generic data-error string.
                if (resultDto.getMessage() == null)
                    toastShort(getString(R.string.toast_server_resp_data_error));
                else
                    toastShort(resultDto.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.toast_server_resp_data_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back finishes the screen, the get-code view starts the countdown and request, and the option
     * view submits only after validation passes, closing the keyboard first.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                this.finish();
                break;
            case R.id.get_code_view:
                startCountDownTimer();
                break;
            case R.id.option_tv:
                if (isValidateInfo()) {
                    MTools.closeKeyboard(this, optionView.getWindowToken());
                    requestServer();
                }
                break;
        }
    }


    @Override
    protected void onResume() {
        // The keyboard is closed through optionView's window token both when the screen resumes
        // and when it stops.
        MTools.closeKeyboard(this, optionView.getWindowToken());
        super.onResume();

    }

    @Override
    protected void onStop() {
        MTools.closeKeyboard(this, optionView.getWindowToken());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown created by startCountDownTimer, if there is one, before the activity
        // is torn down.
        if (countDownTimer != null) {
            countDownTimer.stop();
        }
        super.onDestroy();
    }

}
