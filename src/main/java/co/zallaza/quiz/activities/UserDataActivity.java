/*
 * Lets the player edit the profile values kept in the application's playerInfo JSON: gender,
 * state, province, district, school type, school name and age. The choices come from the config's
 * "signup_form" country entry. onCreate binds the views and calls setupStatesAndSchoolType;
 * choosing a state calls setState, and choosing a province calls setProvince, so each level
 * reloads the spinner below it. The code treats spinner position 0 as the "nothing selected" row,
 * so array index i is shown at position i+1. On submit, changed values are written back to
 * playerInfo, messaging topics move from the old school name and district to the new ones, and the
 * info is saved before the screen closes.
 */
package co.zallaza.quiz.activities;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FcmHelper;
import co.zallaza.quiz.util.NothingSelectedSpinnerAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    public static final String TAG = "USER_DATA";
    /**
     * Key looked up under signup_form.country by every lookup method, and also written as the
     * player's "country" on submit.
     */
    private static final String COUNTRY_NAME = "Peru";

    private FirebaseAnalytics mFirebaseAnalytics;
    private AndroidApplication mApplication;

    private Button mFemaleButton;
    private Button mMaleButton;

    /**
     * Replaced in onCreate by the saved gender, which is an empty string when none is stored. In
     * that case neither button starts highlighted.
     */
    private String mGender;

    /**
     * The config's "signup_form" object, read by setupStatesAndSchoolType, setState and
     * setProvince.
     */
    private JSONObject mSignUpFormData           = null;
    private Spinner    mStateSpinner             = null;
    /**
     * Sorted state names; state spinner position p maps to mStates[p-1].
     */
    private String[]   mStates                   = null;
    private Spinner    mProvinceSpinner          = null;
    /**
     * Sorted province names of the state last passed to setState; province spinner position p maps
     * to mProvinces[p-1].
     */
    private String[]   mProvinces                = null;
    private Spinner    mDistrictSpinner          = null;
    private Spinner    mSchoolTypeSpinner        = null;
    private Spinner    mAgeSpinner               = null;
    private EditText   mSchoolNameEditText       = null;
    /**
     * True when the country's "state" entry is an object (state, then province, then districts).
     * False when it is a plain array of state names, in which case province and district stay
     * blank.
     */
    private boolean    mCountryHasProvinces;

    public UserDataActivity() {
        super();

        mSignUpFormData = null;
        mStateSpinner = null;
        mStates = null;
        mProvinceSpinner = null;
        mProvinces = null;
        mDistrictSpinner = null;
        mSchoolTypeSpinner = null;
        mAgeSpinner = null;
        mSchoolNameEditText = null;

        mGender = "male";
    }

    @Override
    public void onResume() {
        super.onResume();

        // mFirebaseAnalytics is assigned in onCreate, which the activity lifecycle always runs
        // before onResume.
        mFirebaseAnalytics.setCurrentScreen(this, "Editar Perfil", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        mApplication = (AndroidApplication)getApplication();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AssetManager assets = getAssets();
        Typeface font = Typeface.createFromAsset(assets, getString(R.string.font_special));
        Typeface regularFont = Typeface.createFromAsset(assets, getString(R.string.font_regular));

        TextView titleTv = (TextView)findViewById(android.support.design.R.id.title);
        titleTv.setTypeface(font);

        TextView schoolTitleTv = (TextView)findViewById(R.id.school_header_title);
        schoolTitleTv.setTypeface(font);

        String playerName = mApplication.playerInfo.optString("name");
        TextView nameTv = (TextView)findViewById(R.id.user_name);
        nameTv.setTypeface(regularFont);
        nameTv.setText(playerName);

        // Must be set before setupStatesAndSchoolType below, which reads it.
        mSignUpFormData = AndroidApplication.config.optJSONObject("signup_form");

        mSchoolNameEditText = (EditText)findViewById(R.id.school_name_edit_text);

        String schoolName = mApplication.playerInfo.optString("school_name");
        // optString returns an empty string for a missing key, so the field then starts blank.
        if (schoolName != null) {
            mSchoolNameEditText.setText(schoolName);
        }

        // Hides the soft keyboard once the school name field loses focus.
        mSchoolNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b)
                    hideKeyboard(view);
            }
        });

        // A one-item placeholder adapter gives the state, province and district spinners something
        // to show until the real lists are loaded.
        String[] tmp = {""};
        ArrayAdapter<String> paAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, tmp);

        mStateSpinner = (Spinner)findViewById(R.id.state_spinner);
        mStateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter, R.layout.spinner_empty_row_nothing_selected, this));

        TextView spinnerLabelTv = (TextView)findViewById(R.id.state_label);
        spinnerLabelTv.setTypeface(regularFont);

        mProvinceSpinner = (Spinner)findViewById(R.id.province_spinner);
        mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter, R.layout.spinner_empty_row_nothing_selected, this));
        // This listener is replaced further down by one that also loads the districts.
        mProvinceSpinner.setOnItemSelectedListener(this);

        spinnerLabelTv = (TextView)findViewById(R.id.province_label);
        spinnerLabelTv.setTypeface(regularFont);

        mDistrictSpinner = (Spinner)findViewById(R.id.district_spinner);
        mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter, R.layout.spinner_empty_row_nothing_selected, this));
        mDistrictSpinner.setOnItemSelectedListener(this);

        spinnerLabelTv = (TextView)findViewById(R.id.district_label);
        spinnerLabelTv.setTypeface(regularFont);

        ArrayAdapter<String> paAdapter2 = new ArrayAdapter<String>(this,
                R.layout.spinner_simple_item,
                tmp);
        mSchoolTypeSpinner = (Spinner)findViewById(R.id.school_type_spinner);
        mSchoolTypeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter2,
                R.layout.spinner_empty_row_nothing_selected,
                this));
        mSchoolTypeSpinner.setOnItemSelectedListener(this);

        spinnerLabelTv = (TextView)findViewById(R.id.school_type_label);
        spinnerLabelTv.setTypeface(regularFont);

        // Runs after the spinners are bound, because it swaps their adapters and may blank the
        // province and district spinners.
        setupStatesAndSchoolType();

        // Position 0 is the empty row and is ignored. For example, position 3 loads the provinces
        // of mStates[2]. Provinces are loaded only when the config nests them under each state.
        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (view != null) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.user_data_selected_text_color));
                }
                if (position > 0) {
                    if (mCountryHasProvinces)
                        setState(mStates[position-1]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Same offset rule as the state listener; setProvince then reads the state from the state
        // spinner's current item.
        mProvinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (view != null) {
                    ((TextView) view).setTextColor(getResources().getColor(R.color.user_data_selected_text_color));
                }
                if (position > 0) {
                    if (mCountryHasProvinces)
                        setProvince(mProvinces[position-1]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // An absent age gives an empty string, which matches no entry and leaves ageIndex at -1.
        String age = mApplication.playerInfo.optString("age");
        int ageIndex = -1;

        // Ages 9 through 130 give 130 - 9 + 1 = 122 entries. For example, a saved age of "12" sits
        // at index 3 and is shown at position 4.
        int minAge = 9;
        int maxAge = 130;
        String[] ageStrings = new String[maxAge - minAge + 1];
        for (int i = minAge; i <= maxAge; i++) {
            ageStrings[i - minAge] = "" + i;

            if (age.equals(ageStrings[i-minAge])) {
                ageIndex = i - minAge;
            }
        }

        ArrayAdapter<String> paAdapter3 = new ArrayAdapter<String>(this,
                R.layout.spinner_simple_item,
                ageStrings);
        mAgeSpinner = (Spinner)findViewById(R.id.age_spinner);
        mAgeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter3,
                R.layout.spinner_empty_row_nothing_selected,
                this));
        mAgeSpinner.setOnItemSelectedListener(this);

        if (ageIndex != -1) {
            // The +1 skips the empty row at position 0.
            mAgeSpinner.setSelection(ageIndex + 1);
        }

        spinnerLabelTv = (TextView)findViewById(R.id.age_label);
        spinnerLabelTv.setTypeface(regularFont);

        mGender = mApplication.playerInfo.optString("gender");

        mFemaleButton = (Button)findViewById(R.id.female_button);
        mFemaleButton.setTypeface(regularFont);
        mFemaleButton.setOnClickListener(this);

        // Female gets both the highlight background and the text colour, while male below gets
        // only the background.
        if (mGender.equals("female")) {
            mFemaleButton.setBackgroundColor(getResources().getColor(R.color.user_data_selected_item_bg_color));
            mFemaleButton.setTextColor(getResources().getColor(R.color.user_data_selected_text_color));
        }

        mMaleButton = (Button)findViewById(R.id.male_button);
        mMaleButton.setTypeface(regularFont);
        mMaleButton.setOnClickListener(this);

        if (mGender.equals("male")) {
            mMaleButton.setBackgroundColor(getResources().getColor(R.color.user_data_selected_item_bg_color));
        }

        Button nextButton = (Button)findViewById(R.id.submit);
        nextButton.setTypeface(regularFont);
        nextButton.setOnClickListener(this);
    }

    /**
     * Fills the state and school-type spinners from the config and preselects the player's saved
     * values. The "state" entry is read as either an object keyed by state name or an array of
     * names, and mCountryHasProvinces records which. A JSONException is logged, and the spinners
     * keep whatever adapters had already been set.
     */
    private void setupStatesAndSchoolType() {
        try {
            JSONObject countryInfo = mSignUpFormData.optJSONObject("country");
            // getJSONObject throws JSONException when the country key is missing; the catch below
            // handles it.
            JSONObject peru = countryInfo.getJSONObject(COUNTRY_NAME);
            String state = mApplication.playerInfo.optString("state");
            int stateIndex = -1;

            JSONArray provincesArray = peru.optJSONArray("state");
            // Both optional reads are tried; for a given config only the one matching the entry's
            // type is non-null.
            JSONObject provincesObject = peru.optJSONObject("state");
            Iterator<String> iterator;
            int i;

            if (provincesObject != null) {
                mCountryHasProvinces = true;
                iterator = provincesObject.keys();
                mStates = new String[provincesObject.length()];
                i = 0;
                while (iterator.hasNext()) {
                    mStates[i] = iterator.next();
                    i++;
                }
            } else {
                mCountryHasProvinces = false;
                disableProvinceAndDistrictSpinners();
                mStates = new String[provincesArray.length()];
                for (i = 0; i < provincesArray.length(); i++) {
                    mStates[i] = (String) provincesArray.get(i);
                }
            }

            // Sorting before the index search keeps stateIndex in step with the adapter's order,
            // since JSON key order is not fixed.
            Arrays.sort(mStates);

            for (i = 0; i < mStates.length; i++) {
                if (state.equals(mStates[i])) {
                    stateIndex = i;
                }
            }

            ArrayAdapter<String> paAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_simple_item,
                    mStates);
            mStateSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter,
                    R.layout.spinner_empty_row_nothing_selected,
                    this));

            if (stateIndex != -1) {
                mStateSpinner.setSelection(stateIndex + 1);
            }

            String schoolType = mApplication.playerInfo.optString("school_type");
            int schoolTypeIndex = -1;

            // School types keep the config's array order and are not sorted.
            String[] schoolTypes = new String[peru.optJSONArray("school_type").length()];
            for (i = 0; i < peru.optJSONArray("school_type").length(); i++) {
                schoolTypes[i] = (String)peru.optJSONArray("school_type").get(i);

                if (schoolType.equals(schoolTypes[i])) {
                    schoolTypeIndex = i;
                }
            }

            paAdapter = new ArrayAdapter<String>(this,
                    R.layout.spinner_simple_item,
                    schoolTypes);
            mSchoolTypeSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter,
                    R.layout.spinner_empty_row_nothing_selected,
                    this));

            if (schoolTypeIndex != -1) {
                mSchoolTypeSpinner.setSelection(schoolTypeIndex + 1);
            }
        } catch (JSONException e) {
            String eStr = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + eStr);
        }
    }

    /**
     * Rebuilds the province spinner from the keys of the given state's object, sorted, and
     * preselects the saved province. The district spinner is reset to a blank placeholder until a
     * province is chosen. An unknown state name makes getJSONObject throw; the exception is caught
     * and logged, leaving the spinners as they were.
     */
    private void setState(String state) {
        try {
            String province = mApplication.playerInfo.optString("province");
            int provinceIndex = -1;

            JSONObject countryInfo = mSignUpFormData.optJSONObject("country");
            JSONObject peru = countryInfo.getJSONObject(COUNTRY_NAME);
            JSONObject provincesObject = peru.optJSONObject("state");
            JSONObject stateObject = provincesObject.getJSONObject(state);
            Iterator<String> iterator = stateObject.keys();
            mProvinces = new String[stateObject.length()];

            int i = 0;
            while (iterator.hasNext()) {
                mProvinces[i] = iterator.next();
                i++;
            }

            Arrays.sort(mProvinces);

            for (i = 0; i < mProvinces.length; i++) {
                // Called on the element so that an empty saved province simply fails to match.
                if (mProvinces[i].equals(province)) {
                    provinceIndex = i;
                }
            }

            ArrayAdapter<String> paAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, mProvinces);
            mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter, R.layout.spinner_empty_row_nothing_selected, this));

            // The fresh placeholder keeps a district list from a previously chosen state from
            // staying on screen.
            String[] tmp = {""};
            ArrayAdapter<String> paAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, tmp);

            if (provinceIndex != -1) {
                mProvinceSpinner.setSelection(provinceIndex + 1);
            }

            mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter2,
                    R.layout.spinner_empty_row_nothing_selected,
                    this));
        } catch (JSONException e) {
            String eStr = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + eStr);
        }
    }

    /**
     * Loads the district array for the given province under the state currently shown in the state
     * spinner, sorts it and preselects the saved district. A missing state or province key throws
     * JSONException, which is logged.
     */
    private void setProvince(String province) {
        try {
            String district = mApplication.playerInfo.optString("district");
            int districtIndex = -1;

            JSONObject countryInfo = mSignUpFormData.optJSONObject("country");
            JSONObject peru = countryInfo.getJSONObject(COUNTRY_NAME);
            JSONObject provincesObject = peru.optJSONObject("state");
            // Depends on the state spinner holding a real state name. The province listener calls
            // this only for positions above 0, which exist only after setState filled the list.
            JSONObject stateObject = provincesObject.getJSONObject(mStateSpinner.getSelectedItem().toString());
            JSONArray districtsArray = stateObject.getJSONArray(province);

            String[] districts = new String[districtsArray.length()];
            for (int i = 0; i < districtsArray.length(); i++) {
                // optString turns any non-string entry into its string form instead of throwing.
                districts[i] = districtsArray.optString(i);
            }

            Arrays.sort(districts);

            for (int i = 0; i < districtsArray.length(); i++) {
                if (districts[i].equals(district)) {
                    districtIndex = i;
                }
            }

            ArrayAdapter<String> paAdapter2 = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, districts);
            mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter2, R.layout.spinner_empty_row_nothing_selected, this));

            if (districtIndex != -1) {
                mDistrictSpinner.setSelection(districtIndex + 1);
            }
        } catch (JSONException e) {
            String eStr = DB.stackTraceToString(e);
            Log.e(TAG, "JSONException " + e + " " + eStr);
        }
    }

    /**
     * Closes the screen with a slide animation; submit also uses this to leave after saving.
     */
    @Override
    public void onBackPressed() {
        super.finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    /**
     * The gender buttons toggle mGender and the highlight; submit stores the form.
     */
    @Override
    public void onClick(View view) {
        Resources res = getResources();

        switch (view.getId()) {
        case R.id.female_button:
            // Choosing female when it is not already chosen highlights it. Clicking it again only
            // resets the text colours. Either way the male background is cleared.
            if (!"female".equals(mGender)) {
                mFemaleButton.setBackgroundColor(res.getColor(R.color.user_data_selected_item_bg_color));
                mFemaleButton.setTextColor(res.getColor(R.color.user_data_selected_text_color));

                mGender = "female";
            } else {
                mFemaleButton.setTextColor(res.getColor(R.color.user_data_selected_text_color));
                mMaleButton.setTextColor(res.getColor(R.color.user_data_selected_text_color));
            }

            mMaleButton.setBackgroundColor(res.getColor(android.R.color.transparent));

            break;

        case R.id.male_button:
            // Mirrors the female case: highlight male if newly chosen, and always clear the female
            // background.
            if (!"male".equals(mGender)) {
                mMaleButton.setBackgroundColor(res.getColor(R.color.user_data_selected_item_bg_color));
                mMaleButton.setTextColor(res.getColor(R.color.user_data_selected_text_color));

                mGender = "male";
            } else {
                mFemaleButton.setTextColor(res.getColor(R.color.user_data_selected_text_color));
                mMaleButton.setTextColor(res.getColor(R.color.user_data_selected_text_color));
            }

            mFemaleButton.setBackgroundColor(res.getColor(android.R.color.transparent));

            break;

        case R.id.submit:
            // Salvar os dados.
            String piGender = mApplication.playerInfo.optString("gender");
            String piState = mApplication.playerInfo.optString("state");
            String piProvince = mApplication.playerInfo.optString("province");
            String piDistrict = mApplication.playerInfo.optString("district");
            String piSchoolName = mApplication.playerInfo.optString("school_name");
            String piSchoolType = mApplication.playerInfo.optString("school_type");
            String piAge = mApplication.playerInfo.optString("age");

            String gender = (mGender != null) ? mGender : "";
            // A null selection becomes an empty string, so the comparisons and puts below never
            // see null.
            String state = (mStateSpinner.getSelectedItem() != null) ? (String) mStateSpinner.getSelectedItem() : "";
            String province = (mProvinceSpinner.getSelectedItem() != null) ? (String) mProvinceSpinner.getSelectedItem() : "";
            String district = (mDistrictSpinner.getSelectedItem() != null) ? (String) mDistrictSpinner.getSelectedItem() : "";
            String schoolName = mSchoolNameEditText.getText().toString();
            String schoolType = (mSchoolTypeSpinner.getSelectedItem() != null) ? (String) mSchoolTypeSpinner.getSelectedItem() : "";
            String age = (mAgeSpinner.getSelectedItem() != null) ? (String) mAgeSpinner.getSelectedItem() : "";

            // Writes to playerInfo and touches the topics only if at least one of the seven values
            // differs from what is stored.
            if (!piGender.equals(gender) || !piState.equals(state) || !piProvince.equals(province) ||
                    !piDistrict.equals(district) || !piSchoolName.equals(schoolName) ||
                    !piSchoolType.equals(schoolType) || !piAge.equals(age)) {
                try {
                    mApplication.playerInfo.put("gender", gender);
                    mApplication.playerInfo.put("country", COUNTRY_NAME);
                    mApplication.playerInfo.put("state", state);
                    mApplication.playerInfo.put("province", province);
                    mApplication.playerInfo.put("district", district);
                    mApplication.playerInfo.put("school_name", schoolName);
                    mApplication.playerInfo.put("school_type", schoolType);
                    mApplication.playerInfo.put("age", age);

                    // The old school name and district topics are dropped before the new ones are
                    // added. This runs on any change, so an unchanged topic is dropped and then
                    // added again.
                    FcmHelper.unsubscribeFromTopic(piSchoolName);
                    FcmHelper.unsubscribeFromTopic(piDistrict);

                    FcmHelper.subscribeToTopic(schoolName);
                    FcmHelper.subscribeToTopic(district);
                } catch (JSONException e) {
                    String eStr = DB.stackTraceToString(e);
                    Log.e(TAG, "IOException " + e + " " + eStr);
                }
            }

            // Saving runs whether or not anything changed; the screen then closes.
            DB.savePlayerInfo(this, mApplication);
            onBackPressed();
            break;
        }
    }

    /**
     * Shared listener for the school-type and age spinners; it tints the shown item's text.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (view != null) {
            ((TextView) view).setTextColor(getResources().getColor(R.color.user_data_selected_text_color));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Gives both lower spinners one placeholder adapter. It is called when the country lists
     * states only, so they show nothing to choose.
     */
    public void disableProvinceAndDistrictSpinners() {
        String[] tmp = {""};
        ArrayAdapter<String> paAdapter = new ArrayAdapter<String>(this, R.layout.spinner_simple_item, tmp);
        mProvinceSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter, R.layout.spinner_empty_row_nothing_selected, this));
        mDistrictSpinner.setAdapter(new NothingSelectedSpinnerAdapter(paAdapter, R.layout.spinner_empty_row_nothing_selected, this));
    }

    /**
     * Hides the soft keyboard using the window token of the view that lost focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
