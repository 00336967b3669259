/*
 * Holds the app's whole screen state in one MainUiState flow and turns user actions into updates
 * of it. Each public method changes the state at once. Where data is needed, it also starts a
 * viewModelScope coroutine that calls a repository and writes the result or an error message back
 * through _uiState.update. Login and registration both end in enterApp, which shows cached
 * employee data and then syncs in the background; refreshData runs it again, and logout cancels
 * the per-NIK jobs and resets the state. Notification and HR message flows are collected from init
 * onward, and settings are written to SettingsStore and mirrored into the state.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.AppDatabase
import com.example.data.local.SettingsStore
import com.example.data.remote.GoogleSheetService
import com.example.data.repository.AttendanceRepository
import com.example.data.repository.AuthRepository
import com.example.data.repository.FeedbackRepository
import com.example.data.repository.PushRepository
import com.example.data.repository.ScanHistoryRepository
import com.example.data.repository.UpdateCheck
import com.example.data.repository.UpdateManager
import com.example.model.AttendanceRecord
import com.example.model.Employee
import com.example.model.MadingArticle
import com.example.model.ScanHistoryDay
import com.example.model.ScanHistoryEntry
import com.example.service.NotificationHelper
import com.example.util.NetworkUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every repository and helper below is created here with the Application context, one instance per
 * view model.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val feedbackRepository = FeedbackRepository(application)
    private val scanHistoryRepository = ScanHistoryRepository(application)
    private val updateManager = UpdateManager(application)
    private val notifHelper = NotificationHelper(application)
    private val settingsStore = SettingsStore(application)

    /**
     * Kotlin runs property initialisers in order, so notifHelper must be declared above this line
     * to be ready when it is passed in.
     */
    private val repository = AttendanceRepository(application, AppDatabase.getDatabase(application), GoogleSheetService(), notifHelper)

    private val pushRepository = PushRepository(application)
    internal val authRepository = AuthRepository(application)
    /**
     * Seeded synchronously from the repositories and SettingsStore, so the first snapshot already
     * holds the saved theme, registered NIK, wage system, notification and biometric settings
     * before any coroutine runs. In this class it is written only through update, which applies
     * each change against the latest value, so concurrent coroutines do not overwrite each other's
     * fields.
     */
    internal val _uiState = MutableStateFlow(
        MainUiState(
            isDarkMode = repository.isDarkTheme(),
            madingArticles = repository.getMadingArticles(),
            pushNik = authRepository.registeredNik(),
            sistemUpah = authRepository.registeredSistemUpah(),
            notifScanEnabled = settingsStore.notifScanEnabled,
            notifReminderEnabled = settingsStore.notifReminderEnabled,
            notifMadingEnabled = settingsStore.notifMadingEnabled,
            notifMessageEnabled = settingsStore.notifMessageEnabled,
            notifVibrate = settingsStore.notifVibrate,
            notifSound = settingsStore.notifSound,
            biometricLockEnabled = settingsStore.biometricLockEnabled
        )
    )
    /**
     * Read-only view for the UI; StateFlow does not emit a snapshot equal to the previous one.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * Set only after a successful download in startUpdate.
     */
    private var downloadedApk: File? = null
    /**
     * NIK whose finger scan log is being collected; null before the first enterApp and after
     * logout.
     */
    private var observedNik: String? = null
    /**
     * Kept so it can be cancelled when the NIK changes or on logout.
     */
    private var fingerScanJob: Job? = null
    /**
     * Kept so it can be cancelled when the scan range changes or on logout.
     */
    private var scanHistoryJob: Job? = null

    // ID token Google sementara sebelum user isi NIK (dipakai saat registrasi)
    internal var pendingIdToken: String? = null

    /**
     * Builds the from/to dates for the scan history fetch and also parses the day keys back in
     * formatDayLabel, so both sides use one pattern.
     */
    private val ymdFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Gives Indonesian day and month names for the scan history group headers.
     */
    private val dayLabelFormat = SimpleDateFormat("EEE, dd MMM yyyy", Locale("id", "ID"))

    init {
        // Runs once per view model. A session is restored only when the Google sign-in is still
        // active and a non-blank NIK was saved. A missing name falls back to "" and is replaced
        // when the background sync returns.
        val savedNik = authRepository.registeredNik()
        when {
            // Sesi Google + NIK tersimpan → session warm
            authRepository.isSignedIn() && !savedNik.isNullOrBlank() -> {
                val nama = authRepository.registeredNama() ?: ""
                enterApp(savedNik, nama)
            }
        }
        // These observers start whether or not anyone is logged in, and nothing here cancels them,
        // logout included.
        observeNotifications()
        observeHrMessages()
    }

    /**
     * Two separate collectors, so the message list and the unread count update independently; each
     * collect runs until viewModelScope is cancelled.
     */
    private fun observeHrMessages() {
        viewModelScope.launch {
            repository.getHrMessages().collect { msgs ->
                _uiState.update { it.copy(hrMessages = msgs) }
            }
        }
        viewModelScope.launch {
            repository.getHrUnreadCount().collect { cnt ->
                _uiState.update { it.copy(hrUnreadCount = cnt) }
            }
        }
    }

    /**
     * Same pattern as observeHrMessages: one collector for the list and one for the unread count.
     */
    private fun observeNotifications() {
        viewModelScope.launch {
            repository.getNotifications().collect { notifs ->
                _uiState.update { it.copy(notifications = notifs) }
            }
        }
        viewModelScope.launch {
            repository.getUnreadCount().collect { count ->
                _uiState.update { it.copy(unreadNotifCount = count) }
            }
        }
    }

    /** Streams the fingerprint scan log of the given NIK. */
    private fun observeFingerScans(nik: String) {
        // enterApp runs again on every refresh, so without this guard each refresh would start one
        // more collector for the same NIK. Another NIK's collector is cancelled first; logout
        // cancels it and clears observedNik so the next login starts observing again.
        if (observedNik == nik) return
        observedNik = nik
        fingerScanJob?.cancel()
        fingerScanJob = viewModelScope.launch {
            repository.getFingerScanLogs(nik).collect { scans ->
                _uiState.update { it.copy(fingerScanLogs = scans) }
            }
        }
    }

    // ─── Authentication ───────────────────────────────────────────────────────

    fun loginWithGoogle(activityContext: Context) {
        // The offline check runs before any state change, so no spinner appears without a network,
        // and loginStage is cleared so no stage text stays on screen.
        if (!NetworkUtil.isOnline(activityContext)) {
            _uiState.update { it.copy(isLoading = false, errorMessage = "Tidak ada koneksi internet. Aktifkan WiFi / data seluler lalu coba lagi.", loginStage = null) }
            return
        }
        // Diagnosis: cek kondisi HP sebelum sign-in
        val diag = authRepository.deviceDiagnostics()
        // The loading state and the GMS check stage are set before the coroutine starts, so the UI
        // shows progress at once.
        _uiState.update { it.copy(isLoading = true, errorMessage = null, loginStage = AuthRepository.STAGE_GMS_CHECK) }
        // Diagnostics were collected before sign-in and are added to the error text to help
        // explain a failure.
        viewModelScope.launch { loginWithGoogleTimeout(diag, activityContext) }
    }

    fun register(nik: String, dob: String, phoneLast: String, enrollCode: String) {
        // Needs the Google ID token kept in pendingIdToken from sign-in; without one the user goes
        // back to the login screen and the backend is not called.
        val idToken = pendingIdToken
        if (idToken.isNullOrBlank()) {
            _uiState.update { it.copy(errorMessage = "Sesi Google berakhir, masuk lagi.", authScreen = "login") }
            return
        }
        // The NIK is trimmed for both the emptiness check and the request, so "  123 " is sent as
        // "123"; dob, phoneLast and enrollCode are passed as typed.
        if (nik.trim().isEmpty()) { _uiState.update { it.copy(errorMessage = "Masukkan NIK Anda.") }; return }
        // On success isLoading stays true until enterApp sets it from its cache check; on failure
        // the branches below clear it.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val result = authRepository.backendRegister(idToken, nik.trim(), dob, phoneLast, enrollCode)
                // Enters the app with the NIK and name returned by the backend, not the typed
                // values.
                if (result.ok) enterApp(result.nik, result.nama)
                else _uiState.update { it.copy(isLoading = false, errorMessage = result.error.ifBlank { "Registrasi gagal." }) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.message ?: "Registrasi gagal.") }
            }
        }
    }

    fun backToLogin() { _uiState.update { it.copy(errorMessage = null, authScreen = "login") } }

    /** Simpan sesi, muat data cached (instan), lalu sync di background. */
    internal fun enterApp(nik: String, nama: String) {
        // Cached employee and records for this NIK. With a cache the UI shows them at once and
        // isLoading is false; without one the spinner stays until the sync below ends.
        val cached = repository.loadCachedEmployeeData(nik)
        // Without a cache each field keeps its previous value, so a refresh does not blank what is
        // already shown. rekapSummary is recomputed from the cached records.
        _uiState.update {
            it.copy(
                // Cached data → masuk tanpa nunggu sheet
                isLoggedIn = true,
                isLoading = cached == null,
                isRefreshing = true,
                errorMessage = null,
                authScreen = "login",
                currentEmployee = cached?.first ?: it.currentEmployee,
                attendanceRecords = cached?.second ?: it.attendanceRecords,
                rekapSummary = cached?.second?.let { recs -> repository.calculateRekap(recs) } ?: it.rekapSummary,
                scanHistoryLoaded = false,
                pushBannerMessage = "Notifikasi aktif untuk NIK $nik.",
                pushNik = nik
            )
        }
        // observeFingerScans ignores a NIK it already collects, so repeated enterApp calls keep
        // one collector.
        observeFingerScans(nik)
        // Ambil & tampilkan artikel mading terkini
        viewModelScope.launch {
            // The four coroutines started here run independently and may finish in any order; each
            // writes only its own fields.
            val latest = repository.fetchMading()
            _uiState.update { it.copy(madingArticles = latest) }
        }
        // Sinkronkan sistem upah dari server
        viewModelScope.launch {
            // A null result keeps the current wage system.
            pushRepository.fetchSistemUpah()?.let { v -> _uiState.update { s -> s.copy(sistemUpah = v) } }
        }
        // Muat pesan dari HRD
        refreshMessages()
        // Sync data karyawan terbaru
        viewModelScope.launch {
            try {
                // The session and cache are written only after both the fetch and the rekap
                // succeed, so a failed sync leaves the previous cache for the next start.
                // saveSession stores the name from the server, not the one passed in.
                val (employee, records) = repository.getEmployeeData(nik)
                val rekap = repository.calculateRekap(records)
                repository.saveSession(nik, employee.nama)
                repository.cacheEmployeeData(nik, employee, records)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = null,
                        currentEmployee = employee,
                        attendanceRecords = records,
                        rekapSummary = rekap
                    )
                }
            } catch (e: Exception) {
                // With a cache the failure is silent and the cached data stays. Without one an
                // error shows, and a placeholder Employee carrying the NIK, the name and two empty
                // strings gives refreshData a NIK to retry with.
                _uiState.update {
                    if (cached != null) it.copy(isLoading = false, isRefreshing = false) // tetap di app pakai cache
                    else it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = "Data presensi gagal dimuat. Tarik untuk refresh.",
                        currentEmployee = Employee(nik, nama, "", "")
                    )
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Push unregistration errors are ignored so that sign-out always goes ahead. The jobs
            // are cancelled and observedNik cleared, so the next enterApp starts a new collector
            // even for the same NIK.
            try { pushRepository.unregister() } catch (_: Exception) {}
            authRepository.signOut()
            fingerScanJob?.cancel()
            scanHistoryJob?.cancel()
            observedNik = null
            // All state is reset except the theme, the stored settings and the mading articles
            // already loaded.
            _uiState.update {
                // A fresh MainUiState gives every other field its default, including pushNik and
                // all loaded employee, attendance and history data.
                MainUiState(
                    isDarkMode = it.isDarkMode, madingArticles = it.madingArticles,
                    notifScanEnabled = it.notifScanEnabled, notifReminderEnabled = it.notifReminderEnabled,
                    notifMadingEnabled = it.notifMadingEnabled, notifMessageEnabled = it.notifMessageEnabled,
                    notifVibrate = it.notifVibrate, notifSound = it.notifSound, biometricLockEnabled = it.biometricLockEnabled
                )
            }
        }
    }

    /** Pull-to-refresh: re-pull data of the currently logged-in employee. */
    fun refreshData() {
        // Uses the loaded employee's NIK, else pushNik, and does nothing when neither exists. The
        // name falls back to "" and only matters for the placeholder if a sync fails without a
        // cache.
        val nik = _uiState.value.currentEmployee?.nik ?: _uiState.value.pushNik ?: return
        val nama = _uiState.value.currentEmployee?.nama ?: ""
        enterApp(nik, nama)
        // Also forces a scan history reload, but loadScanHistory skips it while a load is already
        // running.
        loadScanHistory(force = true)
    }

    fun setTab(tab: Int) {
        _uiState.update { it.copy(selectedTab = tab) }
        // Tab index 2 loads scan history the first time it opens; later visits reuse the loaded
        // data until a refresh or range change forces a reload.
        if (tab == 2) loadScanHistory(force = false)
    }

    /** Set rentang riwayat scan (hari) dan ambil ulang dari server. */
    fun setScanRange(days: Int) {
        // Out-of-range input is clamped: 0 becomes 1 and 45 becomes 30.
        val rangeDays = days.coerceIn(1, MAX_SCAN_RANGE_DAYS)
        // The same range is fetched again when the last attempt did not finish loading, so a
        // failed load can be retried by choosing the same range. A load still running for the
        // earlier range is cancelled, so only the new range's result lands.
        if (rangeDays == _uiState.value.scanHistoryRangeDays && _uiState.value.scanHistoryLoaded) return
        scanHistoryJob?.cancel()
        // scanHistoryLoading is reset here because the cancelled job rethrows its
        // CancellationException without touching the state; without the reset, loadScanHistory
        // would see a load still running and return early.
        _uiState.update { it.copy(scanHistoryRangeDays = rangeDays, scanHistoryLoaded = false, scanHistoryLoading = false) }
        loadScanHistory(force = true)
    }

    /** Ambil riwayat scan sesuai rentang dan kelompokkan per hari (terbaru di atas). */
    fun loadScanHistory(force: Boolean = false) {
        val state = _uiState.value
        // Returns while a load is running, or when data is loaded and force is false.
        if (state.scanHistoryLoading || (state.scanHistoryLoaded && !force)) return
        // A NIK only has to exist; the fetch itself gets just the two dates.
        if (state.currentEmployee?.nik == null && state.pushNik == null) return
        val days = state.scanHistoryRangeDays.coerceIn(1, MAX_SCAN_RANGE_DAYS)
        val cal = Calendar.getInstance()
        val to = ymdFormat.format(cal.time)
        // The range includes today. With days = 7 the calendar moves back 6 days, so seven dates
        // from from to to are covered; with days = 1, from equals to.
        cal.add(Calendar.DAY_OF_YEAR, -(days - 1))
        val from = ymdFormat.format(cal.time)
        // Loading is marked before the launch, so a second call that arrives before the coroutine
        // starts is stopped by the guard above.
        _uiState.update { it.copy(scanHistoryLoading = true, scanHistoryError = null) }
        scanHistoryJob = viewModelScope.launch {
            try {
                val entries = scanHistoryRepository.fetch(from, to)
                // Days are sorted by their yyyy-MM-dd string, which matches date order because the
                // fields are zero-padded and run from largest to smallest. Newest days come first,
                // and within a day entries run oldest first by timeDisplay.
                val groups = entries.groupBy { it.dateYmd }
                    .toSortedMap(compareByDescending { it })
                    .map { (ymd, list) ->
                        ScanHistoryDay(
                            dateYmd = ymd,
                            dateLabel = formatDayLabel(ymd),
                            entries = list.sortedBy { e -> e.timeDisplay }
                        )
                    }
                // The new groups replace the old list whole, and loaded is set so later non-forced
                // calls reuse them.
                _uiState.update { it.copy(scanHistoryDays = groups, scanHistoryLoaded = true, scanHistoryLoading = false, scanHistoryError = null) }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled load, such as after a range change, writes no
                // error.
                throw e
            } catch (e: Exception) {
                // scanHistoryLoaded is left as it was, and earlier scanHistoryDays stay visible
                // next to the error.
                _uiState.update { it.copy(scanHistoryLoading = false, scanHistoryError = e.message ?: "Gagal memuat riwayat scan.") }
            }
        }
    }

    /**
     * Turns a yyyy-MM-dd key into the Indonesian header label; a key that fails to parse, or
     * parses to null, is shown as it is.
     */
    private fun formatDayLabel(ymd: String): String = try {
        val d = ymdFormat.parse(ymd)
        if (d != null) dayLabelFormat.format(d) ?: ymd else ymd
    } catch (_: Exception) { ymd }

    /** Pilih / batal pilih satu entri riwayat scan untuk ditampilkan detail fotonya. */
    fun selectScanEntry(entry: ScanHistoryEntry?) {
        _uiState.update { it.copy(selectedScanEntryForDetail = entry) }
    }

    // ─── Update aplikasi ──────────────────────────────────────────────────────

    // OTA self-update: cek versi + sudut install
    fun checkForUpdate() {
        // Only one result is kept. Once updateInfo is set, later calls do nothing until
        // dismissUpdate clears it, which works only for optional updates.
        if (_uiState.value.updateInfo != null) return // sudah ada update yang ditemukan
        viewModelScope.launch {
            when (val result = updateManager.check()) {
                is UpdateCheck.Optional -> _uiState.update {
                    it.copy(updateInfo = result.info, updateMandatory = false)
                }
                is UpdateCheck.Mandatory -> _uiState.update {
                    it.copy(updateInfo = result.info, updateMandatory = true)
                }
                // No update leaves the state untouched.
                UpdateCheck.None -> Unit
            }
        }
    }

    fun startUpdate(activityContext: Context) {
        val info = _uiState.value.updateInfo ?: return
        // Without permission to install packages, the user is flagged and sent to the system
        // setting and no download starts, so startUpdate must be called again once permission is
        // granted.
        if (!updateManager.canInstall()) {
            _uiState.update { it.copy(updateNeedInstallPermission = true) }
            updateManager.openInstallPermissionSettings(activityContext)
            return
        }
        // Clears progress and any earlier error before the download begins.
        _uiState.update { it.copy(updateDownloading = true, updateProgress = 0, updateError = null, updateNeedInstallPermission = false) }
        viewModelScope.launch {
            try {
                val apk = updateManager.download(info) { progress ->
                    _uiState.update { it.copy(updateProgress = progress.coerceAtLeast(0)) }
                }
                downloadedApk = apk
                _uiState.update { it.copy(updateDownloading = false) }
                updateManager.install(activityContext, apk)
            } catch (e: Exception) {
                // Errors from either the download or the install call end up in updateError.
                _uiState.update { it.copy(updateDownloading = false, updateError = e.message ?: "Gagal mengunduh pembaruan.") }
            }
        }
    }

    fun dismissUpdate() {
        // Mandatory updates cannot be dismissed; the call does nothing then.
        if (!_uiState.value.updateMandatory) {
            _uiState.update { it.copy(updateInfo = null, updateError = null) }
        }
    }

    /** Ambil ringkasan resmi server untuk rentang [from]..[to] (ISO date). */
    fun loadOfficialRekap(label: String, from: String, to: String) {
        // Same NIK fallback as refreshData; nothing happens without a NIK.
        val nik = _uiState.value.currentEmployee?.nik ?: _uiState.value.pushNik ?: return
        // The previous officialRekap stays in state while loading and after a failure; only the
        // label, flag and error change.
        _uiState.update { it.copy(officialRekapLabel = label, officialRekapError = null, officialRekapLoading = true) }
        viewModelScope.launch {
            try {
                val rekap = repository.fetchOfficialRekap(nik, from, to)
                _uiState.update { it.copy(officialRekap = rekap, officialRekapLoading = false) }
            } catch (e: Exception) {
                _uiState.update { it.copy(officialRekapLoading = false, officialRekapError = e.message ?: "Gagal memuat ringkasan.") }
            }
        }
    }

    /** Ambil & gabungkan riwayat untuk rentang [from]..[to] (ISO date). */
    fun loadHistory(label: String, from: String, to: String) {
        val nik = _uiState.value.currentEmployee?.nik ?: _uiState.value.pushNik ?: return
        // historyActive keeps the UI in history mode until clearHistory.
        _uiState.update { it.copy(historyActive = true, historyLoading = true, historyError = null, historyLabel = label) }
        viewModelScope.launch {
            try {
                val hist = repository.fetchHistory(nik, from, to)
                // Record lokal yang berada dalam rentang digabung dengan riwayat dari server
                val inRange = { r: AttendanceRecord ->
                    val ymd = toYmd(r.epochMillis)
                    (from.isEmpty() || ymd >= from) && (to.isEmpty() || ymd <= to)
                }
                // Local records are matched by their epoch converted to yyyy-MM-dd in the device
                // time zone, and string comparison works because the format is fixed-width. An
                // empty from or to leaves that side open: from = "" keeps every record up to and
                // including to. attendanceRecords is read when the fetch returns, not when the
                // call was made.
                val sheetInRange = _uiState.value.attendanceRecords.filter(inRange)
                val merged = repository.mergeHistory(sheetInRange, hist)
                // An empty merge is reported through historyError even though loading succeeded.
                _uiState.update {
                    it.copy(
                        historyLoading = false,
                        historyRecords = merged,
                        historyError = if (merged.isEmpty()) "Belum ada data untuk periode ini." else null
                    )
                }
            } catch (e: Exception) {
                // Earlier historyRecords are left in place on failure.
                _uiState.update { it.copy(historyLoading = false, historyError = e.message ?: "Gagal memuat riwayat.") }
            }
        }
    }

    fun clearHistory() {
        // Leaves history mode and drops its records, so the normal attendance list shows again.
        _uiState.update { it.copy(historyActive = false, historyRecords = emptyList(), historyError = null, historyLabel = "") }
    }

    /**
     * Builds a new formatter on each call and uses the device's default time zone.
     */
    private fun toYmd(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

    fun setAttendanceFilter(filter: String) {
        _uiState.update { it.copy(attendanceFilter = filter) }
    }

    fun toggleDarkMode() {
        // The new value comes from the current state and is stored before the state changes, so
        // quick repeated toggles alternate.
        val newValue = !_uiState.value.isDarkMode
        repository.setDarkTheme(newValue)
        _uiState.update { it.copy(isDarkMode = newValue) }
    }

    fun dismissPushBanner() {
        _uiState.update { it.copy(pushBannerMessage = null) }
    }

    // ── Settings panel ───────────────────────────────────────────────────────

    fun openSettings()  { _uiState.update { it.copy(showSettings = true) } }
    fun closeSettings() { _uiState.update { it.copy(showSettings = false) } }

    // ── Feedback / Kontak Kami ───────────────────────────────────────────────

    fun openFeedback() { _uiState.update { it.copy(showFeedback = true, feedbackSubmitting = false, feedbackSent = false, feedbackError = null) } }
    fun closeFeedback() { _uiState.update { it.copy(showFeedback = false) } }

    /** Kirim masukan lewat FeedbackRepository. */
    fun submitFeedback(category: String, subject: String, message: String, contact: String, anonymous: Boolean) {
        // A second submit is ignored while one is in flight.
        if (_uiState.value.feedbackSubmitting) return
        val msgTrim = message.trim()
        // Length is checked after trimming: "  hi  " becomes "hi" and is rejected.
        if (msgTrim.length < 5) {
            _uiState.update { it.copy(feedbackError = "Tulis masukan minimal 5 karakter.") }
            return
        }
        // The network is checked before the submitting flag is set, so an offline attempt only
        // shows an error.
        if (!NetworkUtil.isOnline(getApplication())) {
            _uiState.update { it.copy(feedbackError = "Tidak ada koneksi internet. Coba lagi setelah online.") }
            return
        }
        _uiState.update { it.copy(feedbackSubmitting = true, feedbackError = null, feedbackSent = false) }
        viewModelScope.launch {
            try {
                // Subject and contact are trimmed; category and anonymous are passed unchanged.
                feedbackRepository.submit(
                    category = category,
                    subject = subject.trim(),
                    message = msgTrim,
                    contact = contact.trim(),
                    anonymous = anonymous
                )
                _uiState.update { it.copy(feedbackSubmitting = false, feedbackSent = true, feedbackError = null) }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled submit writes no error and leaves the flag as it is.
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(feedbackSubmitting = false, feedbackError = e.message ?: "Gagal mengirim masukan. Coba lagi.") }
            }
        }
    }

    /**
     * Each setter writes the stored value first and then mirrors it into the state, so the value
     * survives a restart and matches what the initial state reads.
     */
    fun setNotifScanEnabled(enabled: Boolean)     { settingsStore.notifScanEnabled     = enabled; _uiState.update { it.copy(notifScanEnabled = enabled) } }
    fun setNotifReminderEnabled(enabled: Boolean) { settingsStore.notifReminderEnabled = enabled; _uiState.update { it.copy(notifReminderEnabled = enabled) } }
    fun setNotifMadingEnabled(enabled: Boolean)   { settingsStore.notifMadingEnabled   = enabled; _uiState.update { it.copy(notifMadingEnabled = enabled) } }
    fun setNotifMessageEnabled(enabled: Boolean)  { settingsStore.notifMessageEnabled  = enabled; _uiState.update { it.copy(notifMessageEnabled = enabled) } }
    fun setBiometricLockEnabled(enabled: Boolean) { settingsStore.biometricLockEnabled = enabled; _uiState.update { it.copy(biometricLockEnabled = enabled) } }

    /** Ambil ulang artikel mading terkini. */
    fun refreshMading() {
        viewModelScope.launch {
            // The fetched list replaces the current articles, whatever its size.
            val latest = repository.fetchMading()
            _uiState.update { it.copy(madingArticles = latest) }
        }
    }

    /** Muat ulang pesan HRD dan simpan ke penyimpanan lokal. */
    fun refreshMessages() {
        viewModelScope.launch {
            // An empty result is not stored, so existing local messages stay. The UI state is not
            // touched here; hrMessages changes only through the collector started in
            // observeHrMessages.
            val msgs = pushRepository.fetchHrMessages()
            if (msgs.isNotEmpty()) repository.storeHrMessages(msgs)
        }
    }

    // ── Notifikasi ───────────────────────────────────────────────────────────

    fun setNotifVibrate(enabled: Boolean) {
        // Saved before applyChannelSettings, which takes no arguments and is called once the new
        // value is stored.
        settingsStore.notifVibrate = enabled
        // Terapkan ulang pengaturan channel notifikasi.
        notifHelper.applyChannelSettings()
        _uiState.update { it.copy(notifVibrate = enabled) }
    }

    fun setNotifSound(key: String) {
        // Saved before applyChannelSettings, the same order as in setNotifVibrate.
        settingsStore.notifSound = key
        notifHelper.applyChannelSettings()
        _uiState.update { it.copy(notifSound = key) }
    }

    /** Test notification dengan varians saat ini -> uji beep vs dering. */
    fun testNotification() {
        // Calls showScanNotification with fixed sample text, type "scan" and a sample machine
        // name; nothing is stored or changed in state.
        notifHelper.showScanNotification(
            title = "Pratinjau Nada Notifikasi",
            body = "Ini contoh notifikasi presensi dengan pengaturan Anda.",
            type = "scan",
            machine = "Office 1"
        )
    }

    fun markNotifAsRead(id: Long) {
        // The state is not changed here; the list and unreadNotifCount come from the collectors in
        // observeNotifications.
        viewModelScope.launch { repository.markNotificationAsRead(id) }
    }

    fun markAllNotifsAsRead() {
        viewModelScope.launch { repository.markAllNotificationsAsRead() }
    }

    /** Tandai pesan HRD terbaca secara lokal dan di server. */
    fun markHrMessageRead(id: String) {
        viewModelScope.launch {
            // Marked locally first. The server is told only when the id parses as an Int, so "42"
            // sends [42] and "abc" is marked locally only.
            repository.markHrMessageRead(id)
            id.toIntOrNull()?.let { pushRepository.markMessagesRead(listOf(it)) }
        }
    }

    /** Tandai semua pesan HRD terbaca secara lokal dan di server. */
    fun markAllHrMessagesRead() {
        viewModelScope.launch {
            repository.markAllHrMessagesRead()
            // Both the local and server updates run in one coroutine, the server call after the
            // local one.
            pushRepository.markMessagesRead(null) // null => semua pesan
        }
    }

    /** Buka/tutup detail artikel mading yang dipilih. */
    fun selectArticle(article: MadingArticle?) {
        _uiState.update { it.copy(selectedArticle = article) }
    }
    
    // ─── Bottom Sheets ────────────────────────────────────────────────────────

    fun selectRecordDetail(record: AttendanceRecord?) {
        // Passing null closes the record detail sheet.
        _uiState.update { it.copy(selectedRecordForDetail = record) }
    }

    /**
     * MAX_SCAN_RANGE_DAYS clamps the range in both setScanRange and loadScanHistory.
     */
    companion object {
        // Batas rentang riwayat scan (hari) yang bisa dipilih.
        const val MAX_SCAN_RANGE_DAYS = 30
    }
}
