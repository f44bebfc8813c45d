/*
 * Runs the email sign-up screen. It collects a name, email, password, an optional gender, an age
 * from a spinner, a student answer and terms acceptance. On submit, the checks run in a fixed
 * order and only the first one that fails shows an alert. When all pass, the data is POSTed as
 * JSON on the screen's Volley queue. A success reply fills the application object's player info,
 * token and badge stats, saves them, clears the badge counter and opens either the second sign-up
 * step or the home screen. The click handler and the network callbacks share the gender, student
 * status, spinner, toggle and queue fields; the queue lives from onCreate to onDestroy.
 */
package co.zallaza.quiz.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FirebaseAnalyticsHelper;
import co.zallaza.quiz.util.NothingSelectedSpinnerAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener, this activity, serves the terms, gender, student and sign-up buttons; onClick
 * tells them apart by view id.
 */
public class SignUp1Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag for the JSON failures caught while building the request or reading the success
     * reply.
     */
    public static final String TAG = "EMAIL-SIGNUP";

    /**
     * Holds "female", "male" or null. Null means no choice, and submit does not reject it; the
     * gender key is then left out of the request.
     */
    private String gender = null;

    private Typeface mTextFont;
    private Button mTermsButton;
    /**
     * The toggle's checked state is the terms acceptance that submit requires before any request
     * is sent.
     */
    private ToggleButton mTermsToggle;

    private Spinner mAgeSpinner;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate and stopped in onDestroy, so requests only run while this screen exists.
     */
    private RequestQueue mQueue;

    /**
     * Starts as UNDEFINED and is set only by the two student buttons, so once answered it never
     * returns to UNDEFINED.
     */
    private Status mStudentStatus;

    private enum Status { STUDENT, NOT_A_STUDENT, UNDEFINED };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up1);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Each screen instance gets its own queue rather than a shared one, which is why onDestroy
        // has to stop it.
        mQueue = Volley.newRequestQueue(this);

        mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        AssetManager am = getAssets();
        Typeface specialFont = Typeface.createFromAsset(am, getString(R.string.font_special));
        Typeface textFont = Typeface.createFromAsset(am, getString(R.string.font_regular));

        TextView header = (TextView) findViewById(R.id.headerTitle);
        header.setTypeface(specialFont);

        EditText name = (EditText) findViewById(R.id.name);
        name.setTypeface(textFont);

        EditText email = (EditText) findViewById(R.id.email);
        email.setTypeface(textFont);

        EditText password = (EditText) findViewById(R.id.password);
        password.setTypeface(textFont);

        Button femaleButton = (Button) findViewById(R.id.female_button);
        femaleButton.setTypeface(textFont);
        femaleButton.setOnClickListener(this);

        Button maleButton = (Button) findViewById(R.id.male_button);
        maleButton.setTypeface(textFont);
        maleButton.setOnClickListener(this);

        Button isAStudentButton = (Button) findViewById(R.id.is_a_student_button);
        isAStudentButton.setTypeface(textFont);
        isAStudentButton.setOnClickListener(this);

        Button isNotAStudentButton = (Button) findViewById(R.id.is_not_a_student_button);
        isNotAStudentButton.setTypeface(textFont);
        // Only the "not a student" button starts with a transparent background; the others keep
        // whatever background the layout gives them until tapped.
        isNotAStudentButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        isNotAStudentButton.setOnClickListener(this);

        mTermsToggle = (ToggleButton) findViewById(R.id.termsToggle);

        mTermsButton = (Button) findViewById(R.id.terms_button);
        mTermsButton.setOnClickListener(this);
        mTermsButton.setTypeface(mTextFont);

        // Submit stays blocked at the student check until one of the two student buttons is
        // tapped.
        mStudentStatus = Status.UNDEFINED;

        // The array length is 130 - 9 + 1 = 122 and each age i goes to index i - 9. So "9" is at
        // index 0 and "130" at index 121, and every entry is a decimal string.
        String[] ageList = new String[130 - 9 + 1];
        for (int i = 9; i <= 130; i++)
            ageList[i - 9] = "" + i;
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, R.layout.spinner_simple_item, ageList);
        mAgeSpinner = (Spinner) findViewById(R.id.age_spinner);

        // The plain age adapter is wrapped with a separate row layout for the nothing-selected
        // state. Submit turns a null selected item into an empty age and rejects it with the age
        // alert.
        mAgeSpinner.setAdapter(
                new NothingSelectedSpinnerAdapter(
                        spinnerArrayAdapter,
                        R.layout.spinner_age_row_nothing_selected,
                        this
                )
        );

        mAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The row view can be null, and the check skips the cast and recolour in that
                // case. Otherwise the shown row is recoloured to mark that a value was picked.
                if (view != null) {
                    TextView tv = (TextView) view;
                    tv.setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button signUpButton = (Button) findViewById(R.id.signup_button);
        signUpButton.setTypeface(textFont);
        signUpButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the screen name to analytics each time the screen comes to the foreground,
        // including on return from the terms screen.
        mFirebaseAnalytics.setCurrentScreen(this, "Registro de datos personales", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so a request still in flight does not get its
        // callbacks delivered to a destroyed activity.
        mQueue.stop();
    }

    @Override
    public void onBackPressed() {
        // Back always leads to the login screen and finishes this one, whatever is on the back
        // stack. The slide runs left-to-right, the opposite of the forward transitions.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onClick(View v) {

        // Looked up again on every click; only the gender and student branches use these.
        final Button femaleButton = (Button) this.findViewById(R.id.female_button);
        final Button maleButton = (Button) this.findViewById(R.id.male_button);
        final Button isAStudentButton = (Button) this.findViewById(R.id.is_a_student_button);
        final Button isNotAStudentButton = (Button) this.findViewById(R.id.is_not_a_student_button);

        if (v.getId() == R.id.terms_button) {

            Intent intent = new Intent(this, ConfigTextActivity.class);

            this.startActivity(intent);
            this.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);

        } else if (v.getId() == R.id.female_button) {
            // Tapping the selected gender again clears it back to null, and tapping the other one
            // switches. For example, female then female gives null, and female then male gives
            // "male". Either way the opposite button is cleared.
            if ("female".equals(gender)) {
                gender = null;
                femaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                femaleButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
                gender = "female";
            }
            maleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else if (v.getId() == R.id.male_button) {
            if ("male".equals(gender)) {
                gender = null;
                maleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                maleButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
                gender = "male";
            }
            femaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else if (v.getId() == R.id.is_a_student_button) {
            // The student buttons act as a pair of radio buttons: tapping one selects it and
            // clears the other, and neither can be unselected.
            mStudentStatus = Status.STUDENT;
            isAStudentButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
            isNotAStudentButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else if (v.getId() == R.id.is_not_a_student_button) {
            mStudentStatus = Status.NOT_A_STUDENT;
            isNotAStudentButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
            isAStudentButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else if (v.getId() == R.id.signup_button) {

            EditText name = (EditText) this.findViewById(R.id.name);
            EditText email = (EditText) this.findViewById(R.id.email);
            EditText password = (EditText) this.findViewById(R.id.password);

            // The texts are not trimmed, so a name of two spaces passes the length check and an
            // email with surrounding spaces fails the email pattern.
            String nametxt = name.getText().toString();
            String emailtxt = email.getText().toString();
            String passwordtxt = password.getText().toString();

            // A chosen age arrives as its decimal string, such as "25".
            String age = (String)mAgeSpinner.getSelectedItem();
            if (age == null)
                age = "";

            // Only the first failing check shows an alert. With a one-letter name and a bad email,
            // just the name alert appears, and fixing the name then reveals the email alert.
            if (nametxt.length() < 2) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                alertDialogBuilder.setTitle(R.string.signup1_error_name_title);
                alertDialogBuilder.setMessage(R.string.signup1_error_name_message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (!this.isValidEmail(emailtxt)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                alertDialogBuilder.setTitle(R.string.signup1_error_email_title);
                alertDialogBuilder.setMessage(R.string.signup1_error_email_message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (passwordtxt.length() == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                alertDialogBuilder.setTitle(R.string.signup1_error_password_title);
                alertDialogBuilder.setMessage(R.string.signup1_error_password_message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (age.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                alertDialogBuilder.setTitle(R.string.signup1_error_title_generic);
                alertDialogBuilder.setMessage(R.string.signup1_error_age_message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (mStudentStatus == Status.UNDEFINED) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // if the student side is not checked, prompt the message and stop the signup
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                alertDialogBuilder.setTitle(R.string.signup1_error_title_generic);
                alertDialogBuilder.setMessage(R.string.signup1_error_student_question_message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else if (!mTermsToggle.isChecked()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // if the terms are not accepted, prompt the message and stop the signup
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                alertDialogBuilder.setTitle(R.string.signup2_error_title);
                alertDialogBuilder.setMessage(R.string.signup1_error_terms_message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                //
                // DATA IS OK. WE'LL SEND IT TO THE SERVER AND VALIDATE IT OVER THERE
                //
                try {

                    // The age goes out as a string and the country is always "Peru". If gender is
                    // null, put removes the key, so the server sees no gender field at all.
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("api_id", AndroidApplication.apiId);
                    jsonRequest.put("name", nametxt);
                    jsonRequest.put("email", emailtxt);
                    jsonRequest.put("password", passwordtxt);
                    jsonRequest.put("gender", gender);
                    jsonRequest.put("age", age);
                    jsonRequest.put("country", "Peru");
                    // For a student the ask_info key is absent rather than "true"; only a
                    // non-student sends the string "false".
                    if (mStudentStatus == Status.NOT_A_STUDENT)
                        jsonRequest.put("ask_info", "false");

                    AndroidApplication application = (AndroidApplication) this.getApplication();
                    // send also the device token to be registered at the server side
                    if (application.deviceToken != null && application.deviceToken.length() > 0)
                        jsonRequest.put("androidRegistrationToken", application.deviceToken);

                    // Built from the application's server URL at submit time, not cached on the
                    // screen.
                    final String urlSignUp = AndroidApplication.serverUrl + "/api/v1/signup";

                    // The request runs asynchronously on the screen's Volley queue. Its callbacks run
                    // on the main thread, which is why they can show dialogs and start activities.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                            urlSignUp, jsonRequest, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            // opt returns null when the status key is missing, so a missing or any
                            // other status falls into the error alert rather than throwing.
                            if ("success".equals(response.opt("status"))) {
                                try {
                                    Log.d("SIGNUP_DEBUG", String.valueOf(response.opt("status")));

                                    AndroidApplication application = (AndroidApplication) getApplication();
                                    // Player info and token are stored on the application object
                                    // before the JSON reads below. If a later read throws, these
                                    // values stay set even though no screen change happens.
                                    application.playerInfo = response.optJSONObject("playerInfo");
                                    application.token = response.optString("token");

                                    // Badge stats are reset to the defaults when they belong to
                                    // another user. For example, a stored id of "17" and a new
                                    // userId of "42" give default stats with id "42". A missing
                                    // userId or id throws into the catch below.
                                    String userId = application.playerInfo.getString("userId");
                                    String badgeId = application.badgeStats.getString("id");
                                    if (!userId.equals(badgeId)) {
                                        application.badgeStats = new JSONObject(DB.DEFAULT_BADGE_STATS);
                                        application.badgeStats.put("id", userId);
                                    }
                                    // Saved only after the badge stats are matched to the new
                                    // user, so what is stored locally belongs to that user.
                                    DB.savePlayerInfoLocally(SignUp1Activity.this,
                                            (AndroidApplication) getApplication());

                                    SharedPreferences sharedPreferences = getSharedPreferences(DB.PREF,
                                            MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // The badge counter in the app's private preferences starts
                                    // again at 0 for the new account.
                                    editor.putInt("badge", 0);
                                    editor.apply();

                                    // getBoolean throws if askInfo is missing or not a boolean.
                                    // The catch then skips navigation, but the player info has
                                    // already been saved.
                                    boolean askInfo = response.getBoolean("askInfo");

                                    Intent intent = new Intent(SignUp1Activity.this,
                                            SignUp2Activity.class);
                                    // skip the second step when no extra info is asked or the player is not a student
                                    if (!askInfo || mStudentStatus == Status.NOT_A_STUDENT) {
                                        intent = new Intent(SignUp1Activity.this,
                                                NewHomeActivity.class);
                                    }

                                    // The sign-up analytics event is sent only on this success
                                    // path, just before leaving the screen.
                                    FirebaseAnalyticsHelper.sendSignupViaEmailEvent(mFirebaseAnalytics);

                                    startActivity(intent);
                                    // Finishing removes this screen, so back from the next screen
                                    // does not return to a form that was already submitted.
                                    finish();
                                    overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                                } catch (JSONException e) {
                                    // The user sees no alert here and stays on the form; the only
                                    // trace is the logged stack trace.
                                    String s = DB.stackTraceToString(e);
                                    Log.e(TAG, "JSONException " + e + " " + s);
                                }

                            } else {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignUp1Activity.this);

                                alertDialogBuilder.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                );

                                alertDialogBuilder.setTitle(R.string.signup1_error_server_feedback_title);
                                // The server's message goes only to standard output; the alert
                                // always shows the fixed resource text.
                                System.out.println(response.optString("message"));
                                alertDialogBuilder.setMessage(R.string.signup1_error_server_feedback_message);

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }

                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SignUp1Activity.this);

                            alertDialogBuilder.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }
                            );

                            alertDialogBuilder.setTitle(R.string.server_not_found_title);
                            alertDialogBuilder.setMessage(R.string.server_not_found_message);

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }
                    }
                    ) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // The headers come from DB.getAppHeaders and are attached to every
                            // attempt of this request.
                            return DB.getAppHeaders();
                        }
                    };

                    // Adding returns at once and one of the two listeners runs later. Each tap
                    // that passes validation enqueues one more request.
                    mQueue.add(request);

                } catch (JSONException e) {
                    // No request is sent and no alert is shown when building the payload fails;
                    // the failure is only logged.
                    String s = DB.stackTraceToString(e);
                    Log.e(TAG, "email signup failed - "+s);
                }

            }
        }

    }
}
