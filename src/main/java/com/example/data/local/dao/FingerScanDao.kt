package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.data.local.entity.FingerScanEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FingerScanDao {
    /** Newest scan first. */
    @Query("SELECT * FROM finger_scan_logs WHERE nik = :nik ORDER BY scanTimeMillis DESC")
    fun getLogsForNik(nik: String): Flow<List<FingerScanEntity>>

    @Insert
    suspend fun insertLog(log: FingerScanEntity)
}
