// Stand-in for BRouter's btools.router.OsmPathElement (BRouter is not served): one node of a found
// track.
package btools.router;

public class OsmPathElement {
  private final int ilon;
  private final int ilat;
  private final float time;

  OsmPathElement(int ilon, int ilat, float time) {
    this.ilon = ilon;
    this.ilat = ilat;
    this.time = time;
  }

  public final int getILon() { return ilon; }

  public final int getILat() { return ilat; }

  /** Seconds from the start of the track to this node. */
  public final float getTime() { return time; }
}
