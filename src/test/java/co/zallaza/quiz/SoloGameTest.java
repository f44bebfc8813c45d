/*
 * Drives the game screens under Robolectric from a signed-in player's home screen. The tests cover
 * the rules pages shown the first time each game type is chosen, the score and answer mark for
 * each answer, the result and final screens, the game and player record saved to the server,
 * sharing, replay, music state across pauses, and an activity rebuilt from saved state. The two
 * static helpers at the top read a game message and an intent's game type, and the tests reuse
 * them.
 */
package co.zallaza.quiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.*;
import android.widget.*;
import co.zallaza.quiz.activities.*;
import co.zallaza.quiz.fc.peru.R;
import co.zallaza.quiz.fragments.*;
import co.zallaza.quiz.util.*;
import co.zallaza.quiz.widgets.*;
import com.facebook.share.widget.ShareDialog;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoloGameTest extends SignedIn {

    /**
     * Corner marks for answers 1 to 4 in order, so a recorded answer "3" maps to MARKS[2],
     * buttonLeft3.
     */
    private static final int[] MARKS = {R.id.buttonLeft1, R.id.buttonLeft2, R.id.buttonLeft3, R.id.buttonLeft4};

    /** The next message screen opens with one of the messages of this kind (first, right, wrong). */
    static void message(Activity game, String kind) {
        // Waits, with a limit of 3000, until the shown fragment is a message screen, then reads
        // its text.
        runUntil(() -> screen(game) instanceof GameMessageFragment, 3000, null);
        String text = text(screen(game).getView(), R.id.messageTextView);
        for (int n = 1; n <= 4; n++) {
            // Builds names such as question_message_right2; getIdentifier gives 0 when no such
            // string exists, so missing variants are skipped rather than failing the lookup.
            int id = game.getResources().getIdentifier("question_message_" + kind + n, "string", game.getPackageName());
            // The check is a prefix match, so a message with text added after the fixed phrase
            // still passes.
            if (id != 0 && text.startsWith(game.getString(id))) {
                return;
            }
        }
        // Fails with the text actually shown when none of the four variants matched.
        throw new AssertionError(text);
    }

    static int gameType(Intent intent) {
        // The cast of a missing extra gives null, so the field read then throws
        // NullPointerException.
        return ((GameInfo) intent.getSerializableExtra("GAME_INFO")).gameType;
    }

    @Test
    public void firstGameOfATypeOpensItsRulesThenTheGameOpensDirectly() throws Exception {
        signIn("ana@example.com", null);
        ActivityController<NewHomeActivity> homeScreen = Robolectric.buildActivity(NewHomeActivity.class).setup();
        NewHomeActivity home = homeScreen.get();
        run(200, home);
        chooseMode(home, 0, 0);
        homeScreen.pause().stop();
        // The cast fails here if choosing solo opened the game instead of the rules.
        RulesActivity rules = (RulesActivity) Screens.follow();
        // Five dots, one per rules page of this game type.
        assertEquals(5, ((ViewGroup) rules.findViewById(R.id.rule_dots_container)).getChildCount());
        for (int i = 1; i <= 5; i++) {
            int title = rules.getResources().getIdentifier("rule_" + i + "_title", "string", rules.getPackageName());
            assertEquals(rules.getString(title), text(rules.getWindow().getDecorView(), R.id.rule_title_text_view));
            if (i == 3) {
                Screens.screenshot(rules, "target/rules-3.png");
            }
            // Status for type 1 stays unset on every page, including the last one before its next
            // click.
            assertFalse(DB.getRulesStatus(rules, 1));
            click(rules.findViewById(R.id.next_button));
            // Lets the page change settle before the next title is read.
            run(1000, rules);
        }
        assertTrue(rules.isFinishing());
        // Only after the fifth next click is the activity finishing and type 1 marked as seen.
        assertTrue(DB.getRulesStatus(rules, 1));
        Intent game = shadowOf(rules).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(GameInfo.GAME_SOLO, gameType(game));

        // With the rules seen, the same choice starts GameActivity straight from home.
        homeScreen.restart().resume();
        run(300, home);
        chooseMode(home, 0, 0);
        game = shadowOf(home).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        homeScreen.pause().stop().restart().resume();
        run(300, home);
        chooseMode(home, 2, 1);
        rules = (RulesActivity) Screens.follow();
        // This game type has six rules pages.
        assertEquals(6, ((ViewGroup) rules.findViewById(R.id.rule_dots_container)).getChildCount());
        // Closing early still marks the rules as seen and starts the challenge game.
        click(rules.findViewById(R.id.close_button));
        assertTrue(rules.isFinishing());
        assertEquals(GameInfo.GAME_CHALLENGE, gameType(shadowOf(rules).getNextStartedActivity()));
        assertTrue(DB.getRulesStatus(rules, 2));
        // Key 2 is set while key 4 stays unset, so each game type keeps its own status.
        assertFalse(DB.getRulesStatus(rules, 4));
    }

    @Test
    public void soloGameScoresAnswersShowsResultsSavesAndReplays() throws Exception {
        // Cleared because the field is static, so content from an earlier test can't satisfy the
        // share checks below.
        ShareDialog.lastContent = null;
        signIn("ana@example.com", null);
        GameActivity game = soloFromHome(1);
        GameInfo info = game.getGameInfo();
        // The five question ids are kept to compare against the saved game and the replayed round.
        List<Object> firstIds = ids(info);
        assertEquals(5, firstIds.size());
        message(game, "first");
        int total = 0;
        for (int q = 0; q < 5; q++) {
            // The first answer is wrong and the other four right, giving the "4 de 5" hit rate
            // checked later.
            boolean right = q > 0;
            Map question = answer(game, right);
            View view = screen(game).getView();
            Map<String, String> given = info.playerAnswers.get(q);
            // The expected score is recomputed from the question's scoring list, the recorded
            // answer time, and a flag that is true only for the fifth question; a wrong answer
            // expects 0.
            int score = right ? GameInfo.calculateAnswerScore((ArrayList<Integer>) question.get("scoring"), Float.parseFloat(given.get("time")), q == 4) : 0;
            assertEquals(score, Integer.parseInt(given.get("score")));
            total += score;
            assertEquals("" + total, text(view, R.id.playerScore));
            // The recorded answer number picks the mark, which must be visible and bordered in the
            // right or wrong colour.
            CornerView mark = view.findViewById(MARKS[Integer.parseInt(given.get("answer")) - 1]);
            assertEquals(View.VISIBLE, mark.getVisibility());
            assertEquals(game.getColor(right ? R.color.correct_answer_border_color : R.color.wrong_answer_border_color), mark.getShapeColor());
            // Messages are checked only after the first two answers, covering one wrong and one
            // right.
            if (q < 2) {
                message(game, right ? "right" : "wrong");
            }
        }

        runUntil(() -> screen(game) instanceof GameResultFragment, 3000, null);
        View result = screen(game).getView();
        assertEquals("+" + total, text(result, R.id.score_added));
        assertEquals("" + total, text(result, R.id.new_score));
        assertEquals("4 de 5 aciertos", text(result, R.id.round_hit_rate_tv));
        assertEquals(View.VISIBLE, result.findViewById(R.id.imageViewLike).getVisibility());
        // Fraction of the maximum score, e.g. 400 of 500 gives 0.8.
        float performance = total / (float) GameInfo.calculateGameMaxScore(info.questions);
        PerformanceCircle circle = result.findViewById(R.id.player_performance);
        // The circle starts at 0 and, after 1000 of running, has moved partway without passing the
        // performance plus tolerance.
        assertEquals(0, circle.getCirclePerformance(), 0.02f);
        run(1000, game);
        assertTrue(circle.getCirclePerformance() > 0.05f && circle.getCirclePerformance() <= performance + 0.02f);
        Screens.screenshot(game, "target/solo-result.png");

        // Waits up to 5000 for exactly one game to reach the server.
        Screens.waitUntil(() -> server.savedGames().size() == 1, 5000);
        JSONObject saved = server.savedGames().get(0);
        // Performance is sent rounded to thousandths, so 0.8 is sent as 800.
        assertEquals(Math.round(performance * 1000), saved.getInt("performance"));
        JSONObject sent = saved.getJSONObject("game");
        assertEquals(1, sent.getInt("gameType"));
        assertEquals(80, sent.getInt("category"));
        assertEquals(total, sent.getInt("score"));
        for (int q = 0; q < 5; q++) {
            assertEquals(firstIds.get(q), sent.getJSONArray("questions").getJSONObject(q).get("id"));
            JSONObject answer = sent.getJSONArray("answers").getJSONObject(q);
            // Joining answer and score compares both fields of each answer in one assertion.
            assertEquals(info.playerAnswers.get(q).get("answer") + info.playerAnswers.get(q).get("score"),
                    answer.getString("answer") + answer.getString("score"));
        }
        JSONObject stored = server.playerInfoByEmail("ana@example.com");
        assertEquals(total, stored.getInt("score"));
        // The games-played counter key ends with the category number 80.
        assertEquals(1, stored.getInt("total_games_played_category_80"));

        runUntil(() -> screen(game) instanceof GameFinalResultFragment, 3000, null);
        View fin = screen(game).getView();
        assertEquals("Jugadores", text(fin, R.id.message_text_view));
        assertEquals("\u00a0" + Math.round(performance * 100) + "%", text(fin, R.id.performance_textview));
        run(300, game);
        Screens.screenshot(game, "target/solo-final.png");
        click(fin.findViewById(R.id.share));
        // With no badge earned, the generic share link and image are used.
        assertEquals(game.getString(R.string.facebook_share_link), ShareDialog.lastContent.getContentUrl().toString());
        assertEquals(game.getString(R.string.facebook_share_image), ShareDialog.lastContent.getImageUrl().toString());

        // Replay reuses the same GameInfo object: score and answers are cleared, five new
        // questions share no id with the first round, and the activity keeps running at question
        // 0.
        click(fin.findViewById(R.id.keep_playing));
        assertEquals(0, info.playerScore);
        assertTrue(info.playerAnswers.isEmpty());
        assertTrue(Collections.disjoint(firstIds, ids(info)));
        message(game, "first");
        assertEquals(0, info.questionIndex);
        assertFalse(game.isFinishing());
    }

    /** A signed-in player's solo game from home (rules already seen), with its lifecycle. */
    ActivityController<GameActivity> soloGame() throws Exception {
        signIn("ana@example.com", null);
        // With the rules marked as seen for solo, the game opens without the rules screen.
        DB.saveRulesStatusInfo(app(), GameInfo.GAME_SOLO, true);
        return gameFromHome(1, 0);
    }

    @Test
    public void musicPlaysFromTheFirstMessageToTheResultAcrossPauses() throws Exception {
        ActivityController<GameActivity> screen = soloGame();
        GameActivity game = screen.get();
        // Reads the private field by name, so renaming it in GameActivity breaks this test.
        MediaPlayer music = ReflectionHelpers.getField(game, "gameMusicPlayer");
        for (String player : new String[] {"gameMusicPlayer", "searchGameMusicPlayer"}) {   // as a device, refuse calls out of state
            // ASSERT makes each shadow player throw on a call that is invalid in its current
            // state, as a device would refuse it.
            shadowOf((MediaPlayer) ReflectionHelpers.getField(game, player)).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        }
        assertFalse(screen(game) instanceof GameMessageFragment);   // the advertisement and background play no music
        assertFalse(music.isPlaying());
        // A pause and resume before the first message must not start the music.
        screen.pause().resume();
        assertFalse(music.isPlaying());
        message(game, "first");
        assertTrue(music.isPlaying());
        for (int q = 0; q < 5; q++) {
            answer(game, true);
        }
        runUntil(() -> screen(game) instanceof GameResultFragment, 3000, null);
        // Once results show, a pause and resume must leave the music stopped.
        screen.pause().resume();
        assertFalse(music.isPlaying());
    }

    @Test
    public void aGameRebuiltBetweenScreensClosesItself() throws Exception {
        ActivityController<GameActivity> screen = soloGame();
        // The activity is saved and destroyed while the background fragment is showing.
        runUntil(() -> screen(screen.get()) instanceof GameBackgroundFragment, 3000, null);
        Bundle saved = new Bundle();
        screen.pause().stop().saveInstanceState(saved).destroy();
        // A new GameActivity built from the same intent and saved bundle is already finishing
        // right after create.
        assertTrue(Robolectric.buildActivity(GameActivity.class, screen.get().getIntent()).create(saved).get().isFinishing());
    }

    @Test
    public void perfectGameEarnsBadgesShownOnTheFinalScreenStoredAndShared() throws Exception {
        ShareDialog.lastContent = null;
        signIn("ana@example.com", null);
        GameActivity game = soloFromHome(0);
        for (int q = 0; q < 5; q++) {
            answer(game, true);
        }
        // Waits with a longer limit of 9000 for the final screen.
        runUntil(() -> screen(game) instanceof GameFinalResultFragment, 9000, null);
        View fin = screen(game).getView();
        assertEquals("shown", app().playerInfo.getString("badge-perfecto"));
        assertEquals("shown", app().playerInfo.getString("badge-historiador"));
        String title = text(fin, R.id.badge_title);
        // Either badge may be the one shown, so both titles are accepted.
        assertTrue(title, title.equals("Partida perfecta") || title.equals("Historiador"));
        assertNotNull(((ImageView) fin.findViewById(R.id.badge_image)).getDrawable());
        Spanned message = (Spanned) ((TextView) fin.findViewById(R.id.message_text_view)).getText();
        ForegroundColorSpan[] colours = message.getSpans(0, message.length(), ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        // Alpha is forced to 0xFF on both sides, so a colour stored without alpha still matches.
        assertEquals(game.getGameInfo().thirdColor | 0xFF000000, colours[0].getForegroundColor() | 0xFF000000);
        run(300, game);
        Screens.screenshot(game, "target/badge-final.png");
        // Waits until the server's player record also shows the badge as shown.
        Screens.waitUntil(() -> "shown".equals(server.playerInfoByEmail("ana@example.com").optString("badge-perfecto")), 5000);

        click(fin.findViewById(R.id.share));
        // The expected share image follows the badge title on screen.
        String image = title.equals("Historiador") ? "badge_historiador.png" : "badge_perfecto.png";
        assertEquals(game.getString(R.string.facebook_share_link), ShareDialog.lastContent.getContentUrl().toString());
        assertEquals(game.getString(R.string.facebook_share_badge_link) + image, ShareDialog.lastContent.getImageUrl().toString());

        click(fin.findViewById(R.id.back_to_home));
        assertTrue(game.isFinishing());
    }
}
