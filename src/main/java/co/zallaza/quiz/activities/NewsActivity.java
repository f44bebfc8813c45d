package co.zallaza.quiz.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.zallaza.quiz.fc.peru.R;

/**
 * Shows the page of a calendar news item, given in the "LINK" extra.
 */
public class NewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds a header title and a web view.
        setContentView(R.layout.activity_config_text);

        TextView tv = (TextView) findViewById(R.id.headerTitle);
        tv.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_special)));
        tv.setText(R.string.news_title);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links inside the page open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("LINK"));
    }

    /**
     * Leaving slides the other way from the opening transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }
}
