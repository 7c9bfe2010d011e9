// Stand-in for BRouter's btools.router.RoutingContext (BRouter is not served): the profile file and
// the parameters that override its global assignments.
package btools.router;

import java.util.Map;

public final class RoutingContext {
  /** Path of the .brf profile; lookups.dat sits beside it. */
  public String localFunction;
  /**
   * Profile parameters (e.g. avoid_toll=1), overriding the profile's global "assign" of the same
   * name.
   */
  public Map<String, String> keyValues;
  /** Set from the profile's turnInstructionMode unless that is 1 (auto), as in BRouter. */
  public int turnInstructionMode;
}
