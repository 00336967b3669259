package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Meneruskan jumlah pesan HR belum dibaca ke state UI.
private class HrCountCollector(private val viewModel: MainViewModel) : FlowCollector<Int> {
    /**
     * The latest count overwrites the previous one and is not summed across emissions.
     */
    override suspend fun emit(value: Int) {
        viewModel._uiState.update { it.copy(hrUnreadCount = value) }
    }
}
