/*
 * Drives the login and sign-up screens against the game server and checks what the app keeps (its
 * token, its player info and the saved preferences) as well as what the server stored. The helpers
 * act on views and then let a little real and looper time pass, so that the work a click posts
 * actually runs. Screen changes are followed by waiting until the current activity is finishing
 * and then starting the activity it launched. nextTurned also rebuilds that activity the way a
 * device rotation does, so later steps exercise the recreated instance. Facebook login uses an
 * access token built in the test with account data attached, not a real login.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import co.zallaza.quiz.activities.ConfigurationActivity;
import co.zallaza.quiz.activities.LoginActivity;
import co.zallaza.quiz.activities.NewHomeActivity;
import co.zallaza.quiz.activities.ProfileActivity;
import co.zallaza.quiz.activities.SignUp1Activity;
import co.zallaza.quiz.activities.SignUp2Activity;
import co.zallaza.quiz.activities.SignUpFbMiddleStepActivity;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.util.DB;

import com.facebook.AccessToken;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {

    /**
     * This limit applies to every wait on a server answer or a screen change.
     */
    private static final long TIMEOUT = 10000;

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener is set, so the assertion catches
        // taps on views that do nothing.
        assertTrue(shadowOf((android.view.View) activity.findViewById(id)).checkedPerformClick());
        // Twenty milliseconds on both clocks lets the handlers posted by the click run.
        Screens.waitFor(20);
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        Screens.waitFor(20);
    }

    /** Waits for the screen the app opens next and starts it. */
    private static Activity next(Activity from) {
        // The current screen is finishing once it has called finish after starting the next one.
        Screens.waitUntil(from::isFinishing, TIMEOUT);
        return Screens.follow();
    }

    /** As next, then rebuilds that screen as turning the device does. */
    private static Activity nextTurned(Activity from) throws Exception {
        Screens.waitUntil(from::isFinishing, TIMEOUT);
        // Idling first records any pending start. Unlike follow, which takes the last started
        // intent, this takes only the next one.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // recreate destroys the activity and builds it again from its saved state, so the caller
        // gets the rebuilt instance.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().recreate().get();
    }

    private static CharSequence latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Before any dialog has been shown this returns null, which lets callers poll for the
        // first dialog.
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    /** Age, student answer and terms, as SignUp1 and the Facebook step ask for them. */
    private static void answerStudentQuestions(Activity activity, boolean student) {
        select(activity, R.id.age_spinner, 8);
        // The student answer decides whether the second sign-up step follows or the app goes
        // straight home.
        click(activity, student ? R.id.is_a_student_button : R.id.is_not_a_student_button);
        ((ToggleButton) activity.findViewById(R.id.termsToggle)).setChecked(true);
    }

    private SignUp1Activity openEmailSignUp() {
        LoginActivity login = Screens.start(LoginActivity.class, null);
        click(login, R.id.signup_button);
        SignUp1Activity signUp = (SignUp1Activity) Screens.follow();
        type(signUp, R.id.name, "Ana Torres");
        type(signUp, R.id.email, "ana@example.com");
        type(signUp, R.id.password, "secreto");
        click(signUp, R.id.female_button);
        return signUp;
    }

    private AccessToken facebookAccount() throws Exception {
        AccessToken token = new AccessToken("fb-token-1", "app", "fb-100");
        // The account name and gender travel with the token, so the Facebook flow reads them
        // without a network login.
        token.setAccount(new JSONObject("{\"id\":\"fb-100\",\"name\":\"Luis Rojas\",\"gender\":\"male\"}"), new JSONArray());
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    @Test
    public void studentSignsUpByEmailThroughBothSteps() throws Exception {
        SignUp1Activity signUp = openEmailSignUp();
        answerStudentQuestions(signUp, true);
        click(signUp, R.id.signup_button);

        // The second step must still work after rotation. Position 1 is picked in each of the
        // chained state, province and district spinners, in that order.
        SignUp2Activity step2 = (SignUp2Activity) nextTurned(signUp);
        select(step2, R.id.state_spinner, 1);
        select(step2, R.id.province_spinner, 1);
        select(step2, R.id.district_spinner, 1);
        select(step2, R.id.school_type_spinner, 1);
        type(step2, R.id.school_name_edit_text, "Colegio Guadalupe");
        click(step2, R.id.signup_button);

        assertTrue(next(step2) instanceof NewHomeActivity);
        // The school name reaches the server after home has opened, so the server is polled for
        // it.
        Screens.waitUntil(() -> "Colegio Guadalupe".equals(server.playerInfoByEmail("ana@example.com").optString("school_name")), TIMEOUT);
        JSONObject stored = server.playerInfoByEmail("ana@example.com");
        // A non-empty district shows that the spinner choices were sent along with the school.
        assertFalse(stored.optString("district").isEmpty());
        assertEquals(stored.getString("userId"), app().playerInfo.getString("userId"));
        // The token must be saved under "token" in the preferences and match the one held in
        // memory.
        String token = app().getSharedPreferences(DB.PREF, Context.MODE_PRIVATE).getString("token", "");
        assertEquals(app().token, token);
        assertFalse(token.isEmpty());
    }

    @Test
    public void nonStudentSkipsTheSecondStep() {
        SignUp1Activity signUp = openEmailSignUp();
        answerStudentQuestions(signUp, false);
        click(signUp, R.id.signup_button);
        assertTrue(next(signUp) instanceof NewHomeActivity);
    }

    @Test
    public void malformedEmailIsRefusedBeforeSending() {
        SignUp1Activity signUp = openEmailSignUp();
        // An address without "@" must be refused on the device: an error dialog appears, the
        // screen stays open and no player exists on the server.
        type(signUp, R.id.email, "ana.example.com");
        answerStudentQuestions(signUp, false);
        click(signUp, R.id.signup_button);
        // No screen change follows a refusal, so a fixed 300 ms is waited instead.
        Screens.waitFor(300);
        assertEquals(signUp.getString(R.string.signup1_error_email_message), latestDialogMessage().toString());
        assertFalse(signUp.isFinishing());
        assertNull(server.playerInfoByEmail("ana@example.com"));
    }

    @Test
    public void emailLoginOpensHomeAndWrongPasswordStays() throws Exception {
        server.call("/api/v1/signup", new JSONObject("{\"name\":\"Ana\",\"email\":\"ana@example.com\",\"password\":\"secreto\",\"age\":\"15\",\"country\":\"Peru\"}"));

        LoginActivity login = Screens.start(LoginActivity.class, null);
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "otra");
        click(login, R.id.login_button);
        // The wrong-password reply arrives in real time, so the test waits for the dialog rather
        // than for a fixed time.
        Screens.waitUntil(() -> latestDialogMessage() != null, TIMEOUT);
        assertEquals(login.getString(R.string.login_error_message), latestDialogMessage().toString());
        assertFalse(login.isFinishing());

        type(login, R.id.password, "secreto");
        click(login, R.id.login_button);
        assertTrue(next(login) instanceof NewHomeActivity);
        assertEquals(server.playerInfoByEmail("ana@example.com").getString("userId"), app().playerInfo.getString("userId"));
    }

    @Test
    public void facebookLoginAsksNewPlayersOnceThenGoesHome() throws Exception {
        facebookAccount();
        LoginActivity login = Screens.start(LoginActivity.class, null);
        click(login, R.id.facebook_button);
        // An fbid the server has not seen leads to the middle step, which is then rebuilt as after
        // a rotation.
        SignUpFbMiddleStepActivity step = (SignUpFbMiddleStepActivity) nextTurned(login);
        answerStudentQuestions(step, false);
        click(step, R.id.signup_button);
        assertTrue(next(step) instanceof NewHomeActivity);
        assertFalse(app().token.isEmpty());
        assertEquals("fb-100", app().playerInfo.getString("fbid"));
        // The age from the middle step reaches the server after home opens.
        Screens.waitUntil(() -> server.playerInfoByFbid("fb-100").has("age"), TIMEOUT);

        // After logging out, the same fbid is now known, so login goes home without the middle
        // step.
        DB.logout(app(), app());
        facebookAccount();
        LoginActivity again = Screens.start(LoginActivity.class, null);
        click(again, R.id.facebook_button);
        assertTrue(next(again) instanceof NewHomeActivity);
    }

    @Test
    public void logoutFromSettingsLeavesTopicsAndRestartsOnLogin() throws Exception {
        JSONObject reply = server.call("/api/v1/signup", new JSONObject("{\"name\":\"Ana\",\"email\":\"ana@example.com\",\"password\":\"secreto\",\"age\":\"15\",\"country\":\"Peru\"}"));
        app().token = reply.getString("token");
        // The school and district are set only in the app, and the two topics are named after them
        // without spaces.
        app().playerInfo = reply.getJSONObject("playerInfo").put("school_name", "Colegio Guadalupe").put("district", "San Isidro");
        FirebaseMessaging.topics.clear();
        FirebaseMessaging.topics.add("ColegioGuadalupe");
        FirebaseMessaging.topics.add("SanIsidro");

        ProfileActivity profile = Screens.start(ProfileActivity.class, null);
        click(profile, R.id.settings_button);
        ConfigurationActivity settings = (ConfigurationActivity) Screens.follow();
        click(settings, R.id.logout_button);

        // Logout must drop every topic, empty the token and restart login with
        // FLAG_ACTIVITY_CLEAR_TASK so the earlier screens are removed.
        assertTrue(FirebaseMessaging.topics.isEmpty());
        assertEquals("", app().token);
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LoginActivity login = Screens.start(LoginActivity.class, restart);
        // With an empty token the restarted login screen stays open instead of moving on.
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.login_button).isShown());
    }
}
