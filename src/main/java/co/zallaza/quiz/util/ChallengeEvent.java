/*
 * Carries one challenge count, fixed when the event is built.
 */
package co.zallaza.quiz.util;

public class ChallengeEvent {

  public final int challenges;

  public ChallengeEvent(int challenges)
  {
    this.challenges = challenges;
  }
}
