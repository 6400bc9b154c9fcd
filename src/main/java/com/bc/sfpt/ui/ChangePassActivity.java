/*
 * Changes the logged-in user's password. The option view runs isValidateInfo, closes the keyboard
 * and posts the user id with the old and new passwords. The user type read in onCreate decides the
 * key for the old password. The need_store_pass intent extra decides whether a successful change
 * is also written to preferences and to the shared user record. Success toasts the server message
 * and closes with RESULT_OK.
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
import com.bc.sfpt.utils.MTools;
import com.becom.xsyk.R;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.spring.springboot.domain.ResultDto;

/**
 * 修改密码
 */
public class ChangePassActivity extends BaseActivity implements View.OnClickListener {

	public static final String tag = "ChangePassActivity";
	private View optionView;
	private EditText oldPassET, passET, confirmPassET;
	private String oldPassString, passString, confirmPassString = null;
	private TextView titleTextView;
	private View loadingView = null;
	private String userType = null;
	/**
	 * Set from the need_store_pass extra; false when the extra is absent.
	 */
	private boolean intentNeed_store_pass = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_change_password);

		this.bindView();
		this.bindListener();

		this.userType = MyApp.getInstance().getUserDto().getUser_type();
		intentNeed_store_pass = getIntent().getBooleanExtra("need_store_pass",
				false);
	}

	private void bindView() {
		this.loadingView = findViewById(R.id.loading_view);
		this.loadingView.setVisibility(View.GONE);

		this.oldPassET = (EditText) findViewById(R.id.et_password);
		this.passET = (EditText) findViewById(R.id.et_password1);
		this.confirmPassET = (EditText) findViewById(R.id.et_password2);

		this.backView = (ImageView) findViewById(R.id.title_back_tv);
		this.titleTextView = (TextView) findViewById(R.id.title_tv);
		this.titleTextView.setText(R.string.change_pass);

		this.optionView = findViewById(R.id.option_tv);
	}

	private void bindListener() {
		this.optionView.setOnClickListener(this);
		this.backView.setOnClickListener(this);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, each with its own toast: old
	 * password present, new password present and passing MTools.isPasswLength, new differing from
	 * old, confirmation present and passing the length check, then new equal to confirmation.
	 * Because an empty new password has already failed, the last non-empty test always holds.
	 */
	private boolean isValidateInfo() {
		this.oldPassString = this.oldPassET.getText().toString();
		this.passString = this.passET.getText().toString();
		this.confirmPassString = this.confirmPassET.getText().toString();
		if (TextUtils.isEmpty(oldPassString)) {
			this.toastShort(getString(R.string.toast_input_old_pass_error));
			return false;
		}
		if (TextUtils.isEmpty(passString)) {
			this.toastShort(getString(R.string.toast_input_new_pass_error));
			return false;
		}
		if (!MTools.isPasswLength(passString)) {
			this.toastShort(getString(R.string.toast_confirm_pass_length_error));
			return false;
		}
		if (passString.equals(oldPassString)) {
			this.toastShort(getString(R.string.toast_input_same_pass_error));
			return false;
		}
		if (TextUtils.isEmpty(this.confirmPassString)) {
			this.toastShort(getString(R.string.toast_input_confirm_pass_error));
			return false;
		}
		if (!MTools.isPasswLength(confirmPassString)) {
			this.toastShort(getString(R.string.toast_confirm_pass_length_error));
			return false;
		}
		if (!TextUtils.isEmpty(this.passString)
				&& !this.passString.equals(this.confirmPassString)) {
			this.toastShort(getString(R.string.toast_input_confirm_pass_error));
			return false;
		}

		return true;
	}

	/**
	 * A visible loading view or a fast double tap drops the request.
	 */
	private void requestServer() {
		if (this.loadingView.getVisibility() == View.VISIBLE) {
			return;
		}
		if (MTools.isFastDoubleClick()) {
			return;
		}

		this.requestParams = new RequestParams();
		this.requestParams.put("user_id", MyApp.getInstance()
				.getUserDto().getUser_id());
		// Type "3" sends the old password as parent_password, and types "2" and "1" send it as
		// user_password; any other type sends no old password.
		if ("3".equals(this.userType)) {
			this.requestParams.put("parent_password", oldPassString);
		} else if ("2".equals(this.userType)) {
			this.requestParams.put("user_password", oldPassString);
		} else if ("1".equals(this.userType)) {
			this.requestParams.put("user_password", oldPassString);
		}
		this.requestParams.put("new_password", passString);
		MyApp.getInstance()
				.getMasterDataService()
				.requestHttpServerData("fake/tyzf/api/user/updatePassword",
						"POST", this.requestParams, this.loadingView, new RespCallback() {
							public void onSuccess(String resp) {
								convertResponseData(resp, 1);
							}
						});
	}

	/**
	 * The only caller passes 1, so a success always closes the screen, after first updating the
	 * cached password when the extra asked for it. A null response is ignored, and a failure with
	 * no server message falls back to a generic error toast.
	 */
	private void convertResponseData(String response, int reqCode) {
		if (response != null) {
			try {
				Gson gson = new Gson();
				ResultDto resultDto = gson.fromJson(response, ResultDto.class);
				if ("1".equals(resultDto.getFlag())) {
					this.toastLong(resultDto.getMessage());

					if (intentNeed_store_pass) {
						updateCacheData();
					}
					if (reqCode == 1) {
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
	 * Stores the new password under the prefs_PWord key and copies it onto the user record:
	 * parent_password for type "3", user_password for any other type.
	 */
	private void updateCacheData() {
		MSPUtils.storePrefs("prefs_PWord", this.passString, this.getApplicationContext());
		if (("3").equals(this.userType)) {
			MyApp.getInstance().getUserDto().setParent_password(this.passString);
		} else {
			MyApp.getInstance().getUserDto().setUser_password(this.passString);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.option_tv:
			if (isValidateInfo()) {
				MTools.closeKeyboard(this, this.optionView.getWindowToken());
				requestServer();
			}
			break;
		case R.id.title_back_tv:
			this.finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		// Hides the soft keyboard on resume, and onStop hides it again.
		MTools.closeKeyboard(this, this.optionView.getWindowToken());
		super.onResume();
	}

	@Override
	protected void onStop() {
		MTools.closeKeyboard(this, this.optionView.getWindowToken());
		super.onStop();
	}
}
