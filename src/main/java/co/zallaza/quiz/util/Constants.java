package co.zallaza.quiz.util;

/**
 * Constants for the app.
 *
 */
@SuppressWarnings("WeakerAccess")
public class Constants {

    // Facebook profile picture URL parts; the user id goes between them

    public static final String FACEBOOK_PROFILE_PICTURE_P1 = "https://graph.facebook.com/";
    /**
     * Asks for a square picture of 100 by 100 pixels.
     */
    public static final String FACEBOOK_PROFILE_PICTURE_P2 = "/picture?type=normal&width=100&height=100";
}
