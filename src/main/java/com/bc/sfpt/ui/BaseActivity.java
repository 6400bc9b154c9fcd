/*
 * Base for the app's plain activities. Each instance adds itself to the shared MyApp.setActivities
 * collection when it is constructed and removes itself in onDestroy, which lets exitApp finish
 * every live screen. It also holds fields that subclasses fill in, such as the title view, back
 * button, request params and countdown timer, along with toast and login helpers.
 */
package com.bc.sfpt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bc.sfpt.MyApp;
import com.bc.sfpt.widget.CustomCountDownTimer;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends Activity {
	
	public static final String tag = "BaseActivity";
	
	public BaseActivity() {
		if(null!=MyApp.setActivities){
			MyApp.setActivities.add(this);
		}
	}

	protected Handler baseHandler = null;
	protected TextView titleTextView = null;
	protected ImageView backView = null;
	protected RequestParams requestParams = null;
	protected CustomCountDownTimer countDownTimer = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT makes the activity finish at once.
		int flag = this.getIntent().getFlags();
		if ((flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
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
	
	protected void toastShort(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void toastLong(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * True only when a user record exists and has a non-empty user id; any exception while reading
	 * it yields false.
	 */
	protected boolean isLogined(){
		boolean isLogined = false;
		try{
			if(MyApp.getInstance().getUserDto()!=null){
				if(!TextUtils.isEmpty(MyApp.getInstance().getUserDto().getUser_id())){
					isLogined = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isLogined;
	}
	
	protected boolean isExitApp = false;
	/**
	 * Two-press exit: the first call toasts and sets isExitApp, and a timer clears the flag after
	 * 3000 ms. A second call within that window finishes each registered activity and then kills
	 * the process.
	 */
	protected void exitApp(){
		if(false == isExitApp){
			toastShort("再按一次退出应用");
			isExitApp = true;
			final Timer exitTimer = new Timer();
			exitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExitApp = false;
					exitTimer.cancel();
				}
			}, 3 * 1000);
		} else {
			try {
				for (Activity activity : MyApp.setActivities) {
					if (activity != null) {
						activity.finish();
					}
				}
				// 停止当前Activity所属进程的所有线程,当前进程所占用的资源全部释放
				android.os.Process.killProcess(android.os.Process.myPid());
				// 退出当前正在运行的虚拟机
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
