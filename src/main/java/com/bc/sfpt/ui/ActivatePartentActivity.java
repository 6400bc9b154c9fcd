/*
 * Screen where a parent activates an account with their own details, a student's name and ID
 * document, their relation to the student, and a verification code sent for their phone. The
 * get-code button checks the phone number, starts a 60-second countdown that disables the button,
 * and posts the number. The confirm button runs isValidateInfo, which copies each field into a
 * member and stops with a toast at the first invalid one; requestServer then posts those members.
 * Both replies go to convertResponseData, which closes the screen with RESULT_OK only after a
 * successful activation.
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
 * countDownTimer, requestParams, backView and titleTextView are not declared here; they come from
 * the superclass.
 */
public class ActivatePartentActivity extends BaseActivity implements
		View.OnClickListener {
	public final static String tag = "ActivatePartentActivity";

	private EditText editPhone, editName, editPass1, editPass2, editEmail,
			editCardNum, editCode, editStudentName;
	private TextView editCardType, getCodeView, hasAccountView, editRelative;
	/**
	 * Holds the chosen relation label. It stays null until a choice is made in the dialog, and
	 * isValidateInfo rejects the form while it is null.
	 */
	private String relative = null;
	private View optionView = null;
	private View loadingView = null;

	/**
	 * These hold a copy of the form taken by isValidateInfo, and startCountDownTimer also sets
	 * phone. requestServer sends these copies, not the current field text.
	 */
	private String phone, name, cardType, cardNum, pass1, pass2, email, studentName,
			code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_parent);
		bindView();
		bindListener();
	}

	private void bindView() {
		loadingView = findViewById(R.id.loading_view);
		// Starting hidden matters because a visible loading view is read as a request in progress,
		// which blocks both sending paths.
		loadingView.setVisibility(View.GONE);

		backView = (ImageView) findViewById(R.id.title_back_tv);
		titleTextView = (TextView) findViewById(R.id.title_tv);
		titleTextView.setText(R.string.activate_partent);
		optionView = findViewById(R.id.option_tv);

		editCardType = (TextView) findViewById(R.id.card_type);
		getCodeView = (TextView) findViewById(R.id.get_code_view);
		hasAccountView = (TextView) findViewById(R.id.hasAccount);

		editCardNum = (EditText) findViewById(R.id.card_number);
		editPass1 = (EditText) findViewById(R.id.et_password1);
		editPass2 = (EditText) findViewById(R.id.et_password2);
		// 家长信息
		editName = (EditText) findViewById(R.id.partent_name);
		editPhone = (EditText) findViewById(R.id.phone);
		editEmail = (EditText) findViewById(R.id.email);
		editCode = (EditText) findViewById(R.id.code);

		editStudentName = (EditText) findViewById(R.id.name);
		editRelative = (TextView) findViewById(R.id.relative);
	}

	private void bindListener() {
		optionView.setOnClickListener(this);
		backView.setOnClickListener(this);
		editCardType.setOnClickListener(this);

		getCodeView.setOnClickListener(this);
		hasAccountView.setOnClickListener(this);

		editRelative.setOnClickListener(this);

		editName.addTextChangedListener(new LimitInputTextWatcher(editName));
		editStudentName.addTextChangedListener(new LimitInputTextWatcher(editStudentName));
	}

	private void showSelectDialog() {
		MTools.showAlertDialog(this, getString(R.string.select_student_card_type),
				MConst.CARD_TYPE_ARRAY, new RespCallback() {
					@Override
					public void onSuccess(String resp) {
						editCardType.setText(resp);
						// cardType is set only here. Its label decides which ID-number rule
						// isValidateInfo applies.
						cardType = resp;
					}
				});
	}

	private void showSelectDialogForRelative() {
		MTools.showAlertDialog(this, getString(R.string.select_with_student_relative),
				MConst.RELATIVE_ARRAY, new RespCallback() {
					@Override
					public void onSuccess(String resp) {
						editRelative.setText(resp);
						relative = resp;
					}
				});
	}

	private void startCountDownTimer() {
		phone = editPhone.getText().toString();
		if (!MStringUtils.isPhone(phone)) {
			toastShort(R.string.toast_input_phone_error);
			return;
		}

		// A visible loading view means a request is still running, so a second code request is
		// dropped.
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (MTools.isFastDoubleClick()) {
			return;
		}

		// The button stays unclickable until onFinish, so a code can be requested at most once per
		// 60 seconds. The countdown starts before the request and runs even if the request fails.
		getCodeView.setClickable(false);
		countDownTimer = new CustomCountDownTimer(60 * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division drops the remainder: 42999 ms left shows 42 followed by the
				// send_validate_code_time text.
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
		// phone was just read and checked above, so the code is requested for the number currently
		// entered.
		requestValidateCode();
	}

	private boolean isValidateInfo() {
		phone = editPhone.getText().toString();
		if (!MStringUtils.isPhone(phone)) {
			toastShort(R.string.toast_input_phone_error);
			return false;
		}

		name = editName.getText().toString();
		if (TextUtils.isEmpty(name)) {
			toastShort(R.string.toast_parent_name_empty_error);
			return false;
		}

		pass1 = editPass1.getText().toString();
		if (TextUtils.isEmpty(pass1)) {
			toastShort(getString(R.string.toast_input_new_pass_error));
			return false;
		}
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
		// pass1 is already known to be non-empty here, so this step only checks that the two
		// entries match.
		if (!TextUtils.isEmpty(pass1)) {
			if (!pass1.equals(pass2)) {
				toastShort(getString(R.string.toast_input_confirm_pass_error));
				return false;
			}
		}

		email = editEmail.getText().toString();
		// 邮箱必填，且要满足邮箱格式
		if (!TextUtils.isEmpty(email)) {
			if (!MStringUtils.isEmail(email)) {
				toastShort(getString(R.string.toast_input_email_error));
				return false;
			}
		} else {
			toastShort(getString(R.string.toast_input_email_error));
			return false;
		}

		if (TextUtils.isEmpty(cardType)) {
			toastShort(getString(R.string.select_student_card_type));
			return false;
		}
		cardNum = editCardNum.getText().toString();

		if (TextUtils.isEmpty(cardNum)) {
			toastShort(getString(R.string.toast_confirm_student_card_num));
			return false;
		} else {

			// Entry 0 of CARD_TYPE_ARRAY must pass MTools.isRealIdCard. Entry 1 accepts 8 to 10
			// characters, and entries 2 and 3 accept 5 to 21. A type matching none of these only
			// needs a non-empty number.
			if (MConst.CARD_TYPE_ARRAY[0].equals(cardType)) {
				if (!MTools.isRealIdCard(cardNum)) {
					toastShort(R.string.toast_input_idcard_error);
					return false;
				}
			} else if (MConst.CARD_TYPE_ARRAY[1].equals(cardType)) {
				// Only the length is checked, not the characters: an 8-character entry passes,
				// while a 7-character one fails.
				if (!(cardNum.length() == 8 || cardNum.length() == 9 || cardNum
						.length() == 10)) {
					toastShort("请确认护照号");
					return false;
				}
			} else if (MConst.CARD_TYPE_ARRAY[2].equals(cardType)) {
				if (!(cardNum.length() >= 5 && cardNum.length() <= 21)) {
					toastShort("请确认军官证号");
					return false;
				}
			} else if (MConst.CARD_TYPE_ARRAY[3].equals(cardType)) {
				if (!(cardNum.length() >= 5 && cardNum.length() <= 21)) {
					toastShort("请确认士兵证号");
					return false;
				}
			}
		}

		studentName = editStudentName.getText().toString();
		if (TextUtils.isEmpty(studentName)) {
			toastShort(R.string.toast_student_name_empty_error);
			return false;
		}
		if (TextUtils.isEmpty(relative)) {
			toastShort(getString(R.string.select_with_student_relative));
			return false;
		}
		// The code is trimmed before the length test, so " 123456 " counts as 6 characters. Only
		// the length is checked, not whether the characters are digits.
		code = editCode.getText().toString().trim();
		if (TextUtils.isEmpty(code) || code.trim().length() != 6) {
			toastShort(getString(R.string.toast_input_code));
			return false;
		}
		return true;
	}

	private void requestValidateCode() {
		// A fresh RequestParams is built so that fields from an earlier activation post are not
		// sent again.
		requestParams = new RequestParams();
		requestParams.put("mobile", phone);
		MyApp.getInstance()
				.getMasterDataService()
				.requestHttpServerData("fake/tyzf/api/user/captcha",
						"POST", requestParams, loadingView,
						new RespCallback() {

							@Override
							public void onSuccess(String respString) {
								convertResponseData(respString, 0);
							}
						});
	}

	private void requestServer() {
		// The same busy and double-click guards as startCountDownTimer keep one tap from posting
		// the activation twice.
		if (loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (MTools.isFastDoubleClick()) {
			return;
		}

		requestParams = new RequestParams();
		requestParams.put("mobile", phone);
		requestParams.put("parent_name", name);
		requestParams.put("parent_password", pass1);
		requestParams.put("email", email);
		// card_type is sent 1-based and is_relation 0-based. See getSelectItemValue and
		// getRelativeItemValue.
		requestParams.put("card_type", getSelectItemValue(cardType));
		requestParams.put("card_id", cardNum);
		requestParams.put("user_name", studentName);
		requestParams.put("is_relation", getRelativeItemValue(relative));
		requestParams.put("code_num", code);

		MyApp.getInstance()
				.getMasterDataService()
				.requestHttpServerData(
						"fake/tyzf/api/user/parentActivation",
						"POST", requestParams, loadingView,
						new RespCallback() {

							@Override
							public void onSuccess(String respString) {
								convertResponseData(respString, 1);
							}
						});
	}

	/**
	 * tag is 0 for the code request and 1 for activation. A flag of "1" shows the server message,
	 * and only for tag 1 does it also finish with RESULT_OK. Any other flag shows the server
	 * message, or a generic error when there is none. A body that fails to parse, or an empty body
	 * that Gson turns into null, ends in the catch and shows the generic error toast.
	 */
	private void convertResponseData(String respData, int tag) {
		if (respData != null) {
			try {
				Gson gson = new Gson();
				ResultDto resp = gson.fromJson(respData, ResultDto.class);
				if ("1".equals(resp.getFlag())) {
					toastLong(resp.getMessage());
					if (tag == 1) {
						setResult(RESULT_OK);
						finish();
					}
				} else {
					if (resp.getMessage() == null) {
						toastShort(getString(R.string.toast_server_resp_data_error));
					} else {
						toastShort(resp.getMessage());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						R.string.toast_server_resp_data_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the 1-based position of the label: the third entry gives "3".
	 */
	private String getSelectItemValue(String cardType) {
		int index = 0;
		for (String s : MConst.CARD_TYPE_ARRAY) {
			if (s.equals(cardType)) {
				return String.valueOf(index + 1);
			}
			index++;
		}
		// unknown card type falls back to the second entry
		return String.valueOf(2);
	}

	/**
	 * Returns the 0-based position of the label. A null or unknown relation gives "0", the same as
	 * the first entry.
	 */
	private String getRelativeItemValue(String relative) {
		int index = 0;
		for (String s : MConst.RELATIVE_ARRAY) {
			if (s.equals(relative)) {
				return String.valueOf(index);
			}
			index++;
		}
		return String.valueOf(0);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is closed on every click before the click is handled, including back.
		MTools.closeKeyboard(this, optionView.getWindowToken());
		switch (v.getId()) {
		case R.id.title_back_tv:
			finish();
			break;
		case R.id.card_type:
			showSelectDialog();
			break;
		case R.id.get_code_view:
			startCountDownTimer();
			break;
		case R.id.option_tv:
			if (isValidateInfo()) {
				requestServer();
			}
			break;
		// The has-account link only closes this screen, the same as back.
		case R.id.hasAccount:
			finish();
			break;
		case R.id.relative:
			showSelectDialogForRelative();
			break;
		}
	}

	@Override
	protected void onResume() {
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
		// The countdown may still be running, so it is stopped here before the activity is torn
		// down.
		if (countDownTimer != null) {
			countDownTimer.stop();
		}
		super.onDestroy();
	}
}
