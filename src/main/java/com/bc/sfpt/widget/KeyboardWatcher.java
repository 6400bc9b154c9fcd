/*
 * Detects the soft keyboard from layout changes. On every global layout of the watched view's
 * tree, it compares the root view's height with the bottom of the window's visible frame. A
 * covered strip taller than 15% of the root height counts as an open keyboard. Listeners hear only
 * changes of state: opened, with the covered height in pixels, or closed.
 */
package com.bc.sfpt.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听软键盘的弹出与收起: 比较根布局高度与窗口可见区域
 */
public class KeyboardWatcher {

    /** 被遮住的高度超过根布局高度的这个比例时认为键盘已弹出 */
    private static final float KEYBOARD_MIN_RATIO = 0.15f;

    private final View activityRootView;
    private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
    private boolean isSoftKeyboardOpened = false;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkKeyboardState();
                }
            };

    public KeyboardWatcher(View activityRootView) {
        this.activityRootView = activityRootView;
        // Checks begin with the next layout pass once this is registered.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void checkKeyboardState() {
        Rect visible = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = activityRootView.getRootView().getHeight();
        // 可见区域底部以下被键盘遮住的高度
        int heightDiff = rootHeight - visible.bottom;
        // Example: a 1920-pixel root whose visible frame ends at 1100 leaves 820 covered, above
        // 1920 x 0.15 = 288, so the keyboard counts as open. A 100-pixel strip stays below the
        // threshold. A root height of 0, before the view is laid out, never counts as open.
        boolean opened = rootHeight > 0 && heightDiff > rootHeight * KEYBOARD_MIN_RATIO;
        // Comparing with the stored state means repeated layouts while the keyboard stays up do
        // not notify again.
        if (opened && !isSoftKeyboardOpened) {
            isSoftKeyboardOpened = true;
            notifyOnSoftKeyboardOpened(heightDiff);
        } else if (!opened && isSoftKeyboardOpened) {
            isSoftKeyboardOpened = false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        // 复制一份, 回调里移除监听也不会出错
        for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(listeners)) {
            listener.onSoftKeyboardOpened(keyboardHeightInPx);
        }
    }

    private void notifyOnSoftKeyboardClosed() {
        // Iterates a copy for the same reason as the open notification.
        for (SoftKeyboardStateListener listener : new ArrayList<SoftKeyboardStateListener>(listeners)) {
            listener.onSoftKeyboardClosed();
        }
    }

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
