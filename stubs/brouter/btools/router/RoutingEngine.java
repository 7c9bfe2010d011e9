// Stand-in for BRouter's btools.router.RoutingEngine (BRouter, a whole routing engine, is not
// served). It reads the profile's global assignments (keyValues override them), refuses a waypoint
// whose 5x5 degree .rd5 tile is missing from the segments folder or unsound, and joins the
// waypoints with straight segments at the profile's speed, with a voice hint where the line turns.
// Errors are BRouter's messages in getErrorMessage().
package btools.router;

import btools.mapaccess.PhysicalFile;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutingEngine {
  protected List<OsmNodeNamed> waypoints;
  protected File segmentDir;
  protected OsmTrack foundTrack = new OsmTrack();
  protected String errorMessage;
  private volatile boolean terminated;
  private final Map<String, Double> globals = new HashMap<>();

  public RoutingEngine(String outfileBase, String logfileBase, File segmentDir, List<OsmNodeNamed> waypoints,
                       RoutingContext rc) {
    this.segmentDir = segmentDir;
    this.waypoints = waypoints;
    File profile = new File(rc.localFunction);
    if (!profile.isFile()) throw new IllegalArgumentException("profile " + profile + " does not exist");
    File lookups = new File(profile.getParentFile(), "lookups.dat");
    if (!lookups.isFile()) throw new IllegalArgumentException("lookup file " + lookups + " not found");
    try {
      boolean global = false;
      for (String line : Files.readAllLines(profile.toPath())) {
        String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
        // Only assignments in the global context are kept. BRouter also evaluates the way and node
        // contexts to cost each segment, but this stub skips them, so those sections have no
        // effect here.
        if (words[0].startsWith("---context:")) global = words[0].equals("---context:global");
        if (!global || words.length < 4 || !words[0].equals("assign") || !words[2].equals("=")) continue;
        String given = rc.keyValues == null ? null : rc.keyValues.get(words[1]);
        List<String> tokens = given != null ? List.of(given) : Arrays.asList(words).subList(3, words.length);
        globals.put(words[1], evaluate(new ArrayDeque<>(tokens)));
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot parse profile " + profile + ": " + e);
    }
    int mode = globals.getOrDefault("turnInstructionMode", 0.).intValue();
    if (mode != 1) rc.turnInstructionMode = mode;
  }

  /** A number, true/false, a variable assigned before, or "if c then a else b" / "switch c a b". */
  private double evaluate(Deque<String> tokens) {
    // Operators other than if and switch, such as BRouter's add, multiply, max, and and or, fall
    // through to parseDouble and throw NumberFormatException. The constructor reports that as
    // "cannot parse profile", while BRouter evaluates them.
    String token = tokens.pop();
    if (token.equals("if") || token.equals("switch")) {
      boolean condition = evaluate(tokens) != 0;
      if ("then".equals(tokens.peek())) tokens.pop();
      double yes = evaluate(tokens);
      if ("else".equals(tokens.peek())) tokens.pop();
      double no = evaluate(tokens);
      return condition ? yes : no;
    }
    return token.equals("true") ? 1 : token.equals("false") ? 0
      : globals.containsKey(token) ? globals.get(token) : Double.parseDouble(token);
  }

  public void doRun(long maxRunningTime) {
    long start = System.currentTimeMillis();
    try {
      if (waypoints.size() < 2) throw new IllegalArgumentException("we need two lat/lon points at least!");
      for (OsmNodeNamed wp : waypoints) {
        int lon = Math.min(wp.ilon, 359999999) / 5000000 * 5 - 180;
        int lat = Math.min(wp.ilat, 179999999) / 5000000 * 5 - 90;
        String name = (lon < 0 ? "W" + -lon : "E" + lon) + "_" + (lat < 0 ? "S" + -lat : "N" + lat) + ".rd5";
        File file = new File(segmentDir, name);
        if (!file.isFile()) throw new IllegalArgumentException("datafile " + name + " not found");
        String damage = PhysicalFile.checkFileIntegrity(file);
        if (damage != null) throw new IllegalArgumentException(damage);
      }
      // km/h: KinematicModel's vmax (car profiles), else StdModel's maxSpeed with BRouter's
      // defaults.
      double foot = globals.getOrDefault("validForFoot", 0.);
      double speed = globals.getOrDefault("vmax", globals.getOrDefault("maxSpeed", foot != 0 ? 6. : 45.)) / 3.6;
      OsmTrack track = foundTrack;
      double meters = 0, heading = 0;
      for (int i = 0; i < waypoints.size(); i++) {
        if (terminated || maxRunningTime > 0 && System.currentTimeMillis() - start > maxRunningTime) {
          throw new IllegalArgumentException("operation killed by thread-priority-watchdog after "
            + (System.currentTimeMillis() - start) / 1000 + " seconds");
        }
        OsmNodeNamed a = waypoints.get(Math.max(i - 1, 0)), b = waypoints.get(i);
        double lat1 = Math.toRadians(a.ilat / 1e6 - 90), lat2 = Math.toRadians(b.ilat / 1e6 - 90);
        double dLon = Math.toRadians((b.ilon - a.ilon) / 1e6);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        meters += 2 * 6371008.8 * Math.asin(Math.sqrt(Math.min(1, h)));
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
          Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        if (i > 1) VoiceHint.add(track, i - 1, (bearing - heading + 540) % 360 - 180);
        heading = bearing;
        track.nodes.add(new OsmPathElement(b.ilon, b.ilat, (float) (meters / speed)));
      }
    } catch (RuntimeException e) {
      foundTrack = new OsmTrack();
      errorMessage = e instanceof IllegalArgumentException ? e.getMessage() : e.toString();
    }
  }

  public String getErrorMessage() { return errorMessage; }

  public OsmTrack getFoundTrack() { return foundTrack; }

  public void terminate() { terminated = true; }
}
