/*
 * Lets a logged-in user bind a student by phone number, parent name, relation and a six-digit SMS
 * code. Tapping the code button checks the phone, starts a 60-second countdown that disables the
 * button, and posts a code request. Tapping the option view checks all four inputs and posts the
 * binding. Both replies go through convertResponseData, which a numeric flag tells apart: 0 only
 * toasts the server message, while 1 also stores the phone on the shared user record and closes
 * with RESULT_OK. The relation is chosen in a dialog and is sent as its index in
 * MConst.RELATIVE_ARRAY.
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

/**
 * 添加学生绑定
 */
public class AddStuentBindActivity extends BaseActivity implements
		View.OnClickListener {

	public static final String tag = "AddStuentBindActivity";
	private TextView getCodeView, editRelative;
	private EditText editPhone, editName, editCode;
	/**
	 * phone is read from the input when a code is requested and again during validation, so the
	 * binding sends whatever is in the field at submit time; relative is filled only by the
	 * selection dialog.
	 */
	private String phone = null, name, relative, code;
	private View optionView = null, loadingView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_add_parent_bind);

		bindView();
		bindListener();
	}

	private void bindView() {
		this.loadingView = findViewById(R.id.loading_view);
		this.loadingView.setVisibility(View.GONE);

		this.backView = (ImageView) findViewById(R.id.title_back_tv);
		this.titleTextView = (TextView) findViewById(R.id.title_tv);
		this.titleTextView.setText(R.string.add_student_bind);
		this.optionView = findViewById(R.id.option_tv);

		this.getCodeView = (TextView) findViewById(R.id.get_code_view);
		this.editRelative = (TextView) findViewById(R.id.relative);
		this.editPhone = (EditText) findViewById(R.id.phone);
		this.editName = (EditText) findViewById(R.id.partent_name);
		this.editCode = (EditText) findViewById(R.id.code);
	}

	private void bindListener() {
		this.optionView.setOnClickListener(this);
		this.backView.setOnClickListener(this);
		this.getCodeView.setOnClickListener(this);
		this.editRelative.setOnClickListener(this);
	}

	/**
	 * Offers MConst.RELATIVE_ARRAY as choices; the picked string becomes both the visible text and
	 * the relative field that isValidateInfo checks.
	 */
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
		this.phone = this.editPhone.getText().toString();
		if (!MStringUtils.isPhone(this.phone)) {
			this.toastShort(R.string.toast_input_phone_error);
			return;
		}
		// A visible loading view (the same view handed to the request call) or a double tap
		// returns here, before the button is disabled, so no second timer or request starts.
		if (this.loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (MTools.isFastDoubleClick()) {
			return;
		}

		this.getCodeView.setClickable(false);
		// Counts 60 seconds in one-second steps; each tick shows whole seconds left, e.g. 42,700
		// ms left shows 42 followed by the suffix string. onFinish makes the button clickable
		// again.
		this.countDownTimer = new CustomCountDownTimer(60 * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				getCodeView.setText(millisUntilFinished / 1000
						+ AddStuentBindActivity.this
								.getString(R.string.send_validate_code_time));
			}

			@Override
			public void onFinish() {
				getCodeView.setClickable(true);
				getCodeView
						.setText(getString(R.string.send_validate_code));
			}
		};

		this.countDownTimer.start();

		// The countdown is started before the code request, so the button stays disabled for the
		// full minute whatever the server answers.
		this.requestValidateCode();
	}

	private void requestValidateCode() {
		this.requestParams = new RequestParams();
		this.requestParams.put("mobile", this.phone);

		MyApp.getInstance()
				.getMasterDataService()
				.requestHttpServerData("fake/tyzf/api/user/captcha",
						"POST", this.requestParams, this.loadingView, new RespCallback() {
							public void onSuccess(String resp) {
								convertResponseData(resp, 0);
							}
						});
	}

	private boolean isValidateInfo() {
		this.phone = this.editPhone.getText().toString();
		if (!MStringUtils.isPhone(this.phone)) {
			this.toastShort(R.string.toast_input_phone_error);
			return false;
		}
		this.name = this.editName.getText().toString();
		if (TextUtils.isEmpty(this.name)) {
			this.toastShort(R.string.toast_parent_name_empty_error);
			return false;
		}
		if (TextUtils.isEmpty(this.relative)) {
			this.toastShort(
					getString(R.string.select_with_student_relative));
			return false;
		}
		this.code = this.editCode.getText().toString().trim();
		// The code is trimmed and must be exactly six characters, so "12345" or "1234567" is
		// rejected with a toast.
		if (TextUtils.isEmpty(this.code) || this.code.trim().length() != 6) {
			toastShort(getString(R.string.toast_input_code));
			return false;
		}
		return true;
	}

	private void requestServer() {
		if (this.loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (MTools.isFastDoubleClick()) {
			return;
		}
		// These values come from the fields set by isValidateInfo, which onClick always runs
		// first.
		this.requestParams = new RequestParams();
		this.requestParams.put("mobile", this.phone);
		this.requestParams.put("user_id", MyApp.getInstance()
				.getUserDto().getUser_id());
		this.requestParams.put("code_num", this.code);
		this.requestParams.put("parent_name", this.name);
		this.requestParams.put("is_relation",
				getRelativeItemValue(this.relative));

		MyApp.getInstance()
				.getMasterDataService()
				.requestHttpServerData("fake/tyzf/api/user/studentBinding",
						"POST", this.requestParams, this.loadingView, new RespCallback() {
							public void onSuccess(String resp) {
								convertResponseData(resp, 1);
							}
						});
	}

	/**
	 * A null response is ignored. A flag of "1" toasts the server message. Otherwise the server
	 * message is toasted, or a generic error if the message is null. Any parse or access error
	 * also falls to the generic toast.
	 */
	private void convertResponseData(String response, int reqFlag) {
		if (response != null) {
			try {
				Gson gson = new Gson();
				ResultDto resultDto = gson.fromJson(response, ResultDto.class);
				if ("1".equals(resultDto.getFlag())) {
					this.toastLong(resultDto.getMessage());
					// Only the binding reply (1) closes the screen; the code reply (0) leaves it
					// open so the user can enter the code.
					if (reqFlag == 1) {
						if(!TextUtils.isEmpty(this.phone)){
							MyApp.getInstance().getUserDto().setMobile(this.phone);
						}
						this.setResult(RESULT_OK);
						this.finish();
					}
				} else {
					if (resultDto.getMessage() == null)
						this.toastShort(getString(R.string.toast_server_resp_data_error));
					else
						this.toastShort(resultDto.getMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this.getApplicationContext(),
						R.string.toast_server_resp_data_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the index of the selected relation as a string, e.g. the third entry gives "2"; a
	 * value not found in the array falls back to "0", the same as the first entry.
	 */
	private String getRelativeItemValue(String curSelectItem) {
		int selPos = 0;
		for (int i = 0, len = MConst.RELATIVE_ARRAY.length; i < len; i++) {
			if (MConst.RELATIVE_ARRAY[i].equals(curSelectItem)) {
				selPos = i;
				break;
			}
		}
		return String.valueOf(selPos);
	}

	@Override
	public void onClick(View view) {
		// Closes the soft keyboard before handling any tap.
		MTools.closeKeyboard(this, this.optionView.getWindowToken());
		switch (view.getId()) {
		case R.id.option_tv:
			if (isValidateInfo()) {
				requestServer();
			}
			break;
		case R.id.get_code_view:
			startCountDownTimer();
			break;
		case R.id.relative:
			showSelectDialogForRelative();
			break;
		case R.id.title_back_tv:
			this.finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		Log.i(tag, "onResume");
		MTools.closeKeyboard(this, this.optionView.getWindowToken());
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.i(tag, "onStop");
		MTools.closeKeyboard(this, this.optionView.getWindowToken());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so its ticks no longer update the code view after the screen is
		// destroyed.
		if (this.countDownTimer != null) {
			this.countDownTimer.stop();
		}
		super.onDestroy();
	}
}
