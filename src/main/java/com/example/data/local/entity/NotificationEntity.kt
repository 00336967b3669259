/*
 * Room row for table "push_notifications" describing one notification with its scan type and
 * machine name.
 */
package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id 0L lets Room assign a new key on insert.
 */
@Entity(tableName = "push_notifications")
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String,
    val body: String,
    val timestamp: Long,
    val scanType: String,
    val machineName: String,
    val isRead: Boolean = false,  // status baca/belum baca
    val extraData: String = ""    // info tambahan opsional
)
