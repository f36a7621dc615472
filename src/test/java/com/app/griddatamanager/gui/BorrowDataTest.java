/*
 * Exercises the Borrow Data tab of ActivityPager and its menus against the GridServer. It covers
 * loading, caching and refreshing the operators grid, the no-network, rejected-token and
 * server-error paths, sending comments, the first-use dialog and the auto-start setting on boot.
 * Each test starts from a fresh sign-in, with first use and the user guide already marked done so
 * that no dialog covers the screen.
 */
package com.app.griddatamanager.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.app.griddatamanager.GridApplication;
import com.app.griddatamanager.GridTestBase;
import com.app.griddatamanager.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BorrowDataTest extends GridTestBase {

    /**
     * user[0] is the jwt and user[1] the user id, as signIn returns them.
     */
    private String[] user;

    @Before
    public void signedIn() throws Exception {
        // The firstUse tests undo these flags so that their dialog comes back.
        prefs().edit().putBoolean("initialized", true).putBoolean("userguide", true).commit();
        user = signIn("+15550100");
    }

    private static ActivityPager pager() {
        return Robolectric.buildActivity(ActivityPager.class).setup().get();
    }

    /** Opens the Borrow Data tab and returns its grid of operators. */
    private static GridView borrowData(ActivityPager pager) {
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
        // Idling lets the page switch and the fragment's creation run before the grid is looked
        // up. Callers that need the server's answer still have to wait for the adapter to fill.
        shadowOf(Looper.getMainLooper()).idle();
        return pager.findViewById(R.id.gvOperators);
    }

    private static AlertDialog commentDialog(GridView grid, String comment) {
        // Clicks the first operator to open its comment dialog, fills in the text and presses the
        // positive button.
        shadowOf(grid).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etComment)).setText(comment);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    /**
     * ShadowDialog hands back the platform Dialog type, so it is cast before the button is found.
     * The idle then runs the click's handlers.
     */
    private static void press(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheOperatorsAndKeepsThem() throws Exception {
        GridView grid = borrowData(pager());
        // The test expects the server's list to hold three operators.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // The first cell is built outside the grid's layout and given an exact 96 by 96 size, so a
        // measured view exists. The wait then holds until a bitmap has been set on it.
        View item = grid.getAdapter().getView(0, null, grid);
        item.measure(View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        item.layout(0, 0, 96, 96);
        waitFor(() -> ((ImageView) item).getDrawable() instanceof BitmapDrawable);

        // On returning the cached answer shows at once.
        ActivityPager again = pager();
        // There is no wait here: the count is read right after the tab opens, so it has to come
        // from the answer the first screen cached.
        assertEquals(3, borrowData(again).getAdapter().getCount());

        // Refresh asks the server again, and the spinner stops with its answer.
        SwipeRefreshLayout swipe = again.findViewById(R.id.srOperator);
        // The spinner is switched on by hand before the refresh click, so the later wait shows
        // that the answer switches it off.
        swipe.setRefreshing(true);
        shadowOf(again).clickMenuItem(R.id.menu_refresh);
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(3, borrowData(again).getAdapter().getCount());
    }

    @Test
    public void withoutNetworkItSaysSo() {
        // Expected at once: an empty grid and the toast.
        setNetwork(-1);
        assertEquals(0, borrowData(pager()).getAdapter().getCount());
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedTokenEndsTheSession() throws Exception {
        // With a jwt the server rejects, the screen must finish, start an activity with expired
        // set to true, and clear uid from the session.
        session().edit().putString("jwt", "stale").commit();
        ActivityPager pager = pager();
        borrowData(pager);
        waitFor(pager::isFinishing);
        assertTrue(nextStarted().getBooleanExtra("expired", false));
        assertNull(session().getString("uid", null));
    }

    @Test
    public void serverErrorKeepsTheSession() throws Exception {
        // Points the app at a path that does not exist so its operators request fails. The
        // property is restored in finally, right after the tab opens, so later tests reach the
        // server again.
        System.setProperty("grid.server", server.getUrl() + "/missing");
        try {
            borrowData(pager());
        } finally {
            System.setProperty("grid.server", server.getUrl());
        }
        waitFor(() -> "Failed to refresh network operators.".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike a rejected token, this failure must leave the uid in place and start no service.
        assertEquals(user[1], session().getString("uid", null));
        assertNull(nextService());
    }

    @Test
    public void cachedAnswerWithoutOperatorsShowsNone() {
        // Seeds Volley's cache, under the operators URL, with an answer that has error false but
        // no operator list. The tab must then show an empty grid.
        Cache.Entry entry = new Cache.Entry();
        entry.data = "{\"error\":\"false\"}".getBytes(StandardCharsets.UTF_8);
        GridApplication.getInstance().getRequestQueue().getCache()
                .put("https://api.borrowhub.example/api/v1/operators", entry);
        assertEquals(0, borrowData(pager()).getAdapter().getCount());
    }

    @Test
    public void commentIsSentWithTheUser() throws Exception {
        GridView grid = borrowData(pager());
        waitFor(() -> grid.getAdapter().getCount() == 3);
        commentDialog(grid, "More data on weekends, please");
        waitFor(() -> "Thank you, your comment was sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The comment the server recorded last is the one just sent, and it must carry the
        // signed-in user's id and mobile.
        JSONObject comment = server.comments.get(server.comments.size() - 1);
        assertEquals(user[1], comment.getString("user_id"));
        assertEquals("+15550100", comment.getString("mobile"));
    }

    @Test
    public void emptyCommentsAreRefused() throws Exception {
        GridView grid = borrowData(pager());
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // An empty text is refused at once. A text of only spaces is refused later, so the test
        // waits for that message.
        commentDialog(grid, "");
        assertEquals("You haven't written your comment yet.", ShadowToast.getTextOfLatestToast());
        commentDialog(grid, "   ");
        waitFor(() -> "The comment is empty.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstUseAcceptedTurnsAutoStartOnAndOpensTheGuide() {
        // Clears both flags so the first-use dialog shows when the pager opens.
        prefs().edit().putBoolean("initialized", false).putBoolean("userguide", false).commit();
        pager();
        // Accepting must mark the app initialized, turn auto_start on and start UserGuide.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("initialized", false));
        assertTrue(prefs().getBoolean("auto_start", false));
        Intent guide = nextStarted();
        assertEquals(UserGuide.class.getName(), guide.getComponent().getClassName());

        // Pausing the guide is expected to record userguide as seen.
        Robolectric.buildActivity(UserGuide.class, guide).setup().pause();
        assertTrue(prefs().getBoolean("userguide", false));
    }

    @Test
    public void firstUseDeclinedClosesTheApp() {
        prefs().edit().putBoolean("initialized", false).commit();
        ActivityPager pager = pager();
        // Declining must finish the pager and leave initialized false, so the dialog returns on
        // the next launch.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pager.isFinishing());
        assertFalse(prefs().getBoolean("initialized", false));
    }

    @Test
    public void menusOpenTheirScreensInBothTabs() {
        ActivityPager pager = pager();
        shadowOf(pager).clickMenuItem(R.id.menu_user_guide);
        assertEquals(UserGuide.class.getName(), nextStarted().getComponent().getClassName());
        // Tabs 0 and 2 each get the same menu checks.
        for (int tab : new int[]{0, 2}) {
            ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(tab);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(pager).clickMenuItem(R.id.menu_settings);
            assertEquals(ActivitySettings.class.getName(), nextStarted().getComponent().getClassName());
            shadowOf(pager).clickMenuItem(R.id.menu_contact_us);
            assertEquals(ContactUs.class.getName(), nextStarted().getComponent().getClassName());
            shadowOf(pager).clickMenuItem(R.id.menu_share_app);
            // The share item starts a chooser, so the share intent itself is read from its
            // EXTRA_INTENT extra.
            Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app().getPackageName()));
            shadowOf(pager).clickMenuItem(R.id.menu_about);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Dismissed so that the next pass checks its own About dialog as the latest.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void autoStartSettingDecidesWhatBootDoes() {
        prefs().edit().putBoolean("auto_start", true).commit();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        SwitchCompat autoStart = settings.findViewById(R.id.swAutoStart);
        assertTrue(autoStart.isChecked());
        // Turning the switch off must save auto_start as false, so the boot broadcast then starts
        // no activity.
        autoStart.setChecked(false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }
}
