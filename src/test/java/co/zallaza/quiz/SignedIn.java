package co.zallaza.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.*;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;
import co.zallaza.quiz.activities.*;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.*;
import co.zallaza.quiz.util.*;
import co.zallaza.quiz.util.FXManager.STATE_ALPHA;
import co.zallaza.quiz.widgets.*;
import java.io.FileOutputStream;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Helpers of the home and game tests. Time runs on both clocks (the app's timers read real time,
 * its handlers the looper's), with the screen drawn as it asks (the home animates in onDraw).
 */
public abstract class SignedIn extends ServerTest {

    /** Signs a new player up on the server, adds the given player info there, and signs the app in. */
    protected void signIn(String email, JSONObject info) throws Exception {
        // Age is sent as a number here. RankTest sends it as the string "15".
        JSONObject reply = server.call("/api/v1/signup", new JSONObject().put("api_id", "fc-peru-android")
                .put("name", "Ana Torres").put("email", email).put("password", "secreto1").put("gender", "female")
                .put("age", 15).put("country", "Peru"));
        String token = reply.getString("token");
        // When info is given, the playerInfo comes from the update's reply, which includes the
        // given fields. Otherwise it is the signup's.
        if (info != null) {
            reply = server.call("/api/v1/update_player_info", new JSONObject().put("token", token).put("playerInfo", info));
        }
        app().token = token;
        app().playerInfo = reply.getJSONObject("playerInfo");
    }

    /** Lets ms pass on both clocks in 20 ms steps, drawing the screen after each step if given. */
    protected static void run(long ms, Activity drawn) {
        long end = System.currentTimeMillis() + ms;
        // The extra 1000 ms keeps the timeout from firing before the end time is reached.
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000, drawn);
    }

    protected static void runUntil(BooleanSupplier condition, long timeoutMs, Activity drawn) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            step(drawn);
        }
    }

    private static void step(Activity drawn) {
        Screens.waitFor(20);
        // Like a device, draws a frame only when some view asked for one.
        if (drawn != null && drawn.getWindow().getDecorView().isDirty()) {
            draw(drawn.getWindow().getDecorView());
        }
    }

    private static Bitmap draw(View root) {
        // As ViewRootImpl does before it draws a frame; the view animations read this time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // The root must be laid out, because a zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws a window's view (a dialog's, say) into a PNG file (needs GraphicsMode NATIVE). */
    protected static void shot(View root, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 50 ms at the same point, so it is read as a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static boolean click(View view) {
        return shadowOf(view).checkedPerformClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> out = new ArrayList<>();
        // The children of a matching view are not searched. The order is depth-first, and
        // chooseMode's tile index depends on it.
        if (cls.isInstance(root)) {
            out.add(cls.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return out;
    }

    /** On the home screen, taps a category tile, waits for the mode buttons and taps one (0 solo). */
    protected static void chooseMode(NewHomeActivity home, int tile, int mode) {
        View decor = home.getWindow().getDecorView();
        RectF rect = views(decor, CategoryView.class).get(tile).getRectSaved();
        tap(home, rect.centerX(), rect.centerY());
        // The buttons are collected right after the tap, so they must already be in the view tree.
        // Only their fade-in is awaited, and an empty list throws on get(0).
        List<LongButton> modes = views(decor, LongButton.class);
        runUntil(() -> modes.get(0).getFxManager().getState_alpha() == STATE_ALPHA.SHOWN, 10000, home);
        // This lets the buttons settle after the fade-in before they are tapped.
        run(300, home);
        for (LongButton b : modes) {
            // Every button with a matching index is tapped.
            if (b.getIndex() == mode) {
                tap(home, b.getRect().centerX(), b.getRect().centerY());
            }
        }
    }

    /** A new home screen, a tile, Solo; the first time the rules open and are closed. */
    protected static GameActivity soloFromHome(int tile) {
        NewHomeActivity home = Screens.start(NewHomeActivity.class, null);
        run(200, home);
        chooseMode(home, tile, 0);
        Activity next = Screens.follow();
        // The rules screen opens only the first time. Closing it leads on to the game.
        if (next instanceof RulesActivity) {
            click(next.findViewById(R.id.close_button));
            next = Screens.follow();
        }
        return (GameActivity) next;
    }

    /** A new home screen, a tile and a mode (0 solo, 2 random): the game it opens, with its lifecycle. */
    protected static ActivityController<GameActivity> gameFromHome(int tile, int mode) {
        NewHomeActivity home = Screens.start(NewHomeActivity.class, null);
        run(200, home);
        chooseMode(home, tile, mode);
        // The game is built without being followed, so the caller drives its lifecycle.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    protected static Fragment screen(Activity game) {
        return game.getFragmentManager().findFragmentById(R.id.game_fragment_container);
    }

    protected static List<Object> ids(GameInfo info) {
        List<Object> ids = new ArrayList<>();
        for (Map question : info.questions) {
            ids.add(question.get("id"));
        }
        return ids;
    }

    private static final int[] ANSWERS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};

    /** Waits for the next question's buttons to open, taps the right answer or a wrong one. */
    protected static Map answer(GameActivity game, boolean right) {
        // Nothing is drawn while waiting. A question whose buttons stay disabled fails after 15 s.
        runUntil(() -> screen(game) instanceof GameQuestionFragment && screen(game).getView() != null
                && screen(game).getView().findViewById(R.id.button1).isEnabled(), 15000, null);
        GameInfo info = game.getGameInfo();
        Map question = info.questions.get(info.questionIndex);
        int correct = ((Number) question.get("correct")).intValue();
        // "correct" is 1-based. A wrong answer picks the next button round the four, so 2 gives 3
        // and 4 gives 1.
        click(screen(game).getView().findViewById(ANSWERS[(right ? correct : correct % 4 + 1) - 1]));
        return question;
    }
}
