package com.bc.sfpt.model;

import org.litepal.crud.DataSupport;

/**
 * 本地保存的系统消息
 */
public class NoticeMessage extends DataSupport {
    private String title;
    private String content;
    private String time;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
