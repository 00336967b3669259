/*
 * Room row for table "hr_messages"; autoGenerate is off and id has no default, so every new
 * message must supply its own key.
 */
package com.example.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "hr_messages")
data class HrMessageEntity(
    @PrimaryKey(autoGenerate = false) val id: Long,
    val title: String,
    val body: String,
    val sender: String,
    val timestamp: Long,
    val isRead: Boolean = false
)
