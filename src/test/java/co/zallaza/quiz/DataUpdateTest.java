/*
 * Checks that resuming home refreshes the challenge badge and that a newer question set is
 * downloaded and playable. The app switches to a Facebook player's session created directly on the
 * server. Home then downloads questions version 2 with its new image, and a challenge saved by the
 * email player raises the stored badge to 1 after a pause and resume. A solo game then reaches
 * question 7911 and shows its text and image.
 */
package co.zallaza.quiz;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.*;
import co.zallaza.quiz.activities.*;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.*;
import co.zallaza.quiz.util.*;
import co.zallaza.quiz.widgets.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataUpdateTest extends SignedIn {

    /**
     * Reads the installed questions file from app storage, where the version number is kept.
     */
    private JSONObject questionsFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app().getFilesDir(), "questions.json").toPath()), "UTF-8"));
    }

    @Test
    public void homeResumeShowsTheChallengeCountAndANewerQuestionsVersionIsDownloadedAndPlayed() throws Exception {
        signIn("bruno@example.com", null);
        // The email player's token is kept so a challenge can later be saved on that player's
        // behalf.
        String bruno = app().token;
        JSONObject ana = server.call("/api/v1/fblogin", new JSONObject().put("fbid", "1001").put("name", "Ana Torres")
                .put("gender", "female").put("email", "ana@example.com"));
        app().token = ana.getString("token");
        app().playerInfo = ana.getJSONObject("playerInfo");
        assertEquals(1, questionsFile().getInt("version"));
        ActivityController<NewHomeActivity> homeScreen = Robolectric.buildActivity(NewHomeActivity.class).setup();
        NewHomeActivity home = homeScreen.get();
        File newImage = new File(home.getFilesDir(), "images/q7911.png");
        // Waits up to 10000 ms for the new question image file and the category image path to
        // appear.
        runUntil(() -> newImage.exists() && AndroidApplication.categories.has("category_images_path"), 10000, home);
        assertEquals(2, questionsFile().getInt("version"));

        // The challenge targets fbid 1001, the signed-in player, so home has one challenge to
        // count.
        assertEquals("success", server.call("/api/v1/save_game", new JSONObject().put("token", bruno).put("performance", 500)
                .put("opFbid", "1001").put("opName", "Ana").put("game", new JSONObject().put("gameType", 2))).getString("status"));
        run(300, home);
        DynamicBar bar = views(home.getWindow().getDecorView(), DynamicBar.class).get(0);
        // Before the resume the bar has nothing new to draw and the badge is still 0.
        assertFalse(bar.isDirty());
        SharedPreferences prefs = home.getSharedPreferences(DB.PREF, 0);
        assertEquals(0, prefs.getInt("badge", 0));
        // The pause and resume fetch the count again; the badge becomes 1 and the bar is marked
        // dirty.
        homeScreen.pause().resume();
        runUntil(() -> prefs.getInt("badge", 0) == 1, 5000, null);
        assertTrue(bar.isDirty());
        run(100, home);
        Screens.screenshot(home, "target/home-challenge.png");

        Set<String> answered = new HashSet<>();
        // Marks the ten ids 7901 through 7910 as answered before the game is picked.
        for (int id = 7901; id <= 7910; id++) {
            answered.add("" + id);
        }
        prefs.edit().putStringSet("answeredIds", answered).commit();
        GameActivity game = soloFromHome(0);
        GameInfo info = game.getGameInfo();
        // The new question has to be in the game; every earlier question is answered correctly to
        // reach it.
        int at = ids(info).indexOf(7911);
        assertTrue(at >= 0);
        for (int q = 0; q < at; q++) {
            answer(game, true);
        }
        assertEquals(7911, answer(game, true).get("id"));
        GameQuestionFragment shown = (GameQuestionFragment) screen(game);
        assertEquals("¿En qué año ganó Universitario su primer título nacional?", text(shown.getView(), R.id.question));
        assertNotNull(((ImageView) shown.getView().findViewById(R.id.questionImage)).getDrawable());
        // A correct answer to the new question scores above zero.
        assertTrue(Integer.parseInt(info.playerAnswers.get(at).get("score")) > 0);
        Screens.screenshot(game, "target/new-question.png");
    }
}
