/*
 * Runs Robolectric UI tests of MainActivity's dashboard tabs against a stub server.
 * DashboardTest's rules run in order: the stub server starts, then a session rule signs in with a
 * stub Google ID token, logs in to the backend and saves the registration in SecurePrefs. That
 * rule may also stop the server and moves the system clock to real time; only after all this does
 * the compose rule launch the activity. Tests then read the view model's state, wait on visible
 * text, or seed Room tables directly. PeriodRulesTest separately checks the date ranges computed
 * for the rekap and history periods.
 */
package com.example

import android.app.Application
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.local.SecurePrefs
import com.example.data.local.entity.FingerScanEntity
import com.example.data.local.entity.NotificationEntity
import com.example.data.remote.AuthApiService
import com.example.data.remote.serverUrl
import com.example.stub.StubIdToken
import com.example.ui.components.historyRange
import com.example.ui.components.rekapRange
import com.example.ui.viewmodel.MainViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** The stub server is stopped after the session is set up, before MainActivity starts. */
annotation class ServerDown

/**
 * MainActivity opened on Andi's warm session (registered on this device and signed in, as a
 * Google login leaves it), on a screen tall enough to hold each tab's list.
 */
@Config(qualifiers = "w411dp-h2600dp")
abstract class DashboardTest {
    /**
     * Application context used for SecurePrefs and the Room database, so tests read and write the
     * same stores as the activity.
     */
    val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Order 0 is outermost, so the server is running before the session rule logs in and stays up
     * for the whole test unless stopped.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val session = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Token expiry one hour from now, in epoch seconds as the exp claim uses.
                val exp = System.currentTimeMillis() / 1000 + 3600
                val google = StubIdToken.encode(mapOf("iss" to StubIdToken.GOOGLE_ISSUER, "sub" to "andi", "email" to "andi.pratama@gmail.com", "exp" to exp))
                // The task's result is read without awaiting, so the sign-in task must already be
                // complete when this line runs.
                val user = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(google, null)).result.user!!
                // Logs in with the Firebase user's ID token, as a Google login does, to get the
                // device secret and employee fields the app stores.
                val r = runBlocking { AuthApiService(serverUrl("https://backend.example")).login(user.getIdToken(false).result.token, null, "test") }
                // Stores the login response's values so MainActivity starts already registered on
                // this device.
                SecurePrefs(app).saveRegistration(r.deviceSecret, r.nik, r.nama, "", r.sistemUpah)
                // The annotation is read off the running test. The server stops only after login,
                // so ServerDown tests still start signed in but every later request fails.
                if (description.getAnnotation(ServerDown::class.java) != null) stub.server.stop()
                // Android's own clock (DateUtils.isToday) starts near 1970 under Robolectric.
                ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()))
                // The compose rule at order 2 wraps this statement, so MainActivity launches only
                // inside base.evaluate, after the session exists.
                base.evaluate()
            }
        }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looks the view model up on every read, so each access sees the activity's current instance
     * and its latest uiState value.
     */
    val state get() = ViewModelProvider(compose.activity)[MainViewModel::class.java].uiState.value
    fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    /**
     * Waits up to 20 seconds. waitFor matches substrings, so a partial label is enough.
     */
    fun waitUntil(done: () -> Boolean) = compose.waitUntil(20_000, done)
    fun waitFor(text: String) = waitUntil { count(hasText(text, substring = true)) > 0 }
    /**
     * i picks among several nodes with the same text; for example, index 1 of "Lembur" is the
     * filter chip that follows the stat tile.
     */
    fun click(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].performClick()
    fun tab(tag: String) = compose.onNodeWithTag(tag)
}

/**
 * Attendance, recap, history, scan history, mading, HR messages and notifications through the
 * dashboard's tabs, on the stub server's data for Andi.
 */
@RunWith(AndroidJUnit4::class)
class DashboardTabsTest : DashboardTest() {
    /**
     * Every date helper below measures from this value, captured when the test instance is
     * created.
     */
    private val today = LocalDate.now()
    /**
     * Converts a day offset and an HH:mm time in the system zone to epoch millis; for example,
     * millis(1, "18:20") is yesterday at 18:20 local time.
     */
    private fun millis(daysAgo: Long, time: String) =
        today.minusDays(daysAgo).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Matches nodes whose only content description has a dd/MM/yyyy shape, which is how calendar
     * days holding a record are told apart from other nodes.
     */
    private val calendarDay = SemanticsMatcher("calendar day") {
        it.config.getOrNull(SemanticsProperties.ContentDescription)?.singleOrNull()?.matches(Regex("\\d\\d/\\d\\d/\\d{4}")) == true
    }

    /** Days the calendar shows with a record. */
    private fun calendarDays(): Int {
        // Scrolls the calendar header into view first so its day cells exist in the tree before
        // counting.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("KALENDER PRESENSI"))
        return count(calendarDay)
    }

    /** Days from [from] to [to] that hold a code in the stub data (yesterday back to 59 days ago). */
    private fun coded(from: LocalDate, to: LocalDate) =
        (from.toEpochDay()..to.toEpochDay()).count { today.toEpochDay() - it in 1..59 }

    @Test
    fun presensiShowsSheetStatsFiltersCalendarAndTodayScan() {
        // Waits for the employee to load and the refresh to finish before seeding scans.
        waitUntil { state.currentEmployee?.nama == "Andi Pratama" && !state.isRefreshing }
        runBlocking {
            val dao = AppDatabase.getDatabase(app).fingerScanDao()
            // Two scans today and one yesterday, so only the first two count toward the "2 scan
            // tercatat hari ini" text.
            listOf(0L to "06:52", 0L to "17:05", 1L to "18:20").forEach { (ago, t) ->
                dao.insertLog(FingerScanEntity(0, ANDI_NIK, "Andi", millis(ago, t), t, "", "MASUK", "", "", "", "", "", true))
            }
        }
        waitFor("2 scan tercatat hari ini")
        compose.onNodeWithText("17:05").assertExists()
        // 31 sheet days: 16 hadir, overtime on 5 days (9.5 h), leave left 8,5 from column 35.
        listOf("dari 31 hari", "9.5 jam", "5 hari lembur", "sisa 8.5 hari", "Semua (31)").forEach { compose.onNodeWithText(it).assertExists() }
        // With no filter chip selected, each of the 31 sheet days has a calendar entry.
        assertEquals(31, calendarDays())

        // Opens the day eight days back by its content description in dd/MM/yyyy form.
        compose.onNode(hasContentDescription(today.minusDays(8).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))).performClick()
        compose.onNodeWithText("Ontime, Shift Malam").assertExists()
        compose.onNodeWithText("3 jam").assertExists()
        click("Tutup")
        compose.onNodeWithText("Ontime, Shift Malam").assertDoesNotExist()

        // The chips come after the stat tiles of the same name.
        click("Lembur", 1)
        assertEquals(5, calendarDays())
        click("Alpha", 1)
        assertEquals(6, calendarDays()) // A, 2 x SJ, 3 x CT
        click("Semua (31)")
        assertEquals(31, calendarDays())

        // "Lihat Riwayat" switches to the scan-history tab.
        click("Lihat Riwayat")
        tab("tab_scan").assertIsSelected()
    }

    @Test @ServerDown
    fun sheetFailureWithoutCacheLeavesEmptyStates() {
        // With the server stopped and nothing cached, the employee name is still shown, while each
        // list falls back to its empty-state text.
        waitFor("Data presensi gagal dimuat. Tarik untuk refresh.")
        compose.onNodeWithText("Andi Pratama").assertExists()
        compose.onNodeWithText("Belum ada data presensi untuk ditampilkan.").assertExists()
        click("6 bulan")
        waitFor("Belum ada data untuk periode ini.")
        tab("tab_mading").performClick()
        waitFor("Belum ada pengumuman untuk kategori ini.")
    }

    @Test
    fun officialRekapLoadsThisMonthThenOtherPeriodsOrServerError() {
        val first = today.withDayOfMonth(1)
        // The this-month rekap should count coded days from the first of the month up to
        // yesterday. For example, on the 10th coded gives 9, because today is excluded.
        waitFor("dari ${coded(first, today)} hari kerja")
        click("Bulan lalu")
        waitUntil { !state.officialRekapLoading }
        compose.onNodeWithText("dari ${coded(first.minusMonths(1), first.minusDays(1))} hari kerja", substring = true).assertExists()

        // Replacing the stored device secret makes the next rekap request fail, and the server's
        // rejection text is expected on screen.
        SecurePrefs(app).deviceSecret = "perangkat-lama"
        click("3 bulan")
        waitFor("Perangkat tidak terdaftar. Silakan masuk kembali.")
    }

    @Test
    fun historyMergesOlderPeriodWithSheetAndCloses() {
        waitFor("Semua (31)")
        click("6 bulan")
        // Server days 59..1 ago merged with the sheet's 31 days.
        waitFor("Menampilkan 60 hari — periode \"6 bulan\".")
        assertEquals(60, calendarDays())
        click("Lembur", 1)
        assertEquals(5, calendarDays()) // the sheet's records, with overtime, win over the server's
        click("Alpha", 1)
        assertEquals(7, calendarDays()) // and IC (izin) 31 days ago
        click("Tutup")
        // Closing the older period returns to the sheet's 31 days and removes the period banner.
        waitFor("Semua (31)")
        compose.onNodeWithText("Menampilkan", substring = true).assertDoesNotExist()
    }

    @Test
    fun scanHistoryGroupsDaysByRangeAndRecoversFromMissingSession() {
        waitUntil { !state.isRefreshing }
        val prefs = SecurePrefs(app)
        val secret = prefs.deviceSecret
        // Clearing the secret makes the scan tab show the missing-session error. Restoring it
        // before "Coba lagi" lets the retry succeed.
        prefs.deviceSecret = null
        tab("tab_scan").performClick()
        waitFor("Sesi tidak ditemukan. Keluar lalu masuk kembali.")
        prefs.deviceSecret = secret
        click("Coba lagi")
        // Last 7 days: 10 scans on 6 days, 4 days with two; 3 by face on a machine known by serial only.
        waitFor("10 scan · 6 hari")
        assertEquals(4, count(hasText("2 scan")))
        assertEquals(3, count(hasText("CKJX201960124") and hasText("Wajah")))

        click("14 Hari")
        waitFor("17 scan · 11 hari")
        // A range chosen while another still loads is the one shown.
        compose.runOnUiThread { ViewModelProvider(compose.activity)[MainViewModel::class.java].run { setScanRange(30); setScanRange(7) } }
        waitUntil { state.scanHistoryLoaded }
        waitFor("10 scan · 6 hari")
        click("Hari Ini")
        waitFor("1 scan · 1 hari")
        compose.onNode(hasText("Pos Security Pit Utara") and hasClickAction()).performClick()
        compose.onNodeWithText("Detail Scan").assertExists()
        compose.onNodeWithText("17").assertExists() // its id on the server
        click("Tutup")
        compose.onNodeWithText("Detail Scan").assertDoesNotExist()
    }

    @Test
    fun madingListsArticlesFiltersByCategoryAndOpensOne() {
        tab("tab_mading").performClick()
        waitFor("Turnamen Futsal Antar Departemen")
        // Every article card shows a reading time, so this matcher counts cards.
        val cards = hasText("mnt baca", substring = true)
        assertEquals(4, count(cards))
        click("Kegiatan") // the chip, before the cards' category labels
        assertEquals(2, count(cards))
        compose.onNodeWithText("Safety Talk", substring = true).assertDoesNotExist()

        click("Semua")
        click("Jadwal Fieldbreak Periode Berikutnya")
        compose.onNodeWithText("Tiket keberangkatan", substring = true).assertExists()
        compose.onNodeWithText("jadwal-fieldbreak.pdf").assertExists()
        click("Tutup")
        compose.onNodeWithText("jadwal-fieldbreak.pdf").assertDoesNotExist()
    }

    @Test
    fun hrMessagesStoredCountedAndMarkedReadHereAndOnServer() {
        tab("tab_pesan").performClick()
        waitFor("2 belum dibaca")
        click("Slip gaji tersedia")
        waitFor("1 belum dibaca")
        // The server's unread list is checked on its own, apart from the count on screen; after
        // opening one message only id 103 stays unread there.
        waitUntil { stub.server.unreadMessageIds(ANDI_NIK) == listOf(103L) }
        click("Tutup")
        click("Tandai semua dibaca")
        waitFor("Semua sudah dibaca")
        waitUntil { stub.server.unreadMessageIds(ANDI_NIK).isEmpty() }
        // All three stored messages end up read, including the one that was already read before
        // the test.
        val stored = runBlocking { AppDatabase.getDatabase(app).hrMessageDao().getAll().first() }
        assertEquals(listOf(true, true, true), stored.map { it.isRead })
    }

    @Test
    fun notificationsListStoredPushesCountsAndMarksRead() {
        tab("tab_notifikasi").performClick()
        waitFor("Belum ada notifikasi.")
        runBlocking {
            val dao = AppDatabase.getDatabase(app).notificationDao()
            // Timestamps of 0, 1000 and 2000 ms. Only the third is stored as read, which leaves
            // two unread.
            listOf("Scan Masuk" to false, "Mading baru" to false, "Pengingat" to true).forEachIndexed { i, (t, read) ->
                dao.insertNotification(NotificationEntity(title = t, body = "", timestamp = i * 1000L, scanType = "scan", machineName = "", isRead = read))
            }
        }
        waitFor("2 belum dibaca")
        click("Scan Masuk")
        waitFor("1 belum dibaca")
        click("Tandai semua dibaca")
        waitFor("Semua sudah dibaca")
    }
}

/** The periods the rekap and history cards ask the server for. */
class PeriodRulesTest {
    @Test
    fun periodsEndTodayOrCoverLastMonth() {
        val today = LocalDate.now()
        val lastMonth = today.withDayOfMonth(1).minusMonths(1)
        // Each range is a triple of label, start and end, with dates written as ISO strings by
        // LocalDate.toString.
        assertEquals(Triple("Bulan ini", "${today.withDayOfMonth(1)}", "$today"), rekapRange("bulan_ini"))
        // Last month runs from its first day to the day before this month's first.
        assertEquals(Triple("Bulan lalu", "$lastMonth", "${today.withDayOfMonth(1).minusDays(1)}"), historyRange("bulan_lalu"))
        assertEquals(Triple("3 bulan", "${today.minusMonths(3)}", "$today"), historyRange("3bulan"))
        assertEquals(Triple("6 bulan", "${today.minusMonths(6)}", "$today"), historyRange("6bulan"))
        assertEquals(Triple("1 tahun", "${today.minusYears(1)}", "$today"), historyRange("1tahun"))
        // An unknown key falls back to the 3-month range.
        assertEquals(historyRange("3bulan"), historyRange("lain"))
        // For the keys both functions accept, rekapRange and historyRange return identical ranges.
        assertTrue(listOf("bulan_lalu", "3bulan").all { rekapRange(it) == historyRange(it) })
    }
}
