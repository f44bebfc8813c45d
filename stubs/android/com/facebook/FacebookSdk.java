// Stand-in for the Facebook SDK's FacebookSdk: the start-up call. Nothing to set up, as this
// stand-in talks to no Facebook service.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
