/*
 * Shows the about page. onCreate picks an HTML asset for the device language, falling back to
 * about.html. It fills the version and font placeholders and renders the result in a transparent
 * WebView. The version shown joins the app's versionName with the "version" field of
 * questions.json in internal storage. The header uses the special font, and the analytics screen
 * name is set on each resume.
 */
package co.zallaza.quiz.activities;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ConfigTextAboutActivity extends AppCompatActivity {
    private static final String TAG = "CONFIG-TEXT-ABOUT";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        String screenName = "Acerca de";
        mFirebaseAnalytics.setCurrentScreen(this, screenName, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_text);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AssetManager am = getAssets();
        Typeface headingFont = Typeface.createFromAsset(am, getString(R.string.font_special));

        TextView tv;

        // Setup header title
        tv = (TextView)findViewById(R.id.headerTitle);
        tv.setText(R.string.config_text_about_title);
        tv.setTypeface(headingFont);

        String fontFilename = getString(R.string.font_regular);

        // Starts as an empty object, so a missing or invalid file still leaves optString usable
        // below.
        JSONObject questionData = new JSONObject();
        try {
            int size = 0;
            InputStream in = openFileInput("questions.json");
            size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            String json = new String(buffer, "UTF-8");
            in.close();

            questionData = new JSONObject(json);
        } catch (Exception ex) {
            Log.e(TAG, "Failure reading ", ex);
        }
        // Example: versionName "2.1" with data version "15" gives "2.1-15". Without the file the
        // suffix is just "-", giving "2.1-".
        String dataVersionString = "-" + questionData.optString("version", "");

        // Build the about data
        String text = "";

        // Example: language "es" looks for "html/about-es.html". If the html asset folder does not
        // list it, "about.html" is used.
        String language = getResources().getConfiguration().locale.getLanguage();
        try {
            String filename = "about-" + language + ".html";

            Log.i("Game", "Files in assets: " + Arrays.asList(getResources().getAssets().list("html")));
            Log.i("Game", "Filename before: " + filename);
            if (!Arrays.asList(getResources().getAssets().list("html")).contains(filename)) {
                filename = "about.html";
            }
            Log.i("Game", "Filename after: " + filename);

            AssetManager assetManager = getAssets();
            InputStream in = assetManager.open("html/" + filename);
            text = IOUtils.toString(in);
            in.close();
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The placeholders are replaced only on this path. A failure before this point leaves
            // text empty or with the raw placeholders.
            text = text.replace("{{VERSION_NAME}}", pInfo.versionName + dataVersionString);
            text = text.replace("{{FONT_FILENAME}}", fontFilename);
        }
        catch (Exception ex) {
            String stacktrace = DB.stackTraceToString(ex);
            Log.e(TAG, "JSONException " + ex + " " + stacktrace);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        // Making the background of the WebView transparent
        webView.setBackgroundColor(0x00000000);
        // Load the HTML fragment
        webView.loadDataWithBaseURL("file:///android_asset", text, "text/html", "UTF-8", "");
        // Render the WebView with a software layer
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Disable caching and use high priority rendering
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
