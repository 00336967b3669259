/*
 * Renders the attendance tab as one scrolling column: a today-scan card, a stats grid, an official
 * recap card, a history card, a trend chart, filter chips and a calendar grid, with a detail
 * dialog drawn over it when a record is selected. The screen keeps no state of its own; every
 * value arrives as a parameter and every action leaves through a callback, so the caller owns the
 * filter key, the selected record and all loading and error flags. Records come from either the
 * live list or the loaded history list, are narrowed by the filter key, and only then reach the
 * calendar grid.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AttendanceRecord
import com.example.model.Employee
import com.example.model.OfficialRekap
import com.example.model.RekapSummary
import com.example.ui.components.AttendanceCalendarGrid
import com.example.ui.components.AttendanceDetailDialog
import com.example.ui.components.AttendanceHistoryCard
import com.example.ui.components.BentoStatsGrid
import com.example.ui.components.OfficialRekapCard
import com.example.ui.components.TodayScanCard
import com.example.ui.components.rekapRange
import com.example.ui.theme.MintBright
import com.example.ui.theme.OvertimePurple

@Composable
fun PresensiTabScreen(
    employee: Employee?,
    records: List<AttendanceRecord>,
    rekap: RekapSummary,
    isLoading: Boolean = false,
    filter: String,
    scanTime: String? = null,
    scanCount: Int = 0,
    record: AttendanceRecord?,
    officialRekapLoading: Boolean,
    officialRekap: OfficialRekap?,
    officialRekapError: String?,
    officialRekapLabel: String,
    onLoadRekap: (label: String, from: String, to: String) -> Unit,
    historyActive: Boolean,
    historyLoading: Boolean,
    historyRecords: List<AttendanceRecord>,
    historyError: String?,
    historyLabel: String,
    onLoadHistory: (label: String, from: String, to: String) -> Unit,
    onClearHistory: () -> Unit,
    onFilterChange: (String) -> Unit,
    onRecordClick: (AttendanceRecord) -> Unit,
    onDismissDetail: () -> Unit,
    onOpenScan: () -> Unit
) {
    // Muat rekap resmi bulan ini bila belum ada, belum dimuat, dan tidak ada error.
    LaunchedEffect(employee?.nik) {
        // The effect is keyed on the nik only, so later changes to officialRekap or to the loading
        // and error flags do not restart it. A null nik skips the load. A non-null
        // officialRekapError also blocks it, so a failed load is not retried from here.
        if (employee?.nik != null && officialRekap == null && !officialRekapLoading && officialRekapError == null) {
            // rekapRange returns label, from and to as a destructured triple for the current
            // month.
            val (label, from, to) = rekapRange("bulan_ini")
            onLoadRekap(label, from, to)
        }
    }

    // While history is active, the history list replaces the live records for the trend chart, the
    // "Semua" count and the calendar grid.
    val tabRecords = if (historyActive) historyRecords else records

    // Any filter string other than the two keys, including "semua" or an unknown value, shows
    // every record. Example: with 10 records of which 2 have otHours 1.5, "lembur" leaves 2.
    // "tidak_hadir" keeps four category keys, not only alpha.
    val visibleRecords = when (filter) {
        "lembur" -> tabRecords.filter { it.otHours > 0 }
        "tidak_hadir" -> tabRecords.filter { it.categoryKey in listOf("alpha", "sakit", "izin", "cuti") }
        else -> tabRecords
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Kartu scan presensi hari ini
            item {
                Spacer(Modifier.height(6.dp))
                TodayScanCard(scanTime, scanCount, onOpenScan)
            }

            item {
                // With no employee loaded, the stats grid receives the text "0" as the leave
                // limit.
                val limitCuti = employee?.limitCuti ?: "0"
                BentoStatsGrid(rekap, limitCuti, isLoading)
            }

            // The card gets the same onLoadRekap callback as the startup effect, so either can
            // trigger a recap load.
            item { OfficialRekapCard(officialRekapLoading, officialRekap, officialRekapError, officialRekapLabel, onLoadRekap) }

            // The card receives only the size of historyRecords, not the filtered list.
            item { AttendanceHistoryCard(historyActive, historyLoading, historyRecords.size, historyError, historyLabel, onLoadHistory, onClearHistory) }

            // The chart gets the unfiltered tab records, so selecting a chip does not change it.
            item { PresenceTrendChart(tabRecords) }

            // Filter row pintasan
            item {
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        FilterChip(
                            selected = filter == "semua",
                            onClick = { onFilterChange("semua") },
                            label = { Text("Semua (${tabRecords.size})", fontSize = 11.sp) },
                            shape = RoundedCornerShape(10.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MintBright,
                                selectedLabelColor = Color(0xFF042F1A)
                            )
                        )
                        FilterChip(
                            selected = filter == "lembur",
                            onClick = { onFilterChange("lembur") },
                            label = { Text("Lembur", fontSize = 11.sp) },
                            shape = RoundedCornerShape(10.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = OvertimePurple,
                                selectedLabelColor = Color(0xFF1E1038)
                            )
                        )
                        // Although it is labelled "Alpha", this chip selects the filter that also
                        // keeps sakit, izin and cuti records.
                        FilterChip(
                            selected = filter == "tidak_hadir",
                            onClick = { onFilterChange("tidak_hadir") },
                            label = { Text("Alpha", fontSize = 11.sp) },
                            shape = RoundedCornerShape(10.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(0xFFEF4444),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
            }

            // The empty state depends on the filtered list. For example, choosing "lembur" when no
            // record has overtime shows it even though tabRecords is not empty.
            if (visibleRecords.isEmpty()) {
                item { EmptyAttendanceState() }
            } else {
                item { AttendanceCalendarGrid(records = visibleRecords, isLoading = isLoading, onRecordClick = onRecordClick) }
            }

            item { Spacer(Modifier.height(12.dp)) }
        }

        // The dialog is placed after the LazyColumn in the Box, so it draws on top. It stays
        // visible until the caller clears record in response to onDismissDetail.
        record?.let { selectedRecord ->
            AttendanceDetailDialog(record = selectedRecord, isLoading = isLoading, onDismiss = onDismissDetail)
        }
    }
}
