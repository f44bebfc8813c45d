/*
 * Tests type 2 games: challenging a Facebook friend from the challenge screen, losing the Facebook
 * session, and saves the server refuses. Refused saves are kept in the shared preferences as a
 * pending set, and the test shows starting home resends at most two of them per check. The last
 * test points Util.post at a socket that closes each connection after reading one byte and expects
 * the failure reply in place of an exception.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.GameChallengeFragment;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.Util;

import com.facebook.AccessToken;
import com.facebook.share.widget.AppInviteDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Challenging a Facebook friend (game type 2), and challenge saves the server refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest extends MultiplayerBase {

    /** Home, first category, "friend": the friends list once it holds `count` friends. */
    static ListView friends(GameActivity game, int count) {
        // Polls for up to 5000 ms until the challenge fragment is on screen and its list holds
        // exactly count friends.
        Screens.waitUntil(() -> screen(game) instanceof GameChallengeFragment
                && ((ListView) view(game, R.id.list_view)).getCount() == count, 5000);
        return (ListView) view(game, R.id.list_view);
    }

    /**
     * Copied into a new set so the test never keeps or changes the instance returned by
     * preferences; a missing key gives an empty set.
     */
    Set<String> queued() {
        return new HashSet<>(app().getSharedPreferences(DB.PREF, Context.MODE_PRIVATE)
                .getStringSet(DB.CHALLENGES_PENDING_SENDING, new HashSet<String>()));
    }

    @Test
    public void challengeAFriend() throws Exception {
        signIn("1001", "Ana Torres", "2002:Luis Alberto Quispe", "3003:Rosa Diaz");
        // Cleared first so the assertion after the invite tap sees only content set by this test.
        AppInviteDialog.lastContent = null;
        GameActivity game = startGame(0, 1);
        ListView friends = friends(game, 2);
        Screens.waitFor(100);
        // Each friend shows the first word of the name, then the rest uppercased with a trailing
        // space: "Luis Alberto Quispe" gives "Luis" and "ALBERTO QUISPE ".
        assertEquals(Arrays.asList("Invitar amigos de Facebook", "Luis", "ALBERTO QUISPE ", "Rosa", "DIAZ "),
                Screens.texts(game.getWindow().getDecorView()));
        assertTrue(friends.getChildAt(0).findViewById(R.id.player_image).isShown());
        Screens.screenshot(game, "target/challenge-friends.png");
        assertTrue(click(view(game, R.id.challenge_button)));
        // The invite opened by the challenge button carries the app link from resources.
        assertEquals(game.getString(R.string.facebook_app_link), AppInviteDialog.lastContent.getApplinkUrl());

        clickItem(friends, 0);
        play(game, true, false, true, true, true);
        List<String> result = Screens.texts(game.getWindow().getDecorView());
        // The result shows the sent message, the player's 500, "?" for the opponent's unknown
        // score and the opponent's first name in capitals.
        assertTrue(result.toString(), result.containsAll(Arrays.asList(game.getString(R.string.result_challenge_sent), "500", "?", "LUIS")));
        Screens.screenshot(game, "target/challenge-result.png");
        finish(game);

        // The challenge reaches the server only after finish, so the test waits for it.
        Screens.waitUntil(() -> server.challenges().size() == 1, 5000);
        JSONObject saved = server.savedGames().get(0);
        assertEquals("2002", saved.getString("opFbid"));
        assertEquals("Luis Alberto Quispe", saved.getString("opName"));
        // The saved game holds all five answers.
        assertEquals(5, saved.getJSONObject("game").getJSONArray("answers").length());
        assertEquals("2002", server.challenges().get(0).getString("opFbid"));
        assertTrue(queued().isEmpty());
    }

    @Test
    public void facebookSessionGoneLogsOut() throws Exception {
        signIn("1001", "Ana Torres", "2002:Luis Alberto Quispe");
        // With no Facebook access token, starting the friend game asks the player to log out;
        // after OK the token is empty, fbid is gone and the game closes.
        AccessToken.setCurrentAccessToken(null);
        GameActivity game = startGame(0, 1);
        pressOk(game.getString(R.string.game_challenge_facebook_loggedout_message));
        assertEquals("", app().token);
        assertFalse(app().playerInfo.has("fbid"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void refusedChallengeIsQueuedAndResentTwoPerCheck() throws Exception {
        signIn("1001", "Ana Torres", "2002:Luis Alberto Quispe");
        server.refuseSaves = true;
        GameActivity game = startGame(0, 1);
        clickItem(friends(game, 1), 0);
        play(game, true, false, true, true, true);
        finish(game);
        // A refused save ends up as one entry in the pending set.
        Screens.waitUntil(() -> queued().size() == 1, 5000);
        assertTrue(server.challenges().isEmpty());

        // Two more refused challenges wait in the queue, as saveGame leaves them.
        JSONObject msg = new JSONObject(queued().iterator().next());
        // Copies are made through toString and differ only in opName, since equal strings would
        // collapse into one entry of the set.
        DB.saveGameForLater(app(), new JSONObject(msg.toString()).put("opName", "Second"));
        DB.saveGameForLater(app(), new JSONObject(msg.toString()).put("opName", "Third"));
        server.refuseSaves = false;
        // Starting home sends the queue: of three pending entries two go out and one stays.
        Screens.start(NewHomeActivity.class, null);
        Screens.waitUntil(() -> queued().size() == 1 && server.challenges().size() == 2, 5000);
        // The extra 500 ms shows that this check sends no third challenge.
        Screens.waitFor(500);
        assertEquals(2, server.challenges().size());

        // A second start of home sends the last pending entry.
        Screens.start(NewHomeActivity.class, null);
        Screens.waitUntil(() -> queued().isEmpty() && server.challenges().size() == 3, 5000);
        Set<String> names = new HashSet<>();
        for (JSONObject c : server.challenges()) names.add(c.getString("opName"));
        assertEquals(new HashSet<>(Arrays.asList("Luis Alberto Quispe", "Second", "Third")), names);
    }

    @Test
    public void aSaveCutOffByTheServerGetsTheFailureReply() throws Exception {
        // Port 0 lets the system pick a free port; the thread reads one byte and closes each
        // connection, so no HTTP reply ever comes back.
        try (ServerSocket cut = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) try (Socket s = cut.accept()) { s.getInputStream().read(); }
                } catch (IOException closed) { }
            }).start();
            String reply = Util.post("http://localhost:" + cut.getLocalPort() + "/api/v1/save_game", "{}", app());
            // The reply is JSON whose message is the server-not-found text.
            assertEquals(app().getString(R.string.server_not_found_message), new JSONObject(reply).getString("message"));
        }
    }
}
