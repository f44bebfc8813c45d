package co.zallaza.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the app under Robolectric: starts screens as Android would, follows
 * the screen each one opens, reads what a screen shows and takes its picture.
 */
public class Screens {

    /** MediaPlayer.create gives null without media info; every sound lasts a second here. */
    public static void registerMedia() {
        // Each sound gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs what is due on the main looper, then starts the activity the app asked for last. */
    public static Activity follow() {
        // The looper is idled first so that startActivity calls posted as tasks are already queued
        // when the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = null;
        // This drains every started intent and keeps only the last. Earlier requests are dropped
        // without being started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            next = i;
        }
        if (next == null) {
            return null;
        }
        try {
            // Only explicit intents work here. An intent with no component has nothing to read a
            // class name from.
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits real time (the app's timers read System.nanoTime) and moves the main looper's clock
     * along with it, so that delayed posts run too.
     */
    public static void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                // Sleeping 20 ms and then advancing the looper by 20 ms keeps real time and looper
                // time roughly in step. The do-while always runs at least one step, even for 0 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait carries on until the deadline.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** Idles the main looper until the condition holds (Volley answers arrive on real time). */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition already true never times
            // out. Each failed test costs at least one 20 ms step.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            waitFor(20);
        }
    }

    /** The texts a person sees: shown text views, and the hints of empty fields. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view contributes nothing, and neither do any of its children.
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty EditText reports its hint instead. An empty plain TextView reports nothing.
            CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? tv.getHint() : tv.getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** Draws the activity's window into a PNG file (needs GraphicsMode NATIVE). */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
