package com.example.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.data.local.entity.HrMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface HrMessageDao {
    /** Newest message first. */
    @Query("SELECT * FROM hr_messages ORDER BY timestamp DESC")
    fun getAll(): Flow<List<HrMessageEntity>>

    @Query("SELECT COUNT(*) FROM hr_messages WHERE isRead = 0")
    fun getUnreadCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM hr_messages WHERE id = :id")
    suspend fun countById(id: Long): Int

    /** Aborts on an id that is already stored (see HrMessageEntity). */
    @Insert
    suspend fun insert(message: HrMessageEntity)

    @Query("UPDATE hr_messages SET isRead = 1 WHERE id = :id")
    suspend fun markAsRead(id: Long)

    @Query("UPDATE hr_messages SET isRead = 1 WHERE isRead = 0")
    suspend fun markAllAsRead()
}
