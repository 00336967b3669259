/*
 * Shows a scan history list for a chosen day range as one lazy column: a header with totals, range
 * chips, then a loading, error, empty or grouped-by-day list, plus an optional banner and detail
 * dialog. The composable keeps no state of its own. Every value arrives as a parameter, and every
 * user action goes out through a callback, so the caller must feed back a new selectedDays,
 * bannerMessage or selectedEntry for anything on screen to change.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.ScanHistoryDay
import com.example.model.ScanHistoryEntry
import com.example.ui.components.PushBannerAlert
import com.example.ui.components.ScanHistoryDayHeader
import com.example.ui.components.ScanHistoryDetailDialog
import com.example.ui.theme.MintBright

/**
 * Each pair is a day count and its chip label; the count is passed to ScanRangeChip as days and
 * compared there with selectedDays.
 */
private val ScanRangeOptions = listOf(1 to "Hari Ini", 7 to "7 Hari", 14 to "14 Hari", 30 to "30 Hari")

@Composable
fun FingerScanTabScreen(
    days: List<ScanHistoryDay>,
    isLoading: Boolean,
    errorMessage: String?,
    selectedDays: Int,
    bannerMessage: String?,
    selectedEntry: ScanHistoryEntry?,
    onRangeChange: (Int) -> Unit,
    onRetry: () -> Unit,
    onDismissBanner: () -> Unit,
    onEntryClick: (ScanHistoryEntry) -> Unit,
    onDismissDetail: () -> Unit
) {
    // Counts entries across all loaded days, so two days holding 3 and 5 entries give 8, shown in
    // the header as "8 scan · 2 hari".
    val totalThisView = days.sumOf { it.entries.size }
    // The Box lets the detail dialog sit beside the list instead of inside a scrolling item.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Spacer(Modifier.height(8.dp)) }

            // The banner item is added only while a message exists, so hiding it depends on the
            // caller clearing bannerMessage after onDismissBanner.
            if (bannerMessage != null) {
                item { PushBannerAlert(message = bannerMessage, onDismiss = onDismissBanner) }
            }

            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "RIWAYAT SCAN ADMS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp
                    )
                    // A placeholder replaces the counts only for a first load; during a reload
                    // with days present, the counts of the current data stay visible.
                    Text(
                        if (isLoading && days.isEmpty()) "Memuat…" else "$totalThisView scan · ${days.size} hari",
                        color = MintBright,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(ScanRangeOptions) { (rangeDays, label) ->
                        ScanRangeChip(
                            days = rangeDays,
                            label = label,
                            selectedDays = selectedDays,
                            onSelect = onRangeChange
                        )
                    }
                }
            }

            // The order of branches sets priority: loading, then error, then empty, then list.
            // Because the error needs an empty list, a failed reload that still has days keeps the
            // list and shows no error text.
            if (isLoading && days.isEmpty()) {
                item { LoadingBox() }
            } else if (errorMessage != null && days.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            errorMessage,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(6.dp))
                        TextButton(onClick = onRetry) { Text("Coba lagi") }
                    }
                }
            } else if (days.isEmpty()) {
                item { EmptyState() }
            } else {
                // During a reload with data present, the loader sits above the existing days
                // rather than replacing them.
                if (isLoading) {
                    item { LoadingBox() }
                }

                for (day in days) {
                    // The day_ and scan_ prefixes keep header keys and entry keys apart in the
                    // same lazy list, where every key must be unique; a repeated dateYmd or entry
                    // id would break that rule.
                    item(key = "day_${day.dateYmd}") {
                        ScanHistoryDayHeader(dateLabel = day.dateLabel, count = day.entries.size)
                    }

                    // Clicking only reports the entry; the dialog opens once the caller sets
                    // selectedEntry.
                    items(day.entries, key = { "scan_${it.id}" }) { entry ->
                        ScanEntryItem(entry = entry, onClick = { onEntryClick(entry) })
                    }
                }
            }

            item { Spacer(Modifier.height(24.dp)) }
        }

        // Detail popup for the selected entry
        if (selectedEntry != null) {
            // Closing the dialog depends on the caller setting selectedEntry back to null after
            // onDismissDetail.
            ScanHistoryDetailDialog(entry = selectedEntry, onDismiss = onDismissDetail)
        }
    }
}
