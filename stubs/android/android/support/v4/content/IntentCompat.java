// Stand-in for the Android support library's IntentCompat: makeRestartActivityTask, which the
// framework's Intent has itself.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Intent;

public class IntentCompat {
    public static Intent makeRestartActivityTask(ComponentName mainActivity) {
        return Intent.makeRestartActivityTask(mainActivity);
    }
}
