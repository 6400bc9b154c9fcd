/*
 * Runs the login screen. It restores a saved user name, password and user type, then either shows
 * the form or, when both name and password are stored, logs in automatically with the form hidden.
 * A manual login must pass isValidateInfo, which includes an on-screen captcha, before
 * requestServer posts the params built by getRequestParams. convertResponseData takes the reply:
 * it RSA-decrypts an AES key, AES-decrypts the body, checks an MD5 of it and parses a UserDto,
 * then either saves credentials and opens the next screen or shows the form again. KeyboardWatcher
 * callbacks slide the form up and shrink the logo when the soft keyboard would cover the form.
 */
package com.bc.sfpt.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.http.RespCallback;
import com.bc.sfpt.rsaaes.AES;
import com.bc.sfpt.rsaaes.RSA_android;
import com.bc.sfpt.sp.MSPUtils;
import com.bc.sfpt.utils.CodeUtils;
import com.bc.sfpt.utils.MD5Tool;
import com.bc.sfpt.utils.MLog;
import com.bc.sfpt.utils.MTools;
import com.bc.sfpt.widget.KeyboardWatcher;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.spring.springboot.domain.UserDto;

/**
 * @ClassName: LoginActivity
 * @Description: 登陆界面
 */
public class LoginActivity extends BaseActivity implements KeyboardWatcher.SoftKeyboardStateListener {

    private EditText usernameEditText;
    private EditText passEditText;
    private EditText codeEditText;

    /**
     * The login button. Its clickable flag is cleared while a request is in flight and set back on
     * every failure, rejection or reply path.
     */
    private View loginView;
    /**
     * Visible only while a login request runs, and requestServer uses its visibility as the busy
     * flag.
     */
    private View loadingView;

    private TextView forgetView;

    /**
     * The form and the bottom bar. Both start INVISIBLE in bindView and are shown only when the
     * form is needed, so an automatic login runs without the form appearing.
     */
    private View bodyLayout = null;
    private View bottomView = null;

    private View activateStudent;
    private View activateTeacher;
    private View activatePartent;

    /**
     * Reports keyboard open and close events to this activity. It stays null when onCreate
     * finishes early, which is why onDestroy checks it.
     */
    private KeyboardWatcher keyboardWatcher;
    /**
     * Display height in pixels, read once in bindView and used to measure the free space below the
     * form.
     */
    private int screenHeight = 0;
    /**
     * Final scale of the logo while the keyboard is open.
     */
    private float scale = 0.7f;
    private ImageView logoImageView;

    /**
     * Credentials sent with the request. They are loaded from preferences in onCreate or read from
     * the inputs by isValidateInfo; mCode holds the typed captcha.
     */
    private String mName;
    private String mPass;
    private String mCode;

    private RadioGroup mRadioGroup = null;
    /**
     * Selected account kind as a string: "1", "2" or "3", matching radio buttons btn1, btn2 and
     * btn3. "3" also changes the password parameter name. The default "1" stays when no type is
     * stored.
     */
    private String userType = "1";
    /**
     * Shows the captcha bitmap; tapping it draws a new one.
     */
    private ImageView imageView = null;

    public static final String tag = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // When the launching intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT, this new instance finishes
        // at once, before any view, watcher or login is set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        bindView();

        keyboardWatcher = new KeyboardWatcher(findViewById(android.R.id.content));
        keyboardWatcher.addSoftKeyboardStateListener(this);

        // The stored type replaces the default only when it is non-empty.
        mName = MSPUtils.getStringPrefs("prefs_UName", getApplicationContext());
        mPass = MSPUtils.getStringPrefs("prefs_PWord", getApplicationContext());
        if (!TextUtils.isEmpty(MSPUtils.getStringPrefs("prefs_user_type", getApplicationContext())))
            userType = MSPUtils.getStringPrefs("prefs_user_type", getApplicationContext());

        // Saved name or password missing: show the form for manual entry, prefilled with the saved
        // name if there is one, with the password left empty.
        if (TextUtils.isEmpty(mName) || TextUtils.isEmpty(mPass) || TextUtils.isEmpty(userType)) {
            bodyLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);

            mName = MSPUtils.getStringPrefs("prefs_UName", getApplicationContext());
            if (!TextUtils.isEmpty(mName))
                usernameEditText.setText(mName);

            // Any type other than "2" or "3" selects btn1. check() runs before bindListener
            // attaches the change listener, so the hint set in bindView is not changed here.
            if ("1".equals(userType))
                mRadioGroup.check(R.id.btn1);
            else if ("2".equals(userType))
                mRadioGroup.check(R.id.btn2);
            else if ("3".equals(userType))
                mRadioGroup.check(R.id.btn3);
            else
                mRadioGroup.check(R.id.btn1);

            passEditText.setText("");
        } else {
            // Both values saved: keep the form hidden and log in straight away with the stored
            // values. The captcha is not checked on this path.
            bodyLayout.setVisibility(View.INVISIBLE);
            bottomView.setVisibility(View.INVISIBLE);

            usernameEditText.setText(mName);
            passEditText.setText(mPass);

            if ("1".equals(userType))
                mRadioGroup.check(R.id.btn1);
            else if ("2".equals(userType))
                mRadioGroup.check(R.id.btn2);
            else if ("3".equals(userType))
                mRadioGroup.check(R.id.btn3);
            else
                mRadioGroup.check(R.id.btn1);

            if (!TextUtils.isEmpty(mName) && !TextUtils.isEmpty(mPass)) {
                requestServer(getRequestParams(mName, mPass));
            } else {
                loadingView.setVisibility(View.GONE);
                loginView.setClickable(true);
                bodyLayout.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are attached after the initial radio check, and the first captcha bitmap is
        // drawn last.
        bindListener();
        imageView.setImageBitmap(CodeUtils.getInstance().createBitmap());
    }

    private void bindView() {
        loadingView = findViewById(R.id.loading_view);
        bottomView = findViewById(R.id.service);
        bodyLayout = findViewById(R.id.content_layout);
        // Both start hidden; onCreate decides whether to show them.
        bodyLayout.setVisibility(View.INVISIBLE);
        bottomView.setVisibility(View.INVISIBLE);
        usernameEditText = (EditText) findViewById(R.id.et_username);
        passEditText = (EditText) findViewById(R.id.et_password);
        codeEditText = (EditText) findViewById(R.id.et_code);
        loginView = findViewById(R.id.option_tv);

        forgetView = (TextView) findViewById(R.id.forget);
        forgetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        imageView = (ImageView) findViewById(R.id.iv_code);
        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);

        activateStudent = findViewById(R.id.student);
        activateTeacher = findViewById(R.id.teacher);
        activatePartent = findViewById(R.id.parent);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        logoImageView = (ImageView) findViewById(R.id.login_top_logo);

        // Hint for the default type "1"; the radio listener changes it for each type.
        usernameEditText.setHint("请输入学生教育ID");
    }

    private void bindListener() {
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On valid input, disable the button until requestServer or the response handler
                // enables it again.
                if (isValidateInfo()) {
                    loginView.setClickable(false);
                    requestServer(getRequestParams(mName, mPass));
                }
            }
        });
        forgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request codes 1001, 1005, 1006 and 1007 all come back to onActivityResult.
                startActivityForResult(new Intent(LoginActivity.this, ForgetPassActivity.class), 1001);
            }
        });
        activateStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, ActivateStudentActivity.class), 1005);
            }
        });
        activateTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, ActivateTeacherActivity.class), 1006);
            }
        });
        activatePartent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, ActivatePartentActivity.class), 1007);
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored when it follows the previous tap too quickly, as judged by
                // MTools.isFastDoubleClick.
                if (!MTools.isFastDoubleClick()) {
                    imageView.setImageBitmap(CodeUtils.getInstance().createBitmap());
                }
            }
        });

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Keeps userType in step with the chosen button so getRequestParams sends the
                // right type and password field. Unknown ids leave it unchanged.
                switch (checkedId) {
                    case R.id.btn1:
                        userType = "1";
                        usernameEditText.setHint("请输入学生教育ID");
                        break;
                    case R.id.btn2:
                        userType = "2";
                        usernameEditText.setHint("请输入学校ID");
                        break;
                    case R.id.btn3:
                        userType = "3";
                        usernameEditText.setHint("请输入手机号");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Copies the three inputs into mName, mPass and mCode, then checks in this order: name
     * present, password present, captcha present, captcha equal to the current CodeUtils code
     * ignoring case (typed "ab3k" matches "AB3K"). The first failure shows its toast and returns
     * false.
     */
    private boolean isValidateInfo() {
        mName = usernameEditText.getText().toString();
        mPass = passEditText.getText().toString();
        mCode = codeEditText.getText().toString();

        if (TextUtils.isEmpty(mName)) {
            toastShort(getString(R.string.toast_login_input_name));
            return false;
        } else if (TextUtils.isEmpty(mPass)) {
            toastShort(getString(R.string.toast_login_input_pass));
            return false;
        } else if (TextUtils.isEmpty(mCode)) {
            toastShort(getString(R.string.toast_input_empty_code));
            return false;
        } else if (!mCode.equalsIgnoreCase(CodeUtils.getInstance().getCode())) {
            toastShort(getString(R.string.toast_login_code));
            return false;
        }

        return true;
    }

    /**
     * Sends login_name, user_type and the password. The password goes under parent_password for
     * type "3" and under user_password otherwise. The result is also kept in the requestParams
     * field.
     */
    private RequestParams getRequestParams(String mName, String mPass) {
        requestParams = new RequestParams();
        requestParams.put("login_name", mName);
        if ("3".equals(userType))
            requestParams.put("parent_password", mPass);
        else
            requestParams.put("user_password", mPass);
        requestParams.put("user_type", userType);
        return requestParams;
    }

    /**
     * Both guards re-enable the button because the click handler disabled it before calling here.
     */
    private void requestServer(RequestParams params) {
        // 前一次请求正在处理中, 忽略本次请求
        if (loadingView.getVisibility() == View.VISIBLE) {
            loginView.setClickable(true);
            return;
        }

        // 此次请求和前一次时间间隔过短, 忽略本次请求
        if (MTools.isFastDoubleClick()) {
            loginView.setClickable(true);
            return;
        }

        // 显示加载动画View
        loadingView.setVisibility(View.VISIBLE);

        // loadingView goes to the service along with the callback. Success hands the raw text to
        // convertResponseData. Failure hides the spinner, shows the form and redraws the captcha,
        // so the user must type a new code.
        MyApp
                .getInstance()
                .getMasterDataService()
                .requestHttpServerData("fake/tyzf/api/user/login", "POST", params, loadingView,
                        new RespCallback() {
                            @Override
                            public void onSuccess(String rawRespData) {
                                convertResponseData(rawRespData);
                            }

                            @Override
                            public void onFailure(String errMsg) {
                                super.onFailure(errMsg);

                                loadingView.setVisibility(View.GONE);
                                loginView.setClickable(true);
                                bodyLayout.setVisibility(View.VISIBLE);
                                bottomView.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(CodeUtils.getInstance().createBitmap());
                            }
                        });
    }

    /**
     * A null body is dropped without touching the button or the form.
     */
    private void convertResponseData(String data) {
        if (data == null)
            return;

        String resultMD5 = null;
        String aesContent = null;
        String aesEncryptedContent = null;
        String rsaEncryptedKey = null;

        // Expects JSON with md5, rsa and aes fields. The rsa field, decrypted with the built-in
        // public key, gives the AES key for the aes field. Any error here is only printed, leaving
        // aesContent null.
        try {
            JSONObject jsonObject = new JSONObject(data);
            resultMD5 = jsonObject.has("md5") ? jsonObject.getString("md5") : null;
            rsaEncryptedKey = jsonObject.has("rsa") ? jsonObject.getString("rsa") : null;
            aesEncryptedContent = jsonObject.has("aes") ? jsonObject.getString("aes") : null;

            String aesKey = RSA_android.decryptByPublicKey(rsaEncryptedKey,
                    RSA_android.loadPublicKey(RSA_android.PUB_KEY_STRING));
            aesContent = AES.decrypt(aesEncryptedContent, aesKey);

            MLog.w(tag, "AES respone content decrypted");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The MD5 of the Java-escaped plaintext must equal the md5 field. Any exception in
            // this block, including one caused by values left null above, ends in the catch. The
            // catch shows the form with the data-error toast and a new captcha.
            String checkValue = MD5Tool.encode(StringEscapeUtils.escapeJava(aesContent));
            if (!resultMD5.equals(checkValue)) {
                loginView.setClickable(true);
                bodyLayout.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                toastShort(getString(R.string.toast_server_resp_data_error));
                return;
            }

            loginView.setClickable(true);

            Gson gson = new Gson();
            UserDto userDto = gson.fromJson(aesContent, UserDto.class);
            // Flag "1" means success. Store the name and type and publish the UserDto app-wide.
            // Then store a password taken from the response, not from the input.
            if ("1".equals(userDto.getResultDto().getFlag())) {
                MSPUtils.storePrefs("prefs_UName", userDto.getLogin_name(), getApplicationContext());
                MSPUtils.storePrefs("prefs_user_type", userDto.getUser_type(), getApplicationContext());
                MyApp.getInstance().setUserDto(userDto);
                if ("3".equals(userDto.getUser_type())) {
                    // A parent account whose password still equals this initial value gets an
                    // empty stored password. It is sent to ChangePassActivity with need_store_pass
                    // false, and this screen stays open beneath it.
                    if ("123456".equals(userDto.getParent_password())) {
                        toastShort("请修改初始登录密码");
                        MSPUtils.storePrefs("prefs_PWord", "", getApplicationContext());
                        passEditText.setText("");
                        Intent intent = new Intent(LoginActivity.this, ChangePassActivity.class);
                        intent.putExtra("need_store_pass", false);
                        startActivity(intent);
                        return;
                    } else {
                        MSPUtils.storePrefs("prefs_PWord", userDto.getParent_password(), getApplicationContext());
                    }
                } else {
                    MSPUtils.storePrefs("prefs_PWord", userDto.getUser_password(), getApplicationContext());
                }

                // Every other success opens HomeActivity and closes the login screen.
                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();

            } else {
                loginView.setClickable(true);
                bodyLayout.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);
                toastShort(userDto.getResultDto().getMessage());
                imageView.setImageBitmap(CodeUtils.getInstance().createBitmap());
            }

        } catch (Exception e) {
            e.printStackTrace();
            loginView.setClickable(true);
            bodyLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            toastShort(getString(R.string.toast_server_resp_data_error));
            imageView.setImageBitmap(CodeUtils.getInstance().createBitmap());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No request code gets extra handling; every result passes to the base class.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        Log.i(tag, "onResume");
        // Hides the keyboard on return to this screen, using the login button's window token.
        MTools.closeKeyboard(this, loginView.getWindowToken());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early.
        if (keyboardWatcher != null)
            keyboardWatcher.removeSoftKeyboardStateListener(this);
    }

    /**
     * Shrinks the view to scale around its bottom centre and lifts it by dist pixels. All three
     * animations run together over 300 ms.
     */
    public void zoomIn(final View view, float dist) {
        view.setPivotY(view.getHeight());
        view.setPivotX(view.getWidth() / 2);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        ObjectAnimator mAnimatorScaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, scale);
        ObjectAnimator mAnimatorScaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, scale);
        ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(view, "translationY", 0.0f, -dist);
        // The two play(...).with calls make translation, scaleX and scaleY start at the same
        // moment.
        mAnimatorSet.play(mAnimatorTranslateY).with(mAnimatorScaleX);
        mAnimatorSet.play(mAnimatorScaleX).with(mAnimatorScaleY);
        mAnimatorSet.setDuration(300);
        mAnimatorSet.start();
    }

    /**
     * Animates from the current scale and offset back to 1 and 0, so it also reverses a zoomIn
     * that is still running.
     */
    public void zoomOut(View view) {
        view.setPivotY(view.getHeight());
        view.setPivotX(view.getWidth() / 2);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        ObjectAnimator mAnimatorScaleX = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 1.0f);
        ObjectAnimator mAnimatorScaleY = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 1.0f);
        ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), 0);
        mAnimatorSet.play(mAnimatorTranslateY).with(mAnimatorScaleX);
        mAnimatorSet.play(mAnimatorScaleX).with(mAnimatorScaleY);
        mAnimatorSet.setDuration(300);
        mAnimatorSet.start();
    }

    /**
     * Free space below the form is screenHeight minus the form's bottom edge on screen. For
     * example, screenHeight 1920, y 600 and height 900 give bottom 420. A 700 px keyboard then
     * gives offset 280, so the form slides up 280 px and the logo shrinks while rising by the same
     * amount. If the keyboard fits in the free space, nothing moves.
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        int[] location = new int[2];
        bodyLayout.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        Log.e("LoginLayout", "y = " + y + ",x=" + x);

        int offset = 0;

        int bottom = screenHeight - (y + bodyLayout.getHeight());
        Log.e("LoginLayout", "bottom = " + bottom);
        Log.e("LoginLayout", "con-h = " + bodyLayout.getHeight());
        if (keyboardHeightInPx > bottom) {
            offset = keyboardHeightInPx - bottom;
            ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(bodyLayout, "translationY", 0, -offset);
            mAnimatorTranslateY.setDuration(300);
            mAnimatorTranslateY.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimatorTranslateY.start();

            zoomIn(logoImageView, offset);
        }
    }

    @Override
    public void onSoftKeyboardClosed() {
        // Starts from the current translation, so a partly finished slide returns smoothly to 0.
        ObjectAnimator mAnimatorTranslateY = ObjectAnimator.ofFloat(bodyLayout, "translationY", bodyLayout.getTranslationY(), 0);
        mAnimatorTranslateY.setDuration(300);
        mAnimatorTranslateY.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimatorTranslateY.start();

        zoomOut(logoImageView);
    }
}
