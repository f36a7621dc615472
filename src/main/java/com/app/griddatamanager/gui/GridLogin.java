/*
 * Signs a user in by mobile number. If a session already exists, onCreate hands over to
 * SessionManager.checkLogin and shows no form; otherwise it shows the form, plus a notice when the
 * intent carries "expired". login checks the input, shows a progress dialog and waits on
 * NetworkManager's result through get(). It then posts {"mobile": number} to
 * GridVerification.LOGIN_URL on the shared Volley queue under this screen's tag. On success it
 * stores the OTP session fields and opens GridVerification; server and network errors end in
 * serverResponse, which shows a toast and enables the button again.
 */
package com.app.griddatamanager.gui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.app.griddatamanager.util.NetworkManager;
import com.app.griddatamanager.util.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A logged-in user goes on to the pager; anyone else signs in with a mobile number,
 * which asks LOGIN_URL for a missed call and opens GridVerification.
 */
public class GridLogin extends AppCompatActivity {

    private static final String TAG = "Grid.GridLogin";

    private EditText etMobile;
    private Button btnLogin;

    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);

        // Returning before setContentView skips the form, so etMobile and btnLogin stay null in
        // this instance.
        if (sessionManager.isLoggedIn()) {
            sessionManager.checkLogin();
            return;
        }

        setContentView(R.layout.activity_grid_login);
        etMobile = findViewById(R.id.etMobile);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // The "expired" extra is read only on the form path, so a user who is still logged in sees
        // no notice.
        if (getIntent().getBooleanExtra("expired", false)) {
            Toast.makeText(this, "Your session has expired, please sign in again.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void login() {
        Log.i(TAG, "Initiate login");

        final String mobile = etMobile.getText().toString();
        // Only emptiness is checked; the number is sent exactly as typed, spaces included.
        if (mobile.isEmpty()) {
            etMobile.setError("Enter your mobile number.");
            return;
        }
        etMobile.setError(null);
        // The disabled button blocks a second tap from queueing a duplicate request;
        // serverResponse enables it again.
        btnLogin.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(GridLogin.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Logging in...");
        progressDialog.show();

        try {
            // get() waits on the UI thread until the check finishes; an InterruptedException or
            // ExecutionException is only printed, and the dialog stays up with the button
            // disabled.
            Boolean netCheck = new NetworkManager(getApplicationContext()).execute().get();

            if (netCheck) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mobile", mobile);

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                        GridVerification.LOGIN_URL, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                try {
                                    // "error" is compared as the text "false" or "true"; Android's
                                    // getString turns a JSON boolean into that text, so both forms
                                    // match.
                                    String result = json.getString("error");
                                    int status = json.getInt("code");

                                    // Success needs both error "false" and code 200; error "true"
                                    // shows the server's message instead.
                                    if (result.equals("false") && (status == 200)) {
                                        // As in GridVerification.retryCall, only acct_status 0
                                        // goes on to the verification.
                                        if (json.getInt("acct_status") == 0) {
                                            // The number, keymatch and otp_start are stored before
                                            // the next screen starts, so the session already holds
                                            // them when it opens.
                                            sessionManager.updateOtpSession(mobile,
                                                    json.getString("keymatch"),
                                                    json.getString("otp_start"));
                                            startActivity(new Intent(GridLogin.this,
                                                    GridVerification.class));
                                            progressDialog.dismiss();
                                            // finish removes the login screen from the back stack,
                                            // so Back from verification does not return here.
                                            finish();
                                        }
                                    } else if (result.equals("true")) {
                                        progressDialog.dismiss();
                                        serverResponse(json.getString("message"));
                                    }
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
                        // cancelAll(TAG) also drops any other requests still queued under this
                        // screen's tag.
                        GridApplication.getInstance().getRequestQueue().cancelAll(TAG);
                        progressDialog.dismiss();

                        // The class must match exactly, so only a TimeoutError gets the timeout
                        // text; every other error gets the generic message.
                        if (volleyError.getClass().equals(TimeoutError.class)) {
                            serverResponse("Request timeout.");
                        } else {
                            serverResponse("Grid server is not responding");
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };

                // Tagging with TAG lets the error handler's cancelAll reach this request.
                GridApplication.getInstance().addToRequestQueue(jsonObjReq, TAG, true);
            } else {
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
     * Callers dismiss the dialog first; this shows the message and enables the button again for
     * another try.
     */
    private void serverResponse(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        btnLogin.setEnabled(true);
    }
}
