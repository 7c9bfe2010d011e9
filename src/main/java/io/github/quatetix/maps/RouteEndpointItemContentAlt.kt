/*
 * Builds the same place row as RouteEndpointItemContent, with its own group keys and source
 * positions, so its composer groups are keyed apart from that class's. invoke checks scope and
 * index, skips when the composer allows, and otherwise remembers a click action and calls
 * EndpointPlace with it.
 */
package io.github.quatetix.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusManager

class RouteEndpointItemContentAlt(
    private val items: List<Place>,
    private val focus: FocusManager,
    private val model: MapsModel,
    private val endpoint: RouteEndpoint
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left bits 6 unset, 4 means scope changed and 2 means it is the same.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Bits 48 do the same for index: 32 means changed and 16 means the same.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs only when dirty masked with 147 differs from 146. The low bit goes to
        // shouldExecute as its second argument.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }

            // index must lie in 0 until items.size, or this throws.
            val place = items[index]
            composer.startReplaceGroup(236892709)
            sourceInformation(composer, "CN(place)*83@7255L49,83@7235L69:RoutePlannerUi.kt#kwdo4e")

            // Remembered click action, recreated when any captured value changes
            sourceInformationMarkerStart(composer, 1947304970, "CC(remember):RoutePlannerUi.kt#9igjgp")
            val invalid = composer.changedInstance(focus) or composer.changedInstance(model) or
                composer.changedInstance(place) or composer.changed(endpoint.ordinal)
            var action = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so the first pass always builds the
            // action.
            if (invalid || action === Composer.Empty) {
                action = RouteEndpointPlaceAction(
                    focus=focus,
                    model=model,
                    place=place,
                    endpoint=endpoint)
                composer.updateRememberedValue(action)
            }
            sourceInformationMarkerEnd(composer)

            // The remembered value is cast to () -> Unit, and the lambda is run with 0 as its
            // changed flags.
            @Suppress("UNCHECKED_CAST")
            ((@androidx.compose.runtime.Composable { EndpointPlace(place, action as () -> Unit) }) as (Composer, Int) -> Unit)(composer, 0)

            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
