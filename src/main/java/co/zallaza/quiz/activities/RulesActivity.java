/*
 * Walks the player through the game rules one card at a time before a game starts, then opens the
 * game screen with the same GameInfo it received in the intent. There are 6 cards, or 5 for a solo
 * game, and one dot view per card is added to a row, with the active dot highlighted. Each tap on
 * next advances mActiveRuleBox, slides the current card out, swaps in the next card's image, title
 * and text after a delay, and slides it in. Tapping past the last card, or tapping the close
 * button, records that the rules were seen for this game type and starts the game.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;

import com.google.firebase.analytics.FirebaseAnalytics;

public class RulesActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int SLIDE_ANIMATION_DURATION = 500;
    public static final String TAG = "RULES";

    /**
     * Index of the card being shown; it runs from 0 up to mNumberOfRules, and reaching that count
     * means the rules are finished.
     */
    private int mActiveRuleBox = 0;
    private int mNumberOfRules = 6;
    private TextView mTitleTextView;
    private ImageView mImageView;
    private TextView mCloseButtonTV;
    private Button mNextButton;
    private TextView mDescriptionTextView;
    private FrameLayout[] mRuleDots;
    private FirebaseAnalytics mFirebaseAnalytics;
    private GameInfo mGameInfo;

    /**
     * The three arrays are read in parallel by card index, and the last entry of each is the card
     * dropped when the count is 5.
     */
    private int[] mRuleImageIds = {R.drawable.device, R.drawable.group6, R.drawable.clock, R.drawable.performance_icon, R.drawable.check_mark, R.drawable.group};
    private int[] mRuleTitleIds = {R.string.rule_1_title, R.string.rule_2_title, R.string.rule_3_title, R.string.rule_4_title, R.string.rule_5_title, R.string.rule_multiplayer_title};
    private int[] mRuleDescriptionIds = {R.string.rule_1_description, R.string.rule_2_description, R.string.rule_3_description, R.string.rule_4_description, R.string.rule_5_description, R.string.rule_multiplayer_description};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The intent must carry a GameInfo under "GAME_INFO", since its gameType is read at once.
        mGameInfo = (GameInfo) getIntent().getSerializableExtra("GAME_INFO");
        // game type 1 skips the last (multiplayer) rule
        if(mGameInfo.gameType == GameInfo.GAME_SOLO) {
            mNumberOfRules = 5;
        }
        // Sized after the card count is settled, so initRuleDotViews and changeActiveRuleDot
        // create and index exactly one dot per card.
        mRuleDots = new FrameLayout[mNumberOfRules];

        mImageView = findViewById(R.id.rule_image_view);
        mImageView.setVisibility(View.INVISIBLE);
        mTitleTextView = findViewById(R.id.rule_title_text_view);
        mTitleTextView.setVisibility(View.INVISIBLE);
        mDescriptionTextView = findViewById(R.id.rule_description_text_view);
        mDescriptionTextView.setVisibility(View.INVISIBLE);

        mNextButton = findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        mCloseButtonTV = findViewById(R.id.close_button);
        mCloseButtonTV.setOnClickListener(this);

        initRuleDotViews();
        setupRuleInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Reglas", null);
    }

    private void initRuleDotViews() {
        for (int i = 0; i < mNumberOfRules; i++) {
            // The later setLayoutParams call replaces the 100 by 100 size passed to addView with a
            // wrap-content size and 10 pixel side margins.
            LinearLayout ruleDotsContainer = findViewById(R.id.rule_dots_container);
            LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            margins.setMargins(10, 0, 10, 0);
            FrameLayout view = new FrameLayout(this);
            ruleDotsContainer.addView(view, 100, 100);
            view.setBackgroundResource(R.drawable.small_circle);
            view.setLayoutParams(margins);
            mRuleDots[i] = view;

        }
    }

    private void setupRuleInfo() {
        // Reveals the card views hidden in onCreate and marks the first dot as active.
        mImageView.setVisibility(View.VISIBLE);
        mTitleTextView.setVisibility(View.VISIBLE);
        mDescriptionTextView.setVisibility(View.VISIBLE);

        mRuleDots[0].setBackgroundResource(R.drawable.small_active_circle);
    }

    private void goToNextRule() {
        mActiveRuleBox += 1;

        // With 6 cards, taps move the index through 1 to 5; the sixth tap brings it to 6, which
        // starts the game instead.
        if (mActiveRuleBox < mNumberOfRules) {
            slideOutRight();
            slideInLeftAfterDelay();
            changeActiveRuleDot();
        } else {
            startGame();
        }

    }

    private void changeActiveRuleDot() {
        for (int i = 0; i < mNumberOfRules; i++) {
            if (i == mActiveRuleBox) {
                mRuleDots[i].setBackgroundResource(R.drawable.small_active_circle);
            } else {
                mRuleDots[i].setBackgroundResource(R.drawable.small_circle);
            }
        }
    }

    private void slideInLeftAfterDelay() {
        final Handler handler = new Handler();
        // The content swap runs 490 ms after the 500 ms slide-out starts, so the old card is
        // almost off screen when the views change; the index check skips the swap if the index has
        // already passed the last card.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mActiveRuleBox < mNumberOfRules) {
                    updateViews(mActiveRuleBox);
                    slideInLeft();
                }
            }
        }, SLIDE_ANIMATION_DURATION - 10);
    }

    private void updateViews(int index) {
        mImageView.setImageResource(mRuleImageIds[index]);
        mTitleTextView.setText(mRuleTitleIds[index]);
        mDescriptionTextView.setText(mRuleDescriptionIds[index]);
    }

    private void startGame() {
        Intent intent = new Intent(RulesActivity.this, GameActivity.class);
        // Both the final tap on next and the close button end up here, and each saves the rules
        // status for this game type before leaving.
        DB.saveRulesStatusInfo(this, mGameInfo.gameType, true);
        intent.putExtra("GAME_INFO", mGameInfo);
        startActivity(intent);
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        // Finishing removes this screen, so going back from the game does not return to the rules.
        finish();
    }

    private void slideInLeft() {
        Animation animationSlideInLeft = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        animationSlideInLeft.setDuration(SLIDE_ANIMATION_DURATION);
        mImageView.startAnimation(animationSlideInLeft);
        mTitleTextView.startAnimation(animationSlideInLeft);
        mDescriptionTextView.startAnimation(animationSlideInLeft);
    }

    private void slideOutRight() {
        Animation animationSlideOutRight = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        animationSlideOutRight.setDuration(SLIDE_ANIMATION_DURATION);
        mImageView.startAnimation(animationSlideOutRight);
        mTitleTextView.startAnimation(animationSlideOutRight);
        mDescriptionTextView.startAnimation(animationSlideOutRight);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == mNextButton.getId()) {
            goToNextRule();
        } else if (id == mCloseButtonTV.getId()) {
            startGame();
        }
    }
}
