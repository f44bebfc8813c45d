/*
 * Tests that a LongButton fade, a SideBar and a PerformanceCircle each end exactly on their target
 * value after repeated redraws, and that the circle picks up a new colour on the next frame. The
 * draw helper lays each view out at a fixed size and draws it repeatedly into one bitmap.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import co.zallaza.quiz.util.FXManager;
import co.zallaza.quiz.util.FXManager.STATE_ALPHA;
import co.zallaza.quiz.widgets.LongButton;
import co.zallaza.quiz.widgets.PerformanceCircle;
import co.zallaza.quiz.widgets.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The animated widgets, drawn frame by frame as a window redrawing them would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Lays the view out at 100 x 100, draws it `frames` times and gives the last frame. */
    static Bitmap draw(View view, int frames) {
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            // Each frame starts transparent, so the returned bitmap holds only the last frame's
            // pixels.
            bitmap.eraseColor(Color.TRANSPARENT);
            view.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    @Test
    public void fadeStartedAgainJustShortOfItsEndFinishes() {
        LongButton button = new LongButton(context);
        button.setRect(new RectF(0, 0, 100, 40));
        button.setName("Jugar solo");
        FXManager fx = button.getFxManager();
        // The fade is started three times with different steps, each time before the previous fade
        // can finish.
        fx.calculateAlphaTransitionAndAnime(STATE_ALPHA.SHOW, 6);
        draw(button, 5);
        fx.calculateAlphaTransitionAndAnime(STATE_ALPHA.SHOW, 15);
        draw(button, 13);
        fx.calculateAlphaTransitionAndAnime(STATE_ALPHA.SHOW, 15);   // 6 short of 255
        draw(button, 30);
        // The final state must be SHOWN with alpha exactly 255, not stopped short of it.
        assertEquals(STATE_ALPHA.SHOWN, fx.getState_alpha());
        assertEquals(255, fx.getAlpha());
    }

    @Test
    public void sideBarStaysAtItsBoundOnLaterRedraws() {
        SideBar bar = new SideBar(context);
        // Runs from 0 toward 0.5 with a step of 6, then draws 20 times; the value must stay at 0.5
        // within 0.001.
        bar.calculateTransitionAndAnime(0, 0.5f, 6);
        draw(bar, 20);
        assertEquals(0.5f, bar.getSideBarPerformance(), 0.001f);
    }

    @Test
    public void circleStaysAtItsBoundAndTakesANewColour() {
        PerformanceCircle circle = new PerformanceCircle(context);
        circle.calculateTransitionAndAnime(0, 0.5f, Color.WHITE);
        draw(circle, 120);
        assertEquals(0.5f, circle.getCirclePerformance(), 0.01f);
        // The colour is changed after the animation has settled.
        circle.setCircleColor(Color.BLUE);
        // A single redraw must paint the pixel at (50, 6), near the top middle, in the new colour.
        assertEquals(Color.BLUE, draw(circle, 1).getPixel(50, 6));
    }
}
