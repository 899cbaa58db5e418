/*
 * Persists the last shown widget texts and the last used coordinates in one private
 * SharedPreferences file. WidgetRepository writes both after a refresh, and reads them back when
 * it has no fresh location or the fetch fails.
 */
package com.norvania.widget

import android.content.Context

object WidgetDataStore {
    private const val PREF = "uv_widget_prefs"
    private const val K_TEMP = "temp"
    private const val K_UV = "uv"
    private const val K_PLACE = "place"
    private const val K_UPDATED = "updated"
    private const val K_LAT = "lat"
    private const val K_LNG = "lng"

    /**
     * Each missing key falls back to a default. These match placeholder's dashes, except that the
     * place label falls back to "UV Widget".
     */
    fun load(context: Context): WidgetData {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return WidgetData(
            tempText = sp.getString(K_TEMP, "—") ?: "—",
            uvText = sp.getString(K_UV, "UV —") ?: "UV —",
            placeLabel = sp.getString(K_PLACE, "UV Widget") ?: "UV Widget",
            updatedText = sp.getString(K_UPDATED, "") ?: ""
        )
    }

    /**
     * apply() writes asynchronously. A load right after it in the same process still sees the new
     * values through the in-memory preferences.
     */
    fun save(context: Context, data: WidgetData) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(K_TEMP, data.tempText)
            .putString(K_UV, data.uvText)
            .putString(K_PLACE, data.placeLabel)
            .putString(K_UPDATED, data.updatedText)
            .apply()
    }

    /**
     * Stored as Float, so only about seven significant digits survive. For example, 40.712776
     * reads back as roughly 40.71278.
     */
    fun saveCoords(context: Context, lat: Double, lng: Double) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putFloat(K_LAT, lat.toFloat())
            .putFloat(K_LNG, lng.toFloat())
            .apply()
    }

    fun loadCoords(context: Context): Pair<Double, Double>? {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Both keys must be present. Otherwise getFloat's 0f defaults would produce a fake (0, 0)
        // location.
        if (!sp.contains(K_LAT) || !sp.contains(K_LNG)) return null
        return Pair(
            sp.getFloat(K_LAT, 0f).toDouble(),
            sp.getFloat(K_LNG, 0f).toDouble()
        )
    }
}
