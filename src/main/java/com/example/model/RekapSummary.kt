/*
 * Holds attendance counts per status, plus overtime hours and the count of overtime days, all
 * defaulting to zero.
 */
package com.example.model

data class RekapSummary(
    val hadir: Int = 0,
    val telat: Int = 0,
    val sakit: Int = 0,
    val ijin: Int = 0,
    val cuti: Int = 0,
    val alpa: Int = 0,
    val off: Int = 0,
    val totalHari: Int = 0,
    val totalOtJam: Double = 0.0,
    val otHariCount: Int = 0
)
