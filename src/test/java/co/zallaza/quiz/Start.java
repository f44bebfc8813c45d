package co.zallaza.quiz;

import android.app.Activity;
import android.content.Intent;

import co.zallaza.quiz.activities.LoginActivity;
import co.zallaza.quiz.fc.peru.AndroidApplication;

import gameserver.GameServer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in game server where config.json points, launches the app's launcher
 * screen under Robolectric, follows the screen it opens, prints what that screen shows and writes
 * its picture to target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server listens on the port of the app's own server URL, so the app reaches it.
        GameServer server = GameServer.start(URI.create(AndroidApplication.serverUrl).getPort());
        try {
            Screens.registerMedia();
            Activity screen = Screens.start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
            // Each screen that finishes itself is followed into the one it started, until a screen
            // stays or nothing more was started.
            for (Activity next; screen.isFinishing() && (next = Screens.follow()) != null; ) {
                screen = next;
            }
            Screens.waitFor(300);
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : Screens.texts(screen.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
            Screens.screenshot(screen, "target/start.png");
            System.out.println("Screenshot: target/start.png");
        } finally {
            // Stopped even when the run fails, which frees the port for the next run.
            server.stop();
        }
    }
}
