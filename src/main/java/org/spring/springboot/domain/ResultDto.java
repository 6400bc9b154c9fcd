/*
 * Read-only holder for a reply's flag, message and order_id. It has no setters, so values arrive
 * only by reflection, and a field absent from the input stays null.
 */
package org.spring.springboot.domain;

/**
 * 服务器返回的结果: flag 为 "1" 表示成功
 */
public class ResultDto {
    private String flag;
    private String message;
    private String order_id;

    public String getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }

    public String getOrder_id() {
        return order_id;
    }
}
