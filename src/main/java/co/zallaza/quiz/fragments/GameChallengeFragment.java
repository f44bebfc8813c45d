/*
 * Lets the player pick a Facebook friend as a challenge opponent. onCreateView builds the list and
 * an invite button, then fetches the friends list asynchronously and fills the ListView with a
 * ChallengeListAdapter. A tap copies the friend's id, names and picture URL into the shared
 * GameInfo and calls goNext on the host. If the stored profile has an fbid but no Facebook session
 * exists, now or when the request returns, a dialog logs the player out and closes the activity.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.ChallengeListAdapter;
import co.zallaza.quiz.util.Constants;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameChallengeFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public static final String TAG = "CHALLENGE-FRAGMENT";

	ListView mListView;

	GameFragmentListener mListener;
	GameInfo mGameInfo;
	private Tracker mTracker;

	public static GameChallengeFragment newInstance() {
		GameChallengeFragment fragment = new GameChallengeFragment();
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		mTracker.setScreenName("ListaDeAmigosDoFacebook");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return null;
		}

		mGameInfo = mListener.getGameInfo();

		Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(),
				getString(R.string.font_regular));

		View v = inflater.inflate(R.layout.fragment_game_challenge, container, false);

		Button bt = (Button)v.findViewById(R.id.challenge_button);
		bt.setTypeface(textFont);
		bt.setBackgroundColor(mGameInfo.secondColor);

		bt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String appLinkUrl = getActivity().getString(R.string.facebook_app_link);
				String previewImageUrl = getActivity().getString(R.string.facebook_share_image);

				// Opens the app invite dialog only when the SDK reports it can; otherwise the
				// click does nothing.
				if (AppInviteDialog.canShow()) {
					AppInviteContent content = new AppInviteContent.Builder()
							.setApplinkUrl(appLinkUrl)
							.setPreviewImageUrl(previewImageUrl)
							.build();
					AppInviteDialog.show(getActivity(), content);
				}
			}
		});


		mListView = (ListView)v.findViewById(R.id.list_view);
		mListView.setBackgroundColor(mGameInfo.firstColor);

		mListView.setOnItemClickListener(this);

		final AndroidApplication application = ((AndroidApplication)getActivity().getApplication());
		mTracker = application.getDefaultTracker();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// optString yields an empty string when fbid is missing, so the length checks below treat
		// that the same as a player without a Facebook profile.
		final String fbid = application.playerInfo.optString("fbid");
		// With a session, the friends request runs off the main thread and its callback decides
		// what to show; without one, a linked profile gets the logged-out dialog at once.
		if (accessToken!=null) {
			GraphRequest gr = GraphRequest.newMyFriendsRequest(accessToken,
					new GraphRequest.GraphJSONArrayCallback() {
						@Override
						public void onCompleted(JSONArray object, GraphResponse response) {
							// The screen may have been closed while the friends request was out.
							if (getActivity() == null) return;
							// A null array with the session now gone means the token expired while
							// the player had a Facebook profile; any other null result leaves the
							// list empty.
							if (object!=null) {
								ChallengeListAdapter adapter = new ChallengeListAdapter(getActivity(),
										object, R.layout.listview_challenge_item,
										application, mGameInfo);
								mListView.setAdapter(adapter);
							} else if (AccessToken.getCurrentAccessToken()==null &&
									   fbid!=null && fbid.length()>0) {
								AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
								ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Logs out, then finishes the activity with a slide-back
										// animation, returning to the previous screen.
										DB.logout(application, getActivity());
										getActivity().finish();
										getActivity().overridePendingTransition(R.animator.slide_in_left,
												R.animator.slide_out_right);
									}
								});
								ab.setTitle(R.string.game_challenge_facebook_loggedout);
								ab.setMessage(R.string.game_challenge_facebook_loggedout_message);
								AlertDialog ad = ab.create();
								ad.show();
							}
						}
					});
			gr.executeAsync();
		} else if (fbid!=null && fbid.length()>0) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DB.logout(application, getActivity());
					getActivity().finish();
					getActivity().overridePendingTransition(R.animator.slide_in_left,
							R.animator.slide_out_right);
				}
			});
			ab.setTitle(R.string.game_challenge_facebook_loggedout);
			ab.setMessage(R.string.game_challenge_facebook_loggedout_message);
			AlertDialog ad = ab.create();
			ad.show();
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each list item is a Graph friend JSONObject with "id" and "name".
		JSONObject friend = (JSONObject)mListView.getItemAtPosition(position);
		String fbid = friend.optString("id");
		String fullName = friend.optString("name");
		mGameInfo.opponentFbid = fbid;
		mGameInfo.opponentFullName = fullName;
		// Only the first word is kept and upper-cased, e.g. "first last" becomes "FIRST"; an empty
		// name gives an empty string.
		String[] names = fullName.split(" ");
		mGameInfo.opponentName = names[0].toUpperCase();
		// The profile picture URL is the friend's id placed between the two Constants parts.
		mGameInfo.opponentImage = Constants.FACEBOOK_PROFILE_PICTURE_P1 + fbid + Constants.FACEBOOK_PROFILE_PICTURE_P2;
		// The host reads the opponent from the GameInfo it shared through getGameInfo.
		mListener.goNext();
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
}
