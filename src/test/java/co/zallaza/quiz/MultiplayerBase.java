/*
 * Shared helpers for the multiplayer tests, built on the inherited server and app. signIn sets up
 * a Facebook access token with a friend list, registers those friends with the server, and logs in
 * through fblogin. It then keeps the session token and playerInfo on the app and marks the rules
 * of game types 1 to 4 as seen. save and respond post a recorded game or a challenge answer to
 * save_game as another session. The static helpers start a game from the home screen, answer its
 * questions, leave it, confirm alert dialogs and filter saved games by type.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.GameFinalResultFragment;
import co.zallaza.quiz.fragments.GameQuestionFragment;
import co.zallaza.quiz.util.DB;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the multiplayer tests: players, recorded games, home taps and playing a game. */
public abstract class MultiplayerBase extends SignedIn {

    static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};

    /** Signs in as Facebook account fbid with friends "id:Name", as LoginActivity leaves it; rules seen. */
    JSONObject signIn(String fbid, String name, String... friends) throws Exception {
        // The token string is "fb-" plus the fbid. The same string is handed to setFacebookFriends
        // below together with the friend ids.
        AccessToken token = new AccessToken("fb-" + fbid, "app", fbid);
        JSONArray list = new JSONArray();
        String[] ids = new String[friends.length];
        // Each friend is "id:Name" split on ':'; "7:Name" gives id "7". A value with no colon
        // throws ArrayIndexOutOfBoundsException, and a name with a second colon is cut at it.
        for (int i = 0; i < friends.length; i++) {
            ids[i] = friends[i].split(":")[0];
            list.put(new JSONObject().put("id", ids[i]).put("name", friends[i].split(":")[1]));
        }
        token.setAccount(new JSONObject().put("id", fbid).put("name", name), list);
        AccessToken.setCurrentAccessToken(token);
        server.setFacebookFriends(token.getToken(), fbid, ids);
        JSONObject session = player(fbid, name);
        app().token = session.getString("token");
        app().playerInfo = session.getJSONObject("playerInfo");
        for (int type = 1; type <= 4; type++) DB.saveRulesStatusInfo(app(), type, true);
        return session;
    }

    /** Another player's session, made through fblogin. */
    JSONObject player(String fbid, String name) throws Exception {
        // Every player made this way is registered as male.
        return server.call("/api/v1/fblogin", new JSONObject().put("fbid", fbid).put("name", name).put("gender", "male"));
    }

    /** Saves a type 1 or 2 (to opFbid) game of the category for session, answers after `time` s. */
    JSONObject save(JSONObject session, int type, int category, String opFbid, double time, boolean... right) throws Exception {
        JSONObject info = session.getJSONObject("playerInfo");
        // The recorded game uses the questions DB gives for this category and type, turned into
        // JSON.
        JSONArray questions = DB.questionsA2J(DB.getQuestions(app(), app(), category, type));
        JSONArray answers = new JSONArray();
        for (int i = 0; i < right.length; i++) {
            int correct = questions.getJSONObject(i).getInt("correct");
            // A wrong answer is correct % 4 + 1, the next option round the cycle (4 gives 1, 2
            // gives 3), so it never equals a correct value of 1 to 4. A right answer scores 100,
            // except the fifth (i == 4), which scores 200. For example, true,true,true,true,false
            // totals 400. More flags than questions makes getJSONObject throw.
            answers.put(new JSONObject().put("answer", right[i] ? correct : correct % 4 + 1)
                    .put("score", right[i] ? (i == 4 ? 200 : 100) : 0).put("time", time));
        }
        JSONObject game = new JSONObject().put("gameType", type).put("category", category).put("questions", questions)
                .put("answers", answers).put("userId", info.getString("userId")).put("fbid", info.optString("fbid"))
                .put("name", info.getString("name")).put("gender", "male").put("score", 0).put("date", "1500000000000");
        // For a type 1 game, opFbid is null, so opName is null too. org.json's put with a null
        // value leaves the key out.
        JSONObject reply = server.call("/api/v1/save_game", new JSONObject().put("token", session.getString("token"))
                .put("performance", 500).put("game", game).put("opFbid", opFbid)
                .put("opName", opFbid == null ? null : server.playerInfoByFbid(opFbid).getString("name")));
        assertEquals("success", reply.getString("status"));
        return game;
    }

    /** Session's answer to challenge id, with its result. */
    void respond(JSONObject session, int challengeId, String result) throws Exception {
        // A challenge answer carries only the challenge id, gameType 3 and the result, with no
        // questions or answers.
        JSONObject reply = server.call("/api/v1/save_game", new JSONObject().put("token", session.getString("token"))
                .put("performance", 500).put("challengeId", challengeId)
                .put("game", new JSONObject().put("gameType", 3)).put("response", new JSONObject().put("result", result)));
        assertEquals("success", reply.getString("status"));
    }

    /** Home screen: taps category tile, then mode button (0 solo, 1 friend, 2 random). */
    static GameActivity startGame(int tile, int mode) {
        NewHomeActivity home = Screens.start(NewHomeActivity.class, null);
        run(200, home);
        chooseMode(home, tile, mode);
        // Returns the activity that the mode tap started, cast to GameActivity.
        return (GameActivity) Screens.follow();
    }

    static void clickItem(ListView list, int position) {
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static View view(GameActivity game, int id) {
        return screen(game).getView().findViewById(id);
    }

    /** Answers from the current question on, right or wrong as asked; waits for the result screen. */
    static void play(GameActivity game, boolean... right) {
        // Starts from the game's current questionIndex, so a resumed game answers only what is
        // left. right is indexed by absolute question number.
        for (int q = game.getGameInfo().questionIndex; q < right.length; q++) {
            answer(game, right[q]);
        }
        // Done only when every question is answered, the question fragment has gone and the result
        // view with player_score is laid out, within 20000.
        Screens.waitUntil(() -> game.getGameInfo().questionIndex == right.length && !(screen(game) instanceof GameQuestionFragment)
                && screen(game).getView() != null && screen(game).getView().findViewById(R.id.player_score) != null, 20000);
    }

    /** On to the final screen, then "back to home", which closes the game. */
    static void finish(GameActivity game) {
        Screens.waitUntil(() -> screen(game) instanceof GameFinalResultFragment, 20000);
        // click returns whether the view handled the click, so a missing or disabled button fails
        // here.
        assertTrue(click(view(game, R.id.back_to_home)));
        assertTrue(game.isFinishing());
    }

    /** Waits for the dialog, checks its message and presses OK. */
    static void pressOk(String message) {
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertTrue(click(dialog.getButton(DialogInterface.BUTTON_POSITIVE)));
    }

    static List<JSONObject> ofType(List<JSONObject> saved, int type) {
        List<JSONObject> out = new ArrayList<>();
        // Keeps the saved entries whose game has the given gameType, in their original order.
        for (JSONObject g : saved) if (g.optJSONObject("game").optInt("gameType") == type) out.add(g);
        return out;
    }

}
