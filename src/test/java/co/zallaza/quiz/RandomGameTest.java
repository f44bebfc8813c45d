package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.GameSearchFragment;
import co.zallaza.quiz.util.GameInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Playing against a random player's recorded game (game type 4). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomGameTest extends MultiplayerBase {

    @Test
    public void playARandomOpponent() throws Exception {
        JSONObject rosa = player("3003", "Rosa Diaz");
        save(rosa, 1, 79, null, 0.8, true, true, true, true, false);
        signIn("2002", "Luis Quispe");

        GameActivity game = startGame(0, 2);
        Screens.waitUntil(() -> screen(game) instanceof GameSearchFragment, 5000);
        assertEquals(Arrays.asList(game.getString(R.string.game_search_message)), Screens.texts(game.getWindow().getDecorView()));
        Screens.screenshot(game, "target/random-search.png");
        play(game, false, true, true, true, true);
        GameInfo info = game.getGameInfo();
        assertEquals("ROSA", info.opponentName);
        assertEquals(400, info.opponentScore);
        assertEquals(500, info.playerScore);
        List<String> result = Screens.texts(game.getWindow().getDecorView());
        assertTrue(result.toString(), result.containsAll(Arrays.asList("500", "400", "ROSA")));
        Screens.screenshot(game, "target/random-result.png");
        finish(game);

        Screens.waitUntil(() -> ofType(server.savedGames(), 4).size() == 1, 5000);
        JSONObject saved = ofType(server.savedGames(), 4).get(0);
        assertEquals(rosa.getJSONObject("playerInfo").getString("userId"), saved.getJSONObject("game").getString("userId"));
        assertEquals("won", saved.getJSONObject("response").getString("result"));
        assertEquals("2002", saved.getJSONObject("response").getString("fbid"));
    }

    @Test
    public void noRecordedGameClosesTheSearch() throws Exception {
        signIn("2002", "Luis Quispe");
        GameActivity game = startGame(0, 2);
        pressOk(game.getString(R.string.game_search_not_found_message));
        assertTrue(game.isFinishing());
        assertTrue(server.savedGames().isEmpty());
    }
}
