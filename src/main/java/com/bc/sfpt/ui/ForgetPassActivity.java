/*
 * Resets a forgotten password using an SMS code sent to the user's mobile. The user picks an
 * identity type from a dialog and requests a code, which locks the get-code view for 60 seconds,
 * then enters the new password twice and the six-digit code. Validation fills the cardType, phone,
 * pass1, pass2 and code fields, and requestServer then sends them, mapping the identity label to a
 * type value. Both requests share convertResponseData: type 0 only shows the server message, while
 * a successful type 1 reply closes with RESULT_OK.
 */
package com.bc.sfpt.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.model.MConst;
import com.bc.sfpt.utils.MStringUtils;
import com.bc.sfpt.utils.MTools;
import com.bc.sfpt.widget.CustomCountDownTimer;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.spring.springboot.domain.ResultDto;

public class ForgetPassActivity extends BaseActivity implements View.OnClickListener {
    public static final String tag = "ForgetPassActivity";
    /**
     * Holds the label chosen in the dialog, not a type value; getItemValue turns it into the value
     * that is sent. It stays empty until a choice is made, which blocks submission.
     */
    private String cardType;
    private String phone;
    private String code;

    private String pass1;
    /**
     * Sent as the new password; after validation it always equals pass1.
     */
    private String pass2 = null;

    private View optionView = null;

    private TextView getCodeView;

    private TextView editCardType;
    private EditText editPhone;
    private EditText editPass1;
    private EditText editPass2;
    private EditText editCode;

    /**
     * Its visibility serves as the busy flag: while it is VISIBLE, new code or submit requests
     * return early.
     */
    private View loadingView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_forget_pass);

        bindView();
        bindListener();
    }

    private void bindView() {
        loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(View.GONE);
        backView = (ImageView) findViewById(R.id.title_back_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(R.string.forget_pass);

        optionView = findViewById(R.id.option_tv);
        getCodeView = (TextView) findViewById(R.id.get_code_view);

        editCardType = (TextView) findViewById(R.id.card_type);
        editPass1 = (EditText) findViewById(R.id.et_password1);
        editPass2 = (EditText) findViewById(R.id.et_password2);
        editPhone = (EditText) findViewById(R.id.phone);
        editCode = (EditText) findViewById(R.id.code);

    }

    private void bindListener() {
        optionView.setOnClickListener(this);
        backView.setOnClickListener(this);
        editCardType.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
    }

    /**
     * The dialog's callback returns the chosen label as its response string, which is both shown
     * and stored.
     */
    private void showSelectDialog() {
        MTools.showAlertDialog(this, getString(R.string.select_identity_type), MConst.USER_TYPE_ARRAY, new RespCallback() {
            @Override
            public void onSuccess(String response) {
                editCardType.setText(response);
                cardType = response;
            }
        });
    }

    /**
     * Checks the phone first, then returns early if a request is in flight or the tap follows the
     * previous one too closely; only then is the view locked and the code requested.
     */
    private void startCountDownTimer() {
        phone = editPhone.getText().toString();
        if (!MStringUtils.isPhone(phone)) {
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

        getCodeView.setClickable(false);
        countDownTimer = new CustomCountDownTimer(60000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                // Example: with 59,999 ms left, integer division gives 59, which is shown before
                // the countdown suffix.
                getCodeView.setText(millisUntilFinished / 1000 + getString(R.string.send_validate_code_time));
            }

            public void onFinish() {
                getCodeView.setClickable(true);
                getCodeView.setText(getString(R.string.send_validate_code));
            }
        };
        countDownTimer.start();
        requestValidateCode();
    }


    private void requestValidateCode() {
        requestParams = new RequestParams();
        requestParams.put("mobile", phone);
        MyApp.getInstance().getMasterDataService().requestHttpServerData("fake/tyzf/api/user/captcha", "POST", requestParams,
                loadingView, new RespCallback() {
                    @Override
                    public void onSuccess(String response) {
                        convertResponseData(response, 0);
                    }
                });
    }

    /**
     * Checks run in order, each failure showing its own toast: identity type chosen, valid phone,
     * each password non-empty and of allowed length, both passwords equal, then a six-character
     * code.
     */
    private boolean isValidateInfo() {
        if (TextUtils.isEmpty(cardType)) {
            toastShort(getString(R.string.select_identity_type));
            return false;
        }
        phone = editPhone.getText().toString();
        if (!MStringUtils.isPhone(phone)) {
            toastShort(R.string.toast_input_phone_error);
            return false;
        }

        pass1 = editPass1.getText().toString();
        if (TextUtils.isEmpty(pass1)) {
            toastShort(getString(R.string.toast_input_new_pass_error));
            return false;
        }

        // MTools.isPasswLength decides the allowed length, and both entries are checked against
        // it.
        if (!MTools.isPasswLength(pass1)) {
            toastShort(getString(R.string.toast_confirm_pass_length_error));
            return false;
        }

        pass2 = editPass2.getText().toString();
        if (TextUtils.isEmpty(pass2)) {
            toastShort(getString(R.string.toast_input_new_pass_error));
            return false;
        }

        if (!MTools.isPasswLength(pass2)) {
            toastShort(getString(R.string.toast_confirm_pass_length_error));
            return false;
        }

        // pass1 is already known to be non-empty here, so this only compares the two entries; for
        // example, abc123 and abc124 fail.
        if (!TextUtils.isEmpty(pass1) && !pass1.equals(pass2)) {
            toastShort(getString(R.string.toast_input_confirm_pass_error));
            return false;
        }

        code = editCode.getText().toString().trim();
        // The code must be exactly six characters after trimming, so a five-digit entry is
        // rejected.
        if (TextUtils.isEmpty(code) || code.trim().length() != 6) {
            toastShort(getString(R.string.toast_input_code));
            return false;
        }
        return true;
    }

    /**
     * Uses the same busy and double-tap guards before building a fresh parameter set from the
     * validated fields.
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
        requestParams.put("user_type", getItemValue(cardType));
        requestParams.put("mobile", phone);
        requestParams.put("new_password", pass2);
        requestParams.put("code_num", code);
        MyApp.getInstance().getMasterDataService().requestHttpServerData("fake/tyzf/api/user/forgetPassword", "POST", requestParams,
                loadingView, new RespCallback() {
                    @Override
                    public void onSuccess(String response) {
                        convertResponseData(response, 1);
                    }
                });
    }

    /**
     * Parses with Gson and treats flag "1" as success. A null response is dropped without a
     * message, and a parse failure or a null result is caught and shown as the generic data-error
     * toast.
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
                // Only the reset request closes the screen; a successful code reply just shows its
                // message.
                if (requestType == 1) {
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
     * Maps the dialog label to the user type: the first label gives "1", the second gives "3", and
     * any other value, including null, falls back to "1".
     */
    private String getItemValue(String description) {
        if (MConst.USER_TYPE_ARRAY[0].equals(description)) {
            return "1";
        } else if (MConst.USER_TYPE_ARRAY[1].equals(description)) {
            return "3";
        } else {
            return "1";
        }
    }


    /**
     * The hasAccount id shares the back branch and also just finishes the screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
            case R.id.hasAccount:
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
            case R.id.card_type:
                showSelectDialog();
                break;
        }
    }


    @Override
    protected void onResume() {

        Log.i(tag, "onResume");

        // The keyboard is closed through optionView's window token on resume and again on stop.
        MTools.closeKeyboard(this, optionView.getWindowToken());
        super.onResume();

    }

    @Override
    protected void onStop() {
        Log.i(tag, "onStop");
        MTools.closeKeyboard(this, optionView.getWindowToken());
        super.onStop();


    }

    @Override
    protected void onDestroy() {
        Log.i(tag, "onDestroy");
        // Stops the countdown from startCountDownTimer, if one was created, before the activity
        // goes away.
        if (countDownTimer != null) {
            countDownTimer.stop();
        }
        super.onDestroy();
    }

}
