/*
 * Subscribes or unsubscribes the device from Firebase Cloud Messaging topics after turning the
 * given name into a topic string without accents or spaces. Null names, and names that end up
 * empty, are ignored.
 */
package co.zallaza.quiz.util;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.Normalizer;

/**
 * Firebase Cloud Messaging helper.
 */
public class FcmHelper {
    private static String stripTopic(String topic) {
        // Removes spaces and diacritics
        String s = Normalizer.normalize(topic, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return s.replaceAll(" ", "");
    }

    public static void subscribeToTopic(String topic) {
        if (topic != null) {
            topic = stripTopic(topic);
            if (topic.length() > 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
        }
    }

    public static void unsubscribeFromTopic(String topic) {
        if (topic != null) {
            topic = stripTopic(topic);
            if (topic.length() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        }
    }

}
