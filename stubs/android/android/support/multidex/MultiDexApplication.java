// Stand-in for the Android support library's MultiDexApplication: a plain Application (multidex
// needs no set-up here, see MultiDex).
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
