/*
 * Builds HTML text for in-game messages: a randomly chosen phrase from one of the static arrays
 * followed by a colored label from the string resources, or a result message chosen by
 * performance. firstQuestion and betweenQuestions need the arrays they pick from to be set and
 * non-empty, since Random.nextInt rejects a bound of zero.
 */
package co.zallaza.quiz.util;

import android.content.Context;

import co.zallaza.quiz.fc.peru.R;

import java.util.Random;

public class Messages {
	//M E S S A G E S
	static String[] firstQuestionMessages;
	static String[] correctAnswerMessages;
	static String[] wrongAnswerMessages;
	static String[] wonMessagesStart;
	static String[] wonMessagesEnd;
	static String[] lostMessagesStart;
	static String[] lostMessagesEnd;

	/**
	 * The color goes into the font tag as given, so it must include any leading '#', unlike
	 * result, which adds the '#' itself.
	 */
	public static String firstQuestion(String color, Context ctx) {
		Random r = new Random();
		String resultMessage = firstQuestionMessages[r.nextInt(firstQuestionMessages.length)];

		resultMessage += "<br><font color=\"" + color + "\">" + ctx.getString(R.string.game_question_1_label) + "</font>";

		return resultMessage;
	}

	/**
	 * Question numbers 2 to 5 get their label; any other number still appends the font tag, with
	 * empty content.
	 */
	public static String betweenQuestions(String color, int questionNumber, boolean isCorrect, Context ctx) {
		Random r = new Random();
		String resultMessage = "";
		if (isCorrect) {
			resultMessage = correctAnswerMessages[r.nextInt(correctAnswerMessages.length)];
		} else {
			resultMessage = wrongAnswerMessages[r.nextInt(wrongAnswerMessages.length)];
		}

		String questionMessage ="";
		switch(questionNumber){
		case(2): questionMessage = ctx.getString(R.string.game_question_2_label); break;
		case(3): questionMessage = ctx.getString(R.string.game_question_3_label); break;
		case(4): questionMessage = ctx.getString(R.string.game_question_4_label); break;
		case(5): questionMessage = ctx.getString(R.string.game_question_5_label); break;
		}

		resultMessage += "<br><font color=\"" +  color + "\">" + questionMessage + "</font>";

		return resultMessage;
	}

	/**
	 * true maps to 1, the high-performance message, and false to 0, which falls to the
	 * low-performance default.
	 */
	public static String result(Context context, String color, boolean hasWon){
		return result(context, color, hasWon?1:0);
	}

	public static String result(Context context, String color, int resultType){
		Random r = new Random();

		String player = "";
		String message = "";

		// 1 is high and 2 is medium; any other value, including 0, gives the low-performance text.
		switch (resultType) {

		//LOW PERFORMANCE
		default:
			message = context.getString(R.string.game_message_low_points);
			break;
		//HIGH PERFORMANCE
		case 1:
			message = context.getString(R.string.game_message_high_points);
			break;
		//MEDIUM PERFORMANCE
		case 2:
			message = context.getString(R.string.game_message_medium_points);
			break;
		}

		message += "<font color=\"#" + color + "\">" + player + "</font>";
		return message;
	}
}
