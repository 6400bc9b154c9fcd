/*
 * Lets a parent remove the binding to one student after confirming with a verification code. The
 * child and parent ids and the child's name arrive as intent extras, and the mobile number comes
 * from the logged-in user held by MyApp. Tapping the get-code view starts a 60-second countdown
 * and posts a code request. Tapping the option view checks the typed six-character code and posts
 * the unbind request. Both responses go through convertResponseData, and only a successful unbind
 * returns RESULT_OK and closes the screen.
 */
package com.bc.sfpt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.utils.MStringUtils;
import com.bc.sfpt.utils.MTools;
import com.bc.sfpt.widget.CustomCountDownTimer;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.spring.springboot.domain.ResultDto;

/**
 * 家长注销绑定学生账号
 */
public class RemoveStudentBindActivity extends BaseActivity implements View.OnClickListener{

    public final static String tag = RemoveStudentBindActivity.class
            .getSimpleName();

    private EditText editPhone;
    private EditText editCode;
    private TextView getCodeView;

    /**
     * Filled from the current user in onCreate; both requests send this number, and
     * MStringUtils.isPhone checks it before each one.
     */
    private String phone = null;
    private String childName = null;
    private String childId;
    private String parentId;
    /**
     * Set by isValidateInfo and read by requestServer, so validation must run first, as it does in
     * onClick.
     */
    private String code;
    private TextView removeNameTextView;
    private View optionView = null;
    private View loadingView = null;

    private Intent mIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_remove_student_bind);
        bindView();

        phone = MyApp.getInstance().getUserDto().getMobile();

        try {
            mIntent = getIntent();
            childId = mIntent.getStringExtra("child_id");
            childName = mIntent.getStringExtra("child_name");
            parentId = mIntent.getStringExtra("parent_id");

            // A missing or empty value in any of the three extras is treated as bad server data: a
            // toast is shown and finish() is requested.
            if (TextUtils.isEmpty(childId) || TextUtils.isEmpty(childName)
                    || TextUtils.isEmpty(parentId)) {
                toastShort(R.string.toast_server_data_error);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastShort(R.string.toast_server_data_error);
            finish();
        }
        removeNameTextView.setText(childName);
        bindListener();
    }

    private void bindView() {
        loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);
        backView = (ImageView) findViewById(R.id.title_back_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(R.string.remove_student_bind);
        optionView = findViewById(R.id.option_tv);
        removeNameTextView = (TextView) findViewById(R.id.phone);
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
     * The guards run in order. An invalid number shows a toast. A visible loading view (the same
     * view handed to the request service) or a second tap within MTools' double-click window
     * returns silently. Only then is the view disabled and the code requested.
     */
    private void startCountDownTimer() {
        if (!MStringUtils.isPhone(phone)) {
            toastShort(R.string.toast_input_phone_error);
            return;
        }
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (MTools.isFastDoubleClick()) {
            return;
        }

        getCodeView.setClickable(false);
        // 60000 ms in total with 1000 ms ticks, so the label counts down in whole seconds
        // (millisUntilFinished / 1000, e.g. 42500 gives 42). onFinish then restores the label and
        // the click.
        countDownTimer = new CustomCountDownTimer(60000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                getCodeView.setText(millisUntilFinished / 1000
                        + getString(R.string.send_validate_code_time));
            }

            @Override
            public void onFinish() {
                getCodeView.setClickable(true);
                getCodeView.setText(getString(R.string.send_validate_code));
            }
        };
        countDownTimer.start();

        // The countdown starts before the request is sent, so the button stays disabled for the
        // full minute whatever the response.
        requestValidateCode();

    }

    /**
     * 1、获取验证码
     */
    private void requestValidateCode() {
        // POST访问服务器，返回数据
        requestParams = new RequestParams();
        // Only the mobile number is sent. The reply is parsed with flag 0, which shows the server
        // message but keeps the screen open.
        requestParams.put("mobile", phone);
        MyApp.getInstance().getMasterDataService()
                .requestHttpServerData("fake/tyzf/api/user/captcha", "POST", requestParams,
                        loadingView, new RespCallback() {

                            @Override
                            public void onSuccess(String result) {
                                convertResponseData(result, 0);
                            }
                        });

    }

    /**
     * 2、输入验证
     */
    private boolean isValidateInfo() {
        if (!MStringUtils.isPhone(phone)) {
            toastShort(R.string.toast_input_phone_error);
            return false;
        }
        code = editCode.getText().toString().trim();
        // Requires exactly 6 characters after trimming, e.g. " 12345 " trims to 5 characters and
        // is rejected. The content is not checked for digits.
        if (TextUtils.isEmpty(code) || !(code.trim().length() == 6)) {
            toastShort(getString(R.string.toast_input_code));
            return false;
        }
        return true;
    }

    /**
     * 3、访问服务器
     */
    private void requestServer() {
        // The same in-flight and double-click guards as startCountDownTimer, because this is also
        // reached from a click.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (MTools.isFastDoubleClick()) {
            return;
        }
        requestParams = new RequestParams();
        requestParams.put("mobile", phone);
        requestParams.put("child_id", childId);
        requestParams.put("parent_id", parentId);
        // code_num carries the value stored by the isValidateInfo call that comes just before this
        // one in onClick.
        requestParams.put("code_num", code);

        // POST访问服务器，返回数据
        MyApp.getInstance()
                .getMasterDataService()
                .requestHttpServerData("fake/tyzf/api/user/parentRelieve", "POST",
                        requestParams, loadingView, new RespCallback() {

                            @Override
                            public void onSuccess(String result) {
                                convertResponseData(result, 1);
                            }

                        });
    }

    /**
     * url_flag tells which request answered: 0 for the code request, 1 for the unbind. A null
     * response does nothing. A flag of "1" means success and shows the server message. Any other
     * flag shows the message, or a generic error if the message is null. JSON that cannot be
     * parsed ends in the catch with the same generic error.
     */
    private void convertResponseData(String respResult, int url_flag) {
        if (respResult == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            ResultDto resultDto = gson.fromJson(respResult, ResultDto.class);

            if ("1".equals(resultDto.getFlag())) {

                toastLong(resultDto.getMessage());
                if (url_flag == 1) {
                    // RESULT_OK tells a caller that started this screen for a result that the
                    // binding was removed.
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                if (resultDto.getMessage() == null) {
                    toastShort(getString(R.string.toast_server_resp_data_error));
                } else {
                    toastShort(resultDto.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    R.string.toast_server_resp_data_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.get_code_view:
                startCountDownTimer();
                break;
            case R.id.option_tv:
                if (isValidateInfo()) {
                    MTools.closeKeyboard(RemoveStudentBindActivity.this, optionView.getWindowToken());
                    requestServer();
                }

                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        // The keyboard is also closed in onStop, so it does not stay up when returning to this
        // screen or leaving it.
        MTools.closeKeyboard(RemoveStudentBindActivity.this, optionView.getWindowToken());
        super.onResume();
    }

    @Override
    protected void onStop() {
        MTools.closeKeyboard(RemoveStudentBindActivity.this, optionView.getWindowToken());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // countDownTimer is only created once a code has been requested, so it may still be null
        // here.
        if (countDownTimer != null) {
            countDownTimer.stop();
        }
        super.onDestroy();
    }


}
