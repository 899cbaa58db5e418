package com.norvania.widget

import android.content.Context
import java.util.Locale

object PlaceLabelResolver {

    /**
     * Never fails: without a geocoder label the coordinates themselves become the label.
     */
    fun resolve(context: Context, lat: Double, lng: Double): String =
        try {
            ReverseGeocoder.resolveLabel(lat, lng)
        } catch (_: Exception) {
            null
        } ?: String.format(Locale.US, "%.2f, %.2f", lat, lng)
}
