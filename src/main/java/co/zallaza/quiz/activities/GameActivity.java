/*
 * Runs one quiz match as a sequence of full-screen fragments swapped into a single container,
 * driven by an integer state that goNext reads, acts on and then increments. Each game type read
 * from the GAME_INFO intent extra has its own table mapping states to advertisement, background,
 * search or challenge, message, question, result and final result screens, and each table ends in
 * a state that finishes the activity. Two MediaPlayers carry background music that starts and
 * stops on states in the same tables. A SoundPool is rebuilt on every resume and released on every
 * pause, and it plays short effects whose ids live in static fields. restart rewinds the state and
 * replaces the players so the sequence plays again.
 */
package co.zallaza.quiz.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.GameAdvertisementFragment;
import co.zallaza.quiz.fragments.GameBackgroundFragment;
import co.zallaza.quiz.fragments.GameChallengeFragment;
import co.zallaza.quiz.fragments.GameFinalResultFragment;
import co.zallaza.quiz.fragments.GameMessageFragment;
import co.zallaza.quiz.fragments.GameQuestionFragment;
import co.zallaza.quiz.fragments.GameResultFragment;
import co.zallaza.quiz.fragments.GameSearchFragment;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.SoundRecent;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * restart, goNext, getGameInfo and playSound implement GameFragmentListener; they share the state
 * counter, mGameInfo, the players and the pool with the lifecycle callbacks below.
 */
public class GameActivity extends Activity implements GameFragmentListener {
    public static final String TAG = "GAME-ACTIVITY";
    // SOUNDS VALUES
    private SoundPool soundPool = null;
    /**
     * Game music at half volume. It is created in onCreate and again in restart, released in
     * restart and onDestroy, and started, paused or stopped according to state.
     */
    private MediaPlayer gameMusicPlayer = null;
    /**
     * Search music; among the types, only the random flow starts it (at state 0), and that flow
     * stops it when state 1 is handled.
     */
    private MediaPlayer searchGameMusicPlayer = null;
    /**
     * Sound ids returned by SoundPool.load in onResume and passed to playSound. Being static, they
     * are shared by every instance and readable as GameActivity.audioCorrect and so on; each holds
     * 0 until the first load.
     */
    public static int audioCorrect, audioWrong, timeOut, resultWon, resultDraw, resultLost = 0;
    // GAME INFO
    private GameInfo mGameInfo;
    // USER STATE FOR HANDLE FRAGMENTS
    private int state = 0;
    //FireBase
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Replays the match for the same GameInfo: it moves state back before the advertisement,
     * rebuilds both players and calls goNext once.
     */
    @Override
    public void restart(){
        // -3 shows a background screen first; the following goNext calls then reach -2
        // (advertisement), -1 (background) and 0, the same path that onCreate starts.
        state = -3;
        // A MediaPlayer that has been stopped has to be prepared again before it can start, so
        // both players are released and created fresh for the new round, the game music again at
        // half volume.
        gameMusicPlayer.release();
        searchGameMusicPlayer.release();
        gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music);
        searchGameMusicPlayer = MediaPlayer.create(this, R.raw.searching_oponent);
        gameMusicPlayer.setVolume(0.5f, 0.5f);
        // Shows the background for -3 and leaves state at -2.
        goNext();
    }

    // Shows the fragment for the current state of the game flow, then advances the state
    @Override
    public void goNext(){
        // Solo flow: after the advertisement and a background, a four-state cycle of message,
        // background, question and background repeats five times, starting at 0, 4, 8, 12 and 16.
        // Each call handles the current value and then increments it, so the screen shown for 2 is
        // on screen while state holds 3.
        if (mGameInfo.gameType == GameInfo.GAME_SOLO) {

            // Game music begins with the first message and runs until the result at 20.
            if (state == 0) gameMusicPlayer.start();

            if (state == 0 || state == 4 || state == 8 || state == 12 || state == 16) {
                Fragment newFragment = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -2) {
                Fragment newFragment = new GameAdvertisementFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -3 || state == -1 || state == 1 || state == 3 || state == 5 || state == 7 || state == 9 || state == 11 || state == 13 || state == 15 || state == 17 || state == 19 || state == 21) {
                Fragment newFragment = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                Fragment newFragment = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 20) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 23) {
                gameMusicPlayer.stop();
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
            // The increment runs after every branch, including the one that finishes.
            state++;

        } else if (mGameInfo.gameType == GameInfo.GAME_RANDOM) {

            // Random flow: a search screen at 0, then cycles of message, background, question and
            // background starting at 2, 6, 10, 14 and 18. Each question falls two states later
            // than in solo, so the result lands at 22, the final result at 24 and finish at 25.
            if(state == 0) searchGameMusicPlayer.start();
            // Handling state 1 hands over from the search music to the game music before the
            // background for 1 is committed.
            if(state == 1) {
                searchGameMusicPlayer.stop();
                gameMusicPlayer.start();
            }

            if (state == 0){
                Fragment newFragment = new GameSearchFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -2) {
                Fragment newFragment = new GameAdvertisementFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -3 || state == -1 || state == 1 || state == 3 || state == 5 || state == 7 || state == 9 || state == 11 || state == 13 || state == 15 || state == 17 || state == 19 || state == 21 || state == 23) {
                Fragment newFragment = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                Fragment newFragment = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 4 || state == 8 || state == 12 || state == 16 || state == 20) {
                Fragment newFragment = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 24) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 25) {
                gameMusicPlayer.stop();
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            } else {
                searchGameMusicPlayer.stop();
                gameMusicPlayer.stop();
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }

            // Advances past the screen just committed; after finish the value is no longer read.
            state++;

        } else if (mGameInfo.gameType == GameInfo.GAME_CHALLENGE) {

            // Challenge flow follows the random table, with a challenge screen in place of the
            // search screen at 0 and no search music; game music starts with the background at 1.
            if (state == 1) gameMusicPlayer.start();

            if (state == 0){
                Fragment newFragment = new GameChallengeFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -2) {
                Fragment newFragment = new GameAdvertisementFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -3 || state == -1 || state == 1 || state == 3 || state == 5 || state == 7 || state == 9 || state == 11 || state == 13 || state == 15 || state == 17 || state == 19 || state == 21 || state == 23) {
                Fragment newFragment = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                Fragment newFragment = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 4 || state == 8 || state == 12 || state == 16 || state == 20) {
                Fragment newFragment = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 24) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 25) {
                gameMusicPlayer.stop();
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            } else {
                searchGameMusicPlayer.stop();
                gameMusicPlayer.stop();
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }

            state++;

        } else if (mGameInfo.gameType == GameInfo.GAME_RESPONSE) {

            // Response flow uses the same state table as solo: music starts at 0 and stops at 20,
            // 22 and 23, and the match finishes at 23.
            if (state == 0) gameMusicPlayer.start();

            if (state == 0 || state == 4 || state == 8 || state == 12 || state == 16) {
                Fragment newFragment = new GameMessageFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -2) {
                Fragment newFragment = new GameAdvertisementFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == -3 || state == -1 || state == 1 || state == 3 || state == 5 || state == 7 || state == 9 || state == 11 || state == 13 || state == 15 || state == 17 || state == 19 || state == 21) {
                Fragment newFragment = new GameBackgroundFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 2 || state == 6 || state == 10 || state == 14 || state == 18) {
                Fragment newFragment = new GameQuestionFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 20) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 22) {
                gameMusicPlayer.stop();
                Fragment newFragment = new GameFinalResultFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.frag_fade_in, R.animator.frag_fade_out);
                transaction.replace(R.id.game_fragment_container, newFragment);
                transaction.commit();
            } else if (state == 23) {
                gameMusicPlayer.stop();
                finish();
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
            state++;

        }

    }

    /**
     * Returns the GameInfo deserialised from the intent in onCreate, or null when onCreate took
     * the saved-state branch.
     */
    @Override
    // HANDLER FOR GET GAME INFO
    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system recreated the activity. Rather than rebuild a match
        // midway, it closes, leaving mGameInfo, the players and the analytics field unset.
        if (savedInstanceState != null) {
            finish();
        } else {

            // The layout must provide game_fragment_container, which every transaction in goNext
            // replaces and onBackPressed inspects.
            setContentView(R.layout.activity_game);

            //Firebase
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Prevent user to rotate the screen
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // GET DATA
            mGameInfo = (GameInfo) getIntent().getSerializableExtra("GAME_INFO");

            // -2 makes the goNext call below open with the advertisement.
            state = -2;

            // mGameInfo must be non-null here: without a GAME_INFO extra the cast yields null and
            // reading firstColor throws.
            View frag_background_color = findViewById(R.id.game_fragment_container);
            frag_background_color.setBackgroundColor(mGameInfo.firstColor);

            // Hardware volume keys then adjust the music stream, which is also the stream
            // playSound reads its volume from.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Both players are created together here, and restart creates them together too, which
            // onDestroy relies on.
            gameMusicPlayer = MediaPlayer.create(this, R.raw.game_music);
            searchGameMusicPlayer = MediaPlayer.create(this, R.raw.searching_oponent);
            gameMusicPlayer.setVolume(0.5f, 0.5f);

            // Keeps the display on while this window is visible, so the screen does not sleep
            // during a question.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The first call to goNext starts the flow with the advertisement at -2.
            goNext();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reports the current screen to Firebase Analytics under the name Juego on every resume.
        mFirebaseAnalytics.setCurrentScreen(this, "Juego", null);
        // The pool is null on the first resume and after every onPause, which releases it, so the
        // sounds load again each time the activity returns.
        if (soundPool == null){
            // API 21 and later get their pool from SoundRecent; older versions use the
            // constructor, here with at most 5 simultaneous streams on the music stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundRecent().initializeRecentAPISoundPool(soundPool);
            } else {
                soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            }
            // sound
            audioCorrect = soundPool.load(this, R.raw.game_correct, 1);
            // Loading is asynchronous: each call returns its id at once, and the sound can play
            // only once decoding finishes.
            audioWrong = soundPool.load(this, R.raw.game_wrong, 1);
            timeOut = soundPool.load(this, R.raw.game_timeout, 1);
            resultWon = soundPool.load(this, R.raw.result_won, 1);
            resultDraw = soundPool.load(this, R.raw.result_draw, 1);
            resultLost = soundPool.load(this, R.raw.result_lost, 1);
            // Music is resumed here only when the pool had to be rebuilt, which means after a
            // pause, and only between the screen that starts it and the result that stops it; the
            // state is one past the screen shown. Type 1 gets game music back from state 1 to 20.
            // Type 4 gets search music at state 1 and game music from state 2 to 22. Types 2 and 3
            // resume no music here.
            if ((mGameInfo.gameType == GameInfo.GAME_SOLO && state > 0 && state <= 20) || (mGameInfo.gameType == GameInfo.GAME_RANDOM && state > 1 && state <= 22)) {
                gameMusicPlayer.start();
            } else if (mGameInfo.gameType == GameInfo.GAME_RANDOM && state == 1) {
                searchGameMusicPlayer.start();
            }

        }
    }

    @Override
    protected void onPause() {
        // Runs before the activity leaves the foreground, so sound resources are freed on every
        // pause, not only at destruction.
        super.onPause();
        // Releasing frees the loaded sounds. Setting the field to null is what tells onResume to
        // rebuild the pool and reload every id.
        if (soundPool != null){
            soundPool.release();
            soundPool = null;
        }
        // Pausing rather than stopping keeps the players prepared, so onResume can call start
        // without preparing them again. Only a playing player is paused: pausing one that is
        // prepared or stopped is an invalid state change.
        if (gameMusicPlayer.isPlaying()) gameMusicPlayer.pause();
        if (searchGameMusicPlayer.isPlaying()) searchGameMusicPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players end with the game; a recreated game is closed in onCreate before it has
        // any.
        if (gameMusicPlayer != null) {
            gameMusicPlayer.release();
            searchGameMusicPlayer.release();
        }
    }

    @Override
    public void playSound(int soundId) {
        // 0 is the value every id field holds before any load, so it is skipped rather than passed
        // to the pool.
        if(soundId != 0) {
            AudioManager audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The effect follows the user's music volume as a fraction: a stream at 9 of a maximum
            // of 15 gives 0.6 for both channels.
            float volume = actualVolume / maxVolume;

            // Plays on the current pool with priority 1, no loop (0) and the normal rate of 1.0.
            soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment now in the container decides what Back does.
        Fragment activeFragment = getFragmentManager().findFragmentById(R.id.game_fragment_container);

        // Back is ignored on the final result and on every screen other than search and challenge,
        // so the match can only be left through the flow.
        if (activeFragment instanceof GameFinalResultFragment) {
            //Do nothing
        } else if (activeFragment instanceof GameSearchFragment) {
            GameSearchFragment gameSearchFragment = (GameSearchFragment) activeFragment;
            // Removes the search fragment's pending runnable from its handler before finishing, so
            // that delayed work does not run while the activity closes.
            gameSearchFragment.mGoNextHandler.removeCallbacks(gameSearchFragment.mGoNextRunnable);
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        } else if (activeFragment instanceof GameChallengeFragment) {
            // On the challenge screen the activity simply closes with the same slide animation
            // used at the end of the flow.
            finish();
            overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
        } else {
            //Do nothing
        }
    }
}
