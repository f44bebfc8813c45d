/*
 * Checks the ranking screen's general, school ("field") and Facebook-friends tabs against players
 * created on the game server through its signup, fblogin and update_player_info calls. player
 * registers each player and stores the server's updated player info back into the session, and
 * signIn puts that session into the application so the ranking screen loads as that player. tab
 * reads the list the way a person would: it taps a tab, waits for the expected row count, and
 * turns every row into "position name score" text. The player's own row gets a trailing "*" when
 * its background is white, so each test can compare whole standings as plain string lists.
 */
package co.zallaza.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import co.zallaza.quiz.activities.RankActivity;
import co.zallaza.quiz.fc.peru.AndroidApplication;
import co.zallaza.quiz.fc.peru.R;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RankTest extends ServerTest {

    /** A player on the stand-in (a Facebook one when fbid is given) with a score and a school; returns its session. */
    private JSONObject player(String name, String fbid, int score, String school) throws Exception {
        JSONObject session = fbid == null
                ? server.call("/api/v1/signup", new JSONObject().put("api_id", AndroidApplication.apiId).put("name", name)
                        .put("email", name.replace(' ', '.') + "@correo.pe").put("password", "secreto").put("gender", "male").put("age", "15"))
                : server.call("/api/v1/fblogin", new JSONObject().put("fbid", fbid).put("name", name).put("gender", "female"));
        JSONObject info = new JSONObject().put("score", score).put("school_name", school);
        // The session gets a "playerInfo" key holding the server's reply to the update, which
        // signIn later reads.
        return session.put("playerInfo", server.call("/api/v1/update_player_info",
                new JSONObject().put("token", session.getString("token")).put("playerInfo", info)).getJSONObject("playerInfo"));
    }

    private void signIn(JSONObject session) throws Exception {
        app().token = session.getString("token");
        app().playerInfo = session.getJSONObject("playerInfo");
    }

    /** Taps a tab and gives back its rows once loaded ("position name score", the player's own marked "*"). */
    private static List<String> tab(RankActivity rank, int tab, int rows) {
        ListView list = rank.findViewById(R.id.listView);
        if (tab != 0) {
            shadowOf((View) rank.findViewById(tab)).checkedPerformClick();
        }
        // The adapter count alone is not enough: waiting for laid-out children also lets the
        // scroll position settle before it is checked. The wait fails with an AssertionError after
        // 5 s.
        Screens.waitUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0, 5000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // A null convertView makes the adapter build a fresh row, so rows scrolled out of view
            // can be read too.
            View row = list.getAdapter().getView(i, null, list);
            // The own-row check assumes every row background is a ColorDrawable.
            boolean own = ((ColorDrawable) row.getBackground()).getColor() == rank.getColor(R.color.white);
            String text = "";
            for (int id : new int[] {R.id.rank_text, R.id.first_name, R.id.last_name, R.id.score_text}) {
                text += ((TextView) row.findViewById(id)).getText().toString().trim() + " ";
            }
            // For example, rank 11, Ana, QUISPE and 120 on a white row give "# 11 Ana QUISPE 120
            // *".
            shown.add((text + (own ? "*" : "")).trim());
        }
        return shown;
    }

    @Test
    public void rankShowsGeneralFieldAndFriendsStandings() throws Exception {
        // Ana (120) and Luis (300) are at Santa Rosa, and Pedro (200) and Rosa (50) are at Inca.
        // All except Pedro are Facebook players.
        JSONObject ana = player("Ana Quispe", "70001", 120, "Colegio Santa Rosa");
        player("Luis Rojas", "70002", 300, "Colegio Santa Rosa");
        player("Pedro Castillo", null, 200, "Colegio Inca");
        player("Rosa Huaman", "70004", 50, "Colegio Inca");
        signIn(ana);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ana", "app", "70001"));
        // Ana's friend list holds herself, Luis and Rosa, but not Pedro.
        server.setFacebookFriends("fb-ana", "70001", "70002", "70004");

        // The eight added players score 999 down to 992, above everyone else. This pushes Ana to
        // row 11 of 12, so the list has to scroll to reach her.
        for (int i = 1; i <= 8; i++) {
            player("Hincha " + i, null, 1000 - i, "");
        }

        RankActivity rank = Screens.start(RankActivity.class, null);
        // Tab 0 clicks nothing and reads the general tab, which is the one shown on start.
        List<String> general = tab(rank, 0, 12);
        assertEquals("# 1 Hincha 1 999", general.get(0));
        assertEquals(List.of("# 9 Luis ROJAS 300", "# 10 Pedro CASTILLO 200", "# 11 Ana QUISPE 120 *", "# 12 Rosa HUAMAN 50"),
                general.subList(8, 12));
        // The list is scrolled to the player's own row.
        ListView list = rank.findViewById(R.id.listView);
        // Ana's row has index 10, so it is in view only if the list scrolled down and its last
        // visible position reaches 10.
        assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() >= 10);
        // Only the two Santa Rosa players are listed, ranked among themselves.
        assertEquals(List.of("# 1 Luis ROJAS 300", "# 2 Ana QUISPE 120 *"), tab(rank, R.id.field_button, 2));
        // Pedro is missing because he is not in Ana's friend list.
        assertEquals(List.of("# 1 Luis ROJAS 300", "# 2 Ana QUISPE 120 *", "# 3 Rosa HUAMAN 50"), tab(rank, R.id.friends_button, 3));

        // A Facebook session the server does not know gets an error without a rank: the tab stays empty.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-old", "app", "70001"));
        RankActivity again = Screens.start(RankActivity.class, null);
        // Loading the general tab first means any later adapter change comes from the friends tab.
        tab(again, 0, 12);
        ListView friends = again.findViewById(R.id.listView);
        shadowOf((View) again.findViewById(R.id.friends_button)).checkedPerformClick();
        // This keeps the adapter current right after the tap. The wait ends only once the friends
        // reply has replaced it, and the new adapter must then be empty.
        Adapter cleared = friends.getAdapter();
        Screens.waitUntil(() -> friends.getAdapter() != cleared, 10000);
        assertEquals(0, friends.getAdapter().getCount());
    }

    @Test
    public void fieldAndFriendsTabsNeedASchoolAndAFacebookSession() throws Exception {
        // The empty school, together with the Facebook token cleared before each test, should
        // disable both narrower tabs.
        signIn(player("Pedro Castillo", null, 200, ""));
        RankActivity rank = Screens.start(RankActivity.class, null);
        assertEquals(List.of("# 1 Pedro CASTILLO 200 *"), tab(rank, 0, 1));
        assertFalse(rank.findViewById(R.id.field_button).isEnabled());
        assertFalse(rank.findViewById(R.id.friends_button).isEnabled());
    }
}
