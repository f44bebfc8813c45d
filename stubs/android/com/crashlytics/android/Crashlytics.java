// Stand-in for Crashlytics' Crashlytics kit: reports no crashes anywhere. The app only creates it
// and hands it to Fabric.with (which keeps it); it calls none of its reporting methods.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
