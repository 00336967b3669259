/*
 * Holds one scan record: employee, time as millis plus preformatted text, scanType, machine and
 * location, with isSuccess defaulting to true.
 */
package com.example.model

data class FingerScanLog(
    val id: Long,
    val nik: String,
    val namaKaryawan: String,
    val scanTimeMillis: Long,
    val timeDisplay: String,
    val dateDisplay: String,
    val scanType: ScanType,
    val machineId: String,
    val machineName: String,
    val location: String,
    val verificationMode: String,
    val verifyScore: String,
    val isSuccess: Boolean = true
)
