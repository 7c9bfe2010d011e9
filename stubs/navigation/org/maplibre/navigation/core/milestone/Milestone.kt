// Stand-in for org.maplibre.navigation.core.milestone (MapLibre Navigation), which is not served:
// Milestone, VoiceInstructionMilestone and MilestoneEventListener, as far as the stand-in engine
// reports them.
package org.maplibre.navigation.core.milestone

import org.maplibre.navigation.core.models.VoiceInstructions
import org.maplibre.navigation.core.routeprogress.RouteProgress

open class Milestone

/** Reached when the metres left on the step fall to one of the step's voice instructions. */
class VoiceInstructionMilestone(val instructions: VoiceInstructions) : Milestone() {
    val announcement: String? get() = instructions.announcement
}

fun interface MilestoneEventListener {
    /** [instruction] is the text to speak or show for the milestone, if any. */
    fun onMilestoneEvent(routeProgress: RouteProgress, instruction: String?, milestone: Milestone)
}
