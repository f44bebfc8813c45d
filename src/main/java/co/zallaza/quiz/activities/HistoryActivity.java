/*
 * Shows the signed-in player's quiz challenges and past games as one list, and opens the game
 * screen for a challenge the player has received. onCreate builds the single Volley queue that
 * both server calls use, and onDestroy stops it. Each onResume fetches the history again, turns
 * the two JSON arrays into header and row maps for HistoryListAdapter, and sends the count of
 * received challenges to DB.updateNotifications. Tapping a received-challenge row loads that
 * challenge from the server, builds a GameInfo from the reply and starts GameActivity with it.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.Constants;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.util.HistoryListAdapter;
import co.zallaza.quiz.util.Util;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list screen that also handles taps on its own rows; the server is only called while the
 * application holds a non-empty token.
 */
public class HistoryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final static String TAG = "HISTORY-ACTIVITY";

    private AndroidApplication mApplication;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Row maps shown by the adapter, in display order; each map has a "type" key, which is
     * "header", "waiting", "challenge" or "history".
     */
    private ArrayList<HashMap<String,String>> mHistory = null;
    private ListView mListView = null;

    /**
     * Hidden at first and shown only when the server reports success with no challenges and no
     * history at all.
     */
    private TextView mMessage;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        mApplication = (AndroidApplication) getApplication ();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AssetManager am = getAssets();
        Typeface textFont = Typeface.createFromAsset(am, getString(R.string.font_regular));

        mMessage = (TextView)findViewById(R.id.history_message);
        mMessage.setTypeface(textFont);
        mMessage.setVisibility(View.GONE);

        // One queue serves every resume and tap of this screen, and ends with it.
        mQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue when the screen is destroyed keeps pending history or challenge
        // replies from running their listeners after that.
        mQueue.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "Historico de Desafios", null);

        // Without a token nothing is requested, the list keeps whatever it showed before and no
        // click listener is attached.
        if (this.mApplication.token != null && this.mApplication.token.length() > 0) {
            String userId = this.mApplication.playerInfo.optString("userId", "");
            String fbid = this.mApplication.playerInfo.optString("fbid", "");

            // The fbid parameter is added only when the player info holds a non-empty one; for
            // example userId "7" with no fbid gives "?token=<token>&userId=7".
            String query = "?token=" + this.mApplication.token + "&userId=" + userId;
            if (fbid.length() > 0) {
                query += "&fbid=" + fbid;
            }

            String stringURL = AndroidApplication.serverUrl + "/api/v1/history" + query;

            // The list and its click listener are attached here, before the request is sent, so
            // the listener is in place when rows arrive.
            mListView = (ListView) findViewById(R.id.listView);
            mListView.setOnItemClickListener(this);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, stringURL,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            String status = response.optString("status", "");

                            // Any other status leaves the list and message as they are and skips
                            // the notification update.
                            if (status.equals("success")) {
                                JSONArray challenges = response.optJSONArray("challenges");
                                JSONArray history = response.optJSONArray("history");
                                String type;
                                String title;

                                int challengeCount = 0;

                                // The list is rebuilt from scratch only when at least one of the
                                // two arrays has entries; otherwise the empty-state message is
                                // shown.
                                if (challenges.length() + history.length() > 0) {

                                    mHistory = new ArrayList<HashMap<String,String>>();

                                    // Active challenges come first under their own header, so the
                                    // list reads: header, challenges, header, old games.
                                    if (challenges.length() > 0) {
                                        HashMap<String,String> hs = new HashMap<>();
                                        hs.put("type","header");
                                        hs.put("title", getString(R.string.history_active_challenges) );
                                        mHistory.add(hs);

                                        for (int i = 0; i < challenges.length(); i++) {
                                            JSONObject obj = challenges.optJSONObject(i);

                                            type = obj.optString("type");
                                            title = getString(R.string.history_waiting_oponent);

                                            String challengeType = "waiting";
                                            // Only challenges of type "received" count toward the
                                            // badge and become tappable "challenge" rows; all
                                            // others are "waiting" rows with the
                                            // waiting-for-opponent title.
                                            if ("received".equals(type)) {
                                                challengeCount ++;
                                                title = getString(R.string.history_waiting_you);
                                                challengeType = "challenge";
                                            }

                                            HashMap<String,String> iHs = new HashMap<>();
                                            iHs.put("type", challengeType);
                                            // Numbers are stored as strings because every row map
                                            // is String to String; onItemClick parses them back.
                                            iHs.put("category","" + obj.optInt("category") );
                                            iHs.put("challengeId","" + obj.optInt("challengeId"));
                                            iHs.put("title", title);
                                            iHs.put("name", obj.optString("name") + "");
                                            iHs.put("date", obj.optString("date"));
                                            mHistory.add(iHs);
                                        }
                                    }

                                    if (history.length() > 0) {
                                        HashMap<String,String> hs = new HashMap<>();
                                        hs.put("type","header");
                                        hs.put("title", getString(R.string.history_old_games) );
                                        mHistory.add(hs);

                                        for (int i = 0; i < history.length(); i++) {
                                            JSONObject obj = history.optJSONObject(i);

                                            type = obj.optString("type");
                                            String result = obj.optString("result");
                                            // The result string is inverted when the player sent
                                            // the challenge: type "sent" with result "won" gives
                                            // the you-lost title, and type "received" with "won"
                                            // gives you-won.
                                            boolean hasSent = true;

                                            // The not-played title stays in place for any result
                                            // outside won, lost, draw, playing and nomatch.
                                            title = getString(R.string.history_not_played);

                                            if ("received".equals(type)) {
                                                hasSent = false;
                                            }

                                            if ("won".equals(result)) {
                                                title = getString(R.string.history_you_won);
                                                if (hasSent) title = getString(R.string.history_you_lost);
                                            } else if ("lost".equals(result)) {
                                                title = getString(R.string.history_you_lost);
                                                if (hasSent) title = getString(R.string.history_you_won);
                                            } else if ("draw".equals(result)) {
                                                title = getString(R.string.history_draw);
                                            } else if ("playing".equals(result)) {
                                                title = getString(R.string.history_playing);
                                            } else if ("nomatch".equals(result)) {
                                                title = getString(R.string.history_game_interrupted);
                                            }

                                            HashMap<String, String> iHs = new HashMap<>();
                                            iHs.put("type", "history");
                                            iHs.put("category", "" + obj.optInt("category"));
                                            iHs.put("challengeId", "" + obj.optInt("challengeId"));
                                            iHs.put("title", title);
                                            iHs.put("name", obj.optString("name") + "");
                                            iHs.put("date", obj.optString("date"));
                                            mHistory.add(iHs);
                                        }
                                    }

                                    // A new adapter is built on each successful load, replacing
                                    // the one from the previous resume.
                                    HistoryListAdapter adapter = new HistoryListAdapter (HistoryActivity.this, mHistory, mApplication);

                                    mListView.setAdapter(adapter);
                                    mMessage.setVisibility(View.GONE);

                                } else {
                                    mMessage.setVisibility(View.VISIBLE);
                                }

                                // Runs for every successful reply, including an empty one, so a
                                // count of zero is also passed on.
                                DB.updateNotifications(challengeCount, HistoryActivity.this);

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only logged; the list and message stay as they were.
                    Log.e(TAG, "failed");
                }
            }
            ) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Each request takes its headers from DB.getAppHeaders.
                    return DB.getAppHeaders();
                }

            };

            // Volley's cache is turned off so every resume shows the current server state rather
            // than an earlier reply.
            jsonRequest.setShouldCache(false);

            mQueue.add(jsonRequest);

        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The slide-in-left and slide-out-right pair runs the transition in reverse of the one
        // used when opening GameActivity.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

        final HashMap<String,String> hs = (HashMap<String,String>) mListView.getItemAtPosition(position);

        // Only "challenge" rows (received challenges) react; header, waiting and history rows are
        // ignored.
        if (hs.get("type").equals("challenge")) {
            final String challengeId = hs.get("challengeId");
            String token = mApplication.token;

            // The list stays disabled until either the success or the error listener runs, so a
            // second tap cannot send a second request meanwhile.
            mListView.setEnabled(false);

            String query = "?token=" + token + "&challengeId=" + challengeId;
            String stringURL = AndroidApplication.serverUrl + "/api/v1/challenge" + query;

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, stringURL,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {

                            mListView.setEnabled(true);

                            String playerImage = Util.getPlayerImageURL((AndroidApplication)getApplication());
                            // Picasso's fetch only downloads into its cache, so the image is ready
                            // when the game screen shows it; non-http paths are skipped.
                            if (playerImage.startsWith("http")) Picasso.with(HistoryActivity.this).load(playerImage).fetch();

                            int category = Integer.parseInt(hs.get("category"));
                            int colorTheme = mApplication.getCategoryThemeNumber(""+category);
                            // The theme number from the application is lowered by one before use,
                            // matching the zero-based color theme that HomeActivity passes as a
                            // tile position.
                            GameInfo gameInfo = new GameInfo(GameInfo.GAME_RESPONSE,category,colorTheme-1,HistoryActivity.this);
                            gameInfo.playerImage = playerImage;
                            gameInfo.challengeId = Integer.parseInt ( challengeId );
                            // challengeId is set before loadGame reads the server reply into the
                            // same GameInfo.
                            gameInfo.loadGame(response);

                            String fbid = gameInfo.opponentFbid;

                            // The opponent's Facebook picture is prefetched only when the reply
                            // gave a non-empty fbid.
                            if ( fbid != null && fbid.length() > 0 ) {
                                String opponentImage = Constants.FACEBOOK_PROFILE_PICTURE_P1 + fbid + Constants.FACEBOOK_PROFILE_PICTURE_P2;
                                Picasso.with(HistoryActivity.this).load(opponentImage).fetch();
                            }

                            Intent intent = new Intent(HistoryActivity.this, GameActivity.class);
                            intent.putExtra("GAME_INFO", gameInfo);
                            startActivity(intent);
                            overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the list is re-enabled and nothing else happens, so the player
                    // can tap again.
                    mListView.setEnabled(true);
                }
            }
            ) {
                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return DB.getAppHeaders();
                }

            };

            mQueue.add(jsonRequest);

        }

    }

}
