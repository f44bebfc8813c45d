/*
 * Covers the history screen and game type 3, answering a received challenge. Players and games are
 * created on the test server, then the list is read row by row through its adapter. One test
 * reaches history from the home bar and the profile screen and checks order, logos and which rows
 * can be tapped. Another counts Volley dispatcher threads to show the screen's requests stop with
 * it. Others play a received challenge against recorded answer timings, and check that a null
 * question image still lets GameInfo serialize.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.HistoryActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.activities.ProfileActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.GameInfo;
import co.zallaza.quiz.widgets.DynamicBar;

import com.android.volley.NetworkDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The challenges and history screen, and answering a received challenge (game type 3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest extends MultiplayerBase {

    /** The history list once loaded: each row's title and name (headers: the title). */
    static List<String> rows(HistoryActivity history) {
        // Header rows have no name view, so they give only their title, e.g. "Desafíos activos".
        ListView list = history.findViewById(R.id.listView);
        Screens.waitUntil(() -> list.getAdapter() != null, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            out.add(((TextView) row.findViewById(R.id.title)).getText() + (name == null ? "" : " / " + name.getText()));
        }
        return out;
    }

    @Test
    public void challengesAndHistory() throws Exception {
        // Two players are created first; the signed-in player then has both as friends.
        JSONObject ana = player("1001", "Ana Torres");
        JSONObject rosa = player("3003", "Rosa Diaz");
        JSONObject luis = signIn("2002", "Luis Quispe", "1001:Ana Torres", "3003:Rosa Diaz");
        save(rosa, 2, 81, "2002", 1, true);     // 1: answered by Luis, who won
        respond(luis, 1, "won");
        save(luis, 2, 82, "1001", 1, true);     // 2: answered by Ana, who won
        respond(ana, 2, "won");
        save(ana, 2, 80, "2002", 1, true);      // 3: answered by Luis, a draw
        respond(luis, 3, "draw");
        save(luis, 2, 80, "3003", 1, true);     // 4: waiting for Rosa
        save(ana, 2, 79, "2002", 1, true);      // 5: waiting for Luis

        NewHomeActivity home = Screens.start(NewHomeActivity.class, null);
        // dynamicBar and its challenges field are private, so they are read by reflection; "1"
        // means one challenge waits for the signed-in player.
        DynamicBar bar = ReflectionHelpers.getField(home, "dynamicBar");
        Screens.waitUntil(() -> "1".equals(ReflectionHelpers.getField(bar, "challenges")), 5000);
        run(600, home);
        Screens.screenshot(home, "target/history-home.png");
        // A tap at the centre of the bar's effect rectangle opens the profile.
        tap(home, bar.getFxManager().getRect().centerX(), bar.getFxManager().getRect().centerY());
        ProfileActivity profile = (ProfileActivity) Screens.follow();
        // The button label carries the waiting count: one challenge gives "DESAFIOS (1)".
        assertEquals("DESAFIOS (1)", ((Button) profile.findViewById(R.id.challenges_button)).getText().toString());
        assertTrue(click(profile.findViewById(R.id.challenges_button)));
        HistoryActivity history = (HistoryActivity) Screens.follow();

        // Active games come first, the received one before the sent one; past games follow from
        // newest to oldest: games 3, 2 and 1 give a draw, a loss and a win.
        assertEquals(Arrays.asList("Desafíos activos", "¡Te toca jugar! / Ana Torres", "Esperando a tu rival / Rosa Diaz",
                "Partidas anteriores", "Empate / Ana Torres", "Perdiste / Ana Torres", "Ganaste / Rosa Diaz"), rows(history));
        ListView list = history.findViewById(R.id.listView);
        // Indexed by list position; the header entries at 0 and 3 are never checked.
        String[] categories = {"", "79", "80", "", "80", "82", "81"};
        for (int i : new int[] {1, 2, 4, 5, 6}) {   // each game row: its category's logo; only the received one taps
            ImageView logo = list.getAdapter().getView(i, null, list).findViewById(R.id.category_image);
            assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
            assertEquals(categories[i], ((Map) list.getAdapter().getItem(i)).get("category"));
            // Only position 1, the received challenge, is enabled.
            assertEquals(i == 1, list.getAdapter().isEnabled(i));
        }
        Screens.waitFor(100);
        Screens.screenshot(history, "target/history.png");
    }

    /**
     * Counts live Volley network dispatcher threads, the threads each request queue starts.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void resumesShareOneRequestQueueThatEndsWithTheScreen() throws Exception {
        signIn("2002", "Luis Quispe");
        // The baseline allows for threads left by earlier tests.
        long before = volleyThreads();
        ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class).setup();
        for (int i = 0; i < 3; i++) {
            // Three pause and resume cycles must not leave extra queues behind.
            screen.pause().resume();
        }
        Screens.waitUntil(() -> screen.get().findViewById(R.id.history_message).isShown(), 5000);
        screen.pause().stop().destroy();
        // After destroy the count has to drop back to the baseline or below.
        Screens.waitUntil(() -> volleyThreads() <= before, 5000);
    }

    @Test
    public void answerAChallenge() throws Exception {
        JSONObject ana = player("1001", "Ana Torres");
        signIn("2002", "Luis Quispe", "1001:Ana Torres");
        // Every recorded answer is given 2.5 s in; only the first is correct.
        save(ana, 2, 79, "2002", 2.5, true, false, false, false, false);

        HistoryActivity history = Screens.start(HistoryActivity.class, null);
        assertEquals("¡Te toca jugar! / Ana Torres", rows(history).get(1));
        clickItem(history.findViewById(R.id.listView), 1);
        Screens.waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
        GameActivity game = (GameActivity) Screens.follow();
        GameInfo info = game.getGameInfo();
        assertEquals(GameInfo.GAME_RESPONSE, info.gameType);
        assertEquals(1, info.challengeId);
        assertEquals("ANA", info.opponentName);

        // Ana's recorded answer comes 2.5 s into each question: a quicker one waits for it.
        answer(game, true);
        // Right after the player answers, the game still waits on the opponent's recorded answer,
        // so index and opponent score stay 0.
        assertEquals(0, info.questionIndex);
        assertEquals(0, info.opponentScore);
        // Once the recorded answer comes at 2.5 s the game moves to question 1 and the opponent
        // has 100 for the single correct answer.
        Screens.waitUntil(() -> info.questionIndex == 1 && info.opponentScore == 100, 5000);
        play(game, true, true, true, true, true);
        assertEquals(100, info.opponentScore);
        // Six correct answers at 100 each give 600; the opponent stays at 100 because the
        // remaining recorded answers are wrong.
        assertEquals(600, info.playerScore);
        List<String> result = Screens.texts(game.getWindow().getDecorView());
        assertTrue(result.toString(), result.containsAll(Arrays.asList("600", "100", "ANA")));
        assertTrue(result.toString(), result.get(0).startsWith(game.getString(R.string.game_message_high_points)));
        Screens.screenshot(game, "target/answer-result.png");
        finish(game);

        // ofType keeps only type 3 saves, which answer a challenge.
        Screens.waitUntil(() -> ofType(server.savedGames(), 3).size() == 1, 5000);
        JSONObject saved = ofType(server.savedGames(), 3).get(0);
        assertEquals(1, saved.getInt("challengeId"));
        assertEquals("won", saved.getJSONObject("response").getString("result"));
        // Once answered, the challenge leaves the active section and shows as a win.
        assertEquals(Arrays.asList("Partidas anteriores", "Ganaste / Ana Torres"), rows(Screens.start(HistoryActivity.class, null)));

        // Under the challenger's session the same game shows as a loss.
        app().token = ana.getString("token");
        app().playerInfo = ana.getJSONObject("playerInfo");
        assertEquals(Arrays.asList("Partidas anteriores", "Perdiste / Luis Quispe"), rows(Screens.start(HistoryActivity.class, null)));
    }

    @Test
    public void aChallengeQuestionWithANullImageLeavesTheGameSerializable() throws Exception {
        signIn("2002", "Luis Quispe");
        JSONArray questions = DB.questionsA2J(DB.getQuestions(app(), app(), 79, GameInfo.GAME_RESPONSE));
        // The first question's image becomes JSON null before the game is loaded.
        questions.getJSONObject(0).put("image", JSONObject.NULL);
        GameInfo info = new GameInfo(GameInfo.GAME_RESPONSE, 79, 0, app());
        info.loadGame(new JSONObject().put("game", new JSONObject().put("questions", questions).put("answers", new JSONArray())));
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
        // loadGame keeps "" in place of the null image, and the writeObject call above completes
        // for this game.
        assertEquals("", info.questions.get(0).get("image"));
    }
}
