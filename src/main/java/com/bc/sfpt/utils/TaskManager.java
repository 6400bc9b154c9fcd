/*
 * Single shared Observable whose cancelAll tells every registered task to stop.
 */
package com.bc.sfpt.utils;

import java.util.Observable;

public class TaskManager extends Observable {
    public static final Integer CANCEL_ALL = 1;

    private static TaskManager instance = new TaskManager();

    public static TaskManager getInstance() {
        return instance;
    }

    private TaskManager() {
    }

    /**
     * 通知所有观察者取消正在运行的任务
     */
    public void cancelAll() {
        // notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(CANCEL_ALL);
    }
}
