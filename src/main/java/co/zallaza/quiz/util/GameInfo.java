/*
 * Holds the state of one quiz match: the question list, the player's and opponent's answers and
 * scores, the opponent's profile and the category colors. A constructor sets category, type and
 * colors and then calls restart, which empties the answer lists and zeroes the scores. loadGame
 * then fills the questions, the opponent answers and the opponent profile from a JSON response.
 * The static scoring methods read each question's integer "scoring" list, indexed by DB constants,
 * to price one answer by its time or to find the best possible game score.
 * getNumberOfCorrectAnswers and getQuestionTags need questions set first, by loadGame or
 * setQuestions.
 */
package co.zallaza.quiz.util;

import android.content.Context;

import co.zallaza.quiz.fc.peru.AndroidApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameInfo implements Serializable {
	public final static String TAG = "GameInfo";

	/**
	 * Values of gameType; getGameTypeName maps them to labels, with challenge and response sharing
	 * one label.
	 */
	public static final int GAME_SOLO = 1;
	public static final int GAME_CHALLENGE = 2;
	public static final int GAME_RESPONSE = 3;
	public static final int GAME_RANDOM = 4;

	public int questionIndex = 0;
	public int gameType = 0;
	/**
	 * Built by loadGame: each map holds version, id, question, answer1 to answer4, correct and
	 * image, plus an "answers" list of strings, a "tags" list of strings and a "scoring" list of
	 * integers.
	 */
	public ArrayList<Map> questions;
	/**
	 * Entry i belongs to question i, and its "answer" must be an integer in text form, because
	 * getNumberOfCorrectAnswers parses it and compares it with the question's "correct".
	 */
	public ArrayList<Map<String, String>> playerAnswers;
	/**
	 * Filled by loadGame, with "answer", "score" and "time" all stored as text.
	 */
	public ArrayList<Map<String, String>> opponentAnswers;
	public int result = 0;
	public int category;
	public int firstColor;
	public int secondColor;
	public int thirdColor;
	public int colorTheme;
	public int sidebarColor;
	public int playerScore = 0;
	public int opponentScore = 0;
	public String playerName;
	public String playerImage;
	public String opponentName = "";
	public String opponentImage = "";
	public String opponentFullName = "";
	public String opponentGender = "";
	public String opponentFbid = "";
	public String opponentUserId = "";
	public String opponentDate = "";
	/**
	 * The opponent's score as read from the "score" field of the loaded game; it is kept apart
	 * from opponentScore, which restart zeroes.
	 */
	public int opponentOriginalScore = 0;
	public boolean lastQuestionIsCorrect = false;
	public int challengeId = 0;

	public int getOpponentOriginalScore(){
		return opponentOriginalScore;
	}

	public void setOpponentOriginalScore(int score){
		opponentOriginalScore = score;
	}

	public boolean isLastQuestionIsCorrect() {
		return lastQuestionIsCorrect;
	}

	public void setLastQuestionIsCorrect(boolean lastQuestionIsCorrect) {
		this.lastQuestionIsCorrect = lastQuestionIsCorrect;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * Takes the three colors as given rather than looking them up by theme, then clears the
	 * per-play state through restart.
	 */
	public GameInfo(int type, int id, int first, int second, int third, String sidebar) {
		category = id;
		firstColor = first;
		secondColor = second;
		thirdColor = third;
		gameType = type;

		restart();
	}

	/**
	 * Colors come from row theme of Util.getCategoryColors, whose first four entries are taken as
	 * the first, second, third and sidebar colors; theme must be a valid row index.
	 */
	public GameInfo(int type, int id, int theme, Context ctx) {
		category = id;
		gameType = type;
		colorTheme = theme;

		int[][] colors = Util.getCategoryColors(ctx);

		firstColor = colors[colorTheme][0];
		secondColor = colors[colorTheme][1];
		thirdColor = colors[colorTheme][2];
		sidebarColor = colors[colorTheme][3];

		restart();
	}

	/**
	 * Clears what one play builds up (index, scores, answers, result, last-answer flag) and sets
	 * the player's display name to a fixed label, while questions, category, colors and opponent
	 * profile are kept. It also replaces opponentAnswers with an empty list, so calling it after
	 * loadGame drops the opponent answers just loaded.
	 */
	public void restart() {
		questionIndex = 0;
		playerScore = 0;
		playerAnswers = new ArrayList<Map<String, String>>();
		playerName = "VOCÊ";
		opponentAnswers = new ArrayList<Map<String, String>>();
		opponentScore = 0;
		result = 0;
		lastQuestionIsCorrect = false;
	}

	/**
	 * Sums every question's max score, with the last one scaled by its bonus multiplier: three
	 * questions worth 100 each and a last bonus of 1500 give 100 + 100 + 150 = 350. An empty list
	 * gives 0.
	 */
	public static int calculateGameMaxScore(ArrayList<Map> questions){
		int gameMaxScore = 0;
		for (int i=0; i<questions.size(); i++) {
			ArrayList<Integer> scoring = (ArrayList<Integer>) questions.get(i).get("scoring");
			int maxScore = scoring.get(DB.S_MAX_SCORE);
			if (i+1==questions.size()){
				// Last question gets the bonus multiplier.
				double bonusMultiplier =  ((double) scoring.get(DB.S_BONUS_MULTIPLIER)) / 1000;
				// The compound assignment truncates the double sum back to int on each step.
				gameMaxScore += maxScore * bonusMultiplier;
			} else {
				gameMaxScore += maxScore;
			}
		}
		return gameMaxScore;
	}

	/**
	 * Scores one answer from its time: full score up to the start time, the minimum past the
	 * timeout, a straight line in between, and the bonus applied on the last question. With
	 * timeout 10, start 2, max 100 and min 20, a time of 6 gives quotient (6-2)/(10-2) = 0.5 and
	 * score 60; as the last question with bonus 1500 it becomes 90. A time of exactly 10 is not
	 * past the timeout, so it gives quotient 1 and the minimum, 20.
	 */
	public static int calculateAnswerScore(ArrayList<Integer> scoring, float time, boolean isLastQuestion) {
		int questionMaxTime = scoring.get(DB.S_TIMEOUT);
		int questionScoreStartTime = scoring.get(DB.S_MAX_SCORE_DURATION);
		int questionMaxScore = scoring.get(DB.S_MAX_SCORE);
		int questionMinScore = scoring.get(DB.S_MIN_SCORE);
		double bonusMultiplier = ((double) scoring.get(DB.S_BONUS_MULTIPLIER)) / 1000;

		int score;

		// Time is truncated to int for the full-score test, so 2.9 counts as 2 and still gets full
		// score when the start time is 2; any time past the max time gets the min score.
		if ((int) time <= questionScoreStartTime){
			score = questionMaxScore;
		} else if (questionMaxTime < time){
			// Timed out.
			score = questionMinScore;
		} else {
			// Interpolate linearly between max and min score.
			float quotient = ((float) (time - questionScoreStartTime)) / (questionMaxTime - questionScoreStartTime);
			// The cast drops the fraction, so 59.9 would give 59.
			score = (int) ((float)questionMaxScore * (1-quotient) + (float)questionMinScore * quotient);
		}

		if (isLastQuestion){
			// Applied after the time rule, so a timed-out last answer also gets its minimum
			// scaled.
			score = (int) (score * bonusMultiplier);
		}

		return score;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCategory() {
		return this.category;
	}

	public int getFirstColor() {
		return firstColor;
	}

	public void setFirstColor(int firstColor) {
		this.firstColor = firstColor;
	}

	public int getSecondColor() {
		return secondColor;
	}

	public void setSecondColor(int secondColor) {
		this.secondColor = secondColor;
	}

	public int getThirdColor() {
		return thirdColor;
	}

	public void setThirdColor(int thirdColor) {
		this.thirdColor = thirdColor;
	}

	public int getQuestionIndex() {
		return questionIndex;
	}

	public void setQuestionIndex(int questionIndex) {
		this.questionIndex = questionIndex;
	}

	public ArrayList<Map> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<Map> questions) {
		this.questions = questions;
	}

	public ArrayList<Map<String, String>> getPlayerAnswers() {
		return playerAnswers;
	}

	public void setPlayerAnswers(ArrayList<Map<String, String>> playerAnswers) {
		this.playerAnswers = playerAnswers;
	}

	public ArrayList<Map<String, String>> getOpponentAnswers() {
		return opponentAnswers;
	}

	public void setOpponentAnswers(ArrayList<Map<String, String>> opponentAnswers) {
		this.opponentAnswers = opponentAnswers;
	}

	public int getGameType() {
		return gameType;
	}

	public void setGameType(int gameType) {
		this.gameType = gameType;
	}

	public int getPlayerScore() {
		return playerScore;
	}

	public void setPlayerScore(int playerScore) {
		this.playerScore = playerScore;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	public String getPlayerImage() {
		return playerImage;
	}

	public void setPlayerImage(String playerImage) {
		this.playerImage = playerImage;
	}

	public int getOpponentScore() {
		return opponentScore;
	}

	public void setOpponentScore(int opponentScore) {
		this.opponentScore = opponentScore;
	}

	public String getOpponentName() {
		return opponentName;
	}

	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
	}

	public String getOpponentImage() {
		return opponentImage;
	}

	public void setOpponentImage(String opponentImage) {
		this.opponentImage = opponentImage;
	}

	public String getOpponentFullName() {
		return opponentFullName;
	}

	public void setOpponentFullName(String opponentFullName) {
		this.opponentFullName = opponentFullName;
	}

	public String getOpponentGender() {
		return opponentGender;
	}

	public void setOpponentGender(String opponentGender) {
		this.opponentGender = opponentGender;
	}

	public String getOpponentFbid() {
		return opponentFbid;
	}

	public void setOpponentFbid(String opponentFbid) {
		this.opponentFbid = opponentFbid;
	}

	public String getOpponentUserId() {
		return opponentUserId;
	}

	public void setOpponentUserId(String opponentUserId) {
		this.opponentUserId = opponentUserId;
	}

	public String getOpponentDate() {
		return opponentDate;
	}

	public void setOpponentDate(String opponentDate) {
		this.opponentDate = opponentDate;
	}

	public int getChallengeId() {
		return challengeId;
	}

	public void setChallengeId(int challengeId) {
		this.challengeId = challengeId;
	}

	/**
	 * Collects the union of every question's "tags" list; a tag used by several questions appears
	 * only once.
	 */
	public HashSet<String> getQuestionTags(){
		HashSet<String> questionTagSet = new HashSet<String>();
		for (int k = 0; k < questions.size(); k++) {
			ArrayList<String> tags = (ArrayList<String>) questions.get(k).get("tags");
			for (String tag: tags){
				questionTagSet.add(tag);
			}
		}

		return questionTagSet;
	}

	/**
	 * Rebuilds questions and opponentAnswers from the "game" object of the response and sets the
	 * opponent profile fields. The game needs "questions" and "answers" arrays, and each question
	 * needs "answers", "tags" and "scoring" arrays. Values are stored as opt returns them, so
	 * "correct" may be any JSON number type.
	 */
	public void loadGame(JSONObject response) {
		JSONObject game = response.optJSONObject("game");

		/* LOAD QUESTIONS */
		JSONArray jsonQuestions = game.optJSONArray("questions");
		questions = new ArrayList<Map>();

		for (int k = 0; k < jsonQuestions.length(); k++) {
			JSONObject jsonQuestion = (JSONObject) jsonQuestions.opt(k);
			Map question = new HashMap();
			question.put("version", jsonQuestion.opt("version"));
			question.put("id", jsonQuestion.opt("id"));

			ArrayList<String> answers = new ArrayList<String>();
			JSONArray jsonAnswers = (JSONArray) jsonQuestion.opt("answers");
			for (int i = 0; i < jsonAnswers.length(); i++) {
				answers.add(jsonAnswers.optString(i));
			}
			// Save order of answers in array.
			question.put("answers", answers);
			// Save question, answers and right answer in map.
			question.put("question", jsonQuestion.opt("question"));
			question.put("answer1", jsonQuestion.opt("answer1"));
			question.put("answer2", jsonQuestion.opt("answer2"));
			question.put("answer3", jsonQuestion.opt("answer3"));
			question.put("answer4", jsonQuestion.opt("answer4"));
			question.put("correct", jsonQuestion.opt("correct"));

			// Save image and tags in map.
			question.put("image", jsonQuestion.opt("image"));
			ArrayList<String> tags = new ArrayList<String>();
			JSONArray jsonTags = (JSONArray) jsonQuestion.opt("tags");
			for (int j = 0; j < jsonTags.length(); j++) {
				tags.add(jsonTags.optString(j));
			}
			question.put("tags", tags);

			// Save scoring in map.
			ArrayList<Integer> scoring = new ArrayList<Integer>();
			JSONArray jsonScoring = (JSONArray) jsonQuestion.opt("scoring");
			for (int j = 0; j < jsonScoring.length(); j++) {
				// optInt yields 0 for an entry that is not a number, so such a scoring slot reads
				// as 0.
				scoring.add(jsonScoring.optInt(j));
			}

			question.put("scoring", scoring);

			// A JSON null (e.g. "image": null) is stored as an empty text, as the local questions
			// mark a question without image, so the map stays serializable.
			for (Object key : question.keySet()) {
				// Replacing the value of an existing key is not a structural change, so doing it
				// while iterating keySet does not throw ConcurrentModificationException.
				if (question.get(key) == JSONObject.NULL) question.put(key, "");
			}

			// Add question to questions array.
			questions.add(question);
		}

		/* LOAD OPPONENT ANSWERS */
		JSONArray jsonAnswers = game.optJSONArray("answers");
		opponentAnswers = new ArrayList<Map<String, String>>();
		for (int i = 0; i < jsonAnswers.length(); i++) {
			JSONObject jsonAnswer = jsonAnswers.optJSONObject(i);
			HashMap<String, String> answer = new HashMap<String, String>();
			// Values are turned into text: a missing answer or score becomes "0", and a missing
			// time becomes "NaN".
			answer.put("answer", "" + jsonAnswer.optInt("answer"));
			answer.put("score", "" + jsonAnswer.optInt("score"));
			answer.put("time", "" + jsonAnswer.optDouble("time"));
			opponentAnswers.add(answer);
		}

		/* LOAD OPPONENT DATA */
		Locale ptBRLocale = new Locale("pt", "BR");

		// The full name is kept as is. The display name is its first word upper-cased with pt-BR
		// rules, so "ana souza" gives "ANA". A name made only of spaces splits to an empty array,
		// which the length check guards, and opponentName then keeps the full text.
		opponentFullName = opponentName = game.optString("name");
		String[] names = opponentName.split(" ");
		if (names.length > 0) {
			opponentName = names[0].toUpperCase(ptBRLocale);
		}

		// optString with no fallback returns an empty text for a missing key, just as the calls
		// with an explicit one do.
		opponentGender = game.optString("gender");
		opponentFbid = game.optString("fbid", "");
		opponentUserId = game.optString("userId", "");
		opponentOriginalScore = game.optInt("score", 0);
		opponentDate = game.optString("date", "");

		// Without an fbid the image field holds the gender text; with one it holds the profile
		// picture URL built from the two constant parts.
		opponentImage = opponentGender;

		if (opponentFbid.length() > 0){
			opponentImage = Constants.FACEBOOK_PROFILE_PICTURE_P1 + opponentFbid + Constants.FACEBOOK_PROFILE_PICTURE_P2;
		}
	}

	/**
	 * Looks up this category's name by its id in the application's category JSON and formats it as
	 * a key, so "Copa America" gives "copa_america". optString returns an empty text for an id
	 * that is missing, so such an id yields an empty text rather than null.
	 */
	public String getCategoryName() {
		JSONObject categoryNames = AndroidApplication.categories.optJSONObject("category_names");
		String categoryName = categoryNames.optString(String.valueOf(category));

		// formating string.
		if (categoryName != null) {
			categoryName = categoryName.replaceAll(" ", "_").toLowerCase();
		}

		return categoryName;
	}

	/**
	 * Both challenge and response games report "game_multiplayer"; any other value, including the
	 * default 0, gives "game_not_recognized".
	 */
	public String getGameTypeName() {
		switch(gameType){
		case (GAME_SOLO): return "game_solo";
		case (GAME_CHALLENGE): return "game_multiplayer";
		case (GAME_RESPONSE): return "game_multiplayer";
		case (GAME_RANDOM): return "game_random";
		}

		return "game_not_recognized";
	}

	/**
	 * Compares, position by position, the player's answer index with the question's "correct"
	 * value. playerAnswers must hold at least as many entries as questions, and each "answer" must
	 * parse as an integer, or Integer.parseInt throws.
	 */
	public int getNumberOfCorrectAnswers(){
		int numberOfCorrectAnswers = 0;

		for (int i=0; i<questions.size(); i++) {
			Map question = questions.get(i);
			Map<String, String> answer = playerAnswers.get(i);
			// Going through Number accepts whatever numeric type the JSON parser stored.
			int correct = ((Number) question.get("correct")).intValue();
			int playerAnswer = Integer.parseInt(answer.get("answer"));
			if (correct == playerAnswer) {
				numberOfCorrectAnswers++;
			}
		}

		return numberOfCorrectAnswers;
	}
}
