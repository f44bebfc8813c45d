/*
 * Robolectric tests of the profile screen and the screens it leads to. The profile tests check the
 * player's name, the challenge count and the placeholder picture, and which screen each button and
 * back opens. For a Facebook player, the picture comes through Picasso, whose singleton is swapped
 * for one that answers Facebook graph requests locally. Badge rows are split into earned and
 * locked by their image alpha. Settings opens its three screens, and the terms and about pages are
 * checked for their font and version. The user data form is filled from stored data, saves a
 * change to the server and shows it again after DB is re-initialised.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.zallaza.quiz.activities.BadgesActivity;
import co.zallaza.quiz.activities.ConfigTextAboutActivity;
import co.zallaza.quiz.activities.ConfigTextActivity;
import co.zallaza.quiz.activities.ConfigurationActivity;
import co.zallaza.quiz.activities.HistoryActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.activities.ProfileActivity;
import co.zallaza.quiz.activities.RankActivity;
import co.zallaza.quiz.activities.UserDataActivity;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreensTest extends SignedIn {

    /**
     * Takes the next intent recorded as started on the application's shadow. Each call consumes
     * one, so the calls must match the starts in order.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The image must hold a BitmapDrawable; any other drawable type throws ClassCastException, and
     * an empty view throws NullPointerException.
     */
    private static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void profileShowsPlayerAndOpensItsScreens() throws Exception {
        signIn("ana@correo.pe", new JSONObject());
        // Two stored notifications are what make the challenges label read "DESAFIOS (2)".
        DB.updateNotifications(2, app());
        ProfileActivity profile = Screens.start(ProfileActivity.class, null);
        assertTrue(Screens.texts(profile.getWindow().getDecorView()).containsAll(List.of("Ana Torres", "DESAFIOS (2)")));
        Bitmap female = BitmapFactory.decodeResource(profile.getResources(), R.drawable.player_female);
        // A player without a Facebook id gets the female placeholder, compared pixel by pixel with
        // sameAs.
        assertTrue(bitmap(profile.findViewById(R.id.player_image)).sameAs(female));

        int[] buttons = {R.id.rank_button, R.id.settings_button, R.id.badges_button, R.id.challenges_button};
        Class<?>[] screens = {RankActivity.class, ConfigurationActivity.class, BadgesActivity.class, HistoryActivity.class};
        // buttons and screens are paired by index; each click must start the matching activity.
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(profile.findViewById(buttons[i]).performClick());
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // Back finishes the profile and starts NewHomeActivity rather than just returning.
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        assertEquals(NewHomeActivity.class.getName(), next().getComponent().getClassName());

        // A Facebook player's picture comes through Picasso from Facebook, stood in for here.
        JSONObject fb = server.call("/api/v1/fblogin", new JSONObject().put("fbid", "70001").put("name", "Luis Rojas").put("gender", "male"));
        app().token = fb.getString("token");
        app().playerInfo = fb.getJSONObject("playerInfo");
        List<String> asked = new ArrayList<>();
        Bitmap picture = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        // Picasso keeps its instance in a private static field named singleton. It is saved and
        // then replaced by reflection with one whose request handler records every
        // graph.facebook.com URI and returns a 7x7 bitmap. The finally block puts the saved
        // instance back so later tests get the usual one.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Object before = singleton.get(null);
        singleton.set(null, new Picasso.Builder(app()).addRequestHandler(new RequestHandler() {
            public boolean canHandleRequest(Request data) {
                return "graph.facebook.com".equals(data.uri.getHost());
            }

            public Result load(Request request, int networkPolicy) {
                asked.add(request.uri.toString());
                return new Result(picture, Picasso.LoadedFrom.NETWORK);
            }
        }).build());
        try {
            profile = Screens.start(ProfileActivity.class, null);
            Screens.waitUntil(() -> !asked.isEmpty(), 5000);
            // The picture is asked for by fbid, at normal type and 100 by 100.
            assertEquals("https://graph.facebook.com/70001/picture?type=normal&width=100&height=100", asked.get(0));
            ImageView image = profile.findViewById(R.id.player_image);
            // Picasso hands results over in batches on the looper clock.
            Screens.waitUntil(() -> {
                // Each round idles the main looper by 50 ms and then checks that the view now
                // shows exactly the 7x7 bitmap, for up to 5000.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return image.getDrawable() != null && bitmap(image).sameAs(picture);
            }, 5000);
        } finally {
            singleton.set(null, before);
        }
    }

    @Test
    public void badgesSetEarnedApartFromLocked() throws Exception {
        // One badge is stored as shown and one as earned; both must come out among the earned
        // rows.
        signIn("ana@correo.pe", new JSONObject().put("badge-perfecto", "shown").put("badge-invicto", "earned"));
        BadgesActivity badges = Screens.start(BadgesActivity.class, null);
        ListView list = badges.findViewById(R.id.listView);
        List<String> earned = new ArrayList<>(), locked = new ArrayList<>();
        // Builds every row through the adapter with no recycled view. A row is earned only when
        // its image alpha is exactly 1; any other alpha counts as locked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView image = row.findViewById(R.id.badge_image);
            assertTrue(image.getDrawable() != null);
            String title = ((TextView) row.findViewById(R.id.badge_title)).getText().toString();
            (image.getAlpha() == 1f ? earned : locked).add(title);
        }
        // Both lists keep the adapter's row order, so the assertion also fixes the order of the
        // badges.
        assertEquals(List.of("Partida perfecta", "Invicto"), earned);
        assertEquals(List.of("Historiador", "Hincha blanquirrojo", "Conocedor", "Remontada"), locked);
    }

    @Test
    public void settingsOpenUserDataTermsAndAbout() throws Exception {
        ConfigurationActivity settings = Screens.start(ConfigurationActivity.class, null);
        int[] buttons = {R.id.profile_button, R.id.terms_button, R.id.about_button};
        Class<?>[] screens = {UserDataActivity.class, ConfigTextActivity.class, ConfigTextAboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(settings.findViewById(buttons[i]).performClick());
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void termsAndAboutShowTheirPagesWithFontAndVersion() throws Exception {
        String font = app().getString(R.string.font_regular);
        Activity terms = Screens.start(ConfigTextActivity.class, null);
        // Reads the HTML that the activity last handed to loadDataWithBaseURL.
        String page = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Términos y condiciones") && page.contains("file:///android_asset/" + font + "')"));
        Activity about = Screens.start(ConfigTextAboutActivity.class, null);
        page = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The expected version is read from the app's own asset file, relative to the working
        // directory. The trailing "<" in the check makes the version end right there, so a longer
        // number would fail.
        String version = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/initial_questions.json")), "UTF-8")).getString("version");
        assertTrue(page.contains("Versión 1.0-" + version + "<") && page.contains("file:///android_asset/" + font + "')"));
    }

    private static void choose(Spinner spinner, String item) {
        // Position 0 is never chosen. After a match, the loop waits 50 ms before returning; an
        // item not in the list fails with AssertionError.
        for (int i = 1; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                Screens.waitFor(50);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /**
     * Collects what the form shows, in this order: five spinner selections, the school name, and
     * the gender. Gender counts as "female" only when the female button's background is the
     * selected colour; any other colour reads as "male".
     */
    private static List<Object> spinners(UserDataActivity form) {
        List<Object> shown = new ArrayList<>();
        for (int id : new int[] {R.id.age_spinner, R.id.state_spinner, R.id.province_spinner, R.id.district_spinner, R.id.school_type_spinner}) {
            shown.add(((Spinner) form.findViewById(id)).getSelectedItem());
        }
        shown.add(((TextView) form.findViewById(R.id.school_name_edit_text)).getText().toString());
        int selected = form.getColor(R.color.user_data_selected_item_bg_color);
        shown.add(((ColorDrawable) form.findViewById(R.id.female_button).getBackground()).getColor() == selected ? "female" : "male");
        return shown;
    }

    @Test
    public void userDataShowsStoredDataAndKeepsAChange() throws Exception {
        signIn("ana@correo.pe", new JSONObject().put("state", "Lima").put("province", "Lima")
                .put("district", "Miraflores").put("school_type", "Privada").put("school_name", "Colegio Santa Rosa"));
        UserDataActivity form = Screens.start(UserDataActivity.class, null);
        Screens.waitFor(100);
        // The form must show the stored state, province, district, school type and school name as
        // they were signed in with.
        assertEquals(List.of("15", "Lima", "Lima", "Miraflores", "Privada", "Colegio Santa Rosa", "female"), spinners(form));

        // State, province and district are chosen top-down, each with its own short wait.
        choose(form.findViewById(R.id.state_spinner), "Cusco");
        choose(form.findViewById(R.id.province_spinner), "Urubamba");
        choose(form.findViewById(R.id.district_spinner), "Ollantaytambo");
        ((TextView) form.findViewById(R.id.school_name_edit_text)).setText("Colegio Inca");
        assertTrue(form.findViewById(R.id.male_button).performClick());
        assertTrue(form.findViewById(R.id.submit).performClick());
        assertTrue(form.isFinishing());
        // Saving is not immediate, so the test polls the server's stored player for up to 5000
        // until the new district shows.
        Screens.waitUntil(() -> "Ollantaytambo".equals(server.playerInfoByEmail("ana@correo.pe").optString("district")), 5000);
        JSONObject stored = server.playerInfoByEmail("ana@correo.pe");
        // Checks state, province, school name and gender in one joined string.
        assertEquals("Cusco Urubamba Colegio Inca male", stored.getString("state") + " " + stored.getString("province") + " "
                + stored.getString("school_name") + " " + stored.getString("gender"));

        // A new start reads the player info back from what DB stored.
        String url = AndroidApplication.serverUrl;
        // Clearing playerInfo makes the next form take its values from what DB stored, not from
        // memory.
        app().playerInfo = null;
        DB.initDatabase(app(), app());
        // After initDatabase, the saved URL is written back into both fields, so the form keeps
        // using the test server.
        AndroidApplication.serverUrl = AndroidApplication.unsafeServerUrl = url;
        form = Screens.start(UserDataActivity.class, null);
        Screens.waitFor(100);
        // The changed fields come back, while the age and school type stay as they were.
        assertEquals(List.of("15", "Cusco", "Urubamba", "Ollantaytambo", "Privada", "Colegio Inca", "male"), spinners(form));
    }
}
