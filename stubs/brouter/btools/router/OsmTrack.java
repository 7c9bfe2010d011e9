// Stand-in for BRouter's btools.router.OsmTrack (BRouter is not served): the found track's nodes, length and
// voice hints.
package btools.router;

import java.util.ArrayList;
import java.util.List;

public final class OsmTrack {
  public List<OsmPathElement> nodes = new ArrayList<>();
  /** Track length in metres. */
  public int distance;
  final List<VoiceHint> hints = new ArrayList<>();

  public int getTotalSeconds() {
    return nodes.size() < 2 ? 0 : Math.round(nodes.get(nodes.size() - 1).getTime() - nodes.get(0).getTime());
  }

  /** The voice hint at node i of the track, or null. */
  public VoiceHint getVoiceHint(int i) {
    for (VoiceHint hint : hints) if (hint.indexInTrack == i) return hint;
    return null;
  }
}
