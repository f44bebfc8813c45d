/*
 * Robolectric tests of random mode, game type 4, where another player's recorded game is the
 * opponent. One test plays a full game, wins 500 to 400 and checks the response saved on the
 * opponent's game. Other tests check that no recorded game ends the search with a dialog, and that
 * a search left in the background carries on after restart. holdReplies puts a local HTTP server
 * in front of the app. It forwards each request to the inherited server only once a latch is
 * released, so replies can be made to arrive after the screen is destroyed or after ten seconds.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.GameMessageFragment;
import co.zallaza.quiz.fragments.GameSearchFragment;
import co.zallaza.quiz.util.GameInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Playing against a random player's recorded game (game type 4). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomGameTest extends MultiplayerBase {

    /**
     * The holding server of the current test, stopped after each test by stopHeld.
     */
    private HttpServer held;

    /** Points the app at a server that answers as the stand-in one, once the latch opens. */
    CountDownLatch holdReplies() throws IOException {
        CountDownLatch open = new CountDownLatch(1);
        // Binds to loopback on port 0 so that a free port is chosen; the actual port is read back
        // below. Backlog 0 takes the system default.
        held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        held.createContext("/", ex -> {
            try {
                // Every request blocks here until the test counts the latch down. The cached
                // thread pool gives each waiting request its own thread.
                open.await();
                // Passes the request path and JSON body to server.call and sends its JSON reply
                // back with status 200.
                byte[] reply = server.call(ex.getRequestURI().getPath(), new JSONObject(new String(ex.getRequestBody().readAllBytes()))).toString().getBytes();
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                ex.close();
            }
        });
        held.setExecutor(Executors.newCachedThreadPool());
        held.start();
        // Only serverUrl is switched to the holding server.
        AndroidApplication.serverUrl = "http://localhost:" + held.getAddress().getPort();
        return open;
    }

    @After
    public void stopHeld() {
        if (held != null) held.stop(0);
    }

    /** Home, first category, "random": the game and its lifecycle, once the search screen shows. */
    static ActivityController<GameActivity> search() {
        // First tile, mode 2, which is random. The controller is returned so that the tests can
        // drive the game's lifecycle themselves.
        ActivityController<GameActivity> game = gameFromHome(0, 2);
        Screens.waitUntil(() -> screen(game.get()) instanceof GameSearchFragment, 5000);
        return game;
    }

    @Test
    public void playARandomOpponent() throws Exception {
        JSONObject rosa = player("3003", "Rosa Diaz");
        // The opponent's recorded game is type 1 in category 79: four right answers and then a
        // wrong one, at 0.8 s each, which scores 400 under save's scoring.
        save(rosa, 1, 79, null, 0.8, true, true, true, true, false);
        signIn("2002", "Luis Quispe");

        GameActivity game = startGame(0, 2);
        Screens.waitUntil(() -> screen(game) instanceof GameSearchFragment, 5000);
        // While searching, the only text on screen is the search message.
        assertEquals(Arrays.asList(game.getString(R.string.game_search_message)), Screens.texts(game.getWindow().getDecorView()));
        Screens.screenshot(game, "target/random-search.png");
        // Wrong first and then four right makes 100 + 100 + 100 + 200 = 500, under the same scheme
        // that gave the opponent 400.
        play(game, false, true, true, true, true);
        GameInfo info = game.getGameInfo();
        // The opponent's name is shown upper-cased.
        assertEquals("ROSA", info.opponentName);
        assertEquals(400, info.opponentScore);
        assertEquals(500, info.playerScore);
        List<String> result = Screens.texts(game.getWindow().getDecorView());
        assertTrue(result.toString(), result.containsAll(Arrays.asList("500", "400", "ROSA")));
        Screens.screenshot(game, "target/random-result.png");
        finish(game);

        // The type 4 game is saved asynchronously. It carries the opponent's userId, with a
        // response holding "won" and the fbid of the player who played.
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
        // With no recorded game to play against, a dialog shows the not-found message, and OK
        // closes the game without saving anything.
        pressOk(game.getString(R.string.game_search_not_found_message));
        assertTrue(game.isFinishing());
        assertTrue(server.savedGames().isEmpty());
    }

    @Test
    public void searchLeftForAnotherAppGoesOnWhenTheGameIsBack() throws Exception {
        save(player("3003", "Rosa Diaz"), 1, 79, null, 0.8, true, true, true, true, false);
        signIn("2002", "Luis Quispe");
        ActivityController<GameActivity> game = search();
        // Stops the game and saves its state, then lets one second of real time and ten seconds of
        // looper time pass. The search screen must still be up, and on return the message screen
        // shows the found opponent.
        game.pause().stop().saveInstanceState(new Bundle());
        Screens.waitFor(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(screen(game.get()) instanceof GameSearchFragment);
        game.restart().resume();
        Screens.waitUntil(() -> screen(game.get()) instanceof GameMessageFragment, 5000);
        assertEquals("ROSA", game.get().getGameInfo().opponentName);
    }

    @Test
    public void searchClosedBeforeTheServerAnswersLeavesNothingRunning() throws Exception {
        signIn("2002", "Luis Quispe");
        CountDownLatch replies = holdReplies();
        ActivityController<GameActivity> game = search();
        // Android closes the screen this way on a configuration change (the back key is not used).
        game.pause().stop().saveInstanceState(new Bundle()).destroy();
        // Released only after destroy, so the reply comes back to a closed screen. The test passes
        // as long as nothing throws while that reply and ten seconds of looper time are processed.
        replies.countDown();
        Screens.waitFor(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void answerAfterTheTenSecondsIsDropped() throws Exception {
        signIn("2002", "Luis Quispe");
        CountDownLatch replies = holdReplies();
        ActivityController<GameActivity> game = search();
        game.pause().stop().saveInstanceState(new Bundle());
        // Ten seconds of looper time pass before the reply is released, so it comes too late.
        // After resume, no alert dialog may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        replies.countDown();
        Screens.waitFor(1000);
        game.restart().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
