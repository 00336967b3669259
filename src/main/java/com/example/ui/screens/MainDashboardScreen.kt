/*
 * Hosts the signed-in shell: a top bar with the employee, status banners and errors, a bottom bar
 * of tabs with unread badges, and a pull-to-refresh area showing the screen for state.selectedTab.
 * All content is driven by MainUiState, and every action goes back to MainViewModel. Switching
 * tabs, refreshing or opening settings only changes state, and the next recomposition picks what
 * to draw. Feedback and settings replace the whole shell through early returns, and the update
 * dialog is placed before those checks so it can appear over either.
 */
package com.example.ui.screens

import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.NavTabItem
import com.example.ui.components.UpdateDialog
import com.example.ui.theme.MintBright
import com.example.ui.theme.MintContainer
import com.example.ui.theme.RoseAlert
import com.example.ui.theme.RoseContainer
import com.example.ui.viewmodel.MainUiState
import com.example.ui.viewmodel.MainViewModel
import com.example.util.NetworkUtil

// Tab indices are the ones setTab and the "navigate_to" handling use; 4 is unused.
private val NavTabs = listOf(
    NavTabItem("Presensi", Icons.Default.CalendarMonth, "tab_presensi", 0),
    NavTabItem("Notifikasi", Icons.Default.Notifications, "tab_notifikasi", 1),
    NavTabItem("Scan", Icons.Default.Fingerprint, "tab_scan", 2),
    NavTabItem("Mading", Icons.Default.Campaign, "tab_mading", 3),
    NavTabItem("Pesan", Icons.Default.Mail, "tab_pesan", 5),
)

/**
 * The opt-in is needed for PullToRefreshBox, which Material 3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainDashboardScreen(viewModel: MainViewModel, state: MainUiState) {
    val context = LocalContext.current
    // Called before the early returns below, so the check stays active while settings or feedback
    // are open and runs only once per entry into composition.
    LaunchedEffect(Unit) { viewModel.checkForUpdate() }

    // Because this comes before the early returns, a pending update also shows over settings and
    // feedback. state.updateMandatory is passed as forced. onUpdate captures the current context
    // for startUpdate.
    state.updateInfo?.let { info ->
        UpdateDialog(
            info = info,
            forced = state.updateMandatory,
            downloading = state.updateDownloading,
            progress = state.updateProgress,
            errorMessage = state.updateError,
            unknownSourcesBlocked = state.updateNeedInstallPermission,
            onUpdate = { viewModel.startUpdate(context) },
            onDismiss = viewModel::dismissUpdate
        )
    }

    // Feedback is opened from the settings, so it goes over them.
    if (state.showFeedback) {
        // Returning here skips the scaffold, so the tab bar, banners and today's scan filtering
        // are not built while feedback is open.
        FeedbackScreen(viewModel, state)
        return
    }
    // Checked after feedback, so when both flags are set, feedback is shown.
    if (state.showSettings) {
        SettingsScreen(viewModel, state)
        return
    }

    // Checked again whenever a sync starts or ends, e.g. after a pull to refresh.
    val isOnline = remember(state.isRefreshing) { NetworkUtil.isOnline(context) }
    // Today's card reads the stored scan logs: the latest time and how many.
    val todayScans = remember(state.fingerScanLogs) { state.fingerScanLogs.filter { DateUtils.isToday(it.scanTimeMillis) } }

    Scaffold(
        topBar = {
            Column(Modifier.background(MaterialTheme.colorScheme.surface)) {
                DashboardTopBar(state, onOpenSettings = viewModel::openSettings)
                // isOnline is a single reading, not a listener. A connection lost between
                // refreshes only shows this banner after isRefreshing next changes.
                AnimatedVisibility(visible = !isOnline, content = ComposableSingletonsMainDashboardScreenKt.offlineBannerContent)
                // The updating banner follows isRefreshing, the same flag that drives the pull
                // indicator, so both appear and vanish together.
                AnimatedVisibility(visible = state.isRefreshing, content = ComposableSingletonsMainDashboardScreenKt.updatingBannerContent)
                // Shown as a full-width strip under the banners for as long as state.errorMessage
                // is non-null.
                state.errorMessage?.let {
                    Text(
                        it,
                        color = RoseAlert,
                        fontSize = 11.5.sp,
                        modifier = Modifier.fillMaxWidth().background(RoseContainer).padding(horizontal = 16.dp, vertical = 6.dp)
                    )
                }
            }
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // Only Notifikasi, with index 1, and Pesan, with index 5, read an unread count.
                // Every other tab gets 0 and so never shows a badge.
                NavTabs.forEach { tab ->
                    val unread = when (tab.tabIndex) {
                        1 -> state.unreadNotifCount
                        5 -> state.hrUnreadCount
                        else -> 0
                    }
                    // Counts above 99 read "99+", so 150 shows as 99+. A count of zero or less
                    // hides the badge.
                    NavigationBarItem(
                        selected = state.selectedTab == tab.tabIndex,
                        onClick = { viewModel.setTab(tab.tabIndex) },
                        icon = {
                            BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
                                Icon(tab.icon, contentDescription = tab.title)
                            }
                        },
                        label = { Text(tab.title, fontSize = 10.5.sp) },
                        modifier = Modifier.testTag(tab.tag)
                    )
                }
            }
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = viewModel::refreshData,
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // Any selectedTab other than 1, 2, 3 or 5, including 0 and 4, falls to the Presensi
            // tab. That tab gets scanTime from the timeDisplay of today's latest scan log, or null
            // when there was none today, plus the count of today's logs. Its onOpenScan sets tab
            // 2, the Scan tab's index.
            when (state.selectedTab) {
                1 -> NotificationsScreen(viewModel, state)
                // The scan tab receives plain values and callbacks rather than the view model.
                // Retry reloads with force = true, and closing the detail passes null to
                // selectScanEntry.
                2 -> FingerScanTabScreen(
                    days = state.scanHistoryDays,
                    isLoading = state.scanHistoryLoading,
                    errorMessage = state.scanHistoryError,
                    selectedDays = state.scanHistoryRangeDays,
                    bannerMessage = state.pushBannerMessage,
                    selectedEntry = state.selectedScanEntryForDetail,
                    onRangeChange = viewModel::setScanRange,
                    onRetry = { viewModel.loadScanHistory(force = true) },
                    onDismissBanner = viewModel::dismissPushBanner,
                    onEntryClick = viewModel::selectScanEntry,
                    onDismissDetail = { viewModel.selectScanEntry(null) }
                )
                3 -> MadingTabScreen(viewModel, state)
                5 -> PesanTabScreen(viewModel, state)
                else -> PresensiTabScreen(
                    employee = state.currentEmployee,
                    records = state.attendanceRecords,
                    rekap = state.rekapSummary,
                    isLoading = state.isLoading,
                    filter = state.attendanceFilter,
                    scanTime = todayScans.maxByOrNull { it.scanTimeMillis }?.timeDisplay,
                    scanCount = todayScans.size,
                    record = state.selectedRecordForDetail,
                    officialRekapLoading = state.officialRekapLoading,
                    officialRekap = state.officialRekap,
                    officialRekapError = state.officialRekapError,
                    officialRekapLabel = state.officialRekapLabel,
                    onLoadRekap = viewModel::loadOfficialRekap,
                    historyActive = state.historyActive,
                    historyLoading = state.historyLoading,
                    historyRecords = state.historyRecords,
                    historyError = state.historyError,
                    historyLabel = state.historyLabel,
                    onLoadHistory = viewModel::loadHistory,
                    onClearHistory = viewModel::clearHistory,
                    onFilterChange = viewModel::setAttendanceFilter,
                    onRecordClick = viewModel::selectRecordDetail,
                    onDismissDetail = { viewModel.selectRecordDetail(null) },
                    onOpenScan = { viewModel.setTab(2) }
                )
            }
        }
    }
}

/**
 * The name falls back to "Karyawan" when no employee is loaded or the name is blank. The subtitle
 * uses the employee's NIK, or state.pushNik when that NIK is null, plus the jabatan unless blank.
 * Example: nik null, pushNik "123" and jabatan blank give "NIK 123". With neither part present the
 * line is empty.
 */
@Composable
private fun DashboardTopBar(state: MainUiState, onOpenSettings: () -> Unit) {
    val employee = state.currentEmployee
    val nama = employee?.nama?.ifBlank { null } ?: "Karyawan"
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Inisial nama sebagai avatar.
        Box(
            modifier = Modifier.size(38.dp).clip(CircleShape).background(MintContainer),
            contentAlignment = Alignment.Center
        ) {
            // The avatar shows the first character of the name in upper case, so the fallback name
            // gives "K".
            Text(nama.take(1).uppercase(), color = MintBright, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the space between avatar and settings button, so a long
        // name is cut with an ellipsis instead of pushing the button off screen.
        Column(Modifier.weight(1f)) {
            Text(
                nama,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank parts (no jabatan yet, or no NIK) are left out.
            Text(
                listOfNotNull(
                    (employee?.nik ?: state.pushNik)?.let { "NIK $it" },
                    employee?.jabatan?.ifBlank { null }
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The test tag lets UI tests find the settings button; the tap only calls onOpenSettings,
        // which the caller wires to openSettings.
        IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("open_settings")) {
            Icon(Icons.Default.Settings, contentDescription = "Pengaturan", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
