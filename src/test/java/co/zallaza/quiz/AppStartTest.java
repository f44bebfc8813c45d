/*
 * Robolectric checks of app startup against a test server. One test reads the shipped config asset
 * and expects the application to have installed its bundled data files. The other two drive
 * LoginActivity through both branches of its stored-token check.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.zallaza.quiz.activities.AdvertisementActivity;
import co.zallaza.quiz.activities.LoginActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTest {

    @Test
    public void applicationInstallsBundledDataAndReadsConfig() throws Exception {
        AndroidApplication app = (AndroidApplication) RuntimeEnvironment.getApplication();
        // Reads the asset from the source tree, so apiId is compared against the file actually
        // bundled.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), "UTF-8"));
        assertEquals(config.getString("api_id"), AndroidApplication.apiId);
        assertTrue(new File(app.getFilesDir(), "questions.json").exists());
        assertTrue(new File(app.getFilesDir(), "badges.json").exists());
        // The bundled data is expected to hold four category ids.
        assertEquals(4, DB.getCategoryIds(app).length());
        assertEquals("Quiz FC Perú", AndroidApplication.name);
    }

    @Test
    public void withoutSessionLoginShowsTheForm() {
        LoginActivity login = Screens.start(LoginActivity.class, null);
        assertFalse(login.isFinishing());
        for (int id : new int[] {R.id.email, R.id.password, R.id.login_button, R.id.facebook_button, R.id.signup_button}) {
            assertTrue(login.findViewById(id).isShown());
        }
    }

    @Test
    public void storedSessionGoesHomeThroughAdvertisement() {
        // A non-empty token before start takes the branch in onCreate that skips the form.
        app().token = "stored-token";
        LoginActivity login = Screens.start(LoginActivity.class, null);
        assertTrue(login.isFinishing());
        // Screens.follow returns the next started activity; the advertisement screen in turn leads
        // to home.
        Activity advertisement = Screens.follow();
        assertTrue(advertisement instanceof AdvertisementActivity);
        assertTrue(Screens.follow() instanceof NewHomeActivity);
    }
}
