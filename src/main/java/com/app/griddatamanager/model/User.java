/*
 * Holds a signed-in user's id, username, mobile, full name, email, country and a boolean status.
 * Each field is read through a plain getter, and all but username and fullname can also be set.
 */
package com.app.griddatamanager.model;

/**
 * A signed-in user as SessionManager stores it; status is the logged-in flag.
 */
public class User {

    private String uid;
    private String username;
    private String mobile;
    private String fullname;
    private String email;
    private String country;
    private boolean status;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Username and fullname have getters but no setters here, so through this class's own methods
     * they stay null.
     */
    public String getUsername() {
        return username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFullname() {
        return fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
