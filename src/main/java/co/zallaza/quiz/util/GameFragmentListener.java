package co.zallaza.quiz.util;

/**
 * This interface is used for communcation between a fragment and its parent activity.
 */
public interface GameFragmentListener {
    void restart();
    void goNext();
    void playSound(int soundResID);
    /**
     * The fragment reads the current game state through the activity.
     */
    GameInfo getGameInfo();
}
