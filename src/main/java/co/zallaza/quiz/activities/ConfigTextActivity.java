/*
 * Shows the terms of use the same way ConfigTextActivity's about screen does, but without the
 * version step. onCreate chooses "terms-<language>.html" from the html assets, falling back to
 * terms.html. It replaces only the font placeholder and loads the result into a transparent
 * WebView. The header keeps its layout text and only gets the special font.
 */
package co.zallaza.quiz.activities;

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
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class ConfigTextActivity extends AppCompatActivity {
    private static final String TAG = "CONFIG-TERMS-ABOUT";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        String screenName = "Terminos de Uso";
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
        tv.setTypeface(headingFont);

        // Setup the texts
        String textFontFilename = getString(R.string.font_regular);

        // Build the terms data
        Locale appLocale = getResources().getConfiguration().locale;
        // Example: language "pt" looks for "terms-pt.html" in the html assets.
        String language = appLocale.getLanguage();
        String termsContent = "";

        try {
            String filename = "terms-" + language + ".html";
            Log.i("Game", "Files in assets: " + Arrays.asList(getResources().getAssets().list("html")));
            Log.i("Game", "Filename before: " + filename);
            // Any language without its own terms file falls back to the generic page.
            if (!Arrays.asList(getResources().getAssets().list("html")).contains(filename)) {
                filename = "terms.html";
            }
            Log.i("Game", "Filename after: " + filename);

            AssetManager assetManager = getAssets();
            InputStream in = assetManager.open("html/" + filename);
            termsContent = IOUtils.toString(in);
            in.close();
            termsContent = termsContent.replace("{{FONT_FILENAME}}", textFontFilename);
        }
        catch (Exception ex) {
            // On failure termsContent stays as far as it got: empty if the asset could not be
            // read. The WebView below still loads it.
            String stacktrace = DB.stackTraceToString(ex);
            Log.e(TAG, "Exception " + ex + " " + stacktrace);
        }

        // Fill that web content
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        // Making the background of the WebView transparent
        webView.setBackgroundColor(0x00000000);
        // Load the HTML fragment
        webView.loadDataWithBaseURL("file:///android_asset", termsContent, "text/html", "UTF-8", "");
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
