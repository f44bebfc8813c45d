/*
 * Shows a short message screen between quiz questions and moves on by itself. onCreateView picks a
 * layout from the shared GameInfo. Before the first question of a non-solo game, it shows player
 * and opponent avatars and names; otherwise it shows a plain message view. Both layouts get a
 * heading text from Messages. From onResume, a Handler polls every DELAY ms until more than
 * MESSAGE_TIME ms have passed since the view was built, then calls the listener's goNext; onPause
 * stops the polling.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Messages;
import co.zallaza.quiz.util.Util;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class GameMessageFragment extends Fragment {

	GameFragmentListener mListener;

	public static final String TAG = "MESSAGE-FRAGMENT";
	/**
	 * System.nanoTime taken when the view is built; time spent paused still counts toward the
	 * limit.
	 */
	private long mStart;
	private Handler mHandler = new Handler();
	private static final int DELAY = 50;
	private static final long MESSAGE_TIME = 2000; // 2s message is transitory

	private Runnable mScheduler = new Runnable() {

		@Override
		public void run() {
			// Elapsed nanoseconds divided by 1,000,000 give whole milliseconds. For example,
			// 2,050,000,000 ns gives 2050 ms, which exceeds 2000 and advances; anything at or
			// under 2000 makes the runnable repost itself DELAY ms later.
			long current = System.nanoTime();
			if (((current - mStart) / 1000000L) > MESSAGE_TIME) {
				mHandler.removeCallbacks(mScheduler);
				mListener.goNext();
			} else {
				mHandler.postDelayed(this, DELAY);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// onPause removes the pending runnable, so each resume starts a single polling chain.
		mHandler.postDelayed(mScheduler, DELAY);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mScheduler);
	}

	public static GameMessageFragment newInstance() {

		GameMessageFragment fragment = new GameMessageFragment();

		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v;
		
		// On recreation from saved state, no view is built and mStart is left unset.
		if (savedInstanceState != null) {
			v = null;
		} else {

			GameInfo gameInfo = mListener.getGameInfo();

			Typeface headingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
			Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular));

			// The avatar layout is used only for the opening message (index 0) of a non-solo game.
			if (gameInfo.questionIndex == 0 && gameInfo.gameType != GameInfo.GAME_SOLO) {
				
				v = inflater.inflate(R.layout.fragment_message_multiplayer_first, container, false);
				v.setBackgroundColor(gameInfo.firstColor);
				Resources r = getResources();
				
				CircleImageView playerImage = (CircleImageView) v.findViewById(R.id.player_image);
				String playerImageURL = Util.getPlayerImageURL((AndroidApplication)getActivity().getApplication());
				FrameLayout background = (FrameLayout) v.findViewById(R.id.player_background);
				GradientDrawable gradientDrawable = (GradientDrawable) background.getBackground();
				
				// A value starting with "http" is loaded over the network with Picasso; "male"
				// selects the male drawable, and any other value selects the female one. The
				// opponent's image below follows the same rule.
				if (playerImageURL.startsWith("http")) {
					Picasso.with(getActivity()).load(playerImageURL).into(playerImage);
				} else if (playerImageURL.equals("male")) {
					playerImage.setImageResource(R.drawable.player_male);
				} else {
					playerImage.setImageResource(R.drawable.player_female);
				}
				gradientDrawable.setColor(r.getColor(R.color.generic_profile_fill_color));
				gradientDrawable.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke), gameInfo.thirdColor);
				
				CircleImageView opponentImage = (CircleImageView) v.findViewById(R.id.opponent_image);
				String opponentImageURL = gameInfo.getOpponentImage();
				FrameLayout opponentBackground = (FrameLayout) v.findViewById(R.id.opponent_background);
				GradientDrawable opponentGradientDrawable = (GradientDrawable) opponentBackground.getBackground();

                if (opponentImageURL.startsWith("http")) {
					Picasso.with(getActivity()).load(opponentImageURL).into(opponentImage);
				} else if (opponentImageURL.equals("male")) {
					opponentImage.setImageResource(R.drawable.player_male);
				} else {
					opponentImage.setImageResource(R.drawable.player_female);
				}
				opponentGradientDrawable.setColor(r.getColor(R.color.generic_profile_fill_color));
				opponentGradientDrawable.setStroke((int) r.getDimension(R.dimen.generic_performance_stroke), gameInfo.thirdColor);
				
				String packageName = getActivity().getPackageName();
				// The name color resource is looked up by name from colorTheme plus one; for
				// example, colorTheme 0 gives "cat1_name1". getIdentifier returns 0 when no such
				// resource exists.
				int name1ColorRId = getResources().getIdentifier("cat" + (gameInfo.colorTheme + 1) + "_name1", "color", packageName);
				int name1Color = getResources().getColor(name1ColorRId);

				TextView opponentName = (TextView) v.findViewById(R.id.opponent_name);
				opponentName.setText(gameInfo.opponentName);
				opponentName.setTypeface(textFont);
				opponentName.setTextColor(name1Color);

				TextView playerName = (TextView) v.findViewById(R.id.player_name);
				playerName.setTypeface(textFont);
				// Only the font and color of the player's name are set here; its text comes from
				// the layout.
				playerName.setTextColor(name1Color);
			} else {
				v = inflater.inflate(R.layout.fragment_message, container, false);
				v.setBackgroundColor(gameInfo.firstColor);
			}

			customizeLookAndFeel(v, gameInfo, headingFont);

			// Starts the clock that the scheduler compares against.
			mStart = System.nanoTime();
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (GameFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GameFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	private void customizeLookAndFeel(View v, GameInfo gameInfo,
			Typeface headingFont) {

		TextView message = (TextView) v.findViewById(R.id.messageTextView);

		message.setTypeface(headingFont);
		message.setTextColor(getResources().getColor(R.color.white));

		// Used when the category has no message color of its own.
		String defaultTextColor = "#99472f";
		String textColor = Util.getCategoryMessageColor(gameInfo.category);
		if (textColor == null) {
			textColor = defaultTextColor;
		}
		String text;
		// Index 0 gets the first-question text. Later messages receive questionIndex plus one (for
		// example 2 gives 3) together with whether the last answer was correct.
		if (gameInfo.questionIndex == 0) {
			text = Messages.firstQuestion(textColor, getActivity());
		} else {
			text = Messages.betweenQuestions(textColor, gameInfo.questionIndex + 1, gameInfo.lastQuestionIsCorrect, getActivity());
		}

		message.setText(Html.fromHtml(text));
	}
}
