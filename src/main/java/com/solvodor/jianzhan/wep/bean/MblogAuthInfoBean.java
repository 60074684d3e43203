/*
 * Plain holder for the token and uid of a Weibo sign-in, filled through its two setters.
 */
package com.solvodor.jianzhan.wep.bean;

/** Weibo sign-in answer handed to the page's getLoginCode. */
public class MblogAuthInfoBean {
    public String token;
    public String uid;

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
