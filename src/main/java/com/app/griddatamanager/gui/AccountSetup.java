/*
 * Loads the user's email and country from the account details endpoint when the screen opens, lets
 * them pick a country on a separate screen, then sends both to the setup endpoint with a PUT. Each
 * network path runs a blocking connectivity check and shows a progress dialog. It then sends a
 * Volley JSON request whose headers carry the app's current JWT, and all failures share the same
 * timeout, 401 and toast handling. The endpoint URLs double as queue tags, so a failure cancels
 * only its own kind of request. A successful save stores the user in the session, opens the pager
 * and closes this screen.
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
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.model.User;
import com.app.griddatamanager.util.NetworkManager;
import com.app.griddatamanager.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSetup extends AppCompatActivity {
    private static final String TAG = "Grid.AccountSetup";
    /**
     * The user id is appended to these base URLs on each call, and each string is also the Volley
     * tag that cancelTask() uses to cancel that endpoint's requests.
     */
    private static final String UPDATE_ACCT_URL = "https://service.example/api/v1/account/setup/";
    private static final String EXISTING_USER_URL = "https://service.example/api/v1/account/details/";
    /**
     * Holds only the latest save request; fetchExistingUserInfo() builds its own local request and
     * never touches this field.
     */
    private JsonObjectRequest jsonObjReq = null;
    /**
     * Collects the users saved on this screen; on each successful save the whole list, not just
     * the newest entry, is handed to the session manager.
     */
    private List<User> userList;
    private SessionManager sessionManager;

    // UI
    private EditText etEmail;
    private Button spCountry;
    private Button btSave;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setup);
        userList = new ArrayList<>();
        sessionManager = new SessionManager(this);

        etEmail = findViewById(R.id.etEmail);
        spCountry = findViewById(R.id.spCountry);
        btSave = findViewById(R.id.btSave);

        // This placeholder text is also the value validate() looks for to tell that no country has
        // been picked, so the strings here, in the fetch callback and in validate() must stay
        // equal.
        spCountry.setText("Select Country");

        GridApplication.getInstance().getJwt();
        fetchExistingUserInfo();


        spCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountSetup.this, CountryActivity.class);
                // Request code 100 is what onActivityResult() matches to recognise the country
                // picker's reply.
                startActivityForResult(intent, 100);
            }
        });


        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDetails();
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The button changes only for a reply to request 100 that carries the picker's result code
        // 200; any other code, such as a cancelled picker, keeps the current text.
        if (requestCode == 100) {
            if (resultCode == 200) {
                String country = data.getStringExtra("country");
                spCountry.setText(country);
            }
        }
    }


    private void fetchExistingUserInfo() {
        final ProgressDialog progressDialog = new ProgressDialog(AccountSetup.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading Account...");
        progressDialog.show();

        // The user id is read from the launching intent and appended straight to the details URL.
        final String user_id = getIntent().getStringExtra("user_id");

        try {
            // get() blocks the UI thread until the connectivity task ends. On interruption or
            // failure no request is sent and the dialog is closed.
            Boolean netCheck = new NetworkManager(getApplicationContext()).execute().get();

            if (netCheck) {
                String url = EXISTING_USER_URL + user_id;
                // This local request shadows the field of the same name, so the field keeps
                // pointing only at the last save request.
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                try {
                                    String error = json.getString("error");
                                    // The server sends "error" as a string, so only the literal
                                    // "false" counts as success. Any other value leaves the
                                    // progress dialog showing; a missing field closes it.
                                    if (error.equals("false")) {
                                        String email = json.getString("email");
                                        String country = json.getString("country");

                                        // An empty email leaves the field as it is, while an empty
                                        // country resets the button to the placeholder so that
                                        // validation still catches it.
                                        if (!email.isEmpty()) {
                                            etEmail.setText(email);
                                        }
                                        if (country.isEmpty()) {
                                            spCountry.setText("Select Country");
                                        } else {
                                            spCountry.setText(country);
                                        }
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
                                // Cancels the details requests only. A save in flight has its
                                // own tag and goes on.
                                cancelTask(EXISTING_USER_URL);
                                progressDialog.dismiss();
                                // The exact class is compared, so only a plain TimeoutError gets
                                // the timeout message. A 401 status ends the session, and anything
                                // else, including no response at all, gets the generic message.
                                if (volleyError.getClass().equals(TimeoutError.class)) {
                                    serverResponse("Request timeout.");
                                } else {
                                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                                        tokenExpired();
                                    } else {
                                        serverResponse("Grid server is not responding");
                                    }
                                }
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        String token = GridApplication.getInstance().getJwt();
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        headers.put("Auth", "Bearer " + token);
                        return headers;
                    }
                };
                // The request is tagged with the endpoint URL so that cancelTask() in the error
                // handler can find it.
                GridApplication.getInstance().addToRequestQueue(jsonObjReq, EXISTING_USER_URL, false);
            } else {
                progressDialog.dismiss();
                // serverResponse() also re-enables Save here, although no save was in progress.
                serverResponse("Not connected to mobile or wifi network.");
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }


    }


    private void saveDetails() {
        Log.i(TAG, "Initiate save details");

        // A failed validation returns before the button is disabled, so the user can correct the
        // fields and try again.
        if (!validate()) {
            return;
        } else {
            // Save stays disabled until serverResponse() turns it back on, which blocks double
            // submits. On success the activity finishes instead.
            btSave.setEnabled(false);

            final ProgressDialog progressDialog = new ProgressDialog(AccountSetup.this, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Saving Details...");
            progressDialog.show();

            final String user_id = getIntent().getStringExtra("user_id");

            // These values are captured as finals before the request is sent, so the success
            // callback stores exactly what was sent even if the user edits the fields in the
            // meantime.
            final String email = etEmail.getText().toString();
            final String country = spCountry.getText().toString();

            try {
                Boolean netCheck = new NetworkManager(getApplication()).execute().get();
                if (netCheck) {
                    if (jsonObjReq != null) {
                        jsonObjReq = null;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("email", email);
                    jsonObject.put("country", country);

                    String url = UPDATE_ACCT_URL + user_id;
                    progressDialog.setMessage("Saving Details...");
                    jsonObjReq = new JsonObjectRequest(Request.Method.PUT, url, jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject json) {
                                    try {
                                        String result = json.getString("error");
                                        // The status arrives as a string. "false" means saved, and
                                        // "true" means the server refused and its message is
                                        // shown. Any other value leaves the dialog open and Save
                                        // disabled.
                                        if (result.equals("false")) {
                                            // The new User holds only the email, the country and
                                            // status true; it is appended before the full list
                                            // goes to the session.
                                            User user = new User();
                                            user.setEmail(email);
                                            user.setCountry(country);
                                            user.setStatus(true);
                                            userList.add(user);
                                            sessionManager.updateLoginSession(userList);
                                            Intent intent = new Intent(AccountSetup.this, ActivityPager.class);
                                            // finish() removes this screen from the back stack,
                                            // and CLEAR_TOP drops any activities above an existing
                                            // pager instance.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            progressDialog.dismiss();
                                            finish();
                                        } else if (result.equals("true")) {
                                            progressDialog.dismiss();
                                            serverResponse(json.getString("message"));
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                        progressDialog.dismiss();
                                        // A reply that lacks the error or message field is treated
                                        // like a server failure, and the toast re-enables Save.
                                        serverResponse("Grid server is not responding");
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
                                    cancelTask(UPDATE_ACCT_URL);
                                    progressDialog.dismiss();
                                    if (volleyError.getClass().equals(TimeoutError.class)) {
                                        serverResponse("Request timeout.");
                                    } else {
                                        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                                            tokenExpired();
                                        } else {
                                            serverResponse("Grid server is not responding");
                                        }
                                    }
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            String token = GridApplication.getInstance().getJwt();
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type", "application/json");
                            headers.put("Auth", "Bearer " + token);
                            return headers;
                        }
                    };
                    GridApplication.getInstance().addToRequestQueue(jsonObjReq, UPDATE_ACCT_URL, false);
                } else {
                    progressDialog.dismiss();
                    serverResponse("Not connected to mobile or wifi network.");
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                serverResponse("Grid server is not responding");
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Cancels every queued or running request that carries this tag in the shared application
     * queue.
     */
    private void cancelTask(String tag) {
        GridApplication.getInstance().getRequestQueue().cancelAll(tag);
    }

    /**
     * This is the shared exit for failures. It shows the message and turns Save back on, undoing
     * the disable done in saveDetails().
     */
    private void serverResponse(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        btSave.setEnabled(true);
    }


    /**
     * Both checks always run, so an empty email and a missing country are reported together. For
     * example, an empty email with the button still reading Select Country sets the field error,
     * shows the toast and returns false. The email is only checked for being non-empty.
     */
    private boolean validate() {
        boolean valid = true;
        String email = etEmail.getText().toString();
        String country = spCountry.getText().toString();

        if (email.isEmpty()) {
            etEmail.setError("Enter email address.");
            valid = false;
        } else {
            etEmail.setError(null);
        }
        if (country.equals("Select Country")) {
            Toast.makeText(this, "Select your country", Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }


    /**
     * Runs on a 401 from either endpoint. It stops the SinkholeService first and then hands the
     * expired session to the session manager.
     */
    private void tokenExpired() {
        SinkholeService.stop("switch off", AccountSetup.this);
        sessionManager.sessionTimeout();
    }
}
