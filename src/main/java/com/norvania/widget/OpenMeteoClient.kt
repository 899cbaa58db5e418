package com.norvania.widget

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Current conditions from the Open-Meteo forecast API.
 */
object OpenMeteoClient {

    data class Current(val temperatureF: Double, val uvIndex: Double)

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Blocks the calling thread. Throws IOException on a network failure or an HTTP error status,
     * and JSONException when the answer lacks the current readings.
     */
    fun fetchCurrent(lat: Double, lng: Double): Current {
        val url = "${BuildConfig.FORECAST_API_BASE}/v1/forecast".toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lng.toString())
            .addQueryParameter("current", "temperature_2m,uv_index")
            .addQueryParameter("temperature_unit", "fahrenheit")
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val current = JSONObject(resp.body!!.string()).getJSONObject("current")
            return Current(current.getDouble("temperature_2m"), current.getDouble("uv_index"))
        }
    }
}
