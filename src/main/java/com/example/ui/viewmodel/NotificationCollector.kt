/*
 * Each notification list a flow emits replaces notifications in the view model's UI state, leaving
 * other fields unchanged.
 */
package com.example.ui.viewmodel

import com.example.model.PushNotificationItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Pass-through: daftar notifikasi langsung ke state UI.
private class NotificationCollector(private val viewModel: MainViewModel) : FlowCollector<List<PushNotificationItem>> {
    override suspend fun emit(value: List<PushNotificationItem>) {
        viewModel._uiState.update { it.copy(notifications = value) }
    }
}
