/*
 * Moves the displayed camera pose toward each new target through a render callback. Small moves
 * are animated linearly over 900 ms, and large moves or a first pose are rendered at once. The
 * displayed pose is updated every frame, so a new move starts from wherever the previous animation
 * stopped.
 */
package io.github.quatetix.maps

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import kotlin.math.abs

class NavigationMotion(private val render: (NavigationPose) -> Unit) {
    private var animator: ValueAnimator? = null
    private var displayed: NavigationPose? = null

    fun move(target: NavigationPose) {
        animator?.cancel()
        val start = displayed
        // Large jumps are shown at once instead of being animated
        if (start == null || abs(start.point.latitude - target.point.latitude) > .005 || abs((target.point.longitude - start.point.longitude + 540) % 360 - 180) > .01) {
            displayed = target
            render(target)
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            interpolator = LinearInterpolator()
            addUpdateListener {
                val fraction = it.animatedValue as Float
                // Storing each frame in displayed lets a cancelled animation hand its current pose
                // to the next move.
                interpolatePose(start, target, fraction.toDouble()).also { pose -> displayed = pose; render(pose) }
            }
            this.start()
        }
    }

    /**
     * Stops motion but keeps the displayed pose, so the next move still animates from it.
     */
    fun pause() {
        animator?.cancel()
        animator = null
    }

    /**
     * Clearing displayed makes the next move jump straight to its target.
     */
    fun reset() {
        pause()
        displayed = null
    }
}
