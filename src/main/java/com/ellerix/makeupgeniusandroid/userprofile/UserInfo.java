package com.ellerix.makeupgeniusandroid.userprofile;

/**
 * The signed-in user's account details: the customer id the brand login page hands back.
 */
public class UserInfo {

    private String lorealParisUSCustomerId;

    public String getLorealParisUSCustomerId() {
        return lorealParisUSCustomerId;
    }

    public void setLorealParisUSCustomerId(String lorealParisUSCustomerId) {
        this.lorealParisUSCustomerId = lorealParisUSCustomerId;
    }
}
