/*
 * Application subclass that holds process-wide state: a static instance, the master data service,
 * the login user, a concurrent set of activities and a shared ten-thread pool. onCreate sets the
 * instance first. It then starts MTA statistics and crash reporting, the X5 web core, LitePal, the
 * crash handler and the image loader. Anything reading these statics must therefore run after
 * onCreate.
 */
package com.bc.sfpt;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.bc.sfpt.service.IMasterDataService;
import com.bc.sfpt.service.MasterDataService;
import com.bc.sfpt.utils.CrashHandler;
import com.bc.sfpt.utils.DebuggerUtils;
import com.bc.sfpt.utils.MLog;
import com.becom.xsyk.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatService;
import com.tencent.stat.StatTrackLog;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.LitePal;
import org.spring.springboot.domain.UserDto;

/**
 * 程序入口的基类
 *
 */
public class MyApp extends Application {
    private static final String TAG = "MyApp";
    /**
     * Null until onCreate runs, so getInstance returns null before the application is created.
     */
    private static MyApp instance;
    // 主数据通道服务
    private IMasterDataService masterDataService;
    private boolean isExitApp = false;
    private UserDto userDto = null;

    public IMasterDataService getMasterDataService() {
        return masterDataService;
    }

    public boolean isExitApp() {
        return isExitApp;
    }

    public void setExitApp(boolean isExitApp) {
        this.isExitApp = isExitApp;
    }

    public UserDto getUserDto() {
        return userDto;
    }

    public void setUserDto(UserDto loginUser) {
        this.userDto = loginUser;
    }

    // 记录项目中需要finish的Activity
    public static Set<Activity> setActivities;

    // 获取单例
    public static MyApp getInstance() {
        return instance;
    }

    // 多线程
    public static ExecutorService executorService = Executors.newFixedThreadPool(10);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        // Set first so that getInstance already returns this object while the later init steps
        // run.
        instance = this;
        initMta();
        initTBS();
        LitePal.initialize(this);
        // Replaced with an empty UserDto, so getUserDto is non-null after startup until setUserDto
        // passes null.
        userDto = new UserDto();
        // Built as a set view over a ConcurrentHashMap, so activities can be added and removed
        // from several threads; the field is null before this line.
        setActivities = Collections.newSetFromMap(new ConcurrentHashMap<Activity, Boolean>());

        /** 主数据通道服务 */
        masterDataService = new MasterDataService(this);
        CrashHandler.getInstance().start(this);
        initImageLoader();
        DebuggerUtils.checkDebuggableInNotDebugModel(getApplicationContext());
    }

    /**
     * X5WebView的初始化
     */
    private void initTBS() {
        // Only logs whether the X5 core loaded; core-finished is ignored, and nothing in onCreate
        // waits for either callback.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                //x5內核初始化完成的回调，为true表示x5内核加载成功
                MLog.i("app", " onViewInitFinished is " + isX5Core);

            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * 日志分析Mta的初始化
     */
    private void initMta() {
        // MTA is given the application context before any of its configuration calls.
        StatService.setContext(this.getApplicationContext());

        //自定义CrashHandler中的key-value对
        StatConfig.setCrashKeyValue("myTag","myValue");

        //自动捕获Activity的异常情况
        StatConfig.setAutoExceptionCaught(true);

        //启动服务
        try {
            // A failed start is logged and swallowed, so the crash reporter setup below still
            // runs.
            StatService.startStatService(this, "YOUR_MTA_APP_KEY", "3.3.0");
            MLog.i("MTA", "MTA初始化成功");
        } catch (MtaSDkException e) {
            // MTA初始化失败
            MLog.e("MTA", "MTA初始化失败" + e);
        }

        //创建Crash上报对象
        StatCrashReporter reporter = StatCrashReporter.getStatCrashReporter(this);

        //设置即时上报
        reporter.setEnableInstantReporting(true);

        //设置开启Mta的Crash捕获功能
        reporter.setJavaCrashHandlerStatus(true);

        // 自定义统计的Log
        StatTrackLog.log("init module");
    }

    /**
     * Every image shows default_empty_image while loading, for empty URIs and on failure. Images
     * are cached in memory and on disc and scaled exactly to the target. They are decoded as
     * RGB_565, two bytes per pixel instead of four for ARGB_8888, and then fade in over 300 ms.
     */
    private void initImageLoader() {

        // 使用DisplayImageOptions.Builder()创建DisplayImageOptions
        DisplayImageOptions options = new DisplayImageOptions.Builder()// 显示图片时的操作
                .showStubImage(R.drawable.default_empty_image) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_empty_image) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_empty_image) // 设置图片加载或解码过程中发生错误显示的图片
                .resetViewBeforeLoading() // 在开始读取资源之前是否先重置View的内容
                .cacheInMemory() // 设置下载的图片是否缓存在内存中
                .cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(300)) // 在显示图片之前调用设置淡入效果
                .build(); // Builder模式，来完成DisplayImageOptions对象的创建

        // 使用ImageLoaderConfiguration.Builder创建配置ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options).build();

        // 全局初始化此配置
        ImageLoader.getInstance().init(config);
    }
}
