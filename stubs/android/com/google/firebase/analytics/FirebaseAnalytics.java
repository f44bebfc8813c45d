// Stand-in for Firebase Analytics' FirebaseAnalytics: sends nothing; the events logged and the
// screens set are kept in memory (events, screens) for a test to read.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    public static class Event {
        public static final String LOGIN = "login";
        public static final String SELECT_CONTENT = "select_content";
        public static final String SHARE = "share";
        public static final String SIGN_UP = "sign_up";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_NAME = "item_name";
    }

    /** One logged event: its name and parameters. */
    public static class Logged {
        public final String name;
        public final Bundle params;

        Logged(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final List<Logged> events = Collections.synchronizedList(new ArrayList<Logged>());
    public static final List<String> screens = Collections.synchronizedList(new ArrayList<String>());

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new Logged(name, params == null ? null : new Bundle(params)));
    }

    /**
     * Only screenName is recorded here; the activity and screenClassOverride are ignored, whereas
     * Firebase ties the screen to that activity and reports the override, or else the activity's
     * class name, as the screen class.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        screens.add(screenName);
    }
}
