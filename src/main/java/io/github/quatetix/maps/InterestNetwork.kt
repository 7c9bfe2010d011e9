/*
 * Posts the Overpass query that interestQuery builds for the given bounds and kinds to the
 * provider's HTTPS endpoint. The JSON reply is read on the IO dispatcher, and interestsFrom parses
 * it into an InterestBatch on the Default dispatcher.
 */
package io.github.quatetix.maps

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks up points of interest and speed cameras for an area on an Overpass server. */
class InterestNetwork {
    suspend fun load(bounds: MapBounds, kinds: Set<InterestKind>, provider: String): InterestBatch {
        val query = interestQuery(bounds, kinds)
        val json = withContext(Dispatchers.IO) {
            val connection = (URI(httpsEndpoint(provider)).toURL().openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so a redirect reply is not 200 and fails below.
                connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
                requestMethod = "POST"; doOutput = true
                setRequestProperty("User-Agent", "AuroraMaps/0.5.0 (Android; https://maps-app.example)")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            }
            try {
                // The query goes as a form field named data, URL-encoded to match the form content
                // type.
                connection.outputStream.use { it.write(("data=" + URLEncoder.encode(query, "UTF-8")).toByteArray()) }
                val code = connection.responseCode
                if (code != 200) throw IOException("Map details service unavailable (HTTP $code).")
                // The reply is read through readBounded with a 2,097,152-byte (2 MiB) limit and
                // decoded as UTF-8.
                connection.inputStream.use { String(readBounded(it, 2_097_152), Charsets.UTF_8) }
            } finally {
                // Runs on both the success path and the failure path, including the non-200 throw.
                connection.disconnect()
            }
        }
        return withContext(Dispatchers.Default) { interestsFrom(json, bounds, kinds) }
    }
}
