/*
 * Base class for the app's Robolectric tests. One GridServer per test class is started before its
 * first test and stopped after its last, with grid.server set to its URL. Helpers reach the
 * application, its default preferences and the GridPref session store, pump the main looper until
 * an asynchronous answer arrives, set the active network, read the activities and services the app
 * started, and sign in over HTTP.
 */
package com.app.griddatamanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.griddatamanager.stubs.GridServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs each test against the stand-in server, which grid.server points the app at. */
@RunWith(RobolectricTestRunner.class)
public abstract class GridTestBase {

    protected static GridServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new GridServer(0, new File("stubs/operators.json"));
        System.setProperty("grid.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    protected static SharedPreferences session() {
        // GridPref is where signIn writes the session keys jwt, uid, mobile and IsLoggedIn.
        return app().getSharedPreferences("GridPref", Context.MODE_PRIVATE);
    }

    /** Lets the main looper run, and its clock go on, until the condition holds: Volley answers on it. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 400 times, about four seconds. The sleep lets other threads progress, and
        // the idle runs callbacks posted to the main thread.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Checked again after the loop, so a condition that never held fails the test.
        assertTrue(condition.getAsBoolean());
    }

    /** A network type of ConnectivityManager, or -1 for none. */
    protected static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, so the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static Intent nextStarted() {
        // Each call removes the next started activity from the queue, so repeated calls walk them
        // in order, and null means none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Signs in with the server as the login screens do and keeps the session: {jwt, user id}. */
    protected static String[] signIn(String mobile) throws Exception {
        JSONObject login = post("/login", new JSONObject().put("mobile", mobile));
        // The keymatch from login links the two requests, and the code is the returned otp_start
        // followed by 42.
        JSONObject verify = post("/verify", new JSONObject().put("keymatch", login.getString("keymatch"))
                .put("code", login.getString("otp_start") + "42"));
        // commit writes synchronously, so the session is in place before any screen reads it.
        session().edit().putString("jwt", verify.getString("jwt")).putString("uid", verify.getString("user_id"))
                .putString("mobile", mobile).putBoolean("IsLoggedIn", true).commit();
        return new String[]{verify.getString("jwt"), verify.getString("user_id")};
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        // setDoOutput turns the request into a POST. On an error status, getInputStream throws
        // instead of returning a body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
