// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: no messages arrive; the subscribed
// topics are kept in memory (topics) for a test to read.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    public static final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns nothing and accepts any topic name; the real call returns a Task.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
