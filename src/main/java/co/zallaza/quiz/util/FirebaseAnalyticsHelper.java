/*
 * Logs app events to Firebase Analytics through static methods, each of which builds a Bundle of
 * parameters and passes it to the given instance with an event name. Game events carry the
 * GameInfo's category and game-type names, and the finish event adds the number of correct
 * answers. Account events carry the sign-in method, "email" or "facebook". Ranking tab clicks use
 * the library's select-content event, with the tab as the item name. The helper holds no state, so
 * calls may come in any order.
 */
package co.zallaza.quiz.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsHelper {
    /**
     * Parameter keys sent with game events; reports group data by these exact strings, so renaming
     * one splits the reported data.
     */
    private static final String FA_GAME_CATEGORY            = "game_category";
    private static final String FA_GAME_TYPE                = "game_type";
    private static final String FA_GAME_CORRECT_ANSWERS     = "game_correct_answers";

    /**
     * Custom event names; sharing, login and sign-up use the library's predefined events instead.
     */
    private static final String FA_START_GAME               = "start_game";
    private static final String FA_FINISH_GAME              = "finish_game";
    private static final String FA_KEEP_PLAYING             = "keep_playing_game";
    private static final String FA_BACK_TO_HOME             = "back_to_home";

    private static final String FA_LOGIN_TYPE               = "login_type";
    private static final String FA_SIGN_UP_TYPE             = "sign_up_type";
    private static final String FA_LOGOUT                   = "logout";

    public static void sendGameStartEvent(FirebaseAnalytics fa,
                                          GameInfo gameInfo) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_GAME_CATEGORY, gameInfo.getCategoryName());
        bundle.putString(FA_GAME_TYPE, gameInfo.getGameTypeName());
        fa.logEvent(FA_START_GAME, bundle);
    }

    /**
     * The number of correct answers is read from GameInfo at call time, so the result reflects
     * whatever the game has counted by then.
     */
    public static void sendGameFinishEvent(FirebaseAnalytics fa,
                                           GameInfo gameInfo) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_GAME_CATEGORY,
                gameInfo.getCategoryName());
        bundle.putString(FA_GAME_TYPE,
                gameInfo.getGameTypeName());
        bundle.putInt(FA_GAME_CORRECT_ANSWERS,
                gameInfo.getNumberOfCorrectAnswers());
        fa.logEvent(FA_FINISH_GAME, bundle);
    }

    /**
     * Logged as the library's standard share event; nothing in the bundle marks it as Facebook,
     * only the game parameters are sent.
     */
    public static void sendShareGameResultOnFacebookEvent(FirebaseAnalytics fa,
                                                          GameInfo gameInfo) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_GAME_CATEGORY,
                gameInfo.getCategoryName());
        bundle.putString(FA_GAME_TYPE,
                gameInfo.getGameTypeName());
        fa.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Same parameters as the start event; only the event name differs.
     */
    public static void sendKeepPlayingEvent(FirebaseAnalytics fa,
                                            GameInfo gameInfo) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_GAME_CATEGORY,
                gameInfo.getCategoryName());
        bundle.putString(FA_GAME_TYPE,
                gameInfo.getGameTypeName());
        fa.logEvent(FA_KEEP_PLAYING, bundle);
   }

    public static void sendBackToHomeEvent(FirebaseAnalytics fa,
                                           GameInfo gameInfo) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_GAME_CATEGORY,
                gameInfo.getCategoryName());
        bundle.putString(FA_GAME_TYPE,
                gameInfo.getGameTypeName());
        fa.logEvent(FA_BACK_TO_HOME, bundle);
    }

    /**
     * Email and Facebook logins share one LOGIN event and are told apart by the login_type value.
     */
    public static void sendLoginViaEmailEvent(FirebaseAnalytics fa) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_LOGIN_TYPE, "email");
        fa.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public static void sendLoginViaFacebookEvent(FirebaseAnalytics fa) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_LOGIN_TYPE, "facebook");
        fa.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public static void sendSignupViaEmailEvent(FirebaseAnalytics fa) {
        Bundle bundle = new Bundle();
        bundle.putString(FA_SIGN_UP_TYPE, "email");
        fa.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    public static void sendLogoutEvent(FirebaseAnalytics fa) {
        // Logout carries no parameters, only the event name.
        Bundle bundle = new Bundle();
        fa.logEvent(FA_LOGOUT, bundle);
    }

    /**
     * The three ranking tab methods differ only in ITEM_NAME: "friends", "general" or "state".
     */
    public static void sendRankingTabFriendsClickEvent(FirebaseAnalytics fa) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ranking_tab_click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "friends");
        fa.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void sendRankingTabGeneralClickEvent(FirebaseAnalytics fa) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ranking_tab_click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "general");
        fa.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void sendRankingTabStateClickEvent(FirebaseAnalytics fa) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ranking_tab_click");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "state");
        fa.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
