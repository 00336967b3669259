/*
 * Immutable message record with a sender, a timestamp ts and a read flag.
 */
package com.example.model

data class HrMessage(
    val id: String,
    val title: String,
    val body: String,
    val sender: String,
    val ts: Long,
    val read: Boolean
)
