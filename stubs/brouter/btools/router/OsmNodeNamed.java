// Stand-in for BRouter's btools.router.OsmNodeNamed (BRouter is not served): a named waypoint.
// ilon/ilat are BRouter's integer microdegrees, (lon + 180) * 1e6 and (lat + 90) * 1e6 (inherited
// from OsmNode in BRouter).
package btools.router;

public class OsmNodeNamed {
  public String name;
  public int ilon;
  public int ilat;
}
