package com.app.griddatamanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.app.griddatamanager.gui.ActivityPager;
import com.app.griddatamanager.gui.GridLogin;
import com.app.griddatamanager.model.User;

import java.util.HashMap;
import java.util.List;

/**
 * Stores login and OTP state in the GridPref preferences file and routes the given activity to the
 * pager or a login screen.
 */
public class SessionManager {

    // Shared Preferences reference
    private SharedPreferences preferences;

    // Editor reference for Shared preferences
    private SharedPreferences.Editor editor;

    private Activity activity;

    // Shared preferences file name
    private static final String PREF_NAME = "GridPref";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // User id (make variable public to access from outside)
    public static final String KEY_UID = "uid";

    // User name (make variable public to access from outside)
    public static final String KEY_USERNAME = "username";

    // Mobile number (make variable public to access from outside)
    public static final String KEY_MOBILE = "mobile";

    // Full name (make variable public to access from outside)
    public static final String KEY_FULL_NAME = "fullname";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    // Country of User (make variable public to access from outside)
    public static final String KEY_COUNTRY = "country";

    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Constructor
    public SessionManager(Activity activity){
        this.activity = activity;
        // One editor is kept for the object's lifetime, so unsaved puts from one method are
        // committed by the next commit.
        preferences = activity.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = preferences.edit();
    }

    /**
     * Create login session
     * */
    public void CreateLoginSession(List<User> userList){

        // Each user overwrites the same keys, so only the last user in the list remains; an empty
        // list writes nothing. The login flag is always set false here.
        for(User user : userList){

            // Storing login value as FALSE
            editor.putBoolean(IS_LOGIN, false);

            // Storing uid in pref
            editor.putString(KEY_UID, user.getUid());

            // Storing username in pref
            editor.putString(KEY_USERNAME, user.getUsername());

            // Storing mobile in pref
            editor.putString(KEY_MOBILE, user.getMobile());

            // Storing full name in pref
            editor.putString(KEY_FULL_NAME, user.getFullname());

            // Storing email in pref
            editor.putString(KEY_EMAIL, user.getEmail());

            // Storing country in pref
            editor.putString(KEY_COUNTRY, user.getCountry());

            // commit changes
            editor.commit();
        }
    }

    /**
     * Update login session
     * */
    public void updateLoginSession(List<User> userList){

        // As in CreateLoginSession, the last user wins; uid, username and mobile are left as they
        // were.
        for(User user : userList){

            // Storing isLoggedIn value
            editor.putBoolean(IS_LOGIN, user.getStatus());

            // Storing full name in pref
            editor.putString(KEY_FULL_NAME, user.getFullname());

            // Storing email value
            editor.putString(KEY_EMAIL, user.getEmail());

            // Storing country value
            editor.putString(KEY_COUNTRY, user.getCountry());

            // commit changes
            editor.commit();
        }
    }

    /**
     * Replaces the stored mobile and OTP values in a single synchronous commit.
     */
    public void updateOtpSession(String mobile,String keymatch, String otp_start){

        // Storing Mobile value
        editor.putString(KEY_MOBILE, mobile);

        // Storing Keymatch value
        editor.putString("keymatch", keymatch);

        // Storing OTP Start value
        editor.putString("otp_start", otp_start);

        // commit changes
        editor.commit();
    }

    /**
     * Keeps the stored mobile and only refreshes the OTP values.
     */
    public void updateOtpRetrySession(String keymatch, String otp_start){

        // Storing Keymatch value
        editor.putString("keymatch", keymatch);

        // Storing OTP Start value
        editor.putString("otp_start", otp_start);

        // commit changes
        editor.commit();
    }


    /**
     * Returns the stored login status
     * */
    public boolean isLoggedIn(){
        // Defaults to false when nothing has been stored or after a clear.
        return preferences.getBoolean(IS_LOGIN, false);
    }

    public void checkLogin(){
        // Check login status
        if(this.isLoggedIn()){

            // user is already logged in, redirect him to the pager
            Intent i = new Intent(activity, ActivityPager.class);

            // setFlags below overwrites this, so CLEAR_TOP does not take effect.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Start in a new task; this replaces the flags added above
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting pager Activity
            activity.startActivity(i);
            // Finishing the current activity removes it from the back stack.
            activity.finish();
        }else {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(activity, GridLogin.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Start in a new task; this replaces the flags added above
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting Login Activity
            activity.startActivity(i);
            activity.finish();
        }
    }

    /**
     * Get stored user data
     * */
    public HashMap<String, String> getUserDetails(){

        HashMap<String, String> user = new HashMap<>();

        // Missing keys map to null; country is not returned even though it is stored.
        user.put(KEY_UID, preferences.getString(KEY_UID, null));
        user.put(KEY_USERNAME, preferences.getString(KEY_USERNAME, null));
        user.put(KEY_MOBILE, preferences.getString(KEY_MOBILE, null));
        user.put(KEY_FULL_NAME, preferences.getString(KEY_FULL_NAME, null));
        user.put(KEY_EMAIL, preferences.getString(KEY_EMAIL, null));

        return user;
    }

    /**
     * Get OTP user data
     * */
    public HashMap<String, String> getOtpCredentials(){

        HashMap<String, String> credentials = new HashMap<>();

        // Returns null values for anything that was never saved.
        credentials.put(KEY_MOBILE, preferences.getString(KEY_MOBILE, null));
        credentials.put("keymatch", preferences.getString("keymatch", null));
        credentials.put("otp_start", preferences.getString("otp_start", null));

        return credentials;
    }

    /**
     * Clear session details
     * Start Login Activity
     * */
    public void logoutUser(){

        // Clearing all data from Shared Preferences
        editor.clear();
        // commit() writes synchronously, so the cleared state is saved before the login screen
        // starts.
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(activity, GridLogin.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Start in a new task; this replaces the flags added above
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting Login Activity
        activity.startActivity(i);
        activity.finish();
    }

    public void sessionTimeout(){

        // Clearing all data from Shared Preferences
        editor.clear();
        // Clears everything, including OTP values, before returning to GridLogin.
        editor.commit();

        // After timeout redirect user to Login Activity
        Intent i = new Intent(activity, GridLogin.class);

        // GridLogin receives expired=true to tell a timeout apart from a normal entry.
        i.putExtra("expired", true);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Start in a new task; this replaces the flags added above
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting Login Activity
        activity.startActivity(i);
        activity.finish();
    }
}
