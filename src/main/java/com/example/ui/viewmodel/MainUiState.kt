/*
 * Holds, as one immutable value, everything the main screens show: login progress, the signed-in
 * employee, attendance and rekap data, notifications and HR messages, mading articles, scan
 * history, settings toggles, feedback and app-update progress. Each feature keeps its own loading
 * flag, nullable error text and result fields, so one section can load or fail without touching
 * another. Because it is a data class, a new state is made with copy, naming only the fields that
 * change, and equality compares every field.
 */
package com.example.ui.viewmodel

import com.example.data.local.SettingsStore
import com.example.data.remote.AppUpdateInfo
import com.example.model.AttendanceRecord
import com.example.model.Employee
import com.example.model.FingerScanLog
import com.example.model.HrMessage
import com.example.model.MadingArticle
import com.example.model.OfficialRekap
import com.example.model.PushNotificationItem
import com.example.model.RekapSummary
import com.example.model.ScanHistoryDay
import com.example.model.ScanHistoryEntry

/**
 * Every field has a default, so MainUiState() describes a signed-out state: the login screen, tab
 * 0, the "semua" filter, a 7-day scan history range, dark mode on, every notification preference
 * enabled with the app sound, and biometric lock off. The unread counts are plain Ints kept beside
 * their lists, and nothing here derives them, so they change only when a copy sets them. Update
 * progress starts at 0. The scan history loaded flag stays false until it is set, apart from its
 * loading flag.
 */
data class MainUiState(
    val isLoggedIn: Boolean              = false,
    val isLoading: Boolean               = false,
    val isRefreshing: Boolean            = false,
    val errorMessage: String?            = null,
    val loginStage: String?              = null,
    val authScreen: String               = "login",
    val pendingEmail: String?            = null,
    val currentEmployee: Employee?       = null,
    val attendanceRecords: List<AttendanceRecord> = emptyList(),
    val rekapSummary: RekapSummary       = RekapSummary(),
    val selectedTab: Int                 = 0,
    val attendanceFilter: String         = "semua",
    val fingerScanLogs: List<FingerScanLog> = emptyList(),
    // Notifikasi & pesan HR
    val notifications: List<PushNotificationItem> = emptyList(),
    val unreadNotifCount: Int = 0,
    val hrMessages: List<HrMessage> = emptyList(),
    val hrUnreadCount: Int = 0,
    // Mading
    val madingArticles: List<MadingArticle> = emptyList(),
    val selectedArticle: MadingArticle? = null,
    // Detail rekap absensi
    val selectedRecordForDetail: AttendanceRecord? = null,
    // Riwayat scan sidik jari personal
    val scanHistoryDays: List<ScanHistoryDay> = emptyList(),
    val scanHistoryLoading: Boolean = false,
    val scanHistoryError: String? = null,
    val scanHistoryRangeDays: Int = 7,
    val scanHistoryLoaded: Boolean = false,
    // Detail satu entri riwayat scan
    val selectedScanEntryForDetail: ScanHistoryEntry? = null,
    // Rekap absensi resmi (per bulan)
    val officialRekapLoading: Boolean = false,
    val officialRekap: OfficialRekap? = null,
    val officialRekapError: String? = null,
    val officialRekapLabel: String = "Bulan ini",
    // Banner push notifikasi foreground
    val pushBannerMessage: String? = null,
    // Dark/Light Mode
    val isDarkMode: Boolean = true,
    // NIK untuk push notifikasi
    val pushNik: String? = null,
    // Nomor sistem upah
    val sistemUpah: String? = null,
    // Halaman Pengaturan
    val showSettings: Boolean = false,
    // Preferensi notifikasi (Pengaturan)
    val notifScanEnabled: Boolean = true,
    val notifReminderEnabled: Boolean = true,
    val notifMadingEnabled: Boolean = true,
    val notifMessageEnabled: Boolean = true,
    val notifVibrate: Boolean = true,
    val notifSound: String = SettingsStore.SOUND_APP,
    // Kunci aplikasi dengan biometrik
    val biometricLockEnabled: Boolean = false,
    // Riwayat absensi
    val historyActive: Boolean = false,
    val historyLoading: Boolean = false,
    val historyRecords: List<AttendanceRecord> = emptyList(),
    val historyError: String? = null,
    val historyLabel: String = "",
    // Masukan / kritik & saran
    val showFeedback: Boolean = false,
    val feedbackSubmitting: Boolean = false,
    val feedbackSent: Boolean = false,
    val feedbackError: String? = null,
    // Pembaruan aplikasi
    val updateInfo: AppUpdateInfo? = null,
    val updateMandatory: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Int = 0,
    val updateError: String? = null,
    val updateNeedInstallPermission: Boolean = false
)
