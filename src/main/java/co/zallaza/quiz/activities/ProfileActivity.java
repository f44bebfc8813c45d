/*
 * Shows the player's profile screen: a name, an avatar and four buttons that open the ranking,
 * settings, badges and challenge history screens. onCreate makes this activity the click listener
 * for all four buttons and applies the asset fonts. onResume re-reads the pending challenge count
 * from the shared preferences file and reloads the avatar each time the screen comes back to the
 * front. The player data comes from the playerInfo JSON held by the application object. Pressing
 * back always opens the home screen rather than whichever screen came before.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.Util;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept as a field because onResume rewrites its label after onCreate has looked it up.
     */
    private Button mChallengesButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Perfil", null);

        SharedPreferences settings = this.getSharedPreferences(DB.PREF, MODE_PRIVATE);

        // The stored "badge" count sets the label: 0 or a missing key gives plain "DESAFIOS",
        // while 3 gives "DESAFIOS (3)". It is read again here so that a count changed on another
        // screen shows when the user comes back.
        int challenges = settings.getInt("badge", 0);
        if (challenges > 0) {
            mChallengesButton.setText("DESAFIOS (" + challenges + ")");
        } else {
            mChallengesButton.setText("DESAFIOS");
        }

        CircleImageView playerImage = (CircleImageView) findViewById(R.id.player_image);
        String imageURL = Util.getPlayerImageURL((AndroidApplication) getApplication());

        // default image behaviour
        AndroidApplication app = ((AndroidApplication) getApplication());
        // Any gender value other than "male", including an empty string, selects the female
        // drawable; only a missing key falls back to "male".
        if (app.playerInfo.optString("gender", "male").equals("male")) {
            playerImage.setImageResource(R.drawable.player_male);
        } else {
            playerImage.setImageResource(R.drawable.player_female);
        }

        // The default drawable is set first, so it stays visible while Picasso loads the remote
        // image asynchronously, and it remains if the URL does not start with "http".
        if (imageURL.startsWith("http")) {
            Picasso.with(this)
                    .load(imageURL)
                    .into(playerImage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        final AndroidApplication app = (AndroidApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Typeface fontSpecial = Typeface.createFromAsset(getAssets(), getString(R.string.font_special));
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));

        Button rankButton = findViewById(R.id.rank_button);
        rankButton.setOnClickListener(this);
        rankButton.setTypeface(fontRegular);

        Button settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(this);
        settingsButton.setTypeface(fontRegular);

        Button badgesButton = findViewById(R.id.badges_button);
        badgesButton.setOnClickListener(this);
        badgesButton.setTypeface(fontRegular);

        SharedPreferences settings = this.getSharedPreferences(DB.PREF, MODE_PRIVATE);

        int challenges = settings.getInt("badge", 0);
        mChallengesButton = findViewById(R.id.challenges_button);
        mChallengesButton.setOnClickListener(this);
        mChallengesButton.setTypeface(fontRegular);
        if (challenges > 0) {
            mChallengesButton.setText("DESAFIOS (" + challenges + ")");
        } else {
            mChallengesButton.setText("DESAFIOS");
        }

        TextView name = findViewById(R.id.player_name);
        name.setTypeface(fontSpecial);
        // optString without a fallback yields an empty string when the name key is missing.
        name.setText(app.playerInfo.optString("name"));
    }

    @Override
    public void onBackPressed() {
        // Starts the home screen explicitly and finishes this one, so back leads home however the
        // profile was reached.
        Intent intent = new Intent(ProfileActivity.this, NewHomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.animator.slide_in_bottom, R.animator.slide_out_top);
    }

    @Override
    public void onClick(View view) {
        // Each of the four buttons opens its screen on top of this one without finishing it, so
        // going back from there returns here; any other view id is ignored.
        switch (view.getId()) {
            case R.id.rank_button:
                Intent rankIntent = new Intent(ProfileActivity.this, RankActivity.class);
                startActivity(rankIntent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.settings_button:
                Intent intent = new Intent(ProfileActivity.this, ConfigurationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.badges_button:
                Intent badgesIntent = new Intent(ProfileActivity.this, BadgesActivity.class);
                startActivity(badgesIntent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
            case R.id.challenges_button:
                Intent historyIntent = new Intent(ProfileActivity.this, HistoryActivity.class);
                startActivity(historyIntent);
                overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
                break;
        }
    }
}
