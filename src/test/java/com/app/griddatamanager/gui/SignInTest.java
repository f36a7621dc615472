/*
 * Robolectric tests of the sign-in path: GridLogin sends the mobile number, GridVerification
 * checks the missed-call number, and AccountSetup saves an email and a country picked in
 * CountryActivity before ActivityPager opens. Each screen hands over by starting the next activity
 * and finishing, so the tests click through a screen and then read the next started intent and the
 * session preferences. The helpers build the screens in order: verification() relies on login()
 * having stored otp_start and keymatch in the session. The last test covers the way back to the
 * login screen when the server rejects the stored token.
 */
package com.app.griddatamanager.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.griddatamanager.GridTestBase;
import com.app.griddatamanager.R;
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.util.MyFirebaseInstanceIDService;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends GridTestBase {

    /**
     * Returns as soon as the click is made and does not wait for an answer, so callers that need
     * the result wait on isFinishing themselves.
     */
    private static GridLogin login(String mobile) {
        GridLogin login = Robolectric.buildActivity(GridLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etMobile)).setText(mobile);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Signs in with the mobile number and opens the verification screen that follows. */
    private static GridVerification verification(String mobile) throws Exception {
        GridLogin login = login(mobile);
        waitFor(login::isFinishing);
        // Builds the verification screen from the intent that GridLogin started, so any extras it
        // passed arrive as they would on a device.
        return Robolectric.buildActivity(GridVerification.class, nextStarted()).setup().get();
    }

    /** Whether the dialog shown last asks the user to retry the call. */
    private static boolean retryPromptShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns false both when no dialog has been shown and when the latest dialog has no
        // message view, so the check never throws.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // The prefix is matched exactly as the app spells it, so changing that wording in the app
        // breaks this check.
        return message != null && message.getText().toString().startsWith("If you didn't received");
    }

    private static void verify(GridVerification verification, String code) {
        ((EditText) verification.findViewById(R.id.etCode)).setText(code);
        verification.findViewById(R.id.btnVerify).performClick();
    }

    @Test
    public void loginAsksForTheMissedCall() throws Exception {
        GridLogin login = login("+15550001");
        waitFor(login::isFinishing);
        assertEquals(GridVerification.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("+15550001", session().getString("mobile", null));
        // GridServer hands out prefixes built as "+1555" plus a number from 100 to 999, so only
        // the fixed part can be asserted.
        assertTrue(session().getString("otp_start", "").startsWith("+1555"));
    }

    @Test
    public void loggedInUserGoesToThePager() {
        // commit() writes synchronously, so the flag is stored before the activity created on the
        // next line reads it.
        session().edit().putBoolean("IsLoggedIn", true).commit();
        GridLogin login = Robolectric.buildActivity(GridLogin.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(ActivityPager.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loginRefusesAnEmptyNumberAndNoNetwork() {
        GridLogin login = login("");
        assertNotNull(((EditText) login.findViewById(R.id.etMobile)).getError());
        // No keymatch in the session shows that the empty number was refused before any sign-in
        // answer was stored.
        assertNull(session().getString("keymatch", null));

        setNetwork(-1);
        login = login("+15550001");
        assertEquals("Not connected to mobile or wifi network.", ShadowToast.getTextOfLatestToast());
        // The button stays enabled after the network failure so that the user can try again.
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void missedCallVerifiesAndKeepsTheUser() throws Exception {
        GridVerification verification = verification("+15550002");
        // GridServer accepts a code that starts with the issued prefix and is longer than it, so
        // the prefix plus "1234" counts as a matching call.
        String number = session().getString("otp_start", null) + "1234";
        TelephonyManager telephony = (TelephonyManager) verification.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // The ringing call's number is written into the code field, so the user does not type it.
        assertEquals(number, ((EditText) verification.findViewById(R.id.etCode)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // After a call has arrived, a minute of idle time does not bring up the retry prompt.
        assertFalse(retryPromptShown());

        verification.findViewById(R.id.btnVerify).performClick();
        waitFor(verification::isFinishing);
        Intent setup = nextStarted();
        assertEquals(AccountSetup.class.getName(), setup.getComponent().getClassName());
        // The user id sent to AccountSetup must be the same one that was stored as uid in the
        // session.
        assertEquals(setup.getStringExtra("user_id"), session().getString("uid", null));
        assertEquals("+15550002", session().getString("mobile", null));
        assertNotNull(session().getString("jwt", null));
    }

    @Test
    public void retryCallSendsTheNewKey() throws Exception {
        GridVerification verification = verification("+15550003");
        // Kept so the wait below can tell when the retry has stored a new keymatch; each /login
        // answer from GridServer carries a new random one.
        String keymatch = session().getString("keymatch", null);
        Button retry = verification.findViewById(R.id.btnRetryCall);
        assertFalse(retryPromptShown());
        assertTrue(retry.getText().toString().startsWith("Retry Call in"));
        assertFalse(retry.isEnabled());
        // Idling the main looper for a minute runs the countdown to its end without a call
        // arriving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(retry.isEnabled());
        assertTrue(retryPromptShown());
        retry.performClick();
        waitFor(() -> !keymatch.equals(session().getString("keymatch", null)));
        assertFalse(retry.isEnabled());
        // Together with the next step this shows the countdown lasts exactly 60 seconds: still
        // disabled at 59, enabled at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(retry.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(retry.isEnabled());
        assertTrue(retryPromptShown());

        // otp_start is read again here because the retry stored a new prefix, and a code built on
        // the old one would not match.
        verify(verification, session().getString("otp_start", null) + "77");
        waitFor(verification::isFinishing);
    }

    @Test
    public void verifyRefusesAnEmptyOrWrongCodeAndNoNetwork() throws Exception {
        GridVerification verification = verification("+15550004");
        // An empty code is caught on the field itself, before any request.
        verify(verification, "");
        assertNotNull(((EditText) verification.findViewById(R.id.etCode)).getError());

        verify(verification, "+0000");
        // "+0000" does not start with the prefix, so the server refuses it and its message comes
        // back as a toast; waitFor is needed because the answer is not there at once.
        waitFor(() -> "The number does not match the missed call.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(verification.findViewById(R.id.btnVerify).isEnabled());

        setNetwork(-1);
        // A code that would match still fails when there is no network, and the screen stays open.
        verify(verification, session().getString("otp_start", null) + "1");
        assertEquals("Not connected to mobile or wifi network.", ShadowToast.getTextOfLatestToast());
        assertFalse(verification.isFinishing());
    }

    @Test
    public void refreshedPushTokenIsKept() {
        // Starting the service runs onTokenRefresh(). The stub gives one token per process, so
        // comparing it with the stored value is stable.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // The token is kept in prefs() and not in the session preferences.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString("fcm_token", null));
    }

    @Test
    public void accountSetupSavesAndReloadsTheDetails() throws Exception {
        // Only the second element, the user id, is needed here.
        String userId = signIn("+15550005")[1];
        Intent intent = new Intent(app(), AccountSetup.class).putExtra("user_id", userId);
        AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, intent).setup().get();
        ((EditText) setup.findViewById(R.id.etEmail)).setText("ada@mail.example");
        setup.findViewById(R.id.spCountry).performClick();
        Intent countries = nextStarted();
        assertEquals(CountryActivity.class.getName(), countries.getComponent().getClassName());
        // The result code 200 and the "country" extra match what CountryActivity returns in
        // countryListFiltersAndReturnsTheTappedCountry.
        shadowOf(setup).receiveResult(countries, 200, new Intent().putExtra("country", "Kenya"));

        setup.findViewById(R.id.btSave).performClick();
        waitFor(setup::isFinishing);
        assertEquals(ActivityPager.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(session().getBoolean("IsLoggedIn", false));

        // A second screen built with the same intent has to load the saved details back from the
        // server. The country text is waited for because it arrives later, and the email is
        // checked only after that.
        AccountSetup again = Robolectric.buildActivity(AccountSetup.class, intent).setup().get();
        Button country = again.findViewById(R.id.spCountry);
        waitFor(() -> "Kenya".equals(country.getText().toString()));
        assertEquals("ada@mail.example", ((EditText) again.findViewById(R.id.etEmail)).getText().toString());
    }

    @Test
    public void accountSetupRefusesAnEmptyEmailAndNoCountry() throws Exception {
        Intent intent = new Intent(app(), AccountSetup.class).putExtra("user_id", signIn("+15550006")[1]);
        AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, intent).setup().get();
        // Save is clicked only once the latest dialog has closed, so the click reaches a screen
        // that has finished loading.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        setup.findViewById(R.id.btSave).performClick();
        assertNotNull(((EditText) setup.findViewById(R.id.etEmail)).getError());
        // Both checks fail in one click: the email error and the country toast appear together.
        assertEquals("Select your country", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void countryListFiltersAndReturnsTheTappedCountry() {
        CountryActivity countries = Robolectric.buildActivity(CountryActivity.class).setup().get();
        ((EditText) countries.findViewById(R.id.etSearch)).setText("keny");
        ListView list = countries.findViewById(R.id.lvCountries);
        // Typing "keny" leaves exactly one row, so position 0 is Kenya.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals(200, shadowOf(countries).getResultCode());
        assertEquals("Kenya", shadowOf(countries).getResultIntent().getStringExtra("country"));
        assertTrue(countries.isFinishing());
    }

    @Test
    public void rejectedTokenEndsTheSession() throws Exception {
        // The token "stale" was never issued by GridServer, so any authorized request answers 401
        // whatever user id is sent.
        session().edit().putString("jwt", "stale").putBoolean("IsLoggedIn", true).commit();
        Intent intent = new Intent(app(), AccountSetup.class).putExtra("user_id", "1");
        AccountSetup setup = Robolectric.buildActivity(AccountSetup.class, intent).setup().get();
        waitFor(setup::isFinishing);
        // The rejected token first starts SinkholeService, then the login screen with the
        // "expired" extra, and clears IsLoggedIn.
        assertEquals(SinkholeService.class.getName(), nextService().getComponent().getClassName());
        Intent login = nextStarted();
        assertTrue(login.getBooleanExtra("expired", false));
        assertFalse(session().getBoolean("IsLoggedIn", false));

        GridLogin screen = Robolectric.buildActivity(GridLogin.class, login).setup().get();
        // Because IsLoggedIn was cleared, the login screen opened with the expired intent stays
        // open and explains why with a toast instead of forwarding to the pager.
        assertFalse(screen.isFinishing());
        assertEquals("Your session has expired, please sign in again.", ShadowToast.getTextOfLatestToast());
    }
}
