/*
 * Groups a list of scan history entries under one date key and its label.
 */
package com.example.model

data class ScanHistoryDay(
    val dateYmd: String,
    val dateLabel: String,
    val entries: List<ScanHistoryEntry>
)
