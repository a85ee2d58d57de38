/*
 * Holds the signed-in user as the login service returns it: name, password, token and VIP time,
 * plus that time's display text. isVip depends on vipTime alone.
 */
package com.belnevia.download.model;

/**
 * The signed-in user: name, password, session token and VIP time (0 for none).
 */
public class UserInfo {
    private String userName;
    private String password;
    private String token;
    private long vipTime;
    private String vipTimeText;

    public UserInfo(String userName, String password, String token, boolean vipTimeIsNull, long vipTime,
                         String vipTimeText) {
        this.userName = userName;
        this.password = password;
        this.token = token;
        // When vipTimeIsNull is true, the vipTime given is ignored and 0 is stored, so isVip
        // returns false.
        this.vipTime = vipTimeIsNull ? 0 : vipTime;
        this.vipTimeText = vipTimeText;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public boolean isVip() {
        // Only a positive value counts. A value of 0, or a negative one set through setVipTime,
        // means not a member.
        return vipTime > 0;
    }

    public long getVipTime() {
        return vipTime;
    }

    public void setVipTime(long vipTime) {
        this.vipTime = vipTime;
    }

    public String getVipTimeText() {
        return vipTimeText;
    }

    public void setVipTimeText(String vipTimeText) {
        this.vipTimeText = vipTimeText;
    }
}
