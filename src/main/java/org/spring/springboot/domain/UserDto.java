/*
 * Holds the logged-in user, with the reply's outcome nested in resultDto. The identity fields are
 * read-only. Password, parent_password and mobile have setters so the held user can be updated in
 * place, and the account-form tests check that mobile and parent_password follow a successful
 * change.
 */
package org.spring.springboot.domain;

/**
 * 登录用户, 登录返回的结果在 resultDto 中
 */
public class UserDto {
    private String user_id;
    private String login_name;
    private String user_type;
    private String user_password;
    private String parent_password;
    private String mobile;
    private ResultDto resultDto;

    public String getUser_id() {
        return user_id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public String getUser_type() {
        return user_type;
    }

    public String getUser_password() {
        return user_password;
    }

    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }

    public String getParent_password() {
        return parent_password;
    }

    public void setParent_password(String parent_password) {
        this.parent_password = parent_password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public ResultDto getResultDto() {
        return resultDto;
    }
}
