/*
 * Robolectric tests of the two home screens for a signed-in player. The first test drives
 * NewHomeActivity. It checks the push topics that come from the player's school and district, and
 * the four category tiles. It taps a tile so that the tile grows while three mode buttons fade in
 * one after another. Tapping the bar collapses everything back to the saved rects, and a second
 * bar tap opens ProfileActivity and finishes home. The second test drives HomeActivity: each of
 * its four tile buttons opens a play dialog in that category's colours, and the last dialog starts
 * a solo game.
 */
package co.zallaza.quiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.*;
import android.widget.*;
import co.zallaza.quiz.activities.*;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.*;
import co.zallaza.quiz.util.FXManager.STATE_ALPHA;
import co.zallaza.quiz.widgets.*;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends SignedIn {

    @Test
    public void tilesGrowShowModesOneByOneCollapseAndBarOpensProfile() throws Exception {
        // topics is a static collection shared by every test in the run. Clearing it first stops
        // subscriptions left by an earlier test from satisfying the two checks below.
        FirebaseMessaging.topics.clear();
        signIn("ana@example.com", new JSONObject().put("school_name", "Colegio San Andrés").put("district", "San Isidro"));
        ActivityController<NewHomeActivity> screen = Robolectric.buildActivity(NewHomeActivity.class).setup();
        NewHomeActivity home = screen.get();
        run(200, home);
        // Topic names are the school and district with spaces and accents dropped, so "Colegio San
        // Andrés" is expected as "ColegioSanAndres".
        assertTrue(FirebaseMessaging.topics.contains("ColegioSanAndres"));
        assertTrue(FirebaseMessaging.topics.contains("SanIsidro"));

        View decor = home.getWindow().getDecorView();
        List<CategoryView> tiles = views(decor, CategoryView.class);
        JSONArray ids = DB.getCategoryIds(app());
        JSONObject names = AndroidApplication.categories.getJSONObject("category_names");
        assertEquals(4, tiles.size());
        // Tile i must show the name that category_names gives the i-th stored category id, and
        // must carry colour index i, so the tiles follow the DB order.
        for (int i = 0; i < 4; i++) {
            assertEquals(names.getString(ids.getString(i)), tiles.get(i).getName());
            assertEquals(i, tiles.get(i).getColorIndex());
        }
        Screens.screenshot(home, "target/home.png");

        CategoryView tile = tiles.get(1);
        // A copy of the tile's resting rect, taken before the tap. The expansion changes the
        // tile's rect, and the collapse is later checked against this copy.
        RectF saved = new RectF(tile.getRectSaved());
        tap(home, saved.centerX(), saved.centerY());
        assertEquals(tile, home.getCategorySelected());
        List<LongButton> modes = views(decor, LongButton.class);
        assertEquals(3, modes.size());
        List<Integer> shownOrder = new ArrayList<>();
        // Records each button's index the first time it is seen SHOWN, polling for up to 10000.
        // Expecting 0, 1, 2 proves the buttons appear one by one in index order. Two buttons
        // reaching SHOWN in the same poll would be recorded in list order.
        runUntil(() -> {
            for (LongButton b : modes) {
                if (b.getFxManager().getState_alpha() == STATE_ALPHA.SHOWN && !shownOrder.contains(b.getIndex())) {
                    shownOrder.add(b.getIndex());
                }
            }
            return shownOrder.size() == 3;
        }, 10000, home);
        assertEquals(List.of(0, 1, 2), shownOrder);
        // Once expanded, the tile's rect must equal the activity's expansion bounds exactly.
        assertEquals(home.getCategoryExpansionBounds(), tile.getFxManager().getRect());
        assertEquals("Jugar solo", modes.get(2).getName());
        run(300, home);
        Screens.screenshot(home, "target/home-expanded.png");

        DynamicBar bar = views(decor, DynamicBar.class).get(0);
        RectF barRect = bar.getFxManager().getRect();
        // With a category open, tapping the bar's centre closes the category instead of
        // navigating, which the wait below relies on.
        tap(home, barRect.centerX(), barRect.centerY());
        runUntil(() -> home.getCategorySelected() == null, 10000, home);
        for (LongButton b : modes) {
            assertEquals(STATE_ALPHA.HIDDEN, b.getFxManager().getState_alpha());
        }
        // After the collapse, the tile is back on exactly the rect copied before the tap.
        assertEquals(saved, tile.getFxManager().getRect());
        run(300, home);
        assertEquals(bar.getRectSaved(), bar.getFxManager().getRect());

        // The second tap aims at the bar's resting centre, since the bar has gone back to its
        // saved rect.
        tap(home, barRect.centerX(), bar.getRectSaved().centerY());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        screen.pause().stop().destroy();
        // Reads the private "handler" field. After destroy it must hold no pending post of the
        // activity itself as a Runnable, so no frame is left queued once the screen is gone.
        assertFalse(((Handler) ReflectionHelpers.getField(home, "handler")).hasCallbacks(home));
    }

    @Test
    public void legacyHomeOpensThePlayDialogInTheCategoryColoursAndSoloStartsTheGame() throws Exception {
        signIn("ana@example.com", null);
        HomeActivity home = Screens.start(HomeActivity.class, null);
        JSONArray ids = DB.getCategoryIds(app());
        JSONObject names = AndroidApplication.categories.getJSONObject("category_names");
        // Legacy tile button ids, in the same order as the stored category ids.
        int[] tiles = {R.id.cat1_btn, R.id.cat2_btn, R.id.cat3_btn, R.id.cat4_btn};
        int[][] colors = Util.getCategoryColors(home);
        Screens.screenshot(home, "target/legacy-home.png");
        Dialog dialog = null;
        for (int i = 0; i < 4; i++) {
            Button tile = home.findViewById(tiles[i]);
            // The legacy tiles upper-case the category name in the pt-BR locale, and each title
            // must fit on a single line.
            assertEquals(names.getString(ids.getString(i)).toUpperCase(new Locale("pt", "BR")), tile.getText().toString());
            assertEquals(1, tile.getLineCount());
            click(tile);
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // While its dialog shows, the tile is disabled; dismissing and running briefly enables
            // it again.
            assertFalse(tile.isEnabled());
            // In Util.getCategoryColors, entry 2 of a category's colours paints the dialog
            // background and entry 0 paints the solo button.
            assertEquals(colors[i][2], ((ColorDrawable) dialog.findViewById(R.id.dialog_background).getBackground()).getColor());
            assertEquals(colors[i][0], ((ColorDrawable) dialog.findViewById(R.id.play_solo).getBackground()).getColor());
            // The fourth dialog is left open, so the solo button below plays the fourth category.
            if (i < 3) {
                dialog.dismiss();
                run(20, null);
                assertTrue(tile.isEnabled());
            }
        }
        shot(dialog.getWindow().getDecorView(), "target/legacy-home-dialog.png");
        click(dialog.findViewById(R.id.play_solo));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        GameInfo info = (GameInfo) next.getSerializableExtra("GAME_INFO");
        assertEquals(GameInfo.GAME_SOLO, info.gameType);
        // The game must be solo, on the fourth tile's category id, with five questions.
        assertEquals(ids.getInt(3), info.category);
        assertEquals(5, info.questions.size());
    }
}
