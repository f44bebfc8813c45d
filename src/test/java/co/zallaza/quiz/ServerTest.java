package co.zallaza.quiz;

import co.zallaza.quiz.fc.peru.AndroidApplication;

import com.facebook.AccessToken;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app against the stand-in game server: each test gets a new
 * server on a free port, with the app pointed at it after the app has started.
 */
public abstract class ServerTest {

    protected GameServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port, so parallel runs do not collide.
        server = GameServer.start(0);
        // Both server URLs point at the same server, so requests arrive whichever one the app
        // uses.
        AndroidApplication.serverUrl = server.url();
        AndroidApplication.unsafeServerUrl = server.url();
        // The Facebook token is static and would otherwise leak from the previous test.
        AccessToken.setCurrentAccessToken(null);
        Screens.registerMedia();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected AndroidApplication app() {
        return (AndroidApplication) RuntimeEnvironment.getApplication();
    }
}
