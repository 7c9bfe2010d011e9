/*
 * Builds the car template for one screen, chosen each time the host asks for it. A stopping
 * controller comes first, then active guidance, and only then the screen's own page. The model is
 * read through the controller on every render. Row and action callbacks change the model or push
 * pages through the controller, then call refresh or invalidate so a new template is built. The
 * offset field is this screen's own paging position in the saved and recent lists.
 */
package io.github.quatetix.maps

import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapController
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo

class CarMapsScreen(
    private val controller: CarMapsController,
    internal val page: CarPage,
    private var offset: Int = 0,
) : Screen(controller.context) {
    /**
     * This is a getter, so every access reads the controller's current model rather than one
     * captured when the screen was built.
     */
    private val model get() = controller.model

    /**
     * The checks run in a fixed order: the stop message beats everything, and active guidance
     * beats the page. So any screen on the stack shows navigation while guidance runs.
     */
    override fun onGetTemplate(): Template {
        if (controller.stopping) return MessageTemplate.Builder("Stopping navigation…")
            .setHeaderAction(Action.APP_ICON).build()
        if (model.guidance.active) return navigationTemplate()
        return when (page) {
            CarPage.HOME -> homeTemplate()
            CarPage.SEARCH -> searchTemplate()
            CarPage.SAVED, CarPage.RECENT -> placesTemplate()
            CarPage.PREVIEW -> previewTemplate()
            CarPage.ROUTES -> routesTemplate()
        }
    }

    /**
     * Title and detail are cut to 160 characters. A null or blank detail adds no text line, so the
     * row shows the title alone.
     */
    private fun row(title: String, detail: String?, click: () -> Unit): Row =
        Row.Builder().setTitle(title.take(160)).also { builder ->
            detail?.takeIf(String::isNotBlank)?.let { builder.addText(it.take(160)) }
        }.setOnClickListener { click() }.build()

    private fun action(title: String, click: () -> Unit): Action =
        Action.Builder().setTitle(title).setOnClickListener { click() }.build()

    /**
     * Wraps a content template in a map template whose map controller carries the controller's map
     * action strip.
     */
    private fun mapped(content: Template): Template = MapWithContentTemplate.Builder()
        .setContentTemplate(content)
        .setMapController(MapController.Builder().setMapActionStrip(controller.mapActions()).build())
        .build()

    private fun homeTemplate(): Template {
        // With online maps off and no offline pack, the home page shows a setup message instead of
        // the menu.
        if (!model.online && model.offlinePack == null) return MessageTemplate.Builder(
            "On your phone, choose a downloaded map or enable online maps in Aurora Maps " +
                "settings, then reconnect Android Auto."
        ).setTitle("Set up Aurora Maps").setHeaderAction(Action.APP_ICON).build()
        // The place counts come from the current sizes of the saved and recent lists.
        val list = ItemList.Builder()
            .addItem(row("Search", "Find a destination") { controller.push(CarPage.SEARCH) })
            .addItem(row("Saved places", "${model.saved.size} places") { controller.push(CarPage.SAVED) })
            .addItem(row("Recent destinations", "${model.recent.size} places") { controller.push(CarPage.RECENT) })
            .build()
        return ListTemplate.Builder().setTitle("Aurora Maps").setHeaderAction(Action.APP_ICON)
            .setSingleList(list).build().let(::mapped)
    }

    private fun searchTemplate(): Template {
        // The empty-list message prefers model.message, and results are capped at
        // controller.listLimit. While model.busy is set, the template shows loading and the list
        // is not attached.
        val results = ItemList.Builder()
            .setNoItemsMessage(model.message ?: "Type or speak a place, then search.")
            .also { builder -> model.results.take(controller.listLimit).forEach { place ->
                builder.addItem(row(place.name, place.detail) { controller.choose(place) })
            } }.build()
        return SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) {
                // Typing only stores the query, cut to 512 characters. It starts no search.
                model.query = searchText.take(512)
            }

            override fun onSearchSubmitted(searchText: String) {
                // Blank submissions are ignored. Otherwise the query is stored, the search is run
                // and a refresh is requested.
                if (searchText.isBlank()) return
                model.query = searchText.take(512)
                model.search()
                controller.refresh()
            }
        }).setHeaderAction(Action.BACK)
            .setSearchHint("Search places")
            .setInitialSearchText(model.query)
            .setShowKeyboardByDefault(true)
            .also { builder -> if (model.busy) builder.setLoading(true) else builder.setItemList(results) }
            .build()
    }

    private fun placesTemplate(): Template {
        // Saved and recent pages share this code and differ only in source list, title and empty
        // message.
        val source = if (page == CarPage.SAVED) model.saved else model.recent
        // One slot is kept free for the "More places" row. For example, a listLimit of 6 gives
        // pages of 5 places.
        val pageSize = controller.listLimit - 1
        val list = ItemList.Builder()
            .setNoItemsMessage(if (page == CarPage.SAVED) "Save places in Aurora Maps on your phone." else "No recent destinations.")
            .also { builder ->
                source.drop(offset).take(pageSize).forEach { place ->
                    builder.addItem(row(place.name, place.detail) { controller.choose(place) })
                }
                // The "More places" row appears only when places remain past this page. With 12
                // places, offset 5 and page size 5, 12 > 10 shows it; at offset 10 only 2 places
                // remain and it is hidden.
                if (source.size > offset + pageSize) builder.addItem(row("More places", null) {
                    // Offset belongs to this screen instance, so invalidate rebuilds the same list
                    // at the next page.
                    offset += pageSize
                    invalidate()
                })
            }.build()
        // "Previous" appears only past the first page. It steps back by one page and clamps at 0,
        // so an offset of 3 with page size 5 returns to 0.
        return ListTemplate.Builder()
            .setTitle(if (page == CarPage.SAVED) "Saved places" else "Recent destinations")
            .setHeaderAction(Action.BACK).setSingleList(list).also { builder ->
                if (offset > 0) builder.setActionStrip(ActionStrip.Builder()
                    .addAction(action("Previous") { offset = (offset - pageSize).coerceAtLeast(0); invalidate() })
                    .build())
            }.build()
    }

    private fun previewTemplate(): Template {
        // With no selected destination the preview falls back to the home template.
        val destination = model.selected ?: return homeTemplate()
        val pane = Pane.Builder().also { builder ->
            if (model.busy || model.locating) builder.setLoading(true) else {
                // The text shows the route's duration and distance, else the model message, else a
                // prompt to calculate a route.
                builder.addRow(Row.Builder().setTitle(destination.name.take(160)).addText(
                    model.route?.let { "${durationText(it.seconds)} · ${distanceText(it.meters)}" }
                        ?: (model.message?.take(160) ?: "Calculate a route from your current location.")
                ).build())
                // "Start" is offered only when the route has navigationJson. Otherwise the pane
                // offers a location retry.
                if (model.route?.navigationJson != null) builder.addAction(action("Start") { controller.start() })
                else builder.addAction(action("Retry location") { controller.locate() })
                // The "Routes" choice appears only with more than one alternative to choose from.
                if (model.alternatives.size > 1) builder.addAction(action("Routes") { controller.push(CarPage.ROUTES) })
            }
        }.build()
        return PaneTemplate.Builder(pane).setTitle("Route preview").setHeaderAction(Action.BACK)
            .build().let(::mapped)
    }

    private fun routesTemplate(): Template {
        // At most three alternatives are listed; index is the position in model.alternatives that
        // selectRoute receives.
        val list = ItemList.Builder().setNoItemsMessage("No routes. Retry from the destination.")
            .also { builder -> model.alternatives.take(3).forEachIndexed { index, route ->
                builder.addItem(row(
                    "${durationText(route.seconds)} · ${distanceText(route.meters)}",
                    route.summary,
                ) {
                    // The chosen index selects the route. Popping returns to the preview beneath,
                    // and the refresh redraws it with that route.
                    model.selectRoute(index)
                    screenManager.pop()
                    controller.refresh()
                })
            } }.build()
        return ListTemplate.Builder().setTitle("Choose a route").setHeaderAction(Action.BACK)
            .setSingleList(list).build().let(::mapped)
    }

    private fun navigationTemplate(): Template {
        val guidance = model.guidance
        // While waiting, rerouting or off route, the step shows loading. Otherwise it shows
        // carStep, built with the controller's demo flag, and the distance to the next maneuver.
        val current = RoutingInfo.Builder().also { builder ->
            if (guidance.waiting || guidance.rerouting || guidance.offRoute) builder.setLoading(true)
            else builder.setCurrentStep(
                carStep(guidance, controller.demo),
                carDistance(guidance.nextMeters),
            )
        }.build()
        // The voice icon reflects the current voice state, and tapping it sets the opposite state.
        val actions = ActionStrip.Builder()
            .addAction(action("Stop") { controller.stop() })
            .addAction(controller.iconAction(
                if (guidance.voice) R.drawable.car_voice_on else R.drawable.car_voice_off
            ) { model.voice(!guidance.voice); controller.refresh() })
            .build()
        return NavigationTemplate.Builder().setNavigationInfo(current).setActionStrip(actions)
            .setMapActionStrip(controller.mapActions()).also { builder ->
                if (!guidance.waiting && !guidance.rerouting && !guidance.offRoute) {
                    // The arrival estimate uses the same condition as the step, so no estimate
                    // shows while the step is loading.
                    builder.setDestinationTravelEstimate(
                        carEstimate(guidance.remainingMeters, guidance.remainingSeconds)
                    )
                }
            }.build()
    }
}
