/*
 * Refreshes every widget instance. It takes the last known device location, or else the stored
 * coordinates, resolves a place label and fetches current conditions. It then saves the result and
 * pushes it to the widgets. Without coordinates, or when the fetch fails, it re-pushes the stored
 * texts with a changed label and status.
 */
package com.norvania.widget

import android.content.Context
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WidgetRepository {

    /**
     * All work, including the preference I/O and the network call, runs on the IO dispatcher.
     */
    suspend fun refresh(context: Context) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val loc = LocationHelper.getBestLastLocation(app)
        val coords = when {
            loc != null -> Pair(loc.latitude, loc.longitude)
            else -> WidgetDataStore.loadCoords(app)
        }
        if (coords == null) {
            val prev = WidgetDataStore.load(app)
            UvWidgetProvider.pushAll(
                app,
                prev.copy(
                    placeLabel = "Grant location in app",
                    updatedText = "Open UV Widget app once"
                )
            )
            return@withContext
        }
        val (lat, lng) = coords
        // Stored even when they came from the store, so the next run can fall back to them if no
        // location is available.
        WidgetDataStore.saveCoords(app, lat, lng)
        // Resolved outside the try, so an exception here propagates to the caller instead of
        // reaching the offline branch.
        val placeLabel = PlaceLabelResolver.resolve(app, lat, lng)
        try {
            val current = OpenMeteoClient.fetchCurrent(lat, lng)
            val uvStr = formatUv(current.uvIndex)
            val tempStr = "${current.temperatureF.roundToInt()}°"
            val updated = "Updated " + DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
            val data = WidgetData(tempStr, "UV $uvStr", placeLabel, updated)
            WidgetDataStore.save(app, data)
            UvWidgetProvider.pushAll(app, data)
        } catch (e: Exception) {
            // Keeps the previous temperature and UV text. The offline hint shows only when there
            // has never been a successful update.
            val prev = WidgetDataStore.load(app)
            UvWidgetProvider.pushAll(
                app,
                prev.copy(
                    placeLabel = placeLabel,
                    updatedText = if (prev.updatedText.isNotEmpty()) prev.updatedText
                    else "Offline — tap ↻ to retry"
                )
            )
        }
    }

    /**
     * Values of 9.5 and above show as whole numbers, e.g. 9.5 gives "10". Lower ones keep one
     * decimal, e.g. 3.0 gives "3.0". Locale.US forces a dot separator.
     */
    private fun formatUv(value: Double): String =
        if (value >= 9.5) value.roundToInt().toString()
        else String.format(Locale.US, "%.1f", value)
}
