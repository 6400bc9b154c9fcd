package com.bc.sfpt.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 限制输入框只能输入中文和字母
 */
public class LimitInputTextWatcher implements TextWatcher {

    /** 中文和字母以外的字符 */
    private static final String REGEX_NOT_ALLOWED = "[^a-zA-Z\u4e00-\u9fa5]";

    private final EditText editText;

    public LimitInputTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String input = s.toString();
        String filtered = input.replaceAll(REGEX_NOT_ALLOWED, "");
        if (!filtered.equals(input)) {
            // 改写内容时先移除自己, 避免重复触发
            editText.removeTextChangedListener(this);
            editText.setText(filtered);
            editText.setSelection(filtered.length());
            editText.addTextChangedListener(this);
        }
    }
}
