/**
 * Holds a profile name and a difficulty level, starting as "empty" and 1.
 */
public final class PlayerSettings {
  public String profileName = "empty";
  public int    difficulty  = 1;
}
