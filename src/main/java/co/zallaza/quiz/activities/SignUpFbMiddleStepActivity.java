/*
 * Collects an age choice, a yes-or-no student answer and acceptance of the terms, then saves the
 * age on the application's player record. onCreate holds the application token locally, clears it
 * from the application and wires the age spinner and buttons, and onClick sends each button id to
 * a handler. The student handlers set mStudentStatus, which both handleSignupClick and
 * goToNextScreen read. A student continues to SignUp2Activity and a non-student goes to
 * NewHomeActivity, with the token put back on the application in saveUserInfo just before saving.
 */
package co.zallaza.quiz.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.NothingSelectedSpinnerAdapter;
import co.zallaza.quiz.util.Util;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;

public class SignUpFbMiddleStepActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * UNDEFINED until one of the student buttons is pressed; sign-up refuses to continue while it
     * stays there.
     */
    private enum Status {STUDENT, NOT_A_STUDENT, UNDEFINED};

    public static final String TAG = "FB-SIGNUP-FOLLOW-UP";

    private FirebaseAnalytics mFirebaseAnalytics;

    private ToggleButton mTermsToggle;
    private Button mTermsButton;

    private Spinner mAgeSpinner;

    private Button mYesButton;
    private Button mNoButton;

    private Status mStudentStatus;

    /**
     * Switched by the gender handlers between "male", "female" and null.
     */
    private String mGender;

    private Button mFemaleButton;
    private Button mMaleButton;

    private Button mSignUpButton;
    private String mToken = "";

    private Typeface mTextFont;

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Registro de datos personales FB", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the held token across recreation, because onCreate clears the application's copy.
        outState.putString("token", mToken);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_fb_middle_step);

        AndroidApplication app = ((AndroidApplication) getApplication());

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        // As in SignUp2Activity, the token is held here and cleared from the application until
        // saveUserInfo puts it back; a rebuilt screen takes it from its saved state.
        mToken = savedInstanceState == null ? app.token : savedInstanceState.getString("token");
        DB.resetToken(app, this);

        // Typeface
        AssetManager am = this.getAssets();
        Typeface typeface = Typeface.createFromAsset(am, getString(R.string.font_special));
        TextView tv = (TextView)findViewById(R.id.headerTitle);
        tv.setTypeface(typeface);

        // Get UI elements

        mTermsToggle = (ToggleButton) findViewById(R.id.termsToggle);

        mTermsButton = (Button) findViewById(R.id.terms_button);
        mTermsButton.setOnClickListener(this);
        mTermsButton.setTypeface(mTextFont);

        // Age spinner
        mStudentStatus = Status.UNDEFINED;

        // The age strings come from Util.getAges and are wrapped with a nothing-selected row like
        // the other spinners.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,  R.layout.spinner_simple_item, Util.getAges());
        mAgeSpinner = (Spinner) findViewById(R.id.age_spinner);

        mAgeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapter,
                R.layout.spinner_age_row_nothing_selected,
                this
        ));

        // set text color listener
        mAgeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Set text color of the selected view
                if (v != null) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing happens
            }
        });

        // Female and male buttons
        mFemaleButton = (Button) findViewById(R.id.female_button);
        mMaleButton = (Button) findViewById(R.id.male_button);

        // # is it a student buttons
        mYesButton = (Button) findViewById(R.id.is_a_student_button);
        mYesButton.setTypeface(mTextFont);
        mYesButton.setOnClickListener(this);

        mNoButton = (Button) findViewById(R.id.is_not_a_student_button);
        mNoButton.setTypeface(mTextFont);
        // Only the no button is cleared at start; the yes button keeps its layout background until
        // one of the pair is picked.
        mNoButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mNoButton.setOnClickListener(this);

        // Buttons
        mSignUpButton = (Button) findViewById(R.id.signup_button);
        mSignUpButton.setOnClickListener(this);
        mSignUpButton.setTypeface(mTextFont);
    }

    @Override
    public void onClick(View view) {
        // Each branch compares the clicked view's id, so any view given this listener is routed by
        // its id alone.
        if (view.getId() == R.id.terms_button) {
            showTerms();
        } else if (view.getId() == R.id.female_button) {
            handleFemaleButtonClick();
        } else if (view.getId() == R.id.male_button) {
            handleMaleButtonClick();
        } else if (view.getId() == R.id.is_a_student_button) {
            handleIsAStudentClick();
        } else if (view.getId() == R.id.is_not_a_student_button) {
            handleIsNotAStudentClick();
        } else if (view.getId() == R.id.signup_button) {
            handleSignupClick();
        }
    }

    /**
     * Checks age first, then the student answer, then the terms; the first gap shows its dialog
     * and nothing is saved.
     */
    private void handleSignupClick() {
        String age = (String) mAgeSpinner.getSelectedItem();

        // A null selection is treated as no age chosen.
        if (age == null) {
            age = "";
        }

        if (age.equals("")) {
            showAlertDialog(R.string.signup1_error_title_generic, R.string.signup1_error_age_message);
        } else if (mStudentStatus == Status.UNDEFINED) {
            showAlertDialog(R.string.signup1_error_title_generic, R.string.signup1_error_student_question_message);
        } else if (!mTermsToggle.isChecked()) {
            showAlertDialog(R.string.signup1_error_title_generic, R.string.signup1_error_terms_message);
        } else {
            // Saving comes before navigating, because goToNextScreen finishes this screen.
            saveUserInfo(age);
            goToNextScreen();
        }
    }

    private void goToNextScreen() {
        // When the answer is no student... should go to new home-activity
        Intent intent = new Intent(this, SignUp2Activity.class);

        // Only an explicit no skips the school step. handleSignupClick has already ruled out
        // UNDEFINED, so any other status here is STUDENT.
        if (mStudentStatus == Status.NOT_A_STUDENT) {
            intent = new Intent(this, NewHomeActivity.class);
        }

        startActivity(intent);
        overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);

        // Finishing removes this form from the back stack, so the next screen does not return to
        // it.
        this.finish();
    }

    private void saveUserInfo(String age) {

        AndroidApplication app = ((AndroidApplication) getApplication());

        // The token goes back onto the application before the DB calls, because onCreate cleared
        // it there.
        app.token = mToken;
        DB.savePlayerInfoLocally(this, app);

        try {
            app.playerInfo.put("group", "default");
            app.playerInfo.put("age", age);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e);
        }

        DB.savePlayerInfo(this, app);
    }


    /**
     * Shows the given title and message with a single OK button that only closes the dialog.
     */
    private void showAlertDialog(int titleId, int descriptionId) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing happens... just close the dialog
            }
        });

        alert.setTitle(titleId);
        alert.setMessage(descriptionId);

        alert.create().show();
    }

    /**
     * The yes and no buttons are mutually exclusive: each handler highlights its own button and
     * clears the other.
     */
    private void handleIsNotAStudentClick() {
        mStudentStatus = Status.NOT_A_STUDENT;
        mNoButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
        mYesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    private void handleIsAStudentClick() {
        mStudentStatus = Status.STUDENT;
        mYesButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
        mNoButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Pressing the selected gender again clears it, and either handler always clears the other
     * button. For example, male then male again leaves mGender null and both buttons transparent.
     */
    private void handleMaleButtonClick() {
        if ("male".equals(mGender)) {
            mGender = null;
            mMaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            mMaleButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
            mGender = "male";
        }

        mFemaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    private void handleFemaleButtonClick() {
        if ("female".equals(mGender)) {
            mGender = null;
            mFemaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            mFemaleButton.setBackgroundColor(getResources().getColor(R.color.selected_color));
            mGender = "female";
        }

        mMaleButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    /**
     * Opens the terms screen without finishing this one, so back returns to this form.
     */
    private void showTerms() {
        Intent intent = new Intent(this, ConfigTextActivity.class);
        startActivity(intent);

        overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }
}
