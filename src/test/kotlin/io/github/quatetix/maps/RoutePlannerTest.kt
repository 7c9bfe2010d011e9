/*
 * Runs the route planner on a phone-sized MainActivity. One test goes through a searched
 * destination, a chosen start, the alternatives and steps, one added stop and clearing the route.
 * The other seeds a selection and two stops straight into the model and edits them in the stops
 * editor. Screen drives the UI by text, and the assertions read the MapsModel that the screen
 * uses.
 */
package io.github.quatetix.maps

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 3 on the phone: the route planner and its stops editor, driven by their texts (Screen is in PhoneTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoutePlannerTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val screen = Screen(rule)
    /**
     * A getter, so the model is fetched from the activity the rule has already launched.
     */
    private val model get() = ViewModelProvider(rule.activity)[MapsModel::class.java]

    @Test fun job3PlanRouteWithStopAlternativesStepsAndClear() {
        screen.tap("Use online maps")
        screen.search("Maribor"); screen.tap("Maribor")
        screen.tap("Directions here")
        // Change opens the start picker; the place picked from the next search becomes the start,
        // as the check below shows.
        screen.tap("Change")
        screen.see("Your location"); screen.see("Choose on map")
        screen.search("Ljubljana Castle"); screen.tap("Ljubljana Castle")
        assertEquals("Ljubljana Castle", model.start?.name)
        screen.tap("Directions")
        // A "Route 3" entry means at least three alternatives are listed.
        screen.see("Route 3", substring = true)
        // The entry is scrolled into view before a real click; assertSame then checks that the
        // route is the very object at index 1 of the alternatives.
        rule.onNode(hasText("Route 2", substring = true)).performScrollTo().performClick()
        assertSame(model.alternatives[1], model.route)
        screen.tap("Steps")
        // The last step's instruction must be shown in the steps list.
        screen.see(model.route!!.steps.last().instruction)

        // One stop on the way: the route is recalculated through it, without alternatives.
        screen.tap("Edit route")
        screen.tap("Add stops")
        // The stop search uses its own "Add a stop" field; "1. Celje" then shows the stop's
        // 1-based position.
        screen.type("Add a stop", "Celje"); screen.tap("Search"); screen.tap("Celje")
        screen.see("1. Celje")
        screen.tap("Done")
        assertEquals(listOf("Celje"), model.stops.map { it.name })
        screen.tap("Directions")
        screen.see("Route 1", substring = true)
        // With a stop on the way only one route comes back.
        assertEquals(1, model.alternatives.size)
        screen.tap("Clear route")
        assertNull(model.route)
        assertEquals(emptyList<Place>(), model.stops)
        screen.see("Search places")
    }

    @Test fun stopsEditorMovesAndRemovesStops() {
        val a = Place("A", "", Point(46.0, 14.0))
        val b = Place("B", "", Point(46.1, 14.1))
        // runOnIdle runs this on the UI thread once the app is idle: C is selected and [A, B] set
        // as stops.
        rule.runOnIdle { model.select(Place("C", "", Point(46.2, 14.2))); model.applyStops(listOf(a, b)) }
        screen.tap("Directions here")
        // Stop numbers count from 1: moving stop 1 down turns [A, B] into [B, A].
        screen.tap("Stops"); screen.tap("Move stop 1 down"); screen.tap("Done")
        assertEquals(listOf(b, a), model.stops)
        // Stop 2 is now A, so removing it leaves [B].
        screen.tap("Stops"); screen.tap("Remove stop 2"); screen.tap("Done")
        assertEquals(listOf(b), model.stops)
    }
}
