/*
 * Holds one tracker entry: display labels, optional note, number, weekday, hour.
 */
package com.dorleren.shared.trackers

data class EntryLine(
    val id: String,
    val whenLabel: String,
    val valueLabel: String,
    val note: String?,
    val numeric: Double?,
    val weekday: Int,
    val hour: Int,
)
