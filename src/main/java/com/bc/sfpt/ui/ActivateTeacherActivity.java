/*
 * Activates a teacher account through the same steps as the student screen: choose a certificate
 * type, fill in the fields, request an SMS code behind a 60-second countdown, then submit.
 * isValidateInfo copies and checks every input into fields that requestServer then posts, with
 * user_type fixed at 2. Both the captcha and activation replies are parsed by convertResponseData,
 * and only a successful activation returns RESULT_OK and closes the screen. Unlike the student
 * screen, every click first hides the keyboard.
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
import com.bc.sfpt.model.MConst;
import com.bc.sfpt.utils.LimitInputTextWatcher;
import com.bc.sfpt.utils.MStringUtils;
import com.bc.sfpt.utils.MTools;
import com.bc.sfpt.widget.CustomCountDownTimer;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.spring.springboot.domain.ResultDto;

/**
 * 激活老师用户界面
 */
public class ActivateTeacherActivity extends BaseActivity implements View.OnClickListener {
    public static final String tag = "ActivateTeacherActivity";

    private TextView editCardType;
    private TextView getCodeView;
    private TextView hasAccountView;
    private EditText editCardNum, editEmail, editName, editCode, editPhone, editPass1, editPass2;
    /**
     * cardType comes from the selection dialog; the other values are copied from the inputs by
     * isValidateInfo, and phone also by startCountDownTimer. The requests read these fields, not
     * the views.
     */
    private String cardType, cardNum, email = null, name, phone, pass1, pass2, code;

    private View optionView = null;
    /**
     * Handed to each request; a visible loading view makes both the code and submit actions return
     * early.
     */
    private View loadingView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_teacher);
        // Binding must come first because bindListener calls methods on the bound views.
        bindView();
        bindListener();
    }

    /**
     * 绑定控件
     */
    private void bindView() {
        loadingView = findViewById(R.id.loading_view);
        // Starts hidden so the first code or submit request is not blocked by the visibility
        // guards.
        loadingView.setVisibility(View.GONE);
        // backView and titleTextView are declared in BaseActivity; this screen only assigns them.
        backView = (ImageView) findViewById(R.id.title_back_tv);
        titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(R.string.activate_teacher);
        optionView = findViewById(R.id.option_tv);
        editCardType = (TextView) findViewById(R.id.card_type);
        getCodeView = (TextView) findViewById(R.id.get_code_view);
        hasAccountView = (TextView) findViewById(R.id.hasAccount);
        editCardNum = (EditText) findViewById(R.id.card_number);
        editPass1 = (EditText) findViewById(R.id.et_password1);
        editPass2 = (EditText) findViewById(R.id.et_password2);
        editName = (EditText) findViewById(R.id.name);
        editPhone = (EditText) findViewById(R.id.phone);
        editEmail = (EditText) findViewById(R.id.email);
        editCode = (EditText) findViewById(R.id.code);
    }

    /**
     * 绑定点击事件
     */
    private void bindListener() {
        optionView.setOnClickListener(this);
        backView.setOnClickListener(this);
        editCardType.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        hasAccountView.setOnClickListener(this);
        // 限制姓名输入框的输入内容
        editName.addTextChangedListener(new LimitInputTextWatcher(editName));
    }

    /**
     * 选择证件
     */
    private void showSelectDialog() {
        // Lists MConst.CARD_TYPE_ARRAY. The picked label is stored as cardType, which later
        // selects the number rule and the card_type code.
        MTools.showAlertDialog(ActivateTeacherActivity.this, getString(R.string.select_teacher_card_type),
                MConst.CARD_TYPE_ARRAY, new RespCallback() {
                    public void onSuccess(String param) {
                        editCardType.setText(param);
                        cardType = param;
                    }
                });
    }

    /**
     * 发送验证码到指定手机上
     */
    private void startCountDownTimer() {
        // Phone is captured here because requestValidateCode sends this field, and the code can be
        // requested before validation has run.
        phone = editPhone.getText().toString();
        if (!MStringUtils.isPhone(phone)) {
            toastShort(R.string.toast_input_phone_error);
            return;
        }
        // After a phone check that shows a toast, a visible loading view or a fast repeat tap
        // ignores the click without feedback.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (MTools.isFastDoubleClick()) {
            return;
        }
        // Re-enabled only in onFinish, so a failed captcha request still locks the button for 60
        // seconds.
        getCodeView.setClickable(false);
        countDownTimer = new CustomCountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds by integer division, e.g. 30500 ms displays 30 plus the suffix.
                getCodeView.setText(millisUntilFinished / 1000
                        + getString(R.string.send_validate_code_time));
            }

            @Override
            public void onFinish() {
                // 重新回复按钮的状态，让用户可以点击
                getCodeView.setClickable(true);
                // 重新回复文字内容
                getCodeView.setText(getString(R.string.send_validate_code));
            }
        };

        // 开始计时
        countDownTimer.start();
        // Sent after the countdown starts, using the phone read at the top of this method.
        requestValidateCode();
    }

    /**
     * 输入框的校验
     */
    private boolean isValidateInfo() {
        // Without a choice from the dialog, cardType is still null and validation stops here.
        if (TextUtils.isEmpty(cardType)) {
            toastShort(getString(R.string.select_teacher_card_type));
            return false;
        }
        cardNum = editCardNum.getText().toString();
        if (TextUtils.isEmpty(cardNum)) {
            toastShort(getString(R.string.toast_confirm_student_card_num));
            return false;
        }
        // ID cards go through MTools.isRealIdCard. Passports must be 8, 9 or 10 characters long.
        // Entries 2 and 3 accept 5 to 21 characters, so 4 or 22 fails. Other types get no number
        // format check.
        if (MConst.CARD_TYPE_ARRAY[0].equals(cardType)) {
            if (!MTools.isRealIdCard(cardNum)) {
                toastShort(R.string.toast_input_idcard_error);
                return false;
            }
        } else if (MConst.CARD_TYPE_ARRAY[1].equals(cardType)) {
            // 护照
            if ((cardNum.length() != 8) && (cardNum.length() != 9) && (cardNum.length() != 10)) {
                toastShort("请确认护照号");
                return false;
            }
        } else if (MConst.CARD_TYPE_ARRAY[2].equals(cardType)) {
            //军官证
            if ((cardNum.length() < 5) || (cardNum.length() > 21)) {
                toastShort("请确认军官证号");
                return false;
            }
        } else if (MConst.CARD_TYPE_ARRAY[3].equals(cardType)) {
            // 士兵证
            if ((cardNum.length() < 5) || (cardNum.length() > 21)) {
                toastShort("请确认士兵证号");
                return false;
            }
        }
        pass1 = editPass1.getText().toString();
        if (TextUtils.isEmpty(pass1)) {
            toastShort(getString(R.string.toast_input_new_pass_error));
            return false;
        }
        // Each password must be non-empty and pass MTools.isPasswLength before the pair is
        // compared.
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
        // pass1 cannot be empty at this point, so only the case-sensitive equality test matters.
        if (!TextUtils.isEmpty(pass1)) {
            if (!pass1.equals(pass2)) {
                toastShort(getString(R.string.toast_input_confirm_pass_error));
                return false;
            }
        }
        name = editName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            toastShort(R.string.toast_student_name_empty_error);
            return false;
        }
        phone = editPhone.getText().toString();
        if (!MStringUtils.isPhone(phone)) {
            toastShort(R.string.toast_input_phone_error);
            return false;
        }
        // An empty email is rejected as well as a malformed one.
        email = editEmail.getText().toString();
        if (TextUtils.isEmpty(email) || !MStringUtils.isEmail(email)) {
            toastShort(getString(R.string.toast_input_email_error));
            return false;
        }
        // Surrounding spaces are removed first; the remaining code must be exactly six characters.
        code = editCode.getText().toString().trim();
        if (TextUtils.isEmpty(code) || (code.trim().length() != 6)) {
            toastShort(getString(R.string.toast_input_code));
            return false;
        }
        return true;
    }

    /**
     * Posts only the mobile number; requestCode 0 means the reply can show a message but never
     * finishes the screen.
     */
    private void requestValidateCode() {
        requestParams = new RequestParams();
        requestParams.put("mobile", phone);
        MyApp.getInstance().getMasterDataService().requestHttpServerData(
                "fake/tyzf/api/user/captcha",
                "POST", requestParams, loadingView, new RespCallback() {
                    public void onSuccess(String param) {
                        convertResponseData(param, 0);
                    }
                });
    }

    /**
     * 向服务器请求激活老师用户
     */
    private void requestServer() {
        // Blocks a second submit while a request is shown as loading, or on a fast double tap.
        if (loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (MTools.isFastDoubleClick()) {
            return;
        }
        requestParams = new RequestParams();
        // user_type is fixed at 2 on this screen. card_type is the 1-based index from
        // getCardTypeValue.
        requestParams.put("user_type", "2");
        requestParams.put("card_type", getCardTypeValue(cardType));
        requestParams.put("card_id", cardNum);
        // pass2 is not sent; it only served the confirmation check.
        requestParams.put("new_password", pass1);
        requestParams.put("user_name", name);
        requestParams.put("mobile", phone);
        requestParams.put("email", email);
        requestParams.put("code_num", code);
        MyApp.getInstance().getMasterDataService().requestHttpServerData(
                "fake/tyzf/api/user/userActivation",
                "POST", requestParams, loadingView, new RespCallback() {
                    public void onSuccess(String param) {
                        convertResponseData(param, 1);
                    }
                });
    }

    /**
     * Flag "1" shows the server message as a long toast, and for requestCode 1 also sets RESULT_OK
     * and finishes. Otherwise it shows the message, or a generic error when the message is null. A
     * null reply is ignored. Malformed JSON, or a null Gson result such as for an empty body,
     * falls into the catch and shows the generic error.
     */
    private void convertResponseData(String param, int requestCode) {
        if (param != null) {
            try {
                Gson gson = new Gson();
                ResultDto resultDto = gson.fromJson(param, ResultDto.class);
                if ("1".equals(resultDto.getFlag())) {
                    toastLong(resultDto.getMessage());
                    if (requestCode == 1) {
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
                Toast.makeText(this.getApplicationContext(), R.string.toast_server_resp_data_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 证件类型的处理，未匹配时返回 "2"
     */
    private String getCardTypeValue(String cardTypeValue) {
        // The result is the 1-based position of the label, e.g. entry [1] yields "2" and entry [2]
        // yields "3". An unmatched or null label also yields the default "2".
        int cardTypeKey = 2;
        int size = MConst.CARD_TYPE_ARRAY.length;
        for (int i = 0; i < size; i++) {
            if (MConst.CARD_TYPE_ARRAY[i].equals(cardTypeValue)) {
                cardTypeKey = i + 1;
                break;
            }
        }
        return String.valueOf(cardTypeKey);
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so the keyboard is hidden on every click, including ones that
        // fail validation.
        MTools.closeKeyboard(ActivateTeacherActivity.this, optionView.getWindowToken());
        switch (v.getId()) {
            // Back and the have-an-account link both finish without a result.
            case R.id.title_back_tv:
                finish();
                break;
            case R.id.card_type:
                showSelectDialog();
                break;
            case R.id.get_code_view:
                // 获取验证码
                startCountDownTimer();
                break;
            case R.id.hasAccount:
                // 我有老师账号
                finish();
                break;
            case R.id.option_tv:
                if (isValidateInfo()) {
                    // 发送激活用户请求
                    requestServer();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Hides the keyboard with the submit view's window token, here and again in onStop.
        MTools.closeKeyboard(ActivateTeacherActivity.this, optionView.getWindowToken());
        super.onResume();
    }

    @Override
    protected void onStop() {
        MTools.closeKeyboard(ActivateTeacherActivity.this, optionView.getWindowToken());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer updates getCodeView after destruction. It is null if
        // no code was ever requested.
        if (countDownTimer != null) {
            countDownTimer.stop();
        }
        super.onDestroy();
    }
}
