// Stand-in for the Android support library's MultiDex: install is a no-op, as on any runtime
// that loads all dex files itself.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
