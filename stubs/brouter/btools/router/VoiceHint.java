// Stand-in for BRouter's btools.router.VoiceHint (BRouter is not served): a turn command at a track
// node, chosen from the turn angle with BRouter's thresholds (no side roads are known, so straight
// on gives no hint).
package btools.router;

public class VoiceHint {
  /**
   * BRouter's roundabout commands never come from this stub.
   */
  static final String[] COMMANDS = {"", "C", "TL", "TSLL", "TSHL", "TR", "TSLR", "TSHR", "KL", "KR", "TLU", "TRU"};
  int cmd;
  int indexInTrack;
  int roundaboutExit;

  /**
   * Adds to the track a hint at node index for a turn of angle degrees (negative = left), unless
   * nearly straight.
   */
  static void add(OsmTrack track, int index, double angle) {
    double a = Math.abs(angle);
    int side = angle < 0 ? 0 : 3; // TL, TSLL, TSHL or TR, TSLR, TSHR
    if (a < 21) return;
    VoiceHint hint = new VoiceHint();
    hint.indexInTrack = index;
    hint.cmd = a < 45 ? 3 + side : a < 135 ? (a > 110 ? 4 : a < 60 ? 3 : 2) + side : a < 159 ? 4 + side : angle < 0 ? 10 : 11;
    track.hints.add(hint);
  }

  /** BRouter's command string: TL, TSLR, TU, ... */
  public String getCommandString(int timode) {
    return cmd == 10 ? "TU" : COMMANDS[cmd];
  }

  public int getExitNumber() { return roundaboutExit; }
}
