/*
 * Carries one push notification's text, timestamp, scan type, machine name and read state, which
 * starts as unread.
 */
package com.example.model

data class PushNotificationItem(
    val id: Long,
    val title: String,
    val body: String,
    val timestamp: Long,
    val timeAgo: String,
    val scanType: String,
    val machineName: String,
    val isRead: Boolean = false,
    val extraData: String = ""
)
