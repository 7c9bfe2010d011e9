// Stand-in for BRouter's btools.router.OsmTrack (BRouter is not served): the found track's nodes
// and voice hints.
package btools.router;

import java.util.ArrayList;
import java.util.List;

public final class OsmTrack {
  public List<OsmPathElement> nodes = new ArrayList<>();
  final List<VoiceHint> hints = new ArrayList<>();

  /** The voice hint at node i of the track, or null. */
  public VoiceHint getVoiceHint(int i) {
    for (VoiceHint hint : hints) if (hint.indexInTrack == i) return hint;
    return null;
  }
}
