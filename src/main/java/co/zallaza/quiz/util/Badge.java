/*
 * Updates a player's badge progress after one finished game and records newly earned badges. Badge
 * definitions come from badges.json in the app's private files, and their keys are grouped by rule
 * "type". Progress counters live in stats under each badge key, and a badge is earned once its
 * counter reaches the badge's "counter". Per-question rules run over every question and its
 * answer; per-game rules run once, and the win rules only for random or response games. Earned
 * keys are written into playerInfo, and both JSON objects are changed in place. Any exception is
 * logged and ends evaluation, keeping the counter changes already made.
 */
package co.zallaza.quiz.util;

import android.content.Context;
import android.util.Log;

import co.zallaza.quiz.fc.peru.AndroidApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badge
{
  private static final String TAG = "Badge";

  public static void evaluate(GameInfo gameInfo, Context context, JSONObject stats, JSONObject playerInfo)
  {
    Locale ptBRLocale = new Locale("pt", "BR");

    try {

      InputStream fis = context.openFileInput("badges.json");
      String content = IOUtils.toString(fis);
      fis.close();

      JSONObject badges = new JSONObject(content);
      JSONObject badgesInfo = badges.getJSONObject("info");

      Iterator<String> badgesIt = badgesInfo.keys();
      // Rule type to badge keys. Each rule loop below reads its list from here, so a type with no
      // badge in the file yields null, and its loop then throws into the outer catch.
      Map<String, List<String>> badgesPerRule = new HashMap<String, List<String>>();
      while (badgesIt.hasNext()) {

        String bkey = badgesIt.next();
        JSONObject binfo = badgesInfo.getJSONObject(bkey);
        String type = binfo.getString("type");

        List<String> arr = badgesPerRule.get(type);
        if (arr == null) {
          arr = new ArrayList<String>();
          badgesPerRule.put(type, arr);
        }

        arr.add(bkey);
      }

      HashSet<String> earned = new HashSet<String>();

      boolean allCorrect = true;
      HashSet<String> allTags = new HashSet<String>();

      // questions and playerAnswers are paired by index, so playerAnswers needs at least as many
      // entries as questions.
      for (int i = 0; i < gameInfo.questions.size(); i++) {

        Map<String, Object> question = gameInfo.questions.get(i);
        Map<String, String> playerAnswer = gameInfo.playerAnswers.get(i);

        // Badge tags are lower-cased in the pt-BR locale before matching, so question tags only
        // match if they are already lower-case.
        HashSet<String> qTags = new HashSet<String>((ArrayList)question.get("tags"));
        allTags.addAll(qTags);

        int correctAnswer = ((Number)question.get("correct")).intValue();
        // The stored answer is a string. A non-numeric value throws, and the outer catch ends
        // evaluation.
        int chosenAnswer = Integer.parseInt(playerAnswer.get("answer"));

        boolean correct = (correctAnswer == chosenAnswer);

        if (correct == false) allCorrect = false;

        // correct_tag_sequence counts consecutive correct answers on questions carrying a listed
        // tag. With counter 3, answers correct, correct, unrelated question, correct earn the
        // badge; correct then wrong resets to 0.
        for (String badgeKey : badgesPerRule.get("correct_tag_sequence")) {

          JSONObject badge = badgesInfo.getJSONObject(badgeKey);
          JSONArray tags = badge.getJSONArray("tags");
          boolean found = false;
          int counter = badge.getInt("counter");

          for (int j = 0; j < tags.length(); j++) {

            String tag = tags.getString(j).toLowerCase(ptBRLocale);

            if (qTags.contains(tag)) {
              found = true;
              break;
            }
          }

          if (found) {
            if (correct) {
              int counterValue = incrStats(stats, badgeKey);
              if (counterValue >= counter) earned.add(badgeKey);
            } else {
              resetStats(stats, badgeKey);
            }
          }
        }

        // correct_tag counts correct answers on tagged questions cumulatively; nothing here ever
        // resets it.
        for (String badgeKey : badgesPerRule.get("correct_tag")) {

          JSONObject badge = badgesInfo.getJSONObject(badgeKey);
          JSONArray tags = badge.getJSONArray("tags");
          boolean found = false;
          int counter = badge.getInt("counter");

          for (int j = 0; j < tags.length(); j++) {

            String tag = tags.getString(j).toLowerCase(ptBRLocale);

            if (qTags.contains(tag)) {
              found = true;
              break;
            }
          }

          if (found && correct) {
            int counterValue = incrStats(stats, badgeKey);
            if (counterValue >= counter) earned.add(badgeKey);
          }
        }
      }

      // Runs once per game and counts consecutive perfect games. A game with no questions leaves
      // allCorrect true.
      for (String badgeKey : badgesPerRule.get("all_correct_sequence")) {

        JSONObject badge = badgesInfo.getJSONObject(badgeKey);
        int counter = badge.getInt("counter");

        if (allCorrect) {
          int counterValue = incrStats(stats, badgeKey);
          if (counterValue >= counter) earned.add(badgeKey);
        } else {
          resetStats(stats, badgeKey);
        }
      }

      // Only a positive result is a win, so a result of 0 resets the win streaks below.
      boolean win = (gameInfo.result > 0);

      if (gameInfo.gameType == GameInfo.GAME_RANDOM || gameInfo.gameType == GameInfo.GAME_RESPONSE) {
      for (String badgeKey : badgesPerRule.get("win_multiplayer_sequence")) {

        JSONObject badge = badgesInfo.getJSONObject(badgeKey);
        int counter = badge.getInt("counter");

        if (win) {
          int counterValue = incrStats(stats, badgeKey);
          if (counterValue >= counter) earned.add(badgeKey);
        } else {
          resetStats(stats, badgeKey);
        }
      }
      }

      if (gameInfo.gameType == GameInfo.GAME_RANDOM || gameInfo.gameType == GameInfo.GAME_RESPONSE) {
      for (String badgeKey : badgesPerRule.get("win_categories_multiplayer_sequence")) {

        JSONObject badge = badgesInfo.getJSONObject(badgeKey);
        JSONArray categories = badge.getJSONArray("category_tags");
        boolean found = false;
        // The played category's tag is looked up by the category number as a string key. getString
        // throws if that category is not listed.
        String playedCategory = AndroidApplication.categories.optJSONObject("category_tags").getString("" + gameInfo.category);
        int counter = badge.getInt("counter");

        for (int j = 0; j < categories.length(); j++) {

          String category = categories.getString(j);

          if (category.equals(playedCategory)) {
            found = true;
            break;
          }
        }

        // Games in unlisted categories leave this streak unchanged.
        if (found) {
          if (win) {
            int counterValue = incrStats(stats, badgeKey);
            if (counterValue >= counter) earned.add(badgeKey);
          } else {
            resetStats(stats, badgeKey);
          }
        }
      }
      }

      if (gameInfo.gameType == GameInfo.GAME_RANDOM || gameInfo.gameType == GameInfo.GAME_RESPONSE) {
      // Here the counter counts losses. With counter 3: lose, lose, lose gives 3, then a win earns
      // the badge and resets to 0. A win after only two losses just resets.
      for (String badgeKey : badgesPerRule.get("won_after_losing_streak")) {

        JSONObject badge = badgesInfo.getJSONObject(badgeKey);
        int counter = badge.getInt("counter");

        if (win) {
          int counterValue = getStats(stats, badgeKey);
          if (counterValue >= counter) earned.add(badgeKey);
          resetStats(stats, badgeKey);
        } else {
          incrStats(stats, badgeKey);
        }
      }
      }

      // Only the first earning is recorded; a value already stored under "badge-<key>" is left as
      // it is.
      for (String badge : earned) {

        String result = playerInfo.optString("badge-" + badge, "");
        if (result == "") {
          result = "earned";
          playerInfo.put("badge-" + badge, result);
        }
      }

    } catch (Exception e) {
      String stackTrace = DB.stackTraceToString(e);
      Log.e(TAG, "JSONException " + e + " " + stackTrace);
    }
  }

  /**
   * A missing key counts as 0, so the first call stores and returns 1. If put throws, the error is
   * logged and the computed value is still returned.
   */
  public static int incrStats(JSONObject stats, String key)
  {
    int counter = 0;

    try {

      counter = stats.optInt(key, 0) + 1;
      stats.put(key, counter);

    } catch (JSONException e) {
      String stackTrace = DB.stackTraceToString(e);
      Log.e(TAG, "JSONException " + e + " " + stackTrace);
    }

    return counter;
  }

  public static void resetStats(JSONObject stats, String key)
  {
    try {
      stats.put(key, 0);
    } catch (JSONException e) {
      String stackTrace = DB.stackTraceToString(e);
      Log.e(TAG, "JSONException " + e + " " + stackTrace);
    }
  }

  /**
   * A missing key reads as 0.
   */
  public static int getStats(JSONObject stats, String key)
  {
    return stats.optInt(key, 0);
  }

  public static void setStats(JSONObject stats, String key, int value)
  {
    try {
      stats.put(key, value);
    } catch (JSONException e) {
      String stackTrace = DB.stackTraceToString(e);
      Log.e(TAG, "JSONException " + e + " " + stackTrace);
    }
  }
}
