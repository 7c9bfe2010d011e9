/*
 * Renders one row of a place list through the shared EndpointPlace composable. invoke folds the
 * composer's checks on scope and index into dirty and skips the row when they allow. Otherwise it
 * reads items[index] and keeps a remembered RouteEndpointPlaceAction tied to focus, model, place
 * and the endpoint ordinal, which EndpointPlace receives as its click action.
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

/**
 * ItemContent lambda for endpoint picker — delegates to shared EndpointPlace composable.
 */
class RouteEndpointItemContent(
    private val items: List<Place>,
    private val focus: FocusManager,
    private val model: MapsModel,
    private val endpoint: RouteEndpoint
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 6 carry the scope's state from the caller. When both bits are 0, the composer is
        // asked, and dirty gets 4 if scope changed or 2 if it did not.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Bits 48 work the same way for index: 32 means changed and 16 means unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when the bits under 147 read exactly 146. With changed = 0 and
        // nothing changed, dirty is 2 or 16 = 18, and 18 and 147 = 18, so the body still runs.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }

            // Throws if index is outside items, so items must match the count the list was built with.
            val place = items[index]
            composer.startReplaceGroup(-1594898303)
            sourceInformation(composer, "CN(place)*78@6718L49,78@6698L69:RoutePlannerUi.kt#kwdo4e")

            // Remembered click action, recreated when any captured value changes
            sourceInformationMarkerStart(composer, -1714015698, "CC(remember):RoutePlannerUi.kt#9igjgp")
            // Infix or does not short-circuit, so every comparison is made on each pass.
            val invalid = composer.changedInstance(focus) or composer.changedInstance(model) or
                composer.changedInstance(place) or composer.changed(endpoint.ordinal)
            var action = composer.rememberedValue()
            if (invalid || action === Composer.Empty) {
                action = RouteEndpointPlaceAction(
                    focus=focus,
                    model=model,
                    place=place,
                    endpoint=endpoint)
                composer.updateRememberedValue(action)
            }
            sourceInformationMarkerEnd(composer)

            @Suppress("UNCHECKED_CAST")
            ((@androidx.compose.runtime.Composable { EndpointPlace(place, action as () -> Unit) }) as (Composer, Int) -> Unit)(composer, 0)

            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the row's earlier output in place.
            composer.skipToGroupEnd()
        }
    }
}
