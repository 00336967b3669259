/*
 * Describes one scan record by its date key, formatted times, machine name and verify value.
 */
package com.example.model

data class ScanHistoryEntry(
    val id: Long,
    val dateYmd: String,
    val timeDisplay: String,
    val datetimeDisplay: String,
    val machineName: String,
    val verify: Int
)
