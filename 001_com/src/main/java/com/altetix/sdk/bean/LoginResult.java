/*
 * Plain carrier for a login reply: success flag, open id, user name, avatar URL and token, each
 * with a getter and setter.
 */
package com.altetix.sdk.bean;

public class LoginResult {
    private boolean success;
    private String open_id;
    private String user_name;
    private String avatar_url;
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getOpen_id() {
        return open_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getAvatar_url() {

        return avatar_url;
    }

    /**
     * The string leaves out avatar_url and token, so logging a result does not print the token.
     */
    @Override
    public String toString() {
        return "LoginResult{" +
                "success=" + success +
                ",  open_id='" + open_id + '\'' +
                ",  user_name='" + user_name + '\'' +
                '}';
    }
}
