/*
 * Shows a leaderboard with three tabs, friends, general and a per-field ranking, each fetched as
 * JSON from the game server with Volley. onCreate reads the field key and label from the
 * application config. It disables the friends tab when there is no valid Facebook access token,
 * and the field tab when the player has no value for that field, then loads the general tab by
 * calling onClick directly. Each tab tap builds a URL, empties the list and sends one GET request
 * whose reply fills a fresh RankListAdapter and scrolls to the player's own row. setActiveTab
 * recolors the tab buttons to mark the selected one.
 */
package co.zallaza.quiz.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FirebaseAnalyticsHelper;
import co.zallaza.quiz.util.RankListAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RANK";

    private ListView mListView;
    private RequestQueue mQueue;
    private AccessToken mAccessToken;
    private AndroidApplication mApplication;
    /**
     * mFieldId names the playerInfo key that holds the player's field value, mField is that value
     * and mFieldName is the tab label; all three are set once in onCreate.
     */
    private String mField, mUserId, mFieldId, mFieldName;
    private Button mFriendsButton, mGeneralButton, mFieldButton;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Ranking", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        mApplication = (AndroidApplication) getApplication();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        mListView = findViewById(R.id.listView);
        // An adapter with null data shows an empty list until the first reply arrives.
        RankListAdapter adapter = new RankListAdapter(this, null, R.layout.listview_rank_item, mApplication);
        mListView.setAdapter(adapter);
        mListView.setSelector(R.drawable.listview_item);
        Typeface fontRegular = Typeface.createFromAsset(mApplication.getAssets(), getString(R.string.font_regular));

        mFieldId = AndroidApplication.config.optString("rank_field");
        mFieldName = AndroidApplication.config.optString("rank_field_name");

        mFriendsButton = findViewById(R.id.friends_button);
        mFriendsButton.setTypeface(fontRegular);
        mFriendsButton.setOnClickListener(this);
        mGeneralButton = findViewById(R.id.general_button);
        mGeneralButton.setTypeface(fontRegular);
        mGeneralButton.setOnClickListener(this);
        mFieldButton = findViewById(R.id.field_button);
        mFieldButton.setTypeface(fontRegular);
        mFieldButton.setOnClickListener(this);
        mFieldButton.setText(mFieldName);

        mAccessToken = AccessToken.getCurrentAccessToken();
        // An empty field value disables the field tab below, so taps on that tab only reach
        // onClick when a value exists.
        mField = mApplication.playerInfo.optString(mFieldId, "");
        mUserId = mApplication.playerInfo.optString("userId", "");

        // A token that exists but has expired also disables the friends tab; the later null check
        // in onClick covers the missing-token case.
        if (mAccessToken == null || mAccessToken.isExpired()) {
            mFriendsButton.setEnabled(false);
            mFriendsButton.setTextColor(getResources().getColor(R.color.rank_unavailable_txt));
        }
        if (mField.length() == 0) {
            mFieldButton.setEnabled(false);
            mFieldButton.setTextColor(getResources().getColor(R.color.rank_unavailable_txt));
        }

        mQueue = Volley.newRequestQueue(this);

        // Selecting the general tab through onClick both marks it active and starts the first
        // download.
        onClick(mGeneralButton);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's threads end with the screen.
        mQueue.stop();
    }

    @Override
    public void onClick(View view) {
        // The app's session token is added as a query parameter only when it is non-empty. Its
        // separator is chosen per tab: "?" when the URL has no query yet and "&" otherwise.
        String query = "";
        if (mApplication.token != null && mApplication.token.length() > 0) {
            query = "token=" + mApplication.token;
        }

        String url = "";
        String course;
        switch (view.getId()) {
            case R.id.friends_button:
                if (mAccessToken != null) {
                    setActiveTab(R.id.friends_button);
                    // With token abc this yields serverUrl + "/api/v1/rank?at=" + the Facebook
                    // token + "&token=abc".
                    if (query.length() > 0) {
                        query = "&" + query;
                    }
                    url = AndroidApplication.serverUrl + "/api/v1/rank?at=" + mAccessToken.getToken() + query;

                    FirebaseAnalyticsHelper.sendRankingTabFriendsClickEvent(mFirebaseAnalytics);
                }
                break;
            case R.id.general_button:
                setActiveTab(R.id.general_button);
                if (query.length() > 0) {
                    query = "?" + query;
                }
                // With token abc the URL is serverUrl + "/api/v1/rank?token=abc"; without a token
                // it is just serverUrl + "/api/v1/rank".
                url = AndroidApplication.serverUrl + "/api/v1/rank" + query;

                FirebaseAnalyticsHelper.sendRankingTabGeneralClickEvent(mFirebaseAnalytics);
                break;
            case R.id.field_button:
                setActiveTab(R.id.field_button);
                if (query.length() > 0) {
                    query = "&" + query;
                }

                course = mField;

                try {
                    // The field value is encoded as UTF-8 form data, so "San Martín" becomes
                    // "San+Mart%C3%ADn". If encoding throws, the error is logged and the raw value
                    // is sent as is.
                    course = URLEncoder.encode(mField, "UTF-8");
                } catch (Exception e) {
                    String stackTrace = DB.stackTraceToString(e);
                    Log.e(TAG, "url encode failed - " + stackTrace);
                }

                url = AndroidApplication.serverUrl + "/api/v1/rank?field=" + course + query;

                FirebaseAnalyticsHelper.sendRankingTabStateClickEvent(mFirebaseAnalytics);
                break;
        }

        // An empty URL means no request was built, as for a friends tap without a token; then
        // nothing is sent and the list stays as it was.
        if (url.length() > 0) {

            // The list is emptied before the request so the previous tab's rows do not linger
            // while the new ones load.
            RankListAdapter adapter = new RankListAdapter(this, null, R.layout.listview_rank_item, mApplication);
            mListView.setAdapter(adapter);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Each rank entry is expected to be an array whose first element is a
                            // stats array with the user id at index 3; a response without "rank"
                            // makes rank null and leaves the list empty.
                            JSONArray rank = response.optJSONArray("rank");
                            RankListAdapter adapter = new RankListAdapter(RankActivity.this,
                                    rank,
                                    R.layout.listview_rank_item,
                                    mApplication);
                            mListView.setAdapter(adapter);

                            // The loop stops at the first row whose stats carry the player's own
                            // userId; with no matching row the list keeps its default scroll
                            // position.
                            int selIdx = -1;
                            for (int i = 0; rank != null && i < rank.length(); i++) {
                                JSONArray item = (JSONArray) rank.opt(i);
                                JSONArray stats = (JSONArray) item.opt(0);

                                String userId = (String) stats.opt(3);
                                if (mUserId.equals(userId)) {
                                    selIdx = i;
                                    break;
                                }
                            }

                            if (selIdx > -1) {
                                mListView.setSelection(selIdx);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "failed");
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Every rank request carries the app's common headers from DB.getAppHeaders.
                    return DB.getAppHeaders();
                }
            };

            // Caching is turned off so that every tab tap fetches fresh standings. The requests of
            // earlier taps are cancelled, so a late reply cannot fill this tab with another's list.
            request.setShouldCache(false);
            // The tag groups this screen's requests so that cancelAll can find them.
            request.setTag(TAG);
            mQueue.cancelAll(TAG);
            mQueue.add(request);
        }
    }

    /**
     * Only enabled buttons are recolored. The chosen tab gets a primary background with secondary
     * text and the others get the reverse, while disabled tabs keep the unavailable text color set
     * in onCreate.
     */
    private void setActiveTab(int tabId) {
        Button[] buttonList = { mFriendsButton, mFieldButton, mGeneralButton };
        int primaryColor = getResources().getColor(R.color.rank_primary);
        int secondaryColor = getResources().getColor(R.color.rank_secondary);

        for (Button button : buttonList) {
            if (button.isEnabled()) {
                if (button.getId() == tabId) {
                    button.setBackgroundColor(primaryColor);
                    button.setTextColor(secondaryColor);
                } else {
                    button.setBackgroundColor(secondaryColor);
                    button.setTextColor(primaryColor);
                }
            }
        }
    }
}
