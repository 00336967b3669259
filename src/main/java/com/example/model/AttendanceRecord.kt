package com.example.model

/**
 * Representation of a single parsed and structured attendance day log.
 */
data class AttendanceRecord(
    val id: String,
    val dateFormatted: String,
    val dayOfWeek: String,
    val dayNumber: String,
    val monthYear: String,
    val epochMillis: Long,
    val code: String,               // Full code string from cell (e.g. "S11")
    val categoryKey: String,        // "hadir", "telat", "off", "sakit", "izin", "cuti", "alpha", "waiting", "empty", "lain"
    val categoryTitle: String,      // "Hadir", "Telat", "Libur / Off", "Sakit", "Izin", "Cuti", "Alpha", "Proses HR", "Kosong" or the code itself
    val description: String,        // Full dictionary meaning (e.g. "Telat <1 jam, Shift Siang")
    val isLate: Boolean,
    val otHours: Double,
    val shiftType: String,          // "Shift Siang", "Shift Malam", "Off", "Reguler", "Dinas"
    val statusColorHex: Long        // Mapped status color code
)
