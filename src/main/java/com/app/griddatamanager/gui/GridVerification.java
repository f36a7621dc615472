/*
 * Runs a missed-call verification screen. The code arrives either by a phone state listener that
 * copies in an incoming number starting with otp_start, or by the user typing it. Verify posts the
 * session's keymatch and the entered code to VERIFY_URL. On success it stores the returned JWT and
 * user, opens AccountSetup and finishes. Retry Call posts the session's mobile to LOGIN_URL; when
 * acct_status is 0 it saves the new keymatch and otp_start and restarts the shared one-minute
 * countdown that gates the retry button. Each request is queued with its URL as tag, so its error
 * handler can cancel it by tag.
 */
package com.app.griddatamanager.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.griddatamanager.GridApplication;
import com.app.griddatamanager.R;
import com.app.griddatamanager.model.User;
import com.app.griddatamanager.util.NetworkManager;
import com.app.griddatamanager.util.SessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GridVerification extends AppCompatActivity{

    /**
     * Tag shared by the Log.i and VolleyLog.d calls in this activity.
     */
    private static final String TAG = "Grid.GridVerification";
    /**
     * Also serves as the queue tag for retry requests, so cancelTask(LOGIN_URL) reaches only
     * those.
     */
    public static final String LOGIN_URL = "https://api.otpservice.example/login";
    /**
     * Also serves as the queue tag for verify requests.
     */
    public static final String VERIFY_URL = "https://api.otpservice.example/verify";

    private EditText etCode;
    private Button btnVerify, btnRetryCall;
    /**
     * Prefix an incoming number must start with to be taken as the code. It is read from the
     * session in onCreate, may be replaced by a successful retry, and is shown in the retry
     * dialog.
     */
    private String otp_start;
    /**
     * One builder is reused for every dialog; launchDialog overwrites its message and button
     * before creating each new AlertDialog.
     */
    private AlertDialog.Builder builder;

    private SessionManager sessionManager;

    private TelephonyManager manager;
    /**
     * Holds the request built most recently, whether verify or retry; each new call replaces it.
     */
    private JsonObjectRequest jsonObjReq = null;
    private TextView tvInstruction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session must already hold otp_start and mobile, since the instruction text, the call
        // listener and the retry dialog read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_verification);

        builder = new AlertDialog.Builder(this);
        sessionManager = new SessionManager(this);

        HashMap<String, String> credentials = sessionManager.getOtpCredentials();
        // Kept in a field because the phone listener and the countdown's dialog read it, and
        // retryCall can replace it.
        otp_start = credentials.get("otp_start");

        String message = "Waiting to automatically detect the missed call number " +
                " made to "+ credentials.get("mobile")+" or manually input the number";
        tvInstruction = findViewById(R.id.tv_instruction);
        etCode = findViewById(R.id.etCode);
        btnVerify = findViewById(R.id.btnVerify);
        btnRetryCall = findViewById(R.id.btnRetryCall);

        tvInstruction.setText(message);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verify();
            }
        });

        btnRetryCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryCall();
            }
        });

        // The listener is registered here and again in onResume. It is removed in onPause and
        // onDestroy by listening for no events.
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The timer waits one minute for the missed call. If none is detected by then, onFinish
        // shows the retry dialog and enables Retry Call.
        countDownTimer.start();
    }

    /**
     * Validates the field, disables Verify, shows a progress dialog and checks connectivity before
     * posting. Failure paths that reach serverResponse or cancelTask re-enable Verify; on success
     * the activity finishes instead.
     */
    private void verify(){
        Log.i(TAG, "Initiate verification");

        if (!validate()) {
            return;
        }

        // Disabled before sending so further taps do nothing while this request is pending.
        btnVerify.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(GridVerification.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Verifying...");
        progressDialog.show();

        Boolean netCheck ;

        try {
            // Runs the NetworkManager task and blocks on get() for its Boolean, so the branch
            // below runs only once connectivity is known.
            netCheck = new NetworkManager(getApplicationContext()).execute().get();

            if (netCheck){
                if (jsonObjReq != null) {
                    jsonObjReq = null;
                }

                HashMap<String, String> credentials = sessionManager.getOtpCredentials();

                JSONObject jsonObject = new JSONObject();
                // keymatch is read from the session, where updateOtpRetrySession replaces it after
                // a successful retry, so the code is sent with the latest stored keymatch.
                jsonObject.put("keymatch", credentials.get("keymatch"));
                jsonObject.put("code", etCode.getText().toString());

                // Built anew on each call with the field's current text.
                jsonObjReq = new JsonObjectRequest(Request.Method.POST, VERIFY_URL, jsonObject,

                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject json) {

                                try{
                                    // Success needs both the string error "false" and code 200;
                                    // any other combination goes to the else branch.
                                    String result = json.getString("error");
                                    int status = json.getInt("code");

                                    if (result.equals("false") && (status == 200)){
                                        // The JWT is kept on the application singleton.
                                        GridApplication.getInstance().setJwt(json.getString("jwt"));

                                        // Stores the user id and mobile so later requests (such as
                                        // comments) can send them.
                                        User user = new User();
                                        user.setUid(json.getString("user_id"));
                                        user.setMobile(sessionManager.getOtpCredentials().get("mobile"));
                                        // Saved as a one-element list, the form CreateLoginSession
                                        // takes here.
                                        sessionManager.CreateLoginSession(Collections.singletonList(user));

                                        Intent verifyIntent = new Intent(
                                                GridVerification.this, AccountSetup.class);
                                        // The user id is also handed to AccountSetup as an extra.
                                        verifyIntent.putExtra("user_id", json.getString("user_id"));
                                        verifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                        startActivity(verifyIntent);
                                        progressDialog.dismiss();
                                        // finish() removes this screen, so Back from AccountSetup
                                        // does not return to verification.
                                        finish();
                                    }
                                    else {
                                        // A response with error "true" closes the dialog and shows
                                        // the server's message through serverResponse, which
                                        // re-enables Verify.
                                        if (result.equals("true")){
                                            progressDialog.dismiss();
                                            serverResponse(json.getString("message"));
                                        }
                                    }
                                }
                                catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
                        // Cancels the verify requests only, so a pending retry request goes on,
                        // and enables Verify again.
                        cancelTask(VERIFY_URL);
                        progressDialog.dismiss();

                        // Compares the exact class, so only TimeoutError itself gets the timeout
                        // message and every other error gets the generic one.
                        if (volleyError.getClass().equals(TimeoutError.class)) {
                            serverResponse("Request timeout.");
                        }
                        else {
                            serverResponse("Grid server is not responding");
                        }
                    }
                })
                        // To set headers
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };

                // The VERIFY_URL tag lets cancelTask find this request through cancelAll.
                GridApplication.getInstance().addToRequestQueue(jsonObjReq, VERIFY_URL, true);
            }
            else {
                // With no network nothing is queued; the dialog closes and serverResponse
                // re-enables Verify.
                progressDialog.dismiss();
                serverResponse("Not connected to mobile or wifi network.");
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (ExecutionException ee) {
            ee.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Cancels every queued or running request carrying the tag, then re-enables Verify whatever
     * the tag is, including LOGIN_URL.
     */
    private void cancelTask(String tag) {
        GridApplication.getInstance().getRequestQueue().cancelAll(tag);
        btnVerify.setEnabled(true);
    }

    /**
     * Shows a long toast and re-enables Verify, so each path that calls it lets the user try
     * again.
     */
    private void serverResponse(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        btnVerify.setEnabled(true);
    }

    /**
     * Only emptiness is checked: "" sets an error and returns false, while any non-empty text,
     * such as "0123", clears an earlier error and returns true.
     */
    private boolean validate() {
        boolean valid = true;

        String code = etCode.getText().toString();

        if (code.isEmpty()) {
            etCode.setError("Enter the missed call number.");
            valid = false;
        } else {
            etCode.setError(null);
        }

        return valid;
    }

    /**
     * Asks the server to place a new missed call for the session's mobile. Unlike verify, it runs
     * no field check and leaves Verify's enabled state as it is before sending.
     */
    private void retryCall(){
        Log.i(TAG, "Initiate call retry");

        final ProgressDialog progressDialog = new ProgressDialog(GridVerification.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Retrying Call...");
        progressDialog.show();

        Boolean netCheck ;

        try {
            // Same blocking connectivity check as verify.
            netCheck = new NetworkManager(getApplication()).execute().get();

            if (netCheck) {
                if (jsonObjReq != null) {
                    jsonObjReq = null;
                }

                HashMap<String, String> credentials = sessionManager.getOtpCredentials();
                JSONObject jsonObject = new JSONObject();
                // Only the mobile number is sent; a successful response carries the new keymatch
                // and otp_start.
                jsonObject.put("mobile", credentials.get("mobile"));

                jsonObjReq = new JsonObjectRequest(Request.Method.POST, LOGIN_URL, jsonObject,

                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject json) {

                                try{
                                    String result = json.getString("error");
                                    int status = json.getInt("code");

                                    if (result.equals("false") && (status == 200)){
                                        int acct_status = json.getInt("acct_status");

                                        // Only acct_status 0 restarts the flow. Any other value
                                        // only closes the progress dialog.
                                        if (acct_status == 0){
                                            // Replaces the prefix that the listener and the retry
                                            // dialog compare against.
                                            otp_start = json.getString("otp_start");

                                            // Stores the new keymatch with the prefix so the next
                                            // verify sends the new keymatch.
                                            sessionManager.updateOtpRetrySession(
                                                    json.getString("keymatch"), otp_start);

                                            // Dimmed and disabled until the restarted countdown's
                                            // onFinish restores full alpha and enables it.
                                            btnRetryCall.setAlpha(.5f);
                                            btnRetryCall.setEnabled(false);
                                            // Restarts the one-minute timer, so Retry Call
                                            // counts down again before it is enabled.
                                            countDownTimer.start();
                                        }
                                        progressDialog.dismiss();
                                    }
                                    else {
                                        // Shows the server's message in a toast directly, without
                                        // touching Verify's state.
                                        if (result.equals("true")){
                                            progressDialog.dismiss();
                                            Toast.makeText(GridVerification.this,
                                                    json.getString("message"),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
                        // Cancels requests tagged LOGIN_URL; cancelTask also re-enables Verify.
                        cancelTask(LOGIN_URL);
                        progressDialog.dismiss();

                        if (volleyError.getClass().equals(TimeoutError.class)){
                            serverResponse("Request timeout.");
                        }
                        else {
                            serverResponse("Grid server is not responding");
                        }
                    }
                })
                        // To set headers
                {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };

                GridApplication.getInstance().addToRequestQueue(jsonObjReq, LOGIN_URL, true);

            }
            else {
                progressDialog.dismiss();
                Toast.makeText(this, "Not connected to mobile or wifi network.",
                        Toast.LENGTH_LONG).show();
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (ExecutionException ee) {
            ee.printStackTrace();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    //count down timer to retry call
    CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long elapse) {
            // Splits the remaining milliseconds into whole minutes and leftover seconds: 59000 ms
            // gives 0 minutes and 59 - 0 = 59 seconds, "00:59"; 60000 ms gives 1 minute and 60 -
            // 60 = 0, "01:00".
            String ms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(elapse),
                    TimeUnit.MILLISECONDS.toSeconds(elapse) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapse)));
            String message = "Retry Call in " + ms;
            btnRetryCall.setText(message);
        }

        @Override
        public void onFinish() {
            // Uses the current otp_start, which a retry may have changed since onCreate.
            launchDialog("If you didn't received a missed call from any number starting with " +
                    otp_start + ", Click Retry Call Now for Grid to attempt call again.");
            btnRetryCall.setText("Retry Call Now");
            btnRetryCall.setAlpha(1);
            btnRetryCall.setEnabled(true);

            countDownTimer.cancel();
        }
    };
    /**
     * Only the ringing state does anything: an incoming number starting with otp_start fills the
     * code field, stops the countdown and tells the user to press Verify. Verify is not triggered
     * by this. Idle and off-hook states are ignored.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Prefix match: with otp_start "0123", a call from "01234567" is accepted and
                    // a call from "0999" is ignored.
                    if (incomingNumber.startsWith(otp_start)){
                        etCode.setText(incomingNumber);
                        countDownTimer.cancel();
                        launchDialog("Grid successfully detected the missed call number: " +
                                incomingNumber + ". Click Verify >> button to proceed.");
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
            }
        }
    };

    /**
     * Each call creates and shows a new dialog that Back cannot dismiss; only OK closes it.
     */
    private void launchDialog (String message){

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onResume(){
        // Needed after every onPause, which stops the listener's callbacks.
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Passing LISTEN_NONE as the events mask stops all callbacks to this listener.
        if (manager != null)
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (manager != null)
            manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }
}
