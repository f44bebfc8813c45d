/*
 * Fetches a calendar from the server with Volley and flattens it into one list of string maps for
 * CalendarListAdapter. Each month entry becomes a "header" row named in Brazilian Portuguese,
 * followed by a "news" row for each of its items. Tapping a news row that has a non-empty link
 * opens NewsActivity with that link. The request queue is created in onCreate and stopped in
 * onDestroy. Each resume reports a screen view to the tracker.
 */
package co.zallaza.quiz.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.CalendarListAdapter;
import co.zallaza.quiz.util.DB;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "CALENDAR";
    /**
     * Set in onCreate from the application, which onResume depends on.
     */
    private Tracker mTracker;

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        mTracker.setScreenName("Noticias");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Stays null until a response carrying a "calendar" array arrives. Every row has "type" set to
     * "header" or "news".
     */
    private ArrayList<HashMap<String, String>> mCalendarList = null;
    private ListView mListView = null;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        final AndroidApplication application = (AndroidApplication) getApplication();
        mTracker = application.getDefaultTracker();

        mQueue = Volley.newRequestQueue(this);
        String stringURL = AndroidApplication.unsafeServerUrl + "/api/v1/calendar";
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        // The anonymous subclass below supplies the request headers from DB.getAppHeaders.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, stringURL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Result handling
                        Locale ptBRLocale = new Locale("pt", "BR");
                        JSONArray calendar = response.optJSONArray("calendar");
                        // If the response has no "calendar" array, nothing is built and the list
                        // stays without an adapter.
                        if (calendar != null) {
                            mCalendarList = new ArrayList<>();
                            for (int i = 0; i < calendar.length(); i++) {
                                JSONObject obj = calendar.optJSONObject(i);
                                // An entry without "news" gives null here and shows its month
                                // header alone.
                                JSONArray news = obj.optJSONArray("news");
                                HashMap<String, String> hs = new HashMap<>();
                                // Example: month "3" becomes "3/01/01", which parses as March.
                                DateFormat formatter = new SimpleDateFormat("MM/dd/yy");
                                Calendar cal = Calendar.getInstance();
                                try {
                                    // Only the month matters; day and year are fixed
                                    Date date = formatter.parse(obj.optString("month") + "/01/01");
                                    cal.setTime(date);
                                }
                                catch (Exception ex) {}
                                hs.put("type", "header");
                                String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, ptBRLocale);
                                // Capitalises the locale's month name, e.g. "março" becomes
                                // "Março".
                                month = Character.toUpperCase(month.charAt(0)) + month.substring(1);
                                hs.put("title", month);
                                mCalendarList.add(hs);
                                // News rows are appended right after their header, keeping the
                                // server's order.
                                for (int j = 0; news != null && j < news.length(); j++) {
                                    JSONObject nObj = news.optJSONObject(j);
                                    HashMap<String, String> nHs = new HashMap<>();
                                    nHs.put("type", "news");
                                    // optString gives "" for missing keys, so a news item without
                                    // a link gets an empty "link", which onItemClick treats as not
                                    // clickable.
                                    nHs.put("title", "" + nObj.optString("text"));
                                    nHs.put("month", "" + nObj.optString("month"));
                                    nHs.put("day", "" + nObj.optString("day"));
                                    nHs.put("link", "" + nObj.optString("link"));
                                    mCalendarList.add(nHs);
                                }
                            }

                            // Load list
                            CalendarListAdapter adapter = new CalendarListAdapter(
                                    CalendarActivity.this, mCalendarList, application
                            );
                            mListView.setAdapter(adapter);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Failures are only logged, and the list is left as it was.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error handling
                        Log.e(TAG, "failed");
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return DB.getAppHeaders();
            }
        };

        // To disable cache
        request.setShouldCache(false);

        // Add the request to the RequestQueue
        mQueue.add(request);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> hs = (HashMap)mListView.getItemAtPosition(position);
        // Header rows have no "link" key. The type test runs first and short-circuits, so the link
        // length is read only for news rows, which always carry one.
        if (hs.get("type").equals("news") && hs.get("link").length() > 0) {
            Intent intent = new Intent(CalendarActivity.this, NewsActivity.class);
            intent.putExtra("LINK", hs.get("link"));
            startActivity(intent);
            overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
        }
    }
}
