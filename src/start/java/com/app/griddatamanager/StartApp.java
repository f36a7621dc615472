/*
 * Boots the app's launcher activity under Robolectric against a local GridServer and prints the
 * visible text of its screen. The server is created first, and its URL goes into the grid.server
 * system property before the activity is built, so the app's requests reach it. The launcher class
 * is not named here: it is looked up from the package manager's launch intent, loaded by name and
 * set up with that intent. print then walks the window's view tree depth first.
 */
package com.app.griddatamanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.griddatamanager.stubs.GridServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: the stand-in server runs, grid.server points at
 * it, the launcher activity opens and what its screen shows is printed.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The served operators file can be changed with -Doperators=path; without it,
        // stubs/operators.json is used.
        GridServer server = new GridServer(0, new File(System.getProperty("operators", "stubs/operators.json")));
        System.setProperty("grid.server", server.getUrl());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with its whole subtree, so only what a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in brackets, so a field with neither prints as
            // [null].
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
