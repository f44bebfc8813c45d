/*
 * Builds the end-of-game screen from the shared GameInfo that the host activity supplies and from
 * the application's playerInfo JSON. onCreateView picks one of two layouts. If playerInfo holds
 * any badge entries still marked "earned", it flips them to "shown", saves playerInfo and displays
 * the first such badge. Otherwise it shows the category name and a running hit-rate percentage
 * inside a PerformanceCircle. onClick then shares on Facebook, restarts play through the listener,
 * or hands control back with goNext, and logs an analytics event for each choice; onAttach must
 * have set mListener before either method runs.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FirebaseAnalyticsHelper;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.Util;
import co.zallaza.quiz.widgets.PerformanceCircle;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFinalResultFragment extends Fragment implements View.OnClickListener {

	private AndroidApplication mApplication;
	GameFragmentListener mListener;
	private GameInfo mGameInfo = null;
	/**
	 * Set to true only when the badge layout is built; onClick reads it to choose which image link
	 * goes into the share.
	 */
	private boolean mBadgeEarned = false;
	private String mBadgeTitle = "";
	private String mBadgeKey = "";
    /**
     * File name from the badge record; used both for the local image under filesDir/images and as
     * the suffix of the share link.
     */
    private String mBadgeImageName = "";
    private String mCategoryName;

    private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Reset in onCreateView, so the finish event is sent once per built view rather than on every
	 * later onResume.
	 */
	private boolean mFinishGameEventAlreadySent;
	
	public static final String TAG = "Final Results";

    @Override
    public void onResume() {
        super.onResume();
        // mFirebaseAnalytics is assigned in onCreateView, which the lifecycle runs before
        // onResume.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Final del juego", null);
		if(!mFinishGameEventAlreadySent) {
			FirebaseAnalyticsHelper.sendGameFinishEvent(mFirebaseAnalytics, mGameInfo);
			mFinishGameEventAlreadySent = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v;
		
		// When the fragment is recreated from saved state, no view is built and null is returned,
		// and none of the fields assigned below get set.
		if (savedInstanceState != null) {
			v = null;
		} else {
			mGameInfo = mListener.getGameInfo();
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			mApplication = (AndroidApplication) getActivity().getApplication();

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

			mFinishGameEventAlreadySent = false;
			
			String totalGamesCategoryKey = "total_games_played_category_" + mGameInfo.getCategory();
			String categoryKey = "score_category_" + mGameInfo.getCategory();
			long categoryScore = mApplication.playerInfo.optLong(categoryKey, 0);
			// A missing game count falls back to 1, so the divisor below does not start from a
			// zero count.
			int gamesPlayedInCategory = mApplication.playerInfo.optInt(totalGamesCategoryKey, 1);
	
			int gameMaxScore = GameInfo.calculateGameMaxScore(mGameInfo.questions);
			// The hit rate is the category's total score over the most that many games could
			// score. For example, a score of 300 over 2 games with a per-game maximum of 250 gives
			// 300 / 500 = 0.6, shown as 60%. The per-game maximum comes from the current game's
			// questions.
			float categoryHitRate = (float) categoryScore / (float) (gamesPlayedInCategory * gameMaxScore);
			mCategoryName = AndroidApplication.categories.optJSONObject("category_names")
							.optString(mGameInfo.category + "");
	
			// Collects the ids of badges (the key with its "badge-" prefix stripped) whose value
			// is still "earned". If a JSONException occurs, the loop stops and keeps only the ids
			// gathered so far.
			ArrayList<String> earned = new ArrayList<String>();
			try {
				Iterator<String> keysIterator = mApplication.playerInfo.keys();
				while (keysIterator.hasNext()) {
					String key = keysIterator.next();
					if (key.startsWith("badge-")) {
						String value = mApplication.playerInfo.getString(key);
						if (value.equals("earned")) {
							earned.add(key.substring(("badge-").length()));
						}
					}
				}
			} catch (JSONException e) {
				String stackTrace = DB.stackTraceToString(e);
				Log.e(TAG, "JSONException " + e + " " + stackTrace);
			}
	
			// newly earned badges are marked so they are only presented once
			try {
				for (String badgeKey : earned) {
					mApplication.playerInfo.put("badge-" + badgeKey,
							"shown");
				}
			} catch (JSONException e) {
				String stackTrace = DB.stackTraceToString(e);
				Log.e(TAG, "JSONException " + e + " " + stackTrace);
			}
	
			Typeface headingFont = Typeface.createFromAsset(getActivity()
					.getAssets(), getString(R.string.font_special));
			Typeface textFont = Typeface.createFromAsset(getActivity()
					.getAssets(), getString(R.string.font_regular));
	
            SharedPreferences sp = getActivity().getSharedPreferences(DB.PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            // Persistent counter, incremented each time this screen is built; it starts from 0
            // when absent, and apply writes it asynchronously.
            int videoCountDown = sp.getInt(DB.GAMES_WITHOUT_RECOMMENDATION, 0);
            videoCountDown++;
            spe.putInt(DB.GAMES_WITHOUT_RECOMMENDATION, videoCountDown);
            spe.apply();

			if (earned.size() > 0) {
	
				mBadgeEarned = true;
				// Persists the "shown" marks set above so these badges are not presented again on
				// a later run; only this branch saves playerInfo.
				DB.savePlayerInfo(getActivity(), mApplication);

				v = inflater.inflate(R.layout.fragment_game_final_result_badge,
						container, false);
	
				TextView tv = (TextView) v.findViewById(R.id.message_text_view);
				tv.setTypeface(headingFont);
				tv.setText(Html.fromHtml(mApplication.getString(R.string.final_result_won_badge_part1) 
						+ "<br/><font color=\""
						+ Util.getHexadecimalFromInt(mGameInfo.thirdColor)
						+ "\">"
						+ mApplication.getString(R.string.final_result_won_badge_part2)
						+ "</font>"));
	
				try {
					
					// Only the first earned badge is displayed, though all of them were marked
					// shown; which one comes first follows playerInfo's key iteration order.
					mBadgeKey = earned.get(0);
					JSONArray badges = DB.loadBadges(getActivity());
					JSONObject badge = null;
					
					// Linear search of the stored badge list by "id". If nothing matches, the
					// badge views keep their layout defaults while mBadgeEarned stays true.
					for (int i = 0; i < badges.length(); i++) {
						JSONObject currentBadge = badges.getJSONObject(i);
						if (currentBadge.getString("id").equals(mBadgeKey)) {
							badge = currentBadge;
							break;
						}
					}
					
					if (badge != null) {

						mBadgeTitle = badge.getString("title");
						mBadgeImageName = badge.getString("image");

						ImageView img = (ImageView) v.findViewById(R.id.badge_image);
						File filesDir = getActivity().getFilesDir();
						// The image is decoded from the app's private files directory, under
						// images/, using the badge record's "image" name.
						String filePath = filesDir.getAbsolutePath() + "/images/"+ mBadgeImageName;
						Bitmap bm = BitmapFactory.decodeFile(filePath);
						img.setImageBitmap(bm);
						tv = (TextView) v.findViewById(R.id.badge_title);
						tv.setTypeface(textFont);
						tv.setText(mBadgeTitle);
						tv = (TextView) v.findViewById(R.id.badge_text);
						tv.setTypeface(textFont);
						tv.setText(badge.getString("text"));
					}
				} catch (JSONException e) {
					String stackTrace = DB.stackTraceToString(e);
					Log.e(TAG, "dev load - " + stackTrace);
				}
			} else {
	
				v = inflater.inflate(R.layout.fragment_game_final_result, container,
						false);
	
				TextView tv = (TextView) v.findViewById(R.id.message_text_view);
				tv.setTypeface(headingFont);
				tv.setText(mCategoryName);
	
				tv = (TextView) v.findViewById(R.id.performance_textview);
				tv.setTypeface(headingFont);
				tv.setText(Html.fromHtml("&nbsp;" + Math.round(categoryHitRate * 100)
						+ "<small><small><sup>%</sup></small></small>"));
	
				Resources r = getResources();
				PerformanceCircle pc;

				pc = (PerformanceCircle) v.findViewById(R.id.player_performance);
				// The circle is driven by the same category hit rate that the percentage text
				// shows.
				pc.calculateTransitionAndAnime(categoryHitRate, categoryHitRate, r.getColor(R.color.white));
				FrameLayout performance_circle = (FrameLayout) v.findViewById(R.id.performance_circle);
				GradientDrawable gradientDrawable = (GradientDrawable) performance_circle
						.getBackground();
				gradientDrawable.setColor(mGameInfo.firstColor);
				gradientDrawable.setStroke((int) r
						.getDimension(R.dimen.generic_performance_stroke),
						mGameInfo.thirdColor);
	
			}
	
			// Both layouts carry the same three button ids, so the wiring below is common to
			// either branch.
			v.setBackgroundColor(mGameInfo.firstColor);

            Button b = (Button) v.findViewById(R.id.share);
            b.setTypeface(textFont);
            b.setBackgroundColor(mGameInfo.thirdColor);
            b.setOnClickListener(this);

            b = (Button) v.findViewById(R.id.keep_playing);
            b.setTypeface(textFont);
            b.setBackgroundColor(mGameInfo.thirdColor);
            b.setOnClickListener(this);

            b = (Button) v.findViewById(R.id.back_to_home);
            b.setTypeface(textFont);
            b.setBackgroundColor(mGameInfo.thirdColor);
            b.setOnClickListener(this);
		}

		return v;
	}

    @Override
    public void onClick(View v) {

        int id = v.getId();
        String badgeLink;

        // The share link is built on every click, though only the share button uses it.
        if (mBadgeEarned) {

            JSONArray allowedLanguages = AndroidApplication.config.optJSONArray("allowed_languages_for_badge_links");
            String language = getActivity().getResources().getConfiguration().locale.getLanguage();

            boolean containsLanguage = false;
            for (int i = 0; i < allowedLanguages.length(); i++) {
                String currentLanguage = allowedLanguages.optString(i);
                if (language.equals(currentLanguage)) {
                    containsLanguage = true;
                    break;
                }
            }

            // Example: if the device language "es" appears in allowed_languages_for_badge_links
            // and the image is "gold.png", the link is the base badge link followed by
            // "es_gold.png". A language not in the list drops the "es_" part.
            if (containsLanguage) {
                badgeLink = getResources().getString(R.string.facebook_share_badge_link) + language + "_" + mBadgeImageName;
            } else {
                badgeLink = getResources().getString(R.string.facebook_share_badge_link) + mBadgeImageName;
            }
        } else {
            badgeLink = getResources().getString(R.string.facebook_share_image);
        }


        if(id == R.id.share) {

            FirebaseAnalyticsHelper.sendShareGameResultOnFacebookEvent(mFirebaseAnalytics, mGameInfo);

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(getResources().getString(R.string.facebook_share_link)))
                    .setImageUrl(Uri.parse(badgeLink))
                    .build();
            ShareDialog.show(getActivity(), content);

        } else if(id == R.id.keep_playing) {

            FirebaseAnalyticsHelper.sendKeepPlayingEvent(mFirebaseAnalytics, mGameInfo);

            // The listener's GameInfo is reset before play restarts. Solo games get freshly loaded
            // questions for the same category and type, and a response game continues as a
            // challenge game.
            GameInfo gameInfo = mListener.getGameInfo();

            gameInfo.restart();
            if (gameInfo.gameType == GameInfo.GAME_SOLO) {
                // a new set of questions is fetched for the same category and game type
                gameInfo.questions = DB.getQuestions(getActivity(), mApplication, gameInfo.category, gameInfo.gameType);
            } else if (gameInfo.gameType == GameInfo.GAME_RESPONSE) {
                gameInfo.gameType = GameInfo.GAME_CHALLENGE;
            }

            FirebaseAnalyticsHelper.sendGameStartEvent(mFirebaseAnalytics, mGameInfo);

            mListener.restart();

        } else if(id == R.id.back_to_home) {

            FirebaseAnalyticsHelper.sendBackToHomeEvent(mFirebaseAnalytics, mGameInfo);

            mListener.goNext();
        }
    }

    @Override
	public void onAttach(Activity activity) {
		// The host activity must implement GameFragmentListener; a failed cast is rethrown with a
		// message naming the activity.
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
		// Cleared so no reference to the detached activity is kept.
		mListener = null;
	}
}
