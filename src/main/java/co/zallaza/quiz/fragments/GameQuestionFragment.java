/*
 * Runs one timed quiz question: it builds the screen from the current question map in the GameInfo
 * shared through GameFragmentListener, then a Handler loop ticking every 50 ms fades in and
 * enables the four answer buttons, drives the clock and bomb countdown, and in random or response
 * games replays the opponent's recorded answer at its recorded time. A button click scores the
 * player's answer with GameInfo.calculateAnswerScore. revealChoices records the answer in
 * GameInfo, advances questionIndex and marks the question finished. The loop then calls goNext
 * about 750 ms later. All times are measured from the moment onCreateView runs, minus a 1300 ms
 * lead-in before the question clock starts.
 */
package co.zallaza.quiz.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.BombAnimation;
import co.zallaza.quiz.widgets.CornerView;
import co.zallaza.quiz.widgets.SideBar;
import co.zallaza.quiz.widgets.TimerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The hosting activity must implement GameFragmentListener (checked in onAttach), since
 * onCreateView reads the game state through it.
 */
public class GameQuestionFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = "QUESTION-FRAGMENT";

	public static GameQuestionFragment newInstance() {
		GameQuestionFragment fragment = new GameQuestionFragment();

		return fragment;
	}

	private GameFragmentListener mListener;
	/**
	 * System.nanoTime() taken in onCreateView; every elapsed time in the scheduler and onClick is
	 * measured from it.
	 */
	private long start;
	/**
	 * System.nanoTime() taken when revealChoices runs; the scheduler waits 750 ms past it before
	 * moving on.
	 */
	private long finished;
	private Map mQuestion;
	private TextView mPlayerName;
	private TextView mOpponentName;
	private View mHeader;
	private RelativeLayout mClockHeader;
	private RelativeLayout mSkullHeader;
	private SideBar mLeftSideBar;
	private SideBar mRightSideBar;
	private View mAnswerBlock;
	private TextView mPlayerScore;
	private TextView mOpponentScore;
	private TimerView mTimerView;
	private BombAnimation mBombAnimation;
	private ImageView mBombImage;
	private boolean mGameFinished = false;
	private float mPx = 1;
	private boolean mRevealed = false;

	/**
	 * Highest mark already passed to justReachedState, so each mark fires only once per question.
	 */
	private int mAnimationState = 0;

	/**
	 * 0 before the countdown, 1 once the clock header is shown, then the second value of the last
	 * bomb drawable set, so each drawable is applied on one tick only.
	 */
	private int mBombState = 0;

	/**
	 * True while the ticking sound should play, so onResume can restart it after a pause.
	 */
	private boolean timeOut = false;

	/**
	 * Answer time in seconds after the 1300 ms lead-in, stored into the player's answer record.
	 */
	private float mQuestionElapsed = 100;
	private long mQuestionScore = 0;
	private boolean mPlayerAnswered = false;
	private boolean mOpponentAnswered = false;
	/**
	 * Milliseconds after the lead-in at which the opponent's recorded answer is replayed; the
	 * default is only replaced in games with an opponent.
	 */
	private int mOpponentAnswerTime = 100000;
	private int mOpponentAnswerScore = 0;
	/**
	 * 1-based choices; 0 for the player or opponent means no answer was given, for example on
	 * timeout.
	 */
	private int mPlayerChoice = 0;
	private int mOpponentChoice = 0;
	private int mCorrectChoice = 0;

	// milliseconds elapsed before the bomb starts
	private int mBomb1InMilis = 9000;
	// seconds elapsed at each bomb state
	private int mBomb2 = 10;
	private int mBomb3 = 11;
	private int mBomb4 = 12;
	private int mBomb5 = 13;
	private int mBomb6 = 14;
	private int mTimeout = 15;
	private int mMaxScoreTimeout = 0;
	private int mMaxScore = 30;
	private int mMinScore = 5;
	private float mGameMaxScore = 150.f;
	private MediaPlayer timeoutIndicatorPlayer = null;
	private Button[] mButtons;
	private View master;
	private ArrayList<Integer> mScoring;
	GameInfo gi;

	/**
	 * Index i of these three arrays belongs to choice i + 1: the button, the player's corner
	 * marker and the opponent's corner marker.
	 */
	private int[] buttons = new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
	private int[] lefts = new int[] { R.id.buttonLeft1, R.id.buttonLeft2, R.id.buttonLeft3, R.id.buttonLeft4 };
	private int[] rights = new int[] { R.id.buttonRight1, R.id.buttonRight2, R.id.buttonRight3, R.id.buttonRight4 };

	// intervals of about 33 milis start from 1500
	int[] statesForReach = { 1500, 1533, 1566, 1600 };
	/**
	 * Index into statesForReach of the next button to fade in.
	 */
	int currentAnswerAnimated = 0;

	/*************************************************************************************************
	 * mScheduler is the 'timing brain' that runs this level. Every 50 milis it checks 1. if the bomb
	 * needs to be redrawn. 2. if is time out (bomb exploded) 3. if is time to get the opponent's
	 * answer. 4. opponent answer
	 *************************************************************************************************/
	private Handler mHandler = new Handler();
	/**
	 * Stops itself once the needed answers are in, and revealChoices posts it again so the
	 * finished branch can run.
	 */
	private Runnable mScheduler = new Runnable() {
		public void run() {

			if (mGameFinished) {

				// After the reveal only this branch runs: it keeps polling so the revealed colours
				// stay on screen for 750 ms before goNext.
				long currentTime = System.nanoTime();
				long elapsed = (currentTime - finished) / 1000000;
				if (elapsed > 750) {
					mHandler.removeCallbacks(mScheduler);
					mListener.goNext();
				} else
					mHandler.postDelayed(this, 50);

			} else {

				// both answered or only one answered
				if (((gi.gameType == GameInfo.GAME_SOLO || gi.gameType == GameInfo.GAME_CHALLENGE) && mPlayerAnswered) || (gi.gameType != GameInfo.GAME_SOLO && gi.gameType != GameInfo.GAME_CHALLENGE && mPlayerAnswered && mOpponentAnswered)) {
					// don't reschedule here

				} else {

					// Solo and challenge games stop when the player answers; random and response
					// games stop only when both have answered.
					long currentTime = System.nanoTime();
					long schedulerElapsed = (currentTime - start) / 1000000;

					// The question clock starts 1300 ms after creation. For example, with a 15 s
					// timeout, schedulerElapsed 8800 gives elapsed 7500 and performance 0.5;
					// before 1300 ms the negative ratio is clamped to 0.
					long elapsed = schedulerElapsed - 1300;

					float performance = (float) Math.max(elapsed / (mTimeout * 1000.d), 0);

					// At most one button fades in per tick, at 1500, 1533, 1566 and 1600 ms after
					// creation.
					if (currentAnswerAnimated < statesForReach.length && schedulerElapsed > statesForReach[currentAnswerAnimated]) {

						final View view = master.findViewById(buttons[currentAnswerAnimated]);

						ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
						oa.setDuration(500);
						oa.setInterpolator(new AccelerateDecelerateInterpolator());
						oa.start();
						currentAnswerAnimated++;

					}

					// Buttons stay disabled until 2000 ms after creation, so no answer can be
					// clicked before the buttons have faded in.
					if (justReachedState(schedulerElapsed, 2000)) {
						for (Button bt : mButtons) {
							bt.setEnabled(true);
						}
					}

					// mOpponentAnswerTime is measured after the same 1300 ms lead-in, so comparing
					// it with elapsed replays the opponent at the speed they answered.
					if ((gi.gameType == GameInfo.GAME_RANDOM || gi.gameType == GameInfo.GAME_RESPONSE) && elapsed >= mOpponentAnswerTime && !mOpponentAnswered) {
						mOpponentAnswered = true;

						gi.opponentScore += mOpponentAnswerScore;
						mOpponentScore.setText("" + gi.opponentScore);

						// Show the points and calculate the transition and
						// animation intervals
						if (mOpponentChoice == mCorrectChoice) {
							// The sidebar animates from the old to the new score as fractions of
							// the game's maximum score.
							mRightSideBar.calculateTransitionAndAnime((gi.opponentScore - mOpponentAnswerScore) / mGameMaxScore, (gi.opponentScore) / mGameMaxScore, 6);
							mListener.playSound(GameActivity.audioCorrect);
						} else {
							mListener.playSound(GameActivity.audioWrong);
						}

						// if the player already answered we reveal the
						// choices. if not the user will see the colors
						// after answering the question and reveiling the
						// timed out question.
						if ((gi.gameType == GameInfo.GAME_RANDOM || gi.gameType == GameInfo.GAME_RESPONSE) && mPlayerAnswered) {
							revealChoices();
						}

					}

					// this is where we manage the transitions, time outs and
					// bombings.

					if (elapsed > mBomb1InMilis && (!mPlayerAnswered || !mOpponentAnswered)) {

						if (mBombState == 0) {
							timeOut = true;
							// first show the clock face in the header
							mBombState = 1;
							mHeader.setBackgroundColor(Color.WHITE);
							mClockHeader.setVisibility(View.VISIBLE);

							mPlayerName.setTextColor(getResources().getColor(android.R.color.black));
							mOpponentName.setTextColor(getResources().getColor(android.R.color.black));

							timeoutIndicatorPlayer.start();
						}

						// Whole seconds into the question. With a 15 s timeout, seconds 10 to 14
						// select bomb2 to bomb6.
						int releativeTimeToBomb = (int) elapsed / 1000;

						if (releativeTimeToBomb == mBomb2) {
							if (mBombState != mBomb2) {
								mBombImage.setBackgroundResource(R.drawable.bomb2);
								mBombState = mBomb2;
							}
						} else if (releativeTimeToBomb == mBomb3) {
							if (mBombState != mBomb3) {
								mBombImage.setBackgroundResource(R.drawable.bomb3);
								mBombState = mBomb3;
							}
						} else if (releativeTimeToBomb == mBomb4) {
							if (mBombState != mBomb4) {
								mBombImage.setBackgroundResource(R.drawable.bomb4);
								mBombState = mBomb4;
							}
						} else if (releativeTimeToBomb == mBomb5) {
							if (mBombState != mBomb5) {
								mBombImage.setBackgroundResource(R.drawable.bomb5);
								mBombState = mBomb5;
							}
						} else if (releativeTimeToBomb == mBomb6) {
							if (mBombState != mBomb6) {
								mBombImage.setBackgroundResource(R.drawable.bomb6);
								mBombState = mBomb6;
							}
						}
					}

					boolean dontReschedule = false;
					// we don't allow the performance to go above 1.0 but we
					// continue rendering the bomb
					if (performance >= 1) {
						// Cleared so onResume does not restart the ticking sound after the
						// timeout.
						timeOut = false;
						mHeader.setBackgroundColor(Color.parseColor("#f70009"));
						timeoutIndicatorPlayer.stop();
						performance = 1;

						mListener.playSound(GameActivity.timeOut);

						mSkullHeader.setVisibility(View.VISIBLE);
						mClockHeader.setVisibility(View.GONE);
						int color = getResources().getColor(android.R.color.white);
						mPlayerName.setTextColor(color);
						mOpponentName.setTextColor(color);
						mPlayerCircle.setStroke((int) mPx, color);
						mOpponentCircle.setStroke((int) mPx, color);

						dontReschedule = true;
						// revealChoices below posts the scheduler again, so the loop continues in
						// the finished branch.
						mHandler.removeCallbacks(mScheduler);

						for (Button bt : mButtons) {
							bt.setEnabled(false);
						}

						revealChoices();

					}

					mTimerView.setPerformance(performance);
					mBombAnimation.setBombPerformance(performance);

					if (!dontReschedule)
						mHandler.postDelayed(this, 50);
				}
			}
		}

	};

	/**
	 * Returns true only on the first call where elapsed has passed mark, by storing the mark in
	 * mAnimationState; marks must be checked in rising order.
	 */
	boolean justReachedState(long elapsed, int mark) {
		if (elapsed > mark && mAnimationState < mark) {
			mAnimationState = mark;
			return true;
		}
		return false;
	}

	private GradientDrawable mPlayerCircle;

	private GradientDrawable mOpponentCircle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Restarts the scheduler that onPause removed, and the ticking sound if the countdown was
	 * running.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mHandler.postDelayed(mScheduler, 50);

		if (timeOut)
			timeoutIndicatorPlayer.start();

	}

	@Override
	public void onPause() {
		super.onPause();

		mHandler.removeCallbacks(mScheduler);
		timeoutIndicatorPlayer.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each question creates its own player, so it is released with the fragment.
		if (timeoutIndicatorPlayer != null)
			timeoutIndicatorPlayer.release();
	}

	/**
	 * Returns no view when state is being restored, so a recreated fragment shows nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = null;

		if (savedInstanceState != null) {
			return view;
		}

		gi = mListener.getGameInfo();

		AssetManager am = getActivity().getAssets();
		Typeface ttfSpecial = Typeface.createFromAsset(am, getString(R.string.font_special));
		Typeface ttfRegular = Typeface.createFromAsset(am, getString(R.string.font_regular));

		start = System.nanoTime();

		// The question is taken from questionIndex, which revealChoices advances; each new
		// fragment therefore shows the next question.
		mQuestion = gi.questions.get(gi.questionIndex);

		mScoring = (ArrayList<Integer>) mQuestion.get("scoring");
		mTimeout = mScoring.get(DB.S_TIMEOUT);
		// Bomb steps are derived backwards from the timeout; with a 15 s timeout: bomb2..bomb6 =
		// 10..14 s and the countdown starts at 9000 ms.
		mBomb6 = mTimeout - 1;
		mBomb5 = mTimeout - 2;
		mBomb4 = mTimeout - 3;
		mBomb3 = mTimeout - 4;
		mBomb2 = mTimeout - 5;
		mBomb1InMilis = (mTimeout - 6) * 1000;
		mMaxScoreTimeout = mScoring.get(DB.S_MAX_SCORE_DURATION);
		mMaxScore = mScoring.get(DB.S_MAX_SCORE);
		mMinScore = mScoring.get(DB.S_MIN_SCORE);

		mGameMaxScore = GameInfo.calculateGameMaxScore(gi.questions);

		master = null;
		// A non-empty image name picks the layout with an image, loaded from the app's files
		// directory under images/.
		if (((String) mQuestion.get("image")).length() > 0) {
			master = inflater.inflate(R.layout.fragment_question_with_image, container, false);

			ImageView im = (ImageView) master.findViewById(R.id.questionImage);

			File filesDir = getActivity().getFilesDir();
			String filePath = filesDir.getAbsolutePath() + "/images/" + mQuestion.get("image");

			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			bitmap = Util.getRoundedCornerBitmap(bitmap);

			im.setImageBitmap(bitmap);
		} else {
			master = inflater.inflate(R.layout.fragment_question, container, false);
		}

		master.setBackgroundColor(gi.firstColor);

		int sideBarBackgroundColor = gi.sidebarColor;

		mPlayerName = (TextView) master.findViewById(R.id.playerName);
		mPlayerName.setTypeface(ttfRegular);

		mOpponentName = (TextView) master.findViewById(R.id.opponentName);
		mOpponentName.setText(gi.opponentName);
		mOpponentName.setTypeface(ttfRegular);

		TextView question = (TextView) master.findViewById(R.id.question);
		question.setTypeface(ttfRegular);
		question.setText((String) mQuestion.get("question"));

		mHeader = master.findViewById(R.id.header);

		mBombImage = (ImageView) master.findViewById(R.id.bomb_image);
		mClockHeader = (RelativeLayout) master.findViewById(R.id.clock_header);
		mClockHeader.setVisibility(View.GONE);
		mSkullHeader = (RelativeLayout) master.findViewById(R.id.skull_header);
		mSkullHeader.setVisibility(View.GONE);

		mLeftSideBar = (SideBar) master.findViewById(R.id.leftSideBar);
		mLeftSideBar.setSideBarBackgroundColor(sideBarBackgroundColor);
		mLeftSideBar.calculateTransitionAndAnime(0, gi.playerScore / mGameMaxScore, 100);

		mRightSideBar = (SideBar) master.findViewById(R.id.rightSideBar);
		mRightSideBar.setSideBarBackgroundColor(sideBarBackgroundColor);
		mRightSideBar.calculateTransitionAndAnime(0, gi.opponentScore / mGameMaxScore, 100);

		mBombAnimation = (BombAnimation) master.findViewById(R.id.bomb_timer);

		mButtons = new Button[4];

		Button b;

		b = (Button) master.findViewById(R.id.button1);
		b.setText((String) mQuestion.get("answer1"));
		// All buttons start invisible and disabled; the scheduler fades them in and enables them.
		b.setAlpha(0);
		mButtons[0] = b;

		b = (Button) master.findViewById(R.id.button2);
		b.setText((String) mQuestion.get("answer2"));
		b.setAlpha(0);
		mButtons[1] = b;

		b = (Button) master.findViewById(R.id.button3);
		b.setText((String) mQuestion.get("answer3"));
		mButtons[2] = b;
		b.setAlpha(0);

		b = (Button) master.findViewById(R.id.button4);
		b.setText((String) mQuestion.get("answer4"));
		mButtons[3] = b;
		b.setAlpha(0);

		for (Button bt : mButtons) {
			bt.setEnabled(false);
			bt.setTypeface(ttfRegular);
			bt.setOnClickListener(this);
			bt.setSoundEffectsEnabled(false);
			bt.setTransformationMethod(null);

			Util.setBackground(bt, getActivity(), R.drawable.question_button_normal);

		}

		int[] corners = new int[] { R.id.buttonLeft1, R.id.buttonLeft2, R.id.buttonLeft3, R.id.buttonLeft4, R.id.buttonRight1, R.id.buttonRight2, R.id.buttonRight3, R.id.buttonRight4 };

		// initialize corners
		for (int i = 0; i < corners.length; i++) {
			// Corner markers stay hidden until an answer is shown.
			View v = master.findViewById(corners[i]);
			v.setVisibility(View.INVISIBLE);
		}

		View opponentScoreFrame = master.findViewById(R.id.opponentScoreFrame);

		mPlayerScore = ((TextView) master.findViewById(R.id.playerScore));
		mPlayerScore.setText("" + gi.playerScore);
		mPlayerScore.setTypeface(ttfSpecial);

		mOpponentScore = ((TextView) master.findViewById(R.id.opponentScore));
		mOpponentScore.setText("" + gi.opponentScore);
		mOpponentScore.setTypeface(ttfSpecial);

		// Random and response games load the opponent's recorded choice, score and time in seconds
		// for this question index.
		if (gi.gameType != GameInfo.GAME_SOLO && gi.gameType != GameInfo.GAME_CHALLENGE) {
			Map<String, String> opponentAnswer = gi.opponentAnswers.get(gi.questionIndex);
			mOpponentChoice = Integer.parseInt(opponentAnswer.get("answer"));
			mOpponentAnswerScore = Integer.parseInt(opponentAnswer.get("score"));
			mOpponentAnswerTime = (int) (Float.parseFloat(opponentAnswer.get("time")) * 1000);
			// always 1300 minus at runtime
		}

		mAnswerBlock = master.findViewById(R.id.answers);

		if (gi.gameType == GameInfo.GAME_SOLO) {
			mRightSideBar.setVisibility(View.INVISIBLE);
			mOpponentName.setVisibility(View.GONE);
			opponentScoreFrame.setVisibility(View.GONE);
		} else if (gi.gameType == GameInfo.GAME_CHALLENGE) {
			mRightSideBar.setVisibility(View.INVISIBLE);
			mOpponentName.setVisibility(View.VISIBLE);
			opponentScoreFrame.setVisibility(View.VISIBLE);
			// Challenge games show the opponent but hide the opponent's score.
			mOpponentScore.setText("?");
		} else {
			mRightSideBar.setVisibility(View.VISIBLE);
			mOpponentName.setVisibility(View.VISIBLE);
			opponentScoreFrame.setVisibility(View.VISIBLE);
		}

		mPx = 0;

		ImageView playerCircleView = (ImageView) master.findViewById(R.id.playerCircle);
		mPlayerCircle = (GradientDrawable) playerCircleView.getBackground();
		mPlayerCircle.setColor(gi.firstColor);
		mPlayerCircle.setStroke((int) mPx, gi.thirdColor);

		ImageView opponentCircleView = (ImageView) master.findViewById(R.id.opponentCircle);
		mOpponentCircle = (GradientDrawable) opponentCircleView.getBackground();
		mOpponentCircle.setColor(gi.firstColor);

		mOpponentCircle.setStroke((int) mPx, gi.thirdColor);

		mTimerView = (TimerView) master.findViewById(R.id.clock_face);
		mTimerView.setPerformance(0);
		mTimerView.setBackgroundColor(gi.firstColor);
		mTimerView.setStrokeColor(gi.thirdColor);

		try {
			// The ticking sound plays at half the current music volume; for example, 6 of 15 gives
			// 0.4, so each channel is set to 0.2. Any failure is only logged.
			timeoutIndicatorPlayer = MediaPlayer.create(getActivity(), R.raw.game_timeout_indicator);
			AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			timeoutIndicatorPlayer.setVolume(volume / 2.0f, volume / 2.0f);

		} catch (Exception e) {
			String stackTrace = DB.stackTraceToString(e);
			Log.e(TAG, "JSONException " + e + " " + stackTrace);
		}

		GameInfo gameInfo = mListener.getGameInfo();
		Map questionMap = gameInfo.questions.get(gameInfo.questionIndex);
		// 1-based index of the correct answer, used to select mButtons[mCorrectChoice - 1].
		mCorrectChoice = ((Number) questionMap.get("correct")).intValue();

		return master;
	}

	/**
	 * Handles a click on any answer button and scores the player's choice.
	 */
	public void onClick(View v) {

		// All buttons are disabled first, so only one answer is taken.
		for (Button b : mButtons) {
			b.setEnabled(false);
		}

		mPlayerAnswered = true;

		long currentTime = System.nanoTime();
		long elapsed = (currentTime - start) / 1000000;
		// Same 1300 ms lead-in as the scheduler; for example, a click 4300 ms after creation gives
		// 3.0 seconds.
		elapsed -= 1300;
		mQuestionElapsed = elapsed / 1000.f;
		mQuestionScore = 0;

		int choiceId = v.getId();
		mPlayerChoice = 0;

		// Converts the clicked button id into a 1-based choice.
		for (int i = 0; i < buttons.length; i++) {
			mPlayerChoice = i + 1;
			if (choiceId == buttons[i]) {
				break;
			}
		}

		if (mPlayerChoice <= buttons.length) {

			if (mCorrectChoice == mPlayerChoice) {
				mListener.playSound(GameActivity.audioCorrect);
				CornerView left = (CornerView) getView().findViewById(lefts[mPlayerChoice - 1]);
				left.setShapeColor(getResources().getColor(R.color.correct_answer_border_color));
				left.setVisibility(View.VISIBLE);
				Util.setBackground(v, getActivity(), R.drawable.question_button_correct);
				Util.setTextColor((Button) v, getActivity(), R.drawable.question_button_text_revealed);

				GameInfo gameInfo = mListener.getGameInfo();

				boolean isLastQuestion = (gameInfo.questionIndex == gameInfo.questions.size() - 1);

				// Only a correct answer scores, from the scoring list, the answer time and whether
				// this is the game's last question; a wrong answer keeps a score of 0.
				mQuestionScore = GameInfo.calculateAnswerScore(mScoring, mQuestionElapsed, isLastQuestion);
				gameInfo.playerScore += mQuestionScore;

				mPlayerScore.setText("" + gameInfo.playerScore);
				mLeftSideBar.calculateTransitionAndAnime((gameInfo.playerScore - mQuestionScore) / mGameMaxScore, gameInfo.playerScore / mGameMaxScore, 6);

			} else {
				mListener.playSound(GameActivity.audioWrong);
				CornerView left = (CornerView) getView().findViewById(lefts[mPlayerChoice - 1]);
				left.setShapeColor(getResources().getColor(R.color.wrong_answer_border_color));
				left.setVisibility(View.VISIBLE);
				Util.setBackground(v, getActivity(), R.drawable.question_button_wrong);
				Util.setTextColor((Button) v, getActivity(), R.drawable.question_button_text_revealed);

			}
		}
		// With an opponent still to answer, the reveal waits for the scheduler to replay the
		// opponent or for the timeout.
		if (gi.gameType == GameInfo.GAME_SOLO || gi.gameType == GameInfo.GAME_CHALLENGE || ((gi.gameType == GameInfo.GAME_RANDOM || gi.gameType == GameInfo.GAME_RESPONSE) && mOpponentAnswered)) {
			revealChoices();
		}

	}

	/**
	 * Ends the question: marks the correct answer, stops the ticking, appends the player's answer
	 * record, advances questionIndex and colours the opponent's choice if there was one.
	 */
	void revealChoices() {
		// Guarded so that the answer record and index advance happen once, even though the
		// timeout, onClick and the opponent replay can all call this method.
		if (!mRevealed) {
			mRevealed = true;
			finished = System.nanoTime();
			mGameFinished = true;
			Button b = mButtons[mCorrectChoice - 1];
			Util.setBackground(b, getActivity(), R.drawable.question_button_correct);
			Util.setTextColor(b, getActivity(), R.drawable.question_button_text_revealed);

			timeoutIndicatorPlayer.stop();

			GameInfo gi = mListener.getGameInfo();
			Map<String, String> answer = new HashMap<String, String>();
			answer.put("answer", "" + mPlayerChoice);
			answer.put("score", "" + mQuestionScore);
			answer.put("time", "" + mQuestionElapsed);
			gi.playerAnswers.add(answer);
			gi.questionIndex = gi.questionIndex + 1;
			gi.lastQuestionIsCorrect = mPlayerChoice == mCorrectChoice;

			if ((this.gi.gameType == GameInfo.GAME_RANDOM || this.gi.gameType == GameInfo.GAME_RESPONSE) && mOpponentChoice != 0) {
				if (mOpponentChoice == mCorrectChoice) {
					Button bt = (Button) getView().findViewById(buttons[mOpponentChoice - 1]);
					CornerView right = (CornerView) getView().findViewById(rights[mOpponentChoice - 1]);
					right.setShapeColor(getResources().getColor(R.color.correct_answer_border_color));
					right.setVisibility(View.VISIBLE);
					Util.setBackground(bt, getActivity(), R.drawable.question_button_correct);
					Util.setTextColor(bt, getActivity(), R.drawable.question_button_text_revealed);
				} else {
					Button bt = (Button) getView().findViewById(buttons[mOpponentChoice - 1]);
					CornerView right = (CornerView) getView().findViewById(rights[mOpponentChoice - 1]);
					right.setShapeColor(getResources().getColor(R.color.wrong_answer_border_color));
					right.setVisibility(View.VISIBLE);
					Util.setBackground(bt, getActivity(), R.drawable.question_button_wrong);
					Util.setTextColor(bt, getActivity(), R.drawable.question_button_text_revealed);
				}
			}
		}

		// Posted on every call, so the scheduler's finished branch can count down to goNext.
		mHandler.postDelayed(mScheduler, 50);

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			// Throws if the activity does not implement GameFragmentListener, since the fragment
			// cannot work without it.
			mListener = (GameFragmentListener) activity;

		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");

		}

	}

	@Override
	public void onDetach() {

		super.onDetach();

		// Cleared so the fragment does not keep the detached activity.
		mListener = null;

	}

}
