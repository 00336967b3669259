/*
 * Holds absence counts per category, each defaulting to zero.
 */
package com.example.model

data class OfficialRekap(
    val alpa: Int = 0,
    val ijin: Int = 0,
    val sakit: Int = 0,
    val telat: Int = 0,
    val cuti: Int = 0,
    val totalHari: Int = 0
) {
    /**
     * Sums the five absence counts, leaving out totalHari, and is recomputed on every access.
     */
    val total get() = alpa + ijin + sakit + telat + cuti
}
