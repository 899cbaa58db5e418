/*
 * Holds a widget's four display strings; placeholder puts its message in placeLabel.
 */
package com.norvania.widget

data class WidgetData(
    val tempText: String,
    val uvText: String,
    val placeLabel: String,
    val updatedText: String
) {
    companion object {
        fun placeholder(msg: String) = WidgetData("—", "UV —", msg, "")
    }
}
