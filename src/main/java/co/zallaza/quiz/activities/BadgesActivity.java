/*
 * Builds the badge list screen. onCreate loads every badge through DB.loadBadges and keeps only
 * the ones whose "enabled" flag is true. It also collects tag names from the player info keys that
 * carry a "badge-" prefix. Both go to BadgeListAdapter. The analytics screen name is set on each
 * resume, and back closes the screen with a left-to-right slide.
 */
package co.zallaza.quiz.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.BadgeListAdapter;
import co.zallaza.quiz.util.DB;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgesActivity extends AppCompatActivity {
    public static final String TAG = "BadgesActivity";

    private FirebaseAnalytics mFirebaseAnalytics;
    private JSONArray mBadges;

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        String screenName = "Logros";
        // mFirebaseAnalytics is assigned in onCreate, which the lifecycle runs before onResume, so
        // it is set by now.
        mFirebaseAnalytics.setCurrentScreen(this, screenName, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);

        AndroidApplication application = (AndroidApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Typeface headingFont = Typeface.createFromAsset(getApplication().getAssets(), getString(R.string.font_special));

        TextView title = (TextView)findViewById(R.id.headerTitle);
        title.setTypeface(headingFont);

        mBadges = DB.loadBadges(this);

        JSONArray enabledBadges = new JSONArray();
        for (int i = 0; i < mBadges.length(); i++) {
            JSONObject badge = mBadges.optJSONObject(i);
            // optBoolean yields false when "enabled" is absent, so badges without the flag are
            // left out.
            if (badge.optBoolean("enabled")) enabledBadges.put(badge);
        }

        // Example: a player info key "badge-first-win" adds the tag "first-win". Keys without the
        // prefix are skipped, and the set holds each tag once.
        HashSet<String> tags = new HashSet<String>();
        Iterator<String> keys = application.playerInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith("badge-")) tags.add(key.substring("badge-".length()));
        }

        // Load list
        ListView listView = (ListView) findViewById(R.id.listView);
        // The adapter gets only the enabled badges, but the tag set is built from every matching
        // player key.
        BadgeListAdapter adapter = new BadgeListAdapter(this, enabledBadges, tags, R.layout.listview_badge_item, application);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.listview_item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
