/*
 * Lists the four scan kinds, pairing each with a display title and a badge color stored as a Long.
 */
package com.example.model

enum class ScanType(val title: String, val badgeColor: Long) {
    MASUK("Scan Masuk", 0xFF3EE6A8),
    PULANG("Scan Pulang", 0xFF38BDF8),
    LEMBUR_MASUK("Lembur Masuk", 0xFFA78BFA),
    LEMBUR_KELUAR("Lembur Selesai", 0xFFFFCE73)
}
