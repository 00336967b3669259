package com.example.ui.viewmodel

import com.example.model.FingerScanLog
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Pass-through: daftar log finger scan langsung ke state UI.
private class FingerScanLogCollector(private val viewModel: MainViewModel) : FlowCollector<List<FingerScanLog>> {
    /**
     * Each emission replaces the whole list in state and is never merged with earlier logs.
     */
    override suspend fun emit(value: List<FingerScanLog>) {
        viewModel._uiState.update { it.copy(fingerScanLogs = value) }
    }
}
