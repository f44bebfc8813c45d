/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package co.zallaza.quiz.fc.peru;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "co.zallaza.quiz.fc.peru.permission.C2D_MESSAGE";
  }
}
