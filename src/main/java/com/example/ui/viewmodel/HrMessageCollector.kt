/*
 * Each HR message list emitted by a flow replaces hrMessages in the view model's UI state through
 * an atomic update.
 */
package com.example.ui.viewmodel

import com.example.model.HrMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Collector that bridges Flow -> MutableStateFlow
private class HrMessageCollector(private val viewModel: MainViewModel) : FlowCollector<List<HrMessage>> {
    override suspend fun emit(value: List<HrMessage>) {
        viewModel._uiState.update { it.copy(hrMessages = value) }
    }
}
