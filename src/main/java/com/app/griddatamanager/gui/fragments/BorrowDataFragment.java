/*
 * Shows a grid of network operators fetched from the Grid server and lets the user send a text
 * comment back to it. onCreateView builds the grid and swipe layout, then calls
 * updateOperatorList, which reuses the Volley cache entry stored under OPERATORS_URL or, after a
 * blocking connectivity check, issues an authenticated GET. parseOperators refills the list shared
 * with the adapter, and the adapter is then notified. A swipe or the refresh menu item evicts that
 * cache entry first so the list is fetched again. Tapping an item opens the comment dialog, whose
 * Send button validates and POSTs the comment, and an HTTP 401 on either request ends the session
 * through tokenExpired.
 */
package com.app.griddatamanager.gui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.griddatamanager.GridApplication;
import com.app.griddatamanager.R;
import com.app.griddatamanager.firewall.SinkholeService;
import com.app.griddatamanager.gui.ActivitySettings;
import com.app.griddatamanager.gui.ContactUs;
import com.app.griddatamanager.gui.adapter.OperatorAdapter;
import com.app.griddatamanager.model.Operators;
import com.app.griddatamanager.util.NetworkManager;
import com.app.griddatamanager.util.SessionManager;
import com.app.griddatamanager.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowDataFragment extends Fragment {
    /**
     * The log tag. Requests are tagged with their own URL, so cancelAll() on one kind of request
     * leaves the other in flight.
     */
    private static final String TAG = "Grid.BorrowDataFragment";

    /**
     * Each URL serves as the request endpoint, the queue tag passed to cancelAll, and the key used
     * to look up and evict the Volley cache entry.
     */
    private static final String COMMENT_URL = "https://api.borrowhub.example/api/v1/comment";
    private static final String OPERATORS_URL = "https://api.borrowhub.example/api/v1/operators";

    /**
     * Set in onCreate from getActivity() and used for every toast, dialog, intent, SessionManager
     * and connectivity check in this class.
     */
    private Activity context = null;
    private static boolean running = false;

    private GridView gridView;
    private OperatorAdapter optAdapter;
    /**
     * The same list instance is handed to the adapter, so parseOperators edits it in place and
     * notifyDataSetChanged makes the grid show the change; assigning a new list here would leave
     * the adapter showing the old one.
     */
    private List<Operators> optData;

    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences prefs;

    private EditText etComment;
    private SessionManager sessionManager = null;

    /**
     * Holds only the most recent comment request; the operators request is built as a local inside
     * updateOperatorList.
     */
    private JsonObjectRequest jsonObjReq = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        running = true;
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_borrow_data,null);

        sessionManager = new SessionManager(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        gridView = view.findViewById(R.id.gvOperators);
        optData = new ArrayList<>();

        optAdapter = new OperatorAdapter(context,optData);
        gridView.setAdapter(optAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position and id are ignored, so every operator opens the same comment
                // dialog.
                launchCommentDialog();
            }
        });

        final TypedValue tv = new TypedValue();
        // Resolves the theme's primary color into tv.data, which becomes the background of the
        // refresh spinner while its arrows stay white.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);

        // Swipe refresh
        swipeRefresh = view.findViewById(R.id.srOperator);
        swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE);
        swipeRefresh.setProgressBackgroundColorSchemeColor(tv.data);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshOperatorList();
            }
        });

        // Runs on every view creation; when a cached operators reply exists, no request is sent.
        updateOperatorList();

        return view;
    }

    private void launchCommentDialog(){
        View view = LayoutInflater.from(context).inflate(R.layout.comment_dialog, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setView(view);

        // Reassigned each time a dialog opens, so sendComment and validate always read the field
        // of the most recently opened dialog.
        etComment = view.findViewById(R.id.etComment);

        // With cancelable off, back presses and outside taps do not close the dialog; only Send or
        // Cancel does.
        dialog.setCancelable(false)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendComment();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /*
     * Refresh the operators list when the SwipeRefreshLayout is activated.
     * */
    private void refreshOperatorList(){
        try {
            // get() blocks the calling thread until the connectivity check yields its Boolean, and
            // its interruption or failure lands in the two catch blocks below, which only print
            // the trace.
            Boolean netCheck = new NetworkManager(context).execute().get();

            if(netCheck){
                // remove cache for the current url
                GridApplication.getInstance().getRequestQueue().getCache().
                        remove(OPERATORS_URL);
                // With the entry removed, updateOperatorList misses the cache and takes the
                // network path.
                updateOperatorList();
            }
            else{
                // Offline, updateOperatorList still shows a cached list if one exists, and the
                // toast below tells the user the refresh did not reach the server.
                updateOperatorList();
                onOperatorsFailed("No Internet Connection");
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (ExecutionException ee) {
            ee.printStackTrace();
        }
    }

    /*
     * Send request to Grid server to fetch the list of supported range of operators,
     * check if the set is found in cache memory, if yes, use it instead of querying the server,
     * query the server if the set is not available in the cache memory.
     * */
    private void updateOperatorList(){
        // A cache hit is parsed straight from the stored bytes; the "error" field is checked only
        // on a fresh network reply.
        Cache.Entry entry = GridApplication.getInstance().getRequestQueue().getCache().get(OPERATORS_URL);
        if(entry != null){
            try {
                // The cached body is decoded as UTF-8 before being parsed as JSON; a parse failure
                // leaves the grid and the spinner unchanged.
                String data = new String(entry.data,"UTF-8");
                try {
                    JSONObject json = new JSONObject(data);
                    parseOperators(json);
                    optAdapter.notifyDataSetChanged();
                    onOperatorsSuccess();
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            }
        }
        else{
            try {
                Boolean netCheck = new NetworkManager(context).execute().get();

                if(netCheck){
                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                            Request.Method.GET,
                            OPERATORS_URL,
                            null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // Android's JSONObject.getString turns a JSON boolean
                                        // false into the string "false", so both forms take the
                                        // success branch; a reply without "error" throws and is
                                        // only logged.
                                        String result = response.getString("error");
                                        if(result.equals("false")){
                                            parseOperators(response);
                                            optAdapter.notifyDataSetChanged();
                                            onOperatorsSuccess();
                                        }
                                        else{
                                            String message = response.getString("message");
                                            onOperatorsFailed(message);
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // TimeoutError is checked by exact class, so only that class
                                    // gets the timeout text; every other failure goes to the
                                    // branch below.
                                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                                    // Cancels the operators requests only. A pending comment send
                                    // has its own tag and goes on.
                                    cancelOperatorsTask();

                                    if(error.getClass().equals(TimeoutError.class)){
                                        onOperatorsFailed("Request timeout.");
                                    }
                                    else{
                                        // Only a 401 ends the session and stops the firewall
                                        // service before the toast is shown. Other errors, such as
                                        // no connection or a server error, only show the toast.
                                        if(error.networkResponse != null && error.networkResponse.statusCode == 401){
                                            tokenExpired();
                                        }
                                        onOperatorsFailed("Failed to refresh network operators.");
                                    }
                                }
                            }){
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Volley calls getHeaders when it sends the request, so the token read
                            // here is the one current at that moment, not when the request was
                            // built.
                            String token = GridApplication.getInstance().getJwt();

                            HashMap<String,String> headers = new HashMap<>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type","application/json");
                            // The JWT travels in a header named "Auth" with a "Bearer " prefix.
                            headers.put("Auth","Bearer " + token);
                            return headers;
                        }
                    };
                    // Adding request to request queue
                    GridApplication.getInstance().addToRequestQueue(jsonObjReq, OPERATORS_URL, true);
                }
                else {
                    onOperatorsFailed("No Internet Connection");
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } catch (ExecutionException ee) {
                ee.printStackTrace();
            }
        }
    }

    private void cancelOperatorsTask(){
        // Cancels every queued or running request tagged with OPERATORS_URL, for example
        // duplicates left by repeated refresh taps.
        GridApplication.getInstance().getRequestQueue().cancelAll(OPERATORS_URL);
    }

    private void onOperatorsSuccess(){
        if(swipeRefresh != null){
            // Stops the spinner whether the load began from a swipe or from the menu; when no
            // refresh is showing, the call has no visible effect.
            swipeRefresh.setRefreshing(false);
        }
    }

    private void onOperatorsFailed(String message){
        // Failure paths always toast and also stop the spinner so a swipe never stays spinning.
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
        if(swipeRefresh != null){
            swipeRefresh.setRefreshing(false);
        }
    }

    /*
     * Get the list of supported operators from the returned json array named "operators".
     * */
    public void parseOperators(JSONObject response){
        try {
            // A reply without the array throws JSONException, caught below, and the list stays.
            JSONArray optArray = response.getJSONArray("operators");
            // The list is cleared only after the "operators" array is found, so a reply without it
            // keeps the old entries.
            optData.clear();
            // For an array of three objects the list ends with three Operators in array order; if
            // the second lacks "opt_url", the loop stops at the exception and the list holds only
            // the first.
            for(int x = 0; x < optArray.length(); x++){
                // Each element must be a JSON object, or the cast fails.
                JSONObject optObj = (JSONObject)optArray.get(x);
                Operators operators = new Operators();
                operators.setId(optObj.getInt("opt_id"));
                operators.setName(optObj.getString("opt_name"));
                operators.setUrl(optObj.getString("opt_url"));
                optData.add(operators);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /*
     * Create a request with the typed comment and send it to grid server.
     * */
    private void sendComment() {
        // An empty comment stops here with a toast; validate has already marked the field with the
        // same error.
        if(!validate()){
            onCommentFailed("You haven't written your comment yet.");
        }
        else{
            // Indeterminate progress dialog shown for the whole round trip; each outcome path
            // below dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(context,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sending comment...");
            progressDialog.show();

            // User id and mobile come from the stored session and are sent together with the
            // comment text.
            HashMap<String,String> user = sessionManager.getUserDetails();
            final String user_id = user.get("uid");
            final String mobile = user.get("mobile");
            final String comment = etComment.getText().toString();

            try {
                Boolean netCheck = new NetworkManager(context).execute().get();
                if(netCheck){
                    if(jsonObjReq != null){
                        jsonObjReq = null;
                    }
                    // Request body is {"user_id": ..., "mobile": ..., "comment": ...}; a failure
                    // while building it lands in the JSONException catch below.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id",user_id);
                    jsonObject.put("mobile",mobile);
                    jsonObject.put("comment",comment);

                    jsonObjReq = new JsonObjectRequest(
                            Request.Method.POST,
                            COMMENT_URL,
                            jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // Both the "false" and "true" outcomes dismiss the
                                        // progress dialog and toast the server's "message".
                                        String result = response.getString("error");
                                        if(result.equals("false")){
                                            progressDialog.dismiss();
                                            String message = response.getString("message");
                                            Toast.makeText(context,message,Toast.LENGTH_LONG).show();
                                        }
                                        else if(result.equals("true")){
                                            progressDialog.dismiss();
                                            String message = response.getString("message");
                                            Toast.makeText(context,message,Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                                    // Cancels only requests tagged with COMMENT_URL, so an
                                    // operators load still in flight goes on.
                                    cancelCommentTask();
                                    progressDialog.dismiss();

                                    if(error.getClass().equals(TimeoutError.class)){
                                        onCommentFailed("Request timeout.");
                                    }
                                    else {
                                        // A missing networkResponse, as when no connection was
                                        // made, becomes code 0 and falls through to the generic
                                        // message; a 500, for example, also gets that message.
                                        int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;

                                        // A 401 ends the session through tokenExpired and shows no
                                        // toast of its own.
                                        if(code == 401){
                                            tokenExpired();
                                        }
                                        else{
                                            onCommentFailed("Grid server is not responding, try again.");
                                        }
                                    }
                                }
                            }){
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            String token = GridApplication.getInstance().getJwt();

                            HashMap<String,String> headers = new HashMap<>();
                            headers.put("Accept", "application/json");
                            headers.put("Content-Type","application/json");
                            headers.put("Auth","Bearer " + token);
                            return headers;
                        }
                    };
                    // Adding request to request queue
                    GridApplication.getInstance().addToRequestQueue(jsonObjReq, COMMENT_URL, true);
                }
                else{
                    // The dialog shown above must be dismissed on the offline path too, since no
                    // listener will run.
                    progressDialog.dismiss();
                    onCommentFailed("Not connected to mobile or wifi network");
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } catch (ExecutionException ee) {
                ee.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    private void cancelCommentTask(){
        GridApplication.getInstance().getRequestQueue().cancelAll(COMMENT_URL);
    }

    private void onCommentFailed(String message){
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Below API 14 no items are inflated, so this fragment contributes no menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            inflater.inflate(R.menu.borrow_data_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG,"Menu=" + item.getTitle());

        boolean res = true;

        // Returns true for each id handled here; any other id is passed to the superclass and its
        // result returned.
        switch (item.getItemId()){
            case R.id.menu_refresh:
                // Same path as a swipe: evicts the cached operators reply, then reloads.
                refreshOperatorList();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(context, ActivitySettings.class));
                break;
            case R.id.menu_contact_us:
                startActivity(new Intent(context, ContactUs.class));
                break;
            case R.id.menu_share_app:
                Intent intent = Intent.createChooser(Util.getIntentShareUrl(context),"Share Grid");
                startActivity(intent);
                break;
            case R.id.menu_about:
                // Show dialog
                Util.getAboutDialog(context);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    private boolean validate(){
        boolean valid = true;

        String message = etComment.getText().toString();

        // Only an empty string fails; a comment of only spaces, such as "  ", passes because the
        // text is not trimmed.
        if(message.isEmpty()){
            etComment.setError("You haven't written your comment yet.");
            valid = false;
        }
        else {
            // Clears any error left by an earlier empty attempt.
            etComment.setError(null);
        }
        return valid;
    }

    private void tokenExpired(){
        // Stops SinkholeService with the "switch off" argument before calling sessionTimeout on
        // the session manager.
        SinkholeService.stop("switch off", context);
        sessionManager.sessionTimeout();
    }
}
