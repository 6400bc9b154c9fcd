/*
 * Base for AsyncTasks that report to an optional FeedListener, which is shown before the work and
 * closed after it, and an optional TaskListener. A subclass computes the result in doInBackground.
 * onPostExecute passes a non-null result to onSucess and turns a null one into onFailed. An
 * exception published as progress cancels the task and is reported in place of a result. As a
 * TaskManager observer, the task cancels itself on CANCEL_ALL while it is running.
 */
package com.bc.sfpt.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.becom.xsyk.R;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseTask<Input, Result> extends
        android.os.AsyncTask<Input, Exception, Result> implements Observer {

    /**
     * 数据加载过程中动态界面监听接口
     */
    public interface FeedListener {

        /**
         * 数据加载过程中，显示进度条
         */
        public void showProgress();

        /**
         * 数据加载完成后，取消进度条
         */
        public void close();

    }

    private FeedListener feedListener;

    public FeedListener getFeedListener() {
        return feedListener;
    }

    public void setFeedListener(FeedListener feedListener) {
        this.feedListener = feedListener;
    }

    /**
     * 数据加载监听接口
     */
    public interface TaskListener<Result> {

        /**
         * 成功时调用
         */
        public void onSucess(Result result);

        /**
         * 任务失败时调用
         */
        public void onFailed(Exception exception);
    }

    protected Context mContext;

    private TaskListener<Result> taskListener;

    /**
     * Starts true; when false, update ignores cancel-all notifications.
     */
    private boolean isCancelable = true;

    public TaskListener<Result> getTaskListener() {
        return taskListener;
    }

    public void setTaskListener(TaskListener<Result> taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * @param context
     *            上下文
     */
    public BaseTask(Context context) {
        this.mContext = context;
    }

    /*
     * 初始化进度条显示UI
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        if (feedListener != null) {
            feedListener.showProgress();
        }
    }

    /**
     * Runs off the UI thread. Returning null makes onPostExecute report failure, and passing an
     * exception to publishProgress ends the task through onProgressUpdate.
     */
    protected abstract Result doInBackground(Input... params);

    /**
     * 资源加载完成后，隐藏进度条
     * 
     * @param result
     *            加载出来的结果
     */
    @Override
    protected void onPostExecute(Result result) {
        if (feedListener != null) {
            feedListener.close();
        }

        if (taskListener == null) {
            return;
        }

        if (result != null) {
            if (taskListener != null) {
                taskListener.onSucess(result);
            }
        } else {
            if (taskListener != null) {
                taskListener.onFailed(new Exception(mContext
                        .getString(R.string.warn_service_repose_isnull)));
            }
        }
    }

    /**
     * 在任务执行过程中，出现异常
     * 
     * @param exceptions
     *            第一个元素为发生的异常
     */
    @Override
    protected void onProgressUpdate(Exception... exceptions) {

        // 当在执行过程中发生异常，结束该task
        cancel(true);

        // Cancelling first means AsyncTask calls onCancelled instead of onPostExecute, so the
        // progress is closed and the failure reported here rather than there.
        if (feedListener != null) {
            feedListener.close();
        }

        if (taskListener != null) {
            // Only the first element is used; publishProgress with no arguments would make this
            // index fail.
            taskListener.onFailed(exceptions[0]);
        }
    }

    /**
     * 当退出时，取消所有正在运行的task
     */
    @Override
    public void update(Observable observable, Object data) {
        // data must be an Integer, or the cast throws; a task that has not started or has already
        // finished is left alone.
        if (isCancelable && TaskManager.CANCEL_ALL == (Integer) data) {
            if (this.getStatus() == AsyncTask.Status.RUNNING) {
                cancel(true);
            }
        }
    }
}
