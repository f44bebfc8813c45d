/*
 * Shows the end-of-game screen and updates the player's saved statistics from the finished game.
 * In onCreateView it reads the game from the listener, updates the player's JSON (per-tag ratings,
 * total score, category score, game count and performance), records the answered question ids and
 * a games-without-ads counter in SharedPreferences, and runs badge evaluation and both saves. It
 * then inflates a solo, challenge or head-to-head layout. onResume starts a 50 ms polling runnable
 * timed from the moment the view was built: it plays one result sound after 500 ms and calls
 * goNext after 3500 ms. onAttach must supply the listener before the view is built.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.Badge;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Messages;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.PerformanceCircle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class GameResultFragment extends Fragment {

    public static final String TAG = "Results";

    /**
     * Host activity cast in onAttach and cleared in onDetach; it supplies the game data, plays
     * sounds and moves the game on.
     */
    GameFragmentListener mListener;
    /**
     * Keeps the result sound to a single play per fragment instance, even across pause and resume.
     */
    private boolean mSoundPlayed = false;

    /**
     * Bound to the looper of the thread that creates the fragment, so mScheduler runs on that same
     * thread.
     */
    private Handler mHandler = new Handler();
    /**
     * System.nanoTime() taken at the end of onCreateView; mScheduler measures all of its delays
     * from it.
     */
    private long mStart;
    /**
     * Filled in onCreateView; its result field, set there, decides which sound mScheduler plays.
     */
    private GameInfo mGameInfo;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Self-reposting tick: each run checks the elapsed time and posts itself again 50 ms later
     * until the 3500 ms deadline.
     */
    private Runnable mScheduler = new Runnable() {

        @Override
        public void run() {

            long now = System.nanoTime();
            // Converts nanoseconds to milliseconds, e.g. 620,000,000 ns becomes 620 ms.
            long schedulerElapsed = (now - mStart) / 1000000;

            // Result greater than 0 is a win, less than 0 a loss, and 0 a draw. In solo games this
            // comes from getResultType; otherwise it is the score difference.
            if (schedulerElapsed > 500 && !mSoundPlayed) {
                mSoundPlayed = true;
                if (mGameInfo.result > 0)
                    mListener.playSound(GameActivity.resultWon);
                else if (mGameInfo.result < 0)
                    mListener.playSound(GameActivity.resultLost);
                else
                    mListener.playSound(GameActivity.resultDraw);
            }

            // On this branch the runnable does not post itself again; removeCallbacks also drops
            // any copy still queued before the listener moves on.
            if (schedulerElapsed > 3500) {
                mHandler.removeCallbacks(mScheduler);
                mListener.goNext();
            } else
                mHandler.postDelayed(this, 50);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // mStart is not reset here, so time spent paused still counts toward the 500 and 3500 ms
        // marks.
        mHandler.postDelayed(mScheduler, 50);

        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Resumen del juego", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the fragment is not visible; onResume posts it again.
        mHandler.removeCallbacks(mScheduler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;

        // A restored fragment returns no view and skips everything below, so the statistics are
        // not applied a second time.
        if (savedInstanceState != null)
            return null;

        mGameInfo = mListener.getGameInfo();

        AndroidApplication app = (AndroidApplication) getActivity().getApplication();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());



        // Per-category keys in the player's JSON: one counts games played, the other sums points
        // scored in that category.
        String catKey = "total_games_played_category_" + mGameInfo.getCategory();
        String scoreKey = "score_category_" + mGameInfo.getCategory();

        int cScoreTotal = 0;
        int gamesInCategory = 0;

        String gender = "male";

        //update performance
        try {
            // getInt throws if "score" is missing. The two opt lines after it are then skipped, so
            // the game count stays 0 and the gender stays "male".
            cScoreTotal = app.playerInfo.getInt("score");
            gamesInCategory = app.playerInfo.optInt(catKey, 0);
            gender = app.playerInfo.optString("gender", "male");
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "get score - " + stackTrace);
        }

        // Best possible score for this question set; the category averages and the multiplayer
        // circles are fractions of it.
        int maxScore = GameInfo.calculateGameMaxScore(mGameInfo.questions);
        int localHits = 0;

        for (int iq = 0; iq < mGameInfo.questions.size(); iq++) {
            Map question = mGameInfo.questions.get(iq);
            Map<String, String> answer = mGameInfo.playerAnswers.get(iq);
            boolean isBonus = false;
            // The last question counts as the bonus question; its maximum is scaled by the bonus
            // multiplier.
            if (iq == mGameInfo.questions.size() - 1)
                isBonus = true;

            ArrayList<Integer> scoring = (ArrayList<Integer>) question.get("scoring");
            // The multiplier is stored in thousandths, e.g. 1500 gives 1.5.
            double mult = (double) scoring.get(DB.S_BONUS_MULTIPLIER) / 1000.0;

            float playerScore = 0;
            float questionMaxScore = scoring.get(DB.S_MAX_SCORE);

            // A wrong answer leaves playerScore at 0, so its qPerf is 0 and it lowers the tag
            // ratings.
            int answerId = ((Number) question.get("correct")).intValue();
            int answerGiven = Integer.parseInt(answer.get("answer"));

            float timeTaken = Float.parseFloat(answer.get("time"));


            //a correct answer scores according to the time taken
            if (answerId == answerGiven) {

                playerScore = GameInfo.calculateAnswerScore(scoring, timeTaken, isBonus);

                ++localHits;
            }


            // Example: a maximum of 100 with a multiplier of 1.5 becomes 150. The cast drops any
            // fraction.
            if (isBonus)
                questionMaxScore = (int) (questionMaxScore * mult);

            // Score on a 0..1000 scale, e.g. 60 out of 150 gives 400.
            float qPerf = 1000 * (playerScore / questionMaxScore);


            ArrayList<String> tagList = (ArrayList<String>) question.get("tags");
            for (String tag : tagList) {
                String key = "tag-" + tag;

                // -1 marks a tag with no rating yet. It then starts at qPerf, so the averaging
                // below leaves it exactly at qPerf.
                int tagScore = app.playerInfo.optInt(key, -1);

                if (tagScore == -1)
                    tagScore = (int) qPerf;

                // A gain moves the rating 20% of the way toward qPerf, and a drop only 10%.
                // Example with rating 500: qPerf 600 gives 120+400=520, while qPerf 200 gives
                // 20+450=470.
                int newTagScore = (int) ((0.2 * qPerf) + (0.8 * tagScore));

                if (qPerf < tagScore)
                    newTagScore = (int) ((0.1 * qPerf) + (0.9 * tagScore));

                // Clamped to 0..1000 so a rating stays on the same scale as qPerf.
                newTagScore = Math.max(0, Math.min(1000, newTagScore));

                try {
                    app.playerInfo.put(key, newTagScore);
                } catch (JSONException e) {
                    String stackTrace = DB.stackTraceToString(e);
                    Log.e(TAG, "get score - " + stackTrace);
                }
            }
        }


        // The game score feeds both the overall total (stored as int) and the category total
        // (stored as long).
        int scoreToAdd = mGameInfo.playerScore;
        int nScore = cScoreTotal + scoreToAdd;
        long cScore = app.playerInfo.optLong(scoreKey, 0);

        long newScore = cScore + scoreToAdd;

        int nGInc = gamesInCategory + 1;

        // Average share of the maximum score in this category before this game, compared with
        // pCNew to decide whether the hand is shown and where the circle animation starts. Before
        // the first game in the category there is no average, and it counts as 0.
        float pCPrev = gamesInCategory == 0 ? 0 : (float) cScore / (float) (gamesInCategory * maxScore);

        // Example: category total 3000 over 3 games with maxScore 1500 gives pCPrev 3000/4500 =
        // 0.667. Adding 1200 points gives 4200/(4*1500) = 0.7, so the hand is shown.
        float pCNew = (float) newScore / (float) (nGInc * maxScore);

        // Solo results come from the hit count; the other modes use the score difference, whose
        // sign alone picks the sound.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO)
            mGameInfo.result = getResultType(localHits);
        else
            mGameInfo.result = mGameInfo.playerScore - mGameInfo.opponentScore;

        try {
            app.playerInfo.put("score", nScore);
            // Stored in thousandths, e.g. 0.7 becomes 700, under "perf" followed by the category.
            int ps = (int) Math.round(pCNew * 1000);
            app.playerInfo.put("perf" + mGameInfo.category, ps);
            app.playerInfo.put(scoreKey, newScore);
            app.playerInfo.put(catKey, nGInc);
        } catch (JSONException e) {
            String stackTrace = DB.stackTraceToString(e);
            Log.e(TAG, "get score - " + stackTrace);
        }

        SharedPreferences settings = getActivity().getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        //save ids of answered questions
        Set<String> answeredIds = settings.getStringSet("answeredIds", new HashSet<String>());
        Set<String> answeredIdsRepeated = settings.getStringSet("answeredIdsRepeated", new HashSet<String>());
        // Defaults to true: ids go into answeredIdsRepeated only once this flag has been stored as
        // false.
        Boolean firstSession = settings.getBoolean("answeredOnMainRun", true);

        for (int i = 0; i < mGameInfo.questions.size(); i++) {
            Map question = mGameInfo.questions.get(i);
            String id = ((Integer) question.get("id")).toString();
            answeredIds.add(id);

            if (!firstSession)
                answeredIdsRepeated.add(id);

        }
        editor.putStringSet("answeredIds", answeredIds);
        editor.putStringSet("answeredIdsRepeated", answeredIdsRepeated);
        editor.apply();

        // The -1 default makes the first stored value 0; each result screen adds one.
        int gamesWithoutAds = settings.getInt(DB.GAMES_WITHOUT_ADS, -1);
        ++gamesWithoutAds;
        editor.putInt(DB.GAMES_WITHOUT_ADS, gamesWithoutAds);
        editor.apply();

        // Runs before savePlayerInfo, so anything it writes into playerInfo is saved along with
        // the score updates above.
        Badge.evaluate(mGameInfo, getActivity(),
                app.badgeStats, app.playerInfo);

        DB.savePlayerInfo(getActivity(), app);

        DB.saveGame(mGameInfo, app, getActivity());


        // Solo layout: message, hit count, added and new total score, and a circle moving from the
        // old average to the new one.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {
            v = inflater.inflate(R.layout.fragment_game_result, container, false);

            boolean isHighPoints = false;

            if (pCNew >= pCPrev) {
                isHighPoints = true;
            }

            // The message text varies with the number of hits and is coloured with the game's
            // third colour.
            int performanceType = Util.calculatePerformanceType(localHits);
            setHand(v, isHighPoints);
            String mes = Messages.result(getActivity(),
                    Util.getHexadecimalFromInt(mGameInfo.thirdColor),
                    performanceType);

            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                    getString(R.string.font_special));

            // The six ids get the special font. Index 0 also gets the message; indexes 3..5 get
            // the size, which is chosen from the length of the new total.
            for (int i=0; i<6;i++)
            {
                int id;

                switch (i){
                    case 0:
                        id = R.id.message_text_view; break;
                    case 1:
                        id = R.id.score_added_legend; break;
                    case 2:
                        id = R.id.score_lengend; break;
                    case 3:
                        id = R.id.score_added; break;
                    case 4:
                        id = R.id.new_score; break;
                    default:
                        id = R.id.score_separator;

                }

                {
                    TextView tv = (TextView) v.findViewById(id);
                    tv.setTypeface(font);

                    //check score length and resize if necessary
                    if (i == 0) {
                        tv.setText(Html.fromHtml(mes));
                    } else if (i>2){
                        // A 6-digit total switches to size a and 7 or more digits to size b, e.g.
                        // 1,234,567 uses size b. The added score and the separator follow the same
                        // size.
                        float text_size = v.getResources().getDimension(R.dimen.game_result_score_font_size);
                        int score_lenght = Integer.toString(nScore).length();
                        if (score_lenght == 6){
                            text_size = v.getResources().getDimension(R.dimen.game_result_score_font_size_a);
                        }
                        else if(score_lenght>=7) {
                            text_size = v.getResources().getDimension(R.dimen.game_result_score_font_size_b);
                        }
                        if (i == 3){
                            tv.setText("+"+scoreToAdd);
                        }
                        else if(i==4){
                            tv.setText(""+nScore);
                        }
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                    }
                }

            }

            CircleImageView civ = (CircleImageView) v.findViewById(R.id.player_image);

            // A value starting with "http" is loaded from the network by Picasso; otherwise a
            // built-in avatar is picked by the stored gender.
            if (mGameInfo.playerImage.startsWith("http"))
                Picasso.with(getActivity()).load(mGameInfo.playerImage).into(civ);
            else if (gender.equals("male"))
                civ.setImageResource(R.drawable.player_male);
            else
                civ.setImageResource(R.drawable.player_female);

            FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.player_performance_circle);
            GradientDrawable gd = (GradientDrawable) performance_circle.getBackground();

            Resources r = getResources();
            gd.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke),
                    mGameInfo.thirdColor);

            PerformanceCircle pc = (PerformanceCircle) v.findViewById(R.id.player_performance);
            // Animates from the previous category average to the new one, both fractions of the
            // maximum, e.g. 0.667 to 0.7.
            pc.calculateTransitionAndAnime(pCPrev, pCNew, r.getColor(R.color.white));

            TextView hit_rate = (TextView) v.findViewById(R.id.round_hit_rate_tv);
            hit_rate.setText(String.format(getResources().getString(R.string.result_hit_hate), localHits, mGameInfo.questions.size()));
            hit_rate.setTypeface(font);
        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {
            v = inflater.inflate(R.layout.fragment_game_result_multiplayer, container, false);
            v.setBackgroundColor(mGameInfo.firstColor);

            String mes = app.getString(R.string.result_challenge_sent);

            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                    getString(R.string.font_special));

            TextView tv = (TextView) v.findViewById(R.id.message_text_view);
            tv.setTypeface(font);
            tv.setText(Html.fromHtml(mes));

            tv = (TextView) v.findViewById(R.id.player_score);
            tv.setTypeface(font);
            tv.setText("" + mGameInfo.playerScore);

            tv = (TextView) v.findViewById(R.id.player_name);
            tv.setTypeface(font);

            tv = (TextView) v.findViewById(R.id.opponent_score);
            tv.setTypeface(font);
            tv.setText("?");

            tv = (TextView) v.findViewById(R.id.opponent_name);
            tv.setTypeface(font);
            tv.setText("" + mGameInfo.opponentName);

            CircleImageView civ = (CircleImageView) v.findViewById(R.id.player_image);

            if (mGameInfo.playerImage.startsWith("http"))
                Picasso.with(getActivity()).load(mGameInfo.playerImage).into(civ);
            else if (gender.equals("male"))
                civ.setImageResource(R.drawable.player_male);
            else
                civ.setImageResource(R.drawable.player_female);

            FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.player_performance_circle);
            GradientDrawable gd = (GradientDrawable) performance_circle.getBackground();

            Resources r = getResources();
            gd.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke),
                    r.getColor(R.color.white));

            PerformanceCircle pc = (PerformanceCircle) v.findViewById(R.id.player_performance);
            // Multiplayer circles start at 0 and fill to the share of the maximum, e.g. 900 of
            // 1500 fills to 0.6.
            pc.calculateTransitionAndAnime(0, (float) mGameInfo.playerScore / maxScore,
                    mGameInfo.thirdColor);

            civ = (CircleImageView) v.findViewById(R.id.opponent_image);

            // For the opponent, any non-URL value other than "male" gets the female avatar.
            if (mGameInfo.opponentImage.startsWith("http"))
                Picasso.with(getActivity()).load(mGameInfo.opponentImage).into(civ);
            else if (mGameInfo.opponentImage.equals("male"))
                civ.setImageResource(R.drawable.player_male);
            else
                civ.setImageResource(R.drawable.player_female);

            performance_circle = (FrameLayout) v.findViewById(R.id.opponent_performance_circle);
            gd = (GradientDrawable) performance_circle.getBackground();

            gd.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke),
                    r.getColor(R.color.white));

            pc = (PerformanceCircle) v.findViewById(R.id.opponent_performance);
            pc.calculateTransitionAndAnime(0, (float) mGameInfo.opponentScore / maxScore,
                    mGameInfo.thirdColor);
        } else {
            v = inflater.inflate(R.layout.fragment_game_result_multiplayer, container, false);
            v.setBackgroundColor(mGameInfo.firstColor);

            // The message shows one of two texts depending only on whether the player outscored
            // the opponent; a tie uses the same text as a loss.
            String mes = Messages.result(getActivity(),
                    Util.getHexadecimalFromInt(mGameInfo.thirdColor),
                    mGameInfo.playerScore > mGameInfo.opponentScore);

            Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
                    getString(R.string.font_special));

            TextView tv = (TextView) v.findViewById(R.id.message_text_view);
            tv.setTypeface(font);
            tv.setText(Html.fromHtml(mes));

            tv = (TextView) v.findViewById(R.id.player_score);
            tv.setTypeface(font);
            tv.setText("" + mGameInfo.playerScore);

            tv = (TextView) v.findViewById(R.id.player_name);
            tv.setTypeface(font);

            tv = (TextView) v.findViewById(R.id.opponent_score);
            tv.setTypeface(font);
            tv.setText("" + mGameInfo.opponentScore);

            tv = (TextView) v.findViewById(R.id.opponent_name);
            tv.setTypeface(font);
            tv.setText("" + mGameInfo.opponentName);

            CircleImageView civ = (CircleImageView) v.findViewById(R.id.player_image);

            if (mGameInfo.playerImage.startsWith("http"))
                Picasso.with(getActivity()).load(mGameInfo.playerImage).into(civ);
            else if (gender.equals("male"))
                civ.setImageResource(R.drawable.player_male);
            else
                civ.setImageResource(R.drawable.player_female);

            FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.player_performance_circle);
            GradientDrawable gd = (GradientDrawable) performance_circle.getBackground();

            Resources r = getResources();
            gd.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke),
                    r.getColor(R.color.white));

            PerformanceCircle pc = (PerformanceCircle) v.findViewById(R.id.player_performance);
            pc.calculateTransitionAndAnime(0, (float) mGameInfo.playerScore / maxScore,
                    mGameInfo.thirdColor);

            civ = (CircleImageView) v.findViewById(R.id.opponent_image);

            if (mGameInfo.opponentImage.startsWith("http"))
                Picasso.with(getActivity()).load(mGameInfo.opponentImage).into(civ);
            else if (mGameInfo.opponentImage.equals("male"))
                civ.setImageResource(R.drawable.player_male);
            else
                civ.setImageResource(R.drawable.player_female);

            performance_circle = (FrameLayout) v.findViewById(R.id.opponent_performance_circle);
            gd = (GradientDrawable) performance_circle.getBackground();

            gd.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke),
                    r.getColor(R.color.white));

            pc = (PerformanceCircle) v.findViewById(R.id.opponent_performance);
            pc.calculateTransitionAndAnime(0, (float) mGameInfo.opponentScore / maxScore,
                    mGameInfo.thirdColor);
        }
        // Set last, after all saves and view setup, so mScheduler's 500 ms sound delay and 3500 ms
        // exit are counted from when the view is ready.
        mStart = System.nanoTime();
        return v;
    }

    /**
     * Maps hits to a solo result: 0 or 1 lose (-1), 2 or 3 draw (0), 4 or more win (1).
     */
    private int getResultType(int hits) {
        if (hits < 2)
            return -1;
        else if (hits > 3)
            return 1;
        return 0;
    }

    /**
     * Shows the image only when the category average did not fall (pCNew >= pCPrev); otherwise
     * GONE also frees its layout space.
     */
    private void setHand(View v, boolean isHighPoints){
        ImageView likeImage = (ImageView) v.findViewById(R.id.imageViewLike);
        if (isHighPoints){
            //switch to show the hand
            likeImage.setVisibility(View.VISIBLE);
        }else {
            //show nothing
            likeImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement GameFragmentListener fails here with a message naming
            // the activity.
            mListener = (GameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GameFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference prevents calls into a detached activity, so mScheduler must be
        // stopped by onPause before this.
        mListener = null;
    }
}
