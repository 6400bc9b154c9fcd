/*
 * FragmentActivity counterpart of BaseActivity: each instance registers in MyApp.setActivities
 * when constructed and unregisters in onDestroy. It offers the same toast helpers, a shared image
 * loader, and its own login check.
 */
package com.bc.sfpt.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseFragmentActivity extends FragmentActivity {

	public static final String tag = "BaseFragmentActivity";
	
	public BaseFragmentActivity() {
		if(null!=MyApp.setActivities){
			MyApp.setActivities.add(this);
		}
	}

	protected Handler baseHandler = null;
	protected TextView titleTextView = null;
	protected RequestParams requestParams = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if(null!=MyApp.setActivities){
			MyApp.setActivities.remove(this);
		}
		super.onDestroy();
	}

	protected void toastShort(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected void toastLong(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Stricter than BaseActivity.isLogined: the user type, user id and login name must all be
	 * non-empty. A missing user record or any exception while reading it gives false.
	 */
	protected boolean isLogined(){
		boolean isLogined = false;
		try{
			if(MyApp.getInstance().getUserDto()!=null){
				if(!TextUtils.isEmpty(MyApp.getInstance().getUserDto().getUser_type()) &&
						!TextUtils.isEmpty(MyApp.getInstance().getUserDto().getUser_id()) &&
						!TextUtils.isEmpty(MyApp.getInstance().getUserDto().getLogin_name())){
					isLogined = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isLogined;
	}
}
