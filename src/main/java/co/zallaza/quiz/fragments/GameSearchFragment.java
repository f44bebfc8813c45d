/*
 * Shows a waiting screen while the server looks for a random game, then hands control to the
 * hosting activity through GameFragmentListener. onCreateView posts a ten-second timer and, when
 * the application holds a token, sends a POST with the token, the player's performance and the
 * category. A "success" reply loads the game into the shared GameInfo, prefetches the opponent's
 * picture and restarts the timer at three seconds. Any other reply, or a network error, shows a
 * dialog whose OK closes the activity. When the timer fires, its runnable cancels pending requests
 * and calls goNext, or defers that call to onResume. onAttach must set the listener before
 * onCreateView reads it, and onDetach tears everything down.
 */
package co.zallaza.quiz.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.Constants;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameFragmentListener;
import co.zallaza.quiz.util.GameInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSearchFragment extends Fragment implements ViewSwitcher.ViewFactory
{
  public static final String TAG = "SEARCH-FRAGMENT";

  /**
   * Posts and cancels mGoNextRunnable. One handler is used for every post, so removeCallbacks
   * always clears the pending run.
   */
  public Handler mGoNextHandler = new Handler();
  /**
   * Runs on the main thread through mGoNextHandler. It reads mListener at run time, so it must be
   * removed before the fragment detaches, or mListener will be null when it fires. While the screen
   * is paused the activity may have saved its state, so goNext then waits for onResume.
   */
  public Runnable mGoNextRunnable = new Runnable() {
    @Override
    public void run() {
      // The search ends here: a server answer that comes later is dropped.
      if (mQueue != null) mQueue.cancelAll(TAG);
      if (isResumed()) {
        mListener.goNext();
      } else {
        mGoNextOnResume = true;
      }
    }
  };

  /**
   * Stays null when there is no token and no request is made, which is why every use checks it
   * first.
   */
  private RequestQueue mQueue;
  /**
   * Set by the runnable when it fires while the fragment is not resumed; onResume reads it and
   * clears it once.
   */
  private boolean mGoNextOnResume = false;

  private Typeface mHeadingFont;

  /**
   * The listener's own GameInfo object; goToGame fills it in place, so the next screen reads the
   * loaded game from it.
   */
  GameInfo mGameInfo;
  GameFragmentListener mListener;

  public static GameSearchFragment newInstance()
  {
    GameSearchFragment fragment = new GameSearchFragment();
    return fragment;
  }

  /* lifecycle methods */

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = null;

    // On re-creation from saved state, no view is built, no timer is posted and no request is
    // sent.
    if (savedInstanceState != null) {
      return v;
    }

    // Relies on onAttach having already set mListener, which the fragment lifecycle runs before
    // onCreateView.
    mGameInfo = mListener.getGameInfo();


    v = inflater.inflate(R.layout.fragment_game_search, container, false);

    v.setBackgroundColor(mGameInfo.firstColor);

    TextView message = (TextView) v.findViewById(R.id.message_text_view);

    mHeadingFont = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_special));
    message.setTypeface(mHeadingFont);

    message.setText(getActivity().getString(R.string.game_search_message));

    // Fallback timer of 10 * 1000 ms. If no answer comes, the runnable moves on anyway. Without a
    // token, this is the only way forward.
    mGoNextHandler.postDelayed(mGoNextRunnable, 10 * 1000);

    final AndroidApplication application = (AndroidApplication)getActivity().getApplication();

    // A null or empty token skips the server request entirely.
    if (application.token != null && application.token.length() > 0) {

      try {
        mQueue = Volley.newRequestQueue(getActivity());

        JSONObject request = new JSONObject();
        request.put("token", application.token);
        // The key is "perf" plus the category number: category 3 reads "perf3". It falls back to
        // "500" when the player has no such entry.
        request.put("performance", application.playerInfo.optString("perf" + mGameInfo.category, "500"));
        request.put("category", mGameInfo.category);

        String stringURL = AndroidApplication.serverUrl + "/api/v1/get_random_game";

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, stringURL, request,
          new Response.Listener<JSONObject>()
          {
            @Override
            public void onResponse(JSONObject response) {
              // optString gives "" for a missing status, so only an explicit "success" loads a
              // game.
              if (response.optString("status").equals("success")) {
                goToGame(response);
              } else {
                backToHome();
              }
            }
          },
          new Response.ErrorListener()  {
            @Override
            public void onErrorResponse(VolleyError error) {
              Log.e(TAG, "failed");
              backToHome();
            }
          }
        ) {
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError
          {
            // Every request carries the app-wide headers built by DB.getAppHeaders().
            return DB.getAppHeaders();
          }
        };

        // Add the request to the RequestQueue.
        jsonRequest.setTag(TAG);
        // The tag is what cancelAll(TAG), in the runnable and in onDetach, matches to drop this
        // request.
        mQueue.add(jsonRequest);
      }
      catch (JSONException e) {
        String stackTrace = DB.stackTraceToString(e);
        Log.e(TAG, "random game request failed - " + stackTrace);
      }

    }

    return v;
  }

  void goToGame(JSONObject response)
  {
    // Removes the ten-second run before posting the three-second one, so only one goNext is ever
    // pending.
    mGoNextHandler.removeCallbacks(mGoNextRunnable);

    mGameInfo.loadGame(response);

    String fbid = mGameInfo.opponentFbid;
    if (fbid != null && fbid.length() > 0) {

      String opponentImage = Constants.FACEBOOK_PROFILE_PICTURE_P1 + fbid + Constants.FACEBOOK_PROFILE_PICTURE_P2;

      // fetch() downloads into Picasso's cache with no target, so a later load of the same URL can
      // come from the cache.
      Picasso.with(getActivity()).load(opponentImage).fetch();
    }

    mGoNextHandler.postDelayed(mGoNextRunnable, 3 * 1000);
  }

  void backToHome()
  {
    // Stops the timer so the screen cannot move on to the game while the "not found" dialog is
    // showing.
    mGoNextHandler.removeCallbacks(mGoNextRunnable);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // OK closes the whole activity, with a slide-to-the-right transition.
        getActivity().finish();
        getActivity().overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
      }
    });

    builder.setTitle(R.string.game_search_not_found_title);
    builder.setMessage(R.string.game_search_not_found_message);
    builder.create().show();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // A host activity that does not implement the listener fails here, at attach time, with a
      // clear message.
      mListener = (GameFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement GameFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // The runnable must be removed before mListener is nulled; otherwise a late run would call
    // goNext on null.
    mGoNextHandler.removeCallbacks(mGoNextRunnable);
    if (mQueue != null) {
      mQueue.cancelAll(TAG);
      // Cancelling by tag drops the in-flight search, and stop() halts the queue that was created
      // for this fragment.
      mQueue.stop();
    }
    mListener = null;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Delivers a goNext that was deferred while the fragment was paused.
    if (mGoNextOnResume) {
      mGoNextOnResume = false;
      mListener.goNext();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public View makeView() {
    TextView t = new TextView(getActivity());
    t.setTypeface(mHeadingFont);
    t.setTextColor(Color.WHITE);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
    t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

    return t;
  }
}
