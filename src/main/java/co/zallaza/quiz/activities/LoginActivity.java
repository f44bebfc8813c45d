/*
 * Decides how the app starts and signs a player in. onCreate forwards straight to
 * AdvertisementActivity when the shared application object already holds a non-empty token.
 * Otherwise it builds the form, routes all three buttons to onClick and registers a Facebook login
 * callback. The email button posts the typed credentials. The Facebook button runs the SDK login,
 * whose result comes back through onActivityResult to that callback and then to
 * requestFacebookUser for a Graph profile query. Both paths meet in login, which posts with
 * Volley; a "success" reply goes to onLoggedIn, which stores the session and opens the next
 * screen, while refusals and network errors end in showDialog.
 */
package co.zallaza.quiz.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FirebaseAnalyticsHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen. A player with a stored token goes straight on; anyone else logs in by email or
 * Facebook, or opens the email sign-up.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "LOGIN";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Carries Facebook login results; onActivityResult has to hand every result to it, or the
     * registered callback never runs.
     */
    private CallbackManager mCallbackManager;
    /**
     * One queue per activity, built only when the form is shown and stopped in onDestroy.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object holds the session (token, playerInfo, badgeStats) that this
        // screen reads here and writes in onLoggedIn.
        AndroidApplication application = (AndroidApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // A stored session skips the login form.
        if (application.token != null && application.token.length() > 0) {
            // Finishing right after starting the next screen keeps this one out of the back stack.
            startActivity(new Intent(this, AdvertisementActivity.class));
            finish();
            // Returning before setContentView leaves mQueue and mCallbackManager null, which is
            // why onDestroy tests the queue.
            return;
        }

        setContentView(R.layout.activity_login);
        mQueue = Volley.newRequestQueue(this);
        Typeface textFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
        for (int id : new int[] {R.id.email, R.id.password}) {
            ((EditText) findViewById(id)).setTypeface(textFont);
        }
        // All three buttons share this activity as listener; onClick tells them apart by view id.
        for (int id : new int[] {R.id.login_button, R.id.facebook_button, R.id.signup_button}) {
            Button button = (Button) findViewById(id);
            button.setTypeface(textFont);
            button.setOnClickListener(this);
        }

        // Must exist before the Facebook button can be pressed, since the login result is
        // delivered through it.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                requestFacebookUser(loginResult.getAccessToken());
            }

            // A cancelled Facebook login leaves the form as it is, with no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showDialog(R.string.server_not_found_title, R.string.server_not_found_message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            String email = ((EditText) findViewById(R.id.email)).getText().toString();
            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            // JSONObject.put and login both declare JSONException, so a failure here is only
            // logged and no request is sent.
            try {
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("email", email);
                jsonRequest.put("password", password);
                // false marks the email path: onLoggedIn then logs the email event and always
                // opens home.
                login("/api/v1/login", jsonRequest, false);
            } catch (JSONException e) {
                Log.e(TAG, "email login failed - " + DB.stackTraceToString(e));
            }
        } else if (v.getId() == R.id.facebook_button) {
            // The outcome returns via onActivityResult to the callback registered in onCreate;
            // onSuccess then continues in requestFacebookUser.
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Arrays.asList("public_profile", "email", "user_friends"));
        } else if (v.getId() == R.id.signup_button) {
            startActivity(new Intent(this, SignUp1Activity.class));
            finish();
            // Called right after startActivity and finish so the slide replaces the default
            // transition.
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }

    /**
     * Asks Facebook for the signed-in user's id, name and gender, then logs in with them.
     */
    private void requestFacebookUser(final AccessToken accessToken) {
        // The callback gets a null user when the Graph call fails, which is shown as the
        // server-not-found dialog.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (user == null) {
                    showDialog(R.string.server_not_found_title, R.string.server_not_found_message);
                    return;
                }
                try {
                    JSONObject jsonRequest = new JSONObject();
                    // optString yields "" for any field Graph left out, for example an email the
                    // user did not share, so the request is still sent.
                    jsonRequest.put("fbid", user.optString("id"));
                    jsonRequest.put("name", user.optString("name"));
                    jsonRequest.put("gender", user.optString("gender"));
                    jsonRequest.put("email", user.optString("email"));
                    jsonRequest.put("access_token", accessToken.getToken());
                    // true marks the Facebook path: onLoggedIn may then send the player to the
                    // Facebook sign-up step.
                    login("/api/v1/fblogin", jsonRequest, true);
                } catch (JSONException e) {
                    Log.e(TAG, "facebook login failed - " + DB.stackTraceToString(e));
                }
            }
        });
        Bundle parameters = new Bundle();
        // Graph returns only the listed fields; they must cover every key read in the callback
        // above.
        parameters.putString("fields", "id,name,gender,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Adds the shared request fields to the caller's object and posts it to serverUrl + path, e.g.
     * serverUrl + "/api/v1/login". JSONException from put reaches the caller, which logs it.
     */
    private void login(String path, JSONObject jsonRequest, final boolean viaFacebook) throws JSONException {
        jsonRequest.put("api_id", AndroidApplication.apiId);
        AndroidApplication application = (AndroidApplication) getApplication();
        // send also the device token to be registered at the server side
        if (application.deviceToken != null && application.deviceToken.length() > 0)
            jsonRequest.put("androidRegistrationToken", application.deviceToken);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                AndroidApplication.serverUrl + path, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the exact string "success" counts; a missing status gives null, which
                // equals() rejects, so it is treated as a refused login.
                if ("success".equals(response.opt("status"))) {
                    onLoggedIn(response, viaFacebook);
                } else {
                    // The server's own message goes only to standard output; the player sees the
                    // generic login error.
                    System.out.println(response.optString("message"));
                    showDialog(R.string.login_error_title, R.string.login_error_message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for network failures, timeouts and HTTP error codes alike.
                showDialog(R.string.server_not_found_title, R.string.server_not_found_message);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every login request carries the headers built by DB.getAppHeaders.
                return DB.getAppHeaders();
            }
        };
        mQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No queue was made when a stored session skipped the form.
        if (mQueue != null) mQueue.stop();
    }

    /**
     * Stores the session as the email sign-up does, then opens home, or the Facebook sign-up
     * step for a new Facebook player.
     */
    private void onLoggedIn(JSONObject response, boolean viaFacebook) {
        // Any JSONException below is logged, and the player stays on this screen.
        try {
            AndroidApplication application = (AndroidApplication) getApplication();
            application.playerInfo = response.optJSONObject("playerInfo");
            // With a non-empty token stored, the check in onCreate skips the form on the next
            // start.
            application.token = response.optString("token");

            // Badge stats are kept only if they belong to this user.
            String userId = application.playerInfo.getString("userId");
            // Example: stats saved with id "7" and a login as user "9" are replaced by the
            // defaults tagged "9"; logging in again as "7" keeps them.
            if (!userId.equals(application.badgeStats.getString("id"))) {
                application.badgeStats = new JSONObject(DB.DEFAULT_BADGE_STATS);
                application.badgeStats.put("id", userId);
            }
            DB.savePlayerInfoLocally(this, application);

            SharedPreferences.Editor editor = getSharedPreferences(DB.PREF, MODE_PRIVATE).edit();
            // The stored badge count restarts at 0 on each login.
            editor.putInt("badge", 0);
            editor.apply();

            Intent intent = new Intent(this, NewHomeActivity.class);
            if (viaFacebook) {
                FirebaseAnalyticsHelper.sendLoginViaFacebookEvent(mFirebaseAnalytics);
                // optBoolean gives false when askInfo is absent, so only an explicit true opens
                // the extra Facebook sign-up step.
                if (response.optBoolean("askInfo")) {
                    intent = new Intent(this, SignUpFbMiddleStepActivity.class);
                }
            } else {
                FirebaseAnalyticsHelper.sendLoginViaEmailEvent(mFirebaseAnalytics);
            }
            startActivity(intent);
            finish();
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e + " " + DB.stackTraceToString(e));
        }
    }

    /**
     * Both arguments are string resource ids; OK only closes the dialog.
     */
    private void showDialog(int title, int message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.create().show();
    }
}
