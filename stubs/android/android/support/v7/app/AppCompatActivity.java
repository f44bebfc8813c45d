// Stand-in for the Android support library's AppCompatActivity. The app's activities call only
// members of the framework Activity (they use android.app.Fragment and getFragmentManager), so
// this is a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
