/*
 * Stateless job state exposed as the shared INSTANCE; toString reports "Active".
 */
package unnamed;

public final class ActiveState implements JobState {

  public static final ActiveState INSTANCE = new ActiveState();

  @Override
  public final String toString() {
    return "Active";
  }
}
