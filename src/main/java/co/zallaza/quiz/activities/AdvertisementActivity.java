/*
 * Shows the advertisement layout and leaves it only through goNext, which opens NewHomeActivity
 * with a right-to-left slide. Back presses are ignored. restart and playSound do nothing, and
 * getGameInfo returns null.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

import com.google.android.gms.analytics.Tracker;

public class AdvertisementActivity extends Activity implements GameFragmentListener {
    public static final String TAG = "ADVERTISEMENT_ACTIVITY";
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Disable back button
    }

    @Override
    public void restart() {

    }

    @Override
    public void playSound(int raw) {

    }

    @Override
    public void goNext() {
        Intent intent = new Intent(AdvertisementActivity.this, NewHomeActivity.class);
        startActivity(intent);
        // Finishing after the start removes this screen from the back stack, so going back from
        // the home screen cannot return here.
        finish();
        overridePendingTransition(R.animator.slide_in_right_plain, R.animator.slide_out_left_plain);
    }

    @Override
    public GameInfo getGameInfo() {
        // Callers of this listener get null here, so they must not rely on game data from this
        // screen.
        return null;
    }
}
