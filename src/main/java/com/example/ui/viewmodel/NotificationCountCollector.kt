/*
 * Each emitted count is written to unreadNotifCount in the view model's UI state.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Meneruskan jumlah notifikasi ke state UI.
private class NotificationCountCollector(private val viewModel: MainViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._uiState.update { it.copy(unreadNotifCount = value) }
    }
}
