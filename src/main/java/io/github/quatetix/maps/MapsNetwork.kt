/*
 * Looks up places and routes from configurable map providers over HTTPS, sending every network
 * call through one throttled request helper. search and routes hold the companion's mutex for
 * their whole exchange, so their network calls run one at a time across all instances. request
 * then spaces calls at least 1.1 s apart using a shared timestamp. Search results are cached per
 * provider and query, and Valhalla routing may send extra requests to collect up to three distinct
 * routes.
 */
package io.github.quatetix.maps

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MapsNetwork {
    /**
     * Uses insertion order, so keys.first() is the oldest entry. It is only read and written while
     * holding gate.
     */
    private val searchCache = LinkedHashMap<String, List<Place>>()

    suspend fun search(text: String, providers: Providers): List<Place> {
        // Coordinate input returns at once, without the length check, the lock or any network
        // call.
        coordinateQuery(text)?.let { point ->
            return listOf(Place(point.coordinate, "Coordinates", point))
        }
        // Checks the trimmed length, so " a " (1 character) throws IllegalArgumentException.
        require(text.trim().length in 2..MaxSearchLength) { "Enter a place name or latitude, longitude." }
        // Pairing the provider with the query keeps one provider's results from being served for
        // another.
        val key = providers.search + "\n" + text.trim()
        gate.withLock {
            // The lookup happens inside the lock, so a concurrent identical search waits and then
            // gets the first caller's cached result.
            searchCache[key]?.let { return it }
            val endpoint = httpsEndpoint(providers.search)
            val url = "$endpoint/?limit=8&q=" + URLEncoder.encode(text.trim(), "UTF-8")
            val result = placesFrom(request(url))
            // Evicts first-in rather than least-recently-used, because reads do not reorder the
            // map; the size never exceeds 64.
            if (searchCache.size >= 64) searchCache.remove(searchCache.keys.first())
            searchCache[key] = result
            return result
        }
    }

    suspend fun routes(
        start: Point,
        end: Point,
        travel: Travel,
        providers: Providers,
        preferences: RoutePreferences = RoutePreferences(),
        language: String = "en",
        includeAlternatives: Boolean = true,
        stops: List<Point> = emptyList(),
    ): List<Route> = gate.withLock {
        if (providers.kind == RoutingKind.VALHALLA) {
            val payload = valhallaRequest(start, end, travel, preferences, language, stops)
            // Asks for two alternates only when there are no intermediate stops.
            val body = JSONObject(payload).put("alternates", if (includeAlternatives && stops.isEmpty()) 2 else 0).toString()
            val response = request(httpsEndpoint(providers.routing), body)
            val result = withContext(Dispatchers.Default) { routesFrom(response) }.toMutableList()
            // Too few alternatives for a car trip: ask again with other costing; failures here are not fatal.
            if (includeAlternatives && stops.isEmpty() && result.size < 3 && travel == Travel.CAR) {
                // Builds up to two fallback bodies: a highway-avoiding request, skipped if already
                // avoiding, and the original payload with use_distance 0.7.
                val extraPayloads = buildList {
                    if (!preferences.avoidHighways) add(valhallaRequest(start, end, travel, preferences.copy(avoidHighways = true), language))
                    add(JSONObject(payload).apply { getJSONObject("costing_options").getJSONObject("auto").put("use_distance", 0.7) }.toString())
                }
                for (body in extraPayloads) {
                    // Stops once three distinct geometries exist, so the second fallback may never
                    // be sent.
                    if (result.distinctBy { it.points }.size >= 3) break
                    try {
                        val extra = request(httpsEndpoint(providers.routing), body)
                        result += withContext(Dispatchers.Default) { routesFrom(extra) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        break
                    }
                }
            }
            // Example: 2 routes plus 2 extra with one duplicate geometry gives 3 unique routes,
            // ordered fastest first.
            return result.distinctBy { it.points }.sortedBy { it.seconds }.take(3)
        } else {
            // Any non-default preference is rejected before a network call is made.
            require(preferences == RoutePreferences()) { "This OSRM provider does not support avoidance options. Choose Valhalla in Settings." }
            val endpoint = httpsEndpoint(providers.routing)
            val locations = (listOf(start) + stops + end).joinToString(";") { it.routing }
            val url = "$endpoint/routed-${travel.path}/route/v1/driving/$locations?overview=full&geometries=geojson&steps=true&alternatives=2"
            val json = request(url)
            return withContext(Dispatchers.Default) { routesFrom(json) }
        }
    }

    /**
     * first() throws NoSuchElementException if no route is parsed.
     */
    suspend fun route(start: Point, end: Point, travel: Travel, providers: Providers): Route =
        routes(start, end, travel, providers).first()

    private suspend fun request(url: String, body: String? = null): String = withContext(Dispatchers.IO) {
        // Keep at least 1.1 s between requests to the shared map services.
        val wait = 1_100L - (SystemClock.elapsedRealtime() - lastRequest)
        if (wait > 0) delay(wait)
        // Stamped before connecting, so the spacing is measured between request starts.
        lastRequest = SystemClock.elapsedRealtime()
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx response fails the status check below.
            connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
            setRequestProperty("User-Agent", "AuroraMaps/0.5.0 (Android; https://maps-app.example)")
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (body != null) {
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Any status other than 200 throws IllegalStateException, with a separate message for
            // 429.
            if (code != 200) error(if (code == 429) "Provider is busy. Wait before trying again." else "Map service unavailable (HTTP $code). Try again later or change provider in Settings.")
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Checked before each write, so the body never exceeds 8 MiB.
                    if (output.size() + count > 8 * 1_024 * 1_024) error("Map service response is too large.")
                    output.write(buffer, 0, count)
                }
                output.toString("UTF-8")
            }
        } finally {
            // Runs on both success and error paths.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Shared by every instance; lastRequest changes only inside request, which is called while
         * gate is held.
         */
        private val gate = Mutex(); private var lastRequest = -1_100L
    }
}
