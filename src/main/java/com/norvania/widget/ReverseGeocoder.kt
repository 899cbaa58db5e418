/*
 * Turns a latitude/longitude pair into a short place label by calling the OpenStreetMap reverse
 * geocoding endpoint and picking fields from the JSON reply. resolveLabel blocks on network I/O,
 * so it must run off the main thread. A non-2xx reply, a missing body, or a reply with no usable
 * fields gives null, while network failures and malformed JSON surface as exceptions.
 */
package com.norvania.widget

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Lightweight OSM Nominatim reverse geocode for a human-readable place line (city + state).
 */
object ReverseGeocoder {

    /**
     * One client is shared by every lookup, and the 8-second connect and read limits cap how long
     * a call can block.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private const val USER_AGENT = "UV-Index-Widget/1.0 (https://widget-contact.example)"

    fun resolveLabel(lat: Double, lng: Double): String? {
        val urlBuilder = "https://nominatim.openstreetmap.org/reverse".toHttpUrl().newBuilder()
            .addQueryParameter("format", "jsonv2")
            .addQueryParameter("lat", lat.toString())
            .addQueryParameter("lon", lng.toString())
            .addQueryParameter("accept-language", "en")
        val request = Request.Builder()
            .url(urlBuilder.build())
            .header("User-Agent", USER_AGENT)
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val root = JSONObject(body)
            val addr = root.optJSONObject("address") ?: return shortDisplay(root)
            // Takes the first key in this order that holds a non-blank value, so a reply with only
            // town and county yields the town.
            val city = sequenceOf("city", "town", "village", "hamlet", "municipality", "county")
                .mapNotNull { k ->
                    addr.optString(k, "").takeIf { it.isNotBlank() }
                }
                .firstOrNull()
            val state = addr.optString("state", "").takeIf { it.isNotBlank() }
            // The full label is "city, state"; when only one of the two is present it is returned
            // alone, and with neither the lookup falls back to display_name.
            if (city != null && state != null) return "$city, $state"
            if (city != null) return city
            if (state != null) return state
            return shortDisplay(root)
        }
    }

    private fun shortDisplay(root: JSONObject): String? {
        val d = root.optString("display_name", "").ifBlank { null } ?: return null
        // A label over 42 characters keeps its first 39 and gains an ellipsis, so a 50-character
        // name becomes 40 characters.
        return if (d.length > 42) d.take(39) + "…" else d
    }
}
