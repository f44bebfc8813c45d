/*
 * Collects the student's school location and school type as the second sign-up step and stores
 * them on the application's player record. onCreate reads the country entry from the
 * configuration's signup_form object and fills the state and school-type spinners from it. The
 * province and district spinners start with a single empty entry. Choosing a state rebuilds the
 * province list from mStatesObj and resets the districts, and choosing a province rebuilds the
 * district list. onClick checks the choices in a fixed order and shows a dialog for the first gap;
 * otherwise it calls saveInfoLocally, opens NewHomeActivity and finishes.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.NothingSelectedSpinnerAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the sign-up button and as the item listener for the school-type
 * spinner. The state, province and district spinners get their own listeners in onCreate.
 */
public class SignUp2Activity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    public static final String TAG = "SIGNUP2";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Key looked up under signup_form.country in the configuration, and the value written as the
     * player's country on save.
     */
    private final String COUNTRY_NAME = "Peru";

    /**
     * The signup_form object from AndroidApplication.config. It is set in onCreate before
     * getStatesFromCountry and getSchoolTypesFromCountry read it.
     */
    private JSONObject mSignUpFormData = null;

    private Spinner mStateSpinner = null;
    private Spinner mProvinceSpinner = null;
    private Spinner mDistrictSpinner = null;

    private Spinner mSchoolTypeSpinner = null;

    private EditText mSchoolNameEditText = null;

    private Button mSignUpButton = null;
    private Typeface mTextFont;

    private String mToken = "";

    /**
     * Sorted state names shown in the state spinner. A spinner position p maps to index p - 1
     * because of the leading nothing-selected row.
     */
    private String [] mStates;
    /**
     * Sorted province keys of the last chosen state. The province listener indexes it the same
     * way, so it must be rebuilt each time the province spinner gets a new adapter.
     */
    private String [] mProvinces;

    /**
     * Set only when the country's state entry is an object. Each state key in it holds an object
     * whose keys are provinces and whose values are arrays of district names.
     */
    private JSONObject mStatesObj;

    /**
     * Set by getStatesFromCountry: true for the object model and false for the array model. When
     * false, the province and district lookups, their checks in onClick and their text colouring
     * are all skipped.
     */
    private boolean mCountryHasProvinces;   // not all countries have provinces

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen reports it to analytics again.
        mFirebaseAnalytics.setCurrentScreen(this, "Registro estudiante", null);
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
        setContentView(R.layout.activity_sign_up2);

        AndroidApplication app = ((AndroidApplication) getApplication());

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Regular font, applied to the sign-up button at the end of onCreate.
        mTextFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        // The token is kept in this activity and cleared from the application; saveInfoLocally
        // puts it back before saving, so leaving this screen without signing up leaves no token on
        // the application. A screen rebuilt after a turn of the device takes it from its saved
        // state.
        mToken = savedInstanceState == null ? app.token : savedInstanceState.getString("token");
        DB.resetToken(app, this);

        // Typeface
        AssetManager am = this.getAssets();
        Typeface typeface = Typeface.createFromAsset(am, getString(R.string.font_special));
        TextView tv = (TextView)findViewById(R.id.headerTitle);
        tv.setTypeface(typeface);

        // Get UI elements
        mSignUpFormData = AndroidApplication.config.optJSONObject("signup_form");

        // This call also sets mCountryHasProvinces and, for the object model, mStatesObj; the
        // spinner listeners rely on both.
        mStates = getStatesFromCountry(COUNTRY_NAME);
        String [] schoolTypes = this.getSchoolTypesFromCountry(COUNTRY_NAME);

        mSchoolNameEditText = (EditText) findViewById(R.id.school_name_edit_text);

        // One-entry placeholder, so the province and district spinners have an adapter before any
        // state is picked.
        String [] voidSubordinates = {""};

        // State spinner
        ArrayAdapter<String> adapterState = new ArrayAdapter<>(this,  R.layout.spinner_simple_item, mStates);
        mStateSpinner = (Spinner) findViewById(R.id.state_spinner);
        // The code treats position 0 of every wrapped spinner as the nothing-selected row, which
        // is why the listeners subtract one before indexing their arrays.
        mStateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapterState,
                R.layout.spinner_state_row_nothing_selected,
                this
        ));

        // School Type spinner
        ArrayAdapter<String> adapterSchoolType = new ArrayAdapter<>(this,  R.layout.spinner_simple_item, schoolTypes);
        mSchoolTypeSpinner = (Spinner) findViewById(R.id.school_type_spinner);
        mSchoolTypeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapterSchoolType,
                R.layout.spinner_school_type_row_nothing_selected,
                this
        ));
        // This activity's own onItemSelected only recolours the chosen text.
        mSchoolTypeSpinner.setOnItemSelectedListener(this);

        // Province and District spinners
        // They are enabled when a state is selected
        ArrayAdapter<String> adapterProvince = new ArrayAdapter<>(this,  R.layout.spinner_simple_item, voidSubordinates);
        mProvinceSpinner = (Spinner) findViewById(R.id.province_spinner);
        mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapterProvince,
                R.layout.spinner_province_row_nothing_selected,
                this
        ));

        ArrayAdapter<String> adapterDistrict = new ArrayAdapter<>(this,  R.layout.spinner_simple_item, voidSubordinates);
        mDistrictSpinner = (Spinner) findViewById(R.id.district_spinner);
        mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                adapterDistrict,
                R.layout.spinner_district_row_nothing_selected,
                this
        ));

        // set text color listener
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterState, View v, int position, long id) {

                if (mCountryHasProvinces && position > 0) {   // position == 0 is Nothing Selected
                    try {
                        JSONObject provinces = mStatesObj.getJSONObject(mStates[position - 1]); // subtraction because state spinner got a "nothing selected view"
                        Iterator<String> provinceKeys = provinces.keys();

                        // Sized to the key count, so the iterator below fills every slot exactly.
                        mProvinces =  new String[provinces.length()];

                        int k = 0;
                        // extrai as provincias de um estado
                        while(provinceKeys.hasNext()){
                            mProvinces[k] = provinceKeys.next();
                            k++;
                        }

                        // Sorting gives an alphabetical list and keeps mProvinces in the same
                        // order the spinner shows. For example, keys B and A give mProvinces {A,
                        // B}, so province position 1 maps to A.
                        Arrays.sort(mProvinces);

                        ArrayAdapter<String> adapterProvince = new ArrayAdapter<>(SignUp2Activity.this,  R.layout.spinner_simple_item, mProvinces);
                        mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                adapterProvince,
                                R.layout.spinner_province_row_nothing_selected,
                                SignUp2Activity.this
                        ));

                        // reset district
                        String [] voidSubordinates = {""};
                        ArrayAdapter<String> adapterDistrict = new ArrayAdapter<>(SignUp2Activity.this,  R.layout.spinner_simple_item, voidSubordinates);
                        // Districts from the previously chosen province no longer apply, so the
                        // district spinner returns to the placeholder until a province is picked.
                        mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                adapterDistrict,
                                R.layout.spinner_district_row_nothing_selected,
                                SignUp2Activity.this
                        ));

                        mProvinceSpinner.setEnabled(true);
                        mDistrictSpinner.setEnabled(true);

                    } catch (JSONException e) {
                        // A state key missing from mStatesObj, or one whose value is not an
                        // object, ends up here. The province and district spinners then keep their
                        // previous adapters.
                        String stack = DB.stackTraceToString(e);
                        Log.e(TAG, "JSONException " + e + " " + stack);
                    }
                }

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

        // set text color listener
        mProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterProvince, View v, int position, long id) {

                // A chosen state is required because the district lookup uses the state spinner's
                // selected name as the key into mStatesObj.
                if (position > 0 && mStateSpinner.getSelectedItem() != null && mCountryHasProvinces) {   // position == 0 is Nothing Selected
                    // Distritos da Provincia
                    try {
                        JSONObject districtsFromProvince = mStatesObj.getJSONObject(mStateSpinner.getSelectedItem().toString());
                        // The province name picked here must come from mProvinces as built for
                        // this same state, so that the key exists in districtsFromProvince.
                        JSONArray districts = districtsFromProvince.getJSONArray(mProvinces[position - 1]); // subtraction because province spinner got a "nothing selected view"

                        String [] districtsToString = new String[districts.length()];

                        for (int i = 0; i < districts.length(); i++) {
                            // optString gives the string form of non-string entries instead of
                            // throwing.
                            districtsToString[i] = districts.optString(i);
                        }

                        // Districts are shown alphabetically, whatever order the configuration
                        // array uses.
                        Arrays.sort(districtsToString);

                        ArrayAdapter<String> adapterDistrict = new ArrayAdapter<>(SignUp2Activity.this,  R.layout.spinner_simple_item, districtsToString);
                        mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(
                                adapterDistrict,
                                R.layout.spinner_district_row_nothing_selected,
                                SignUp2Activity.this
                        ));

                    } catch (JSONException e) {
                        String stack = DB.stackTraceToString(e);
                        Log.e(TAG, "JSONException " + e + " " + stack);
                    }
                }

                // Set text color of the selected view
                if (v != null && mCountryHasProvinces) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing happens
            }
        });

        // set text color listener
        mDistrictSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
                // Set text color of the selected view
                if (v != null && mCountryHasProvinces) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.generic_text_selected_color));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nothing happens
            }
        });

        // Buttons
        mSignUpButton = (Button) findViewById(R.id.signup_button);
        mSignUpButton.setOnClickListener(this);
        mSignUpButton.setTypeface(mTextFont);

    }

    /**
     * Back does not leave this screen; a successful sign-up is the way onward.
     */
    @Override
    public void onBackPressed() {
        // do nothing. backbutton disabled.
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button is wired to this listener.
        if (v == mSignUpButton) {

            String school = mSchoolNameEditText.getText().toString();
            // A null selection is mapped to an empty string, so each check below needs only one
            // comparison.
            String state = (String) mStateSpinner.getSelectedItem();

            if (state == null) {
                state = "";
            }

            // The placeholder list holds one empty entry, so choosing it also reads as empty and
            // fails the province check.
            String province = (String) mProvinceSpinner.getSelectedItem();
            if (province == null) {
                province = "";
            }

            String district = (String) mDistrictSpinner.getSelectedItem();
            if (district == null) {
                district = "";
            }

            String schoolType = (String) mSchoolTypeSpinner.getSelectedItem();
            if (schoolType == null) {
                schoolType = "";
            }

            // Checks follow the form order and stop at the first gap, so each click shows at most
            // one dialog. Province and district are required only when mCountryHasProvinces is
            // true; for an array-model country, state, school type and school name are enough.
            if (state.equals("")) {
                showAlertDialog(R.string.signup2_error_state_message);
            } else if (mCountryHasProvinces && province.equals("")) {
                showAlertDialog(R.string.signup2_error_province_message);
            } else if (mCountryHasProvinces && district.equals("")) {
                showAlertDialog(R.string.signup2_error_district_message);
            } else if (schoolType.equals("")) {
                showAlertDialog(R.string.signup2_error_school_type_message);
            } else if (school.equals("")) {
                showAlertDialog(R.string.signup2_error_school_name_message);
            } else {
                // save student info
                this.saveInfoLocally(state,province,district,schoolType, school);

                Intent intent = new Intent(this, NewHomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);

                this.finish();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Set text color of the selected view
        if (view != null) {
            ((TextView) view).setTextColor(getResources().getColor(R.color.generic_text_selected_color));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing happens
    }

    // ---------------------------------------------------------------------------

    private String[] getStatesFromCountry(String country) {
        // Stays empty when the country or its state entry is missing; the state spinner then lists
        // no states.
        String [] states =  {};
        String [] stateUBIGEO;

        JSONObject countries = mSignUpFormData.optJSONObject("country");

        if (countries !=  null) {
            JSONObject countryItems = countries.optJSONObject(country);

            if (countryItems != null) {
                // The same key is read both ways: optJSONObject gives null for an array and
                // optJSONArray gives null for an object, so at most one branch below runs.
                JSONObject modelWithProvinces = countryItems.optJSONObject("state");
                JSONArray modelWithoutProvinces = countryItems.optJSONArray("state");

                if (modelWithProvinces != null) {
                    mCountryHasProvinces = true;

                    // keep original JSON structure (states and provinces model)
                    mStatesObj = modelWithProvinces;

                    // The keys come back in no set order; the sort at the end puts them in order.
                    Iterator<String> stateKeys = modelWithProvinces.keys();

                    stateUBIGEO = new String[modelWithProvinces.length()];

                    int i = 0;

                    while(stateKeys.hasNext()){
                        stateUBIGEO[i] = stateKeys.next();
                        i++;
                    }

                    states = stateUBIGEO;

                } else if (modelWithoutProvinces != null) {

                    mCountryHasProvinces = false;
                    states = new String[modelWithoutProvinces.length()];

                    for (int i = 0; i < modelWithoutProvinces.length(); i++) {
                        states[i] = modelWithoutProvinces.optString(i);
                    }
                }
            }
        }

        // The sort applies to both models. For the object model, the state listener then indexes
        // mStates in this alphabetical order.
        Arrays.sort(states);

        return states;
    }

    /**
     * Reads signup_form.country.<country>.school_type as string entries in their stored order,
     * without sorting.
     */
    private String[] getSchoolTypesFromCountry(String country) {

        JSONObject countries = mSignUpFormData.optJSONObject("country");
        JSONObject countryItems = countries.optJSONObject(country);

        String [] schoolTypes = new String[countryItems.optJSONArray("school_type").length()];

        for (int i = 0; i < countryItems.optJSONArray("school_type").length(); i++) {
            schoolTypes[i] = (String) countryItems.optJSONArray("school_type").opt(i);
        }

        return schoolTypes;
    }

    /**
     * Shows the shared error title with the given message and a single button that only dismisses
     * the dialog.
     */
    private void showAlertDialog(int resourceId) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.signup2_error_title)
                .setMessage(resourceId)
                .setPositiveButton(android.R.string.yes, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Puts the held token back on the application before the DB calls, because onCreate cleared it
     * there. It then writes the location and school fields into app.playerInfo.
     */
    private void saveInfoLocally(String state, String province, String district, String schoolType, String schoolName) {

        AndroidApplication app = ((AndroidApplication) getApplication());

        app.token = mToken;
        DB.savePlayerInfoLocally(this, app);

        try {
            // A JSONException from put is only logged, and DB.savePlayerInfo still runs with
            // whatever fields were already written.
            app.playerInfo.put("group", "default");
            app.playerInfo.put("country", COUNTRY_NAME);
            app.playerInfo.put("state", state);
            app.playerInfo.put("province", province);
            app.playerInfo.put("district", district);
            app.playerInfo.put("school_type", schoolType);
            app.playerInfo.put("school_name", schoolName);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + e);
        }

        DB.savePlayerInfo(this, app);
    }

}
