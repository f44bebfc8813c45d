/*
 * Settings menu whose four buttons all route through one onClick. Profile, terms and about open
 * their screens with a right-to-left slide. Logout unsubscribes the player from the push topics
 * named by their school and district, and sends a logout analytics event. It then clears the
 * stored rules status, calls DB.logout, and restarts the app in a fresh task at LoginActivity. The
 * analytics screen name is set on each resume.
 */
package co.zallaza.quiz.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FcmHelper;
import co.zallaza.quiz.util.FirebaseAnalyticsHelper;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ConfigurationActivity extends AppCompatActivity implements View.OnClickListener {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        String screenName = "Ajustes";
        mFirebaseAnalytics.setCurrentScreen(this, screenName, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Typeface headingFont = Typeface.createFromAsset(getApplication().getAssets(), getString(R.string.font_special));
        Typeface textFont = Typeface.createFromAsset(getApplication().getAssets(), getString(R.string.font_regular));

        TextView title = (TextView)findViewById(android.support.design.R.id.title);
        title.setTypeface(headingFont);

        // Profile
        Button profileButton = (Button)findViewById(R.id.profile_button);
        profileButton.setOnClickListener(this);
        profileButton.setTypeface(textFont);

        // Terms
        Button termsButton = (Button)findViewById(R.id.terms_button);
        termsButton.setOnClickListener(this);
        termsButton.setTypeface(textFont);

        // About
        Button aboutButton = (Button)findViewById(R.id.about_button);
        aboutButton.setOnClickListener(this);
        aboutButton.setTypeface(textFont);

        // Logout
        Button logoutButton = (Button)findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        logoutButton.setTypeface(textFont);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // intent is declared in the first case and reused by the later ones, since a switch body
        // is one scope. Each case assigns it before use.
        switch (v.getId()) {
            case R.id.profile_button:
                // Launch user data activity
                Intent intent = new Intent(ConfigurationActivity.this, UserDataActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.terms_button:
                // Terms and conditions
                intent = new Intent(ConfigurationActivity.this, ConfigTextActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.about_button:
                // About
                intent = new Intent(ConfigurationActivity.this, ConfigTextAboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.logout_button:
                // Logout
                AndroidApplication application = (AndroidApplication) getApplication();
                // Get school and district from player info
                String playerSchool = application.playerInfo.optString("school_name");
                String playerDistrict = application.playerInfo.optString("district");
                // Unsubscribe from school and district topics
                FcmHelper.unsubscribeFromTopic(playerSchool);
                FcmHelper.unsubscribeFromTopic(playerDistrict);
                // Send analytics event
                FirebaseAnalyticsHelper.sendLogoutEvent(mFirebaseAnalytics);
                // Clear challenge rules status info
                DB.clearRulesStatusInfo(ConfigurationActivity.this);
                // Logout
                DB.logout(application, ConfigurationActivity.this);
                // Task to finish every previous Activity and start the Main one
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                ComponentName cn = intent.getComponent();
                // The restart intent makes LoginActivity the root of a new, cleared task, so back
                // from the login screen cannot return to these settings.
                Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                startActivity(mainIntent);
                // This screen is also finished explicitly before the closing slide animation is
                // applied.
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        }
    }
}
