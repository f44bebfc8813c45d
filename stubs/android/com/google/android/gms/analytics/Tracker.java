// Stand-in for Google Analytics' Tracker: the hits sent are kept in memory (sent), each with the
// screen name set at the time under "screenName", for a test to read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public static final List<Map<String, String>> sent =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        // The real Tracker carries the screen name as "&cd", not "screenName".
        copy.put("screenName", screenName);
        sent.add(copy);
    }
}
