package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row for table "finger_scan_logs". The default id 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "finger_scan_logs")
data class FingerScanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nik: String,
    val namaKaryawan: String,
    val scanTimeMillis: Long,
    val timeDisplay: String,
    val dateDisplay: String,
    val scanType: String,
    val machineId: String,
    val machineName: String,
    val location: String,
    val verificationMode: String,
    val verifyScore: String,
    val isSuccess: Boolean
)
