package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import co.zallaza.quiz.activities.GameActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.GameFinalResultFragment;
import co.zallaza.quiz.fragments.GameQuestionFragment;
import co.zallaza.quiz.util.DB;
import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.widgets.CategoryView;
import co.zallaza.quiz.widgets.LongButton;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the multiplayer tests: players, recorded games, home taps and playing a game. */
public abstract class MultiplayerBase extends ServerTest {

    static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};

    /** Signs in as Facebook account fbid with friends "id:Name", as LoginActivity leaves it; rules seen. */
    JSONObject signIn(String fbid, String name, String... friends) throws Exception {
        AccessToken token = new AccessToken("fb-" + fbid, "app", fbid);
        JSONArray list = new JSONArray();
        String[] ids = new String[friends.length];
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
        return server.call("/api/v1/fblogin", new JSONObject().put("fbid", fbid).put("name", name).put("gender", "male"));
    }

    /** Saves a type 1 or 2 (to opFbid) game of the category for session, answers after `time` s. */
    JSONObject save(JSONObject session, int type, int category, String opFbid, double time, boolean... right) throws Exception {
        JSONObject info = session.getJSONObject("playerInfo");
        JSONArray questions = DB.questionsA2J(DB.getQuestions(app(), app(), category, type));
        JSONArray answers = new JSONArray();
        for (int i = 0; i < right.length; i++) {
            int correct = questions.getJSONObject(i).getInt("correct");
            answers.put(new JSONObject().put("answer", right[i] ? correct : correct % 4 + 1)
                    .put("score", right[i] ? (i == 4 ? 200 : 100) : 0).put("time", time));
        }
        JSONObject game = new JSONObject().put("gameType", type).put("category", category).put("questions", questions)
                .put("answers", answers).put("userId", info.getString("userId")).put("fbid", info.optString("fbid"))
                .put("name", info.getString("name")).put("gender", "male").put("score", 0).put("date", "1500000000000");
        JSONObject reply = server.call("/api/v1/save_game", new JSONObject().put("token", session.getString("token"))
                .put("performance", 500).put("game", game).put("opFbid", opFbid)
                .put("opName", opFbid == null ? null : server.playerInfoByFbid(opFbid).getString("name")));
        assertEquals("success", reply.getString("status"));
        return game;
    }

    /** Session's answer to challenge id, with its result. */
    void respond(JSONObject session, int challengeId, String result) throws Exception {
        JSONObject reply = server.call("/api/v1/save_game", new JSONObject().put("token", session.getString("token"))
                .put("performance", 500).put("challengeId", challengeId)
                .put("game", new JSONObject().put("gameType", 3)).put("response", new JSONObject().put("result", result)));
        assertEquals("success", reply.getString("status"));
    }

    /** Draws frames (home tiles, bar and buttons animate in onDraw). */
    static void frames(Activity a, int n) {
        View root = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < n; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void tap(Activity a, RectF r) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    /** Home screen: taps category tile, then mode button (0 solo, 1 friend, 2 random). */
    static GameActivity startGame(int tile, int mode) {
        NewHomeActivity home = Screens.start(NewHomeActivity.class, null);
        frames(home, 2);
        CategoryView[] tiles = ReflectionHelpers.getField(home, "categoryViews");
        tap(home, tiles[tile].getRectSaved());
        LongButton[] buttons = ReflectionHelpers.getField(home, "longButtons");
        for (int i = 0; i < 300 && buttons[2].getFxManager().getState_alpha() != FXManager.STATE_ALPHA.SHOWN; i++) {
            frames(home, 1);
        }
        tap(home, buttons[mode].getRect());
        return (GameActivity) Screens.follow();
    }

    static boolean click(View v) {
        return shadowOf(v).checkedPerformClick();
    }

    static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static Fragment shown(GameActivity game) {
        return game.getFragmentManager().findFragmentById(R.id.game_fragment_container);
    }

    static View view(GameActivity game, int id) {
        return shown(game).getView().findViewById(id);
    }

    /** Answers question q as soon as its buttons take taps. */
    static void answer(GameActivity game, int q, boolean right) {
        Screens.waitUntil(() -> shown(game) instanceof GameQuestionFragment && game.getGameInfo().questionIndex == q
                && view(game, R.id.button1).isEnabled(), 20000);
        int correct = ((Number) game.getGameInfo().questions.get(q).get("correct")).intValue();
        assertTrue(click(view(game, BUTTONS[(right ? correct : correct % 4 + 1) - 1])));
    }

    /** Answers from the current question on, right or wrong as asked; waits for the result screen. */
    static void play(GameActivity game, boolean... right) {
        for (int q = game.getGameInfo().questionIndex; q < right.length; q++) {
            answer(game, q, right[q]);
        }
        Screens.waitUntil(() -> game.getGameInfo().questionIndex == right.length && !(shown(game) instanceof GameQuestionFragment)
                && shown(game).getView() != null && shown(game).getView().findViewById(R.id.player_score) != null, 20000);
    }

    /** On to the final screen, then "back to home", which closes the game. */
    static void finish(GameActivity game) {
        Screens.waitUntil(() -> shown(game) instanceof GameFinalResultFragment, 20000);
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
        for (JSONObject g : saved) if (g.optJSONObject("game").optInt("gameType") == type) out.add(g);
        return out;
    }

}
