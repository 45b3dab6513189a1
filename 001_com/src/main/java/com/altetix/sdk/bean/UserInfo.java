/*
 * Process-wide holder of the current user. getInstance lazily creates one shared object, parseUser
 * fills it from a server JSON object, and logout swaps in a fresh object that keeps only the
 * account. getAccount prefers the mobile and falls back to the device id. loggedIn changes only
 * through setLoggedIn; parseUser leaves it alone and logout resets it to false.
 */
package com.altetix.sdk.bean;

import android.text.TextUtils;

import com.altetix.sdk.util.GameLog;

import org.json.JSONObject;

public class UserInfo {
    private static UserInfo instance;
    private String avatarUrl;
    private String mobile;
    private String mobileZone;
    private String id;
    private String name;
    private String nickName;
    private String email;
    private String ctime;
    private String openId;
    private String deviceId;
    private int sex;
    private int loginType = 0;
    private boolean loggedIn = false;

    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMobileZone(String mobileZone) {
        this.mobileZone = mobileZone;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * Example: mobile "" and deviceId "d1" return "d1"; a non-empty mobile always wins.
     */
    public String getAccount() {
        if (!TextUtils.isEmpty(mobile)) {
            return mobile;
        }
        return deviceId;
    }

    /**
     * Writes into the shared instance and returns it, whatever object it is called on. Keys that
     * are missing become "" (sex becomes 0). Null data returns null and changes nothing.
     */
    public UserInfo parseUser(JSONObject data) {
        if (null == data) {
            return null;
        }
        GameLog.logInfo("user -----" + data.toString());
        instance.setAvatarUrl(data.optString("avatar_url", ""));
        instance.setCtime(data.optString("ctime", ""));
        instance.setEmail(data.optString("email", ""));
        instance.setId(data.optString("id", ""));
        instance.setMobile(data.optString("mobile", ""));
        instance.setMobileZone(data.optString("mobile_zone", ""));
        instance.setName(data.optString("name", ""));
        instance.setNickName(data.optString("nick_name", ""));
        instance.setSex(data.optInt("sex", 0));
        instance.setOpenId(data.optString("open_id",""));
        instance.setDeviceId(data.optString("device_id",""));
        // On the shared instance this checks the mobile that was just parsed: a non-empty mobile
        // sets login type 0, otherwise 1.
        if (!TextUtils.isEmpty(mobile)) {
            instance.setLoginType(0);
        }else {
            instance.setLoginType(1);
        }

        GameLog.logInfo("user -----" + instance.toString());
        return instance;
    }

    @Override
    public String toString() {
        return "{" +
                "avatar_url:" + avatarUrl +
                ", ctime:" + ctime +
                ", email:" + email +
                ", id:" + id +
                ", mobile:" + mobile +
                ", mobile_zone:" + mobileZone +
                ", name:" + name +
                ", nick_name:" + nickName +
                ", sex:" + sex +
                '}';
    }

    /**
     * getAccount is read before the swap, so the new object's mobile holds the old mobile, or the
     * device id when there was none. That keeps the account shown after logout, while loggedIn and
     * every other field start fresh.
     */
    public static void logout(){
        String account = instance.getAccount();
        instance  = new UserInfo();
        instance.setMobile(account);
    }

    /**
     * Null and "" both count as no mobile.
     */
    public boolean hasMobile() {
        if(TextUtils.isEmpty(mobile)){
            return  false;
        }
        return true;
    }

    public String getMobile() {
        return mobile;
    }
}
