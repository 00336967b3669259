/*
 * Builds the settings screen as one composable that swaps between a main menu and the sub-pages
 * listed in it. The current page is held in a saveable page variable, and only that page's content
 * is composed. Every toggle reads its value from MainUiState and writes through a MainViewModel
 * method, so a change shows only once the view model publishes new state. Back, whether from the
 * system gesture or the top-bar arrow, first returns a sub-page to the menu and closes settings
 * only from the menu itself. SettingsRow, SettingsDivider and the private card and row helpers
 * give every page the same row layout.
 */
package com.example.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.biometric.BiometricManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.SettingsStore
import com.example.ui.components.LogoutConfirmDialog
import com.example.ui.components.SectionLabel
import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert
import com.example.ui.viewmodel.MainUiState
import com.example.ui.viewmodel.MainViewModel

/**
 * Pairs each SettingsStore sound key with its label, and the list order is the order of the radio
 * buttons. A button is selected when its key equals state.notifSound, so a stored value matching
 * no key leaves none selected.
 */
private val SOUND_OPTIONS = listOf(
    SettingsStore.SOUND_APP to "Nada aplikasi",
    SettingsStore.SOUND_DEFAULT to "Nada bawaan sistem",
    SettingsStore.SOUND_RINGTONE to "Nada dering",
    SettingsStore.SOUND_ALARM to "Alarm",
    SettingsStore.SOUND_SILENT to "Senyap",
)

/**
 * Generic settings row with an icon, a title, an optional subtitle and an optional trailing slot.
 * With onClick left null the row is not clickable, as in the account and unavailable-biometric
 * rows.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), MintBright)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, which keeps the trailing control
        // pinned to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle != null) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
        }
        trailing?.invoke()
    }
}

@Composable
fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 14.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

/**
 * Rounded surface card. clip runs before background so the fill follows the 18dp corners, and the
 * border is drawn with the same shape so the two line up.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(18.dp)),
        content = content,
    )
}

/** Baris dengan sakelar; ketuk baris atau sakelarnya untuk mengubah. */
@Composable
private fun SwitchRow(icon: ImageVector, title: String, subtitle: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row click passes the negation of the checked value it was drawn with, so a tap on the
    // row and a tap on the switch both go to onChange. The switch only moves once the caller's
    // state updates.
    SettingsRow(icon, title, subtitle, onClick = { onChange(!checked) }) { Switch(checked = checked, onCheckedChange = onChange) }
}

@Composable
private fun NavRow(icon: ImageVector, page: SettingsPage, subtitle: String, onOpen: (SettingsPage) -> Unit) {
    // Opening goes through onOpen, which SettingsScreen uses to set its page. The row's title
    // comes from the page itself, so it matches the header shown after navigating.
    SettingsRow(icon, page.title, subtitle, onClick = { onOpen(page) }) {
        Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Halaman Pengaturan (state.showSettings) dengan sub-halaman [SettingsPage]. */
@Composable
fun SettingsScreen(viewModel: MainViewModel, state: MainUiState) {
    // rememberSaveable keeps the open sub-page across rotation and recreation. The logout
    // confirmation below uses plain remember and comes back closed.
    var page by rememberSaveable { mutableStateOf(SettingsPage.MAIN) }
    var confirmLogout by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Shared by BackHandler and the top-bar arrow. From a sub-page it resets page to MAIN, and
    // only on MAIN does it ask the view model to close settings.
    val back: () -> Unit = { if (page == SettingsPage.MAIN) viewModel.closeSettings() else page = SettingsPage.MAIN }
    // Intercepts system back so it follows the same two-step rule instead of finishing the
    // activity.
    BackHandler(onBack = back)

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back, content = ComposableSingletons.SettingsScreenKt.backIcon)
            Text(page.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the branch for the current page is composed. Switching page discards the
            // previous page's composition, including the remembered biometric check.
            when (page) {
                SettingsPage.MAIN -> SettingsCard {
                    // Each NavRow's lambda sets page to the row's own page, so the header title
                    // and the body switch together.
                    NavRow(Icons.Default.Notifications, SettingsPage.NOTIFIKASI, "Jenis notifikasi, suara & getar") { page = it }
                    SettingsDivider()
                    NavRow(Icons.Default.Palette, SettingsPage.TAMPILAN, "Mode gelap / terang") { page = it }
                    SettingsDivider()
                    NavRow(Icons.Default.Security, SettingsPage.KEAMANAN, "Kunci aplikasi dengan biometrik") { page = it }
                    SettingsDivider()
                    NavRow(Icons.AutoMirrored.Filled.HelpOutline, SettingsPage.BANTUAN, "Masukan, tentang aplikasi, disclaimer") { page = it }
                    SettingsDivider()
                    NavRow(Icons.Default.AccountCircle, SettingsPage.AKUN, "Data akun dan keluar") { page = it }
                }

                SettingsPage.NOTIFIKASI -> {
                    SectionLabel("JENIS NOTIFIKASI")
                    SettingsCard {
                        // The method references pass the new Boolean straight to the view model
                        // setters, one per notification type.
                        SwitchRow(Icons.Default.Fingerprint, "Scan Presensi", "Saat sidik jari Anda tercatat", state.notifScanEnabled, viewModel::setNotifScanEnabled)
                        SettingsDivider()
                        SwitchRow(Icons.Default.Schedule, "Pengingat Absen", "Pengingat scan masuk / pulang", state.notifReminderEnabled, viewModel::setNotifReminderEnabled)
                        SettingsDivider()
                        SwitchRow(Icons.Default.Campaign, "Mading", "Pengumuman baru dari HR & HSE", state.notifMadingEnabled, viewModel::setNotifMadingEnabled)
                        SettingsDivider()
                        SwitchRow(Icons.Default.Mail, "Pesan HRD", "Pesan langsung dari HRD", state.notifMessageEnabled, viewModel::setNotifMessageEnabled)
                    }
                    SectionLabel("SUARA & GETAR")
                    SettingsCard {
                        SwitchRow(Icons.Default.Vibration, "Getar", null, state.notifVibrate, viewModel::setNotifVibrate)
                        SettingsDivider()
                        // Both the row click and the radio button call setNotifSound with the same
                        // key, so the whole row is a tap target.
                        SOUND_OPTIONS.forEach { (key, label) ->
                            Row(
                                Modifier.fillMaxWidth().clickable { viewModel.setNotifSound(key) }.padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = state.notifSound == key, onClick = { viewModel.setNotifSound(key) })
                                Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = viewModel::testNotification,
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletons.SettingsScreenKt.testNotificationButtonContent,
                        )
                        // Opens the system notification settings for this app's package, where
                        // channel and permission settings live outside the app's own toggles.
                        OutlinedButton(
                            onClick = {
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                )
                            },
                            modifier = Modifier.weight(1f),
                            content = ComposableSingletons.SettingsScreenKt.systemSettingsButtonContent,
                        )
                    }
                }

                SettingsPage.TAMPILAN -> SettingsCard {
                    // The callback ignores the Boolean it receives and calls toggleDarkMode. It
                    // relies on state.isDarkMode matching what the switch shows.
                    SwitchRow(Icons.Default.DarkMode, "Mode Gelap", "Tampilan gelap untuk seluruh aplikasi", state.isDarkMode) { viewModel.toggleDarkMode() }
                }

                SettingsPage.KEAMANAN -> {
                    // Availability is checked once per visit to this page: remember keeps the
                    // result across recompositions, and leaving and reopening the page checks
                    // again. Weak-class biometrics are enough to count as available.
                    val canAuth = remember {
                        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                            BiometricManager.BIOMETRIC_SUCCESS
                    }
                    SettingsCard {
                        // Tetap bisa dimatikan bila biometrik perangkat dihapus setelah diaktifkan.
                        if (canAuth || state.biometricLockEnabled) {
                            SwitchRow(
                                Icons.Default.Fingerprint, "Kunci Biometrik", "Minta sidik jari / wajah saat membuka aplikasi",
                                state.biometricLockEnabled, viewModel::setBiometricLockEnabled,
                            )
                        } else {
                            // Without onClick or a trailing switch, this row only explains the
                            // situation and offers no way to turn the lock on.
                            SettingsRow(Icons.Default.Fingerprint, "Kunci Biometrik", "Biometrik tidak tersedia atau belum didaftarkan di perangkat ini.")
                        }
                    }
                }

                SettingsPage.BANTUAN -> {
                    SettingsCard {
                        // Uses SettingsRow directly rather than NavRow because it opens feedback
                        // through the view model instead of switching to a sub-page.
                        SettingsRow(Icons.Default.Feedback, "Kirim Masukan", "Kritik, saran, atau laporkan masalah", onClick = viewModel::openFeedback) {
                            Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    SectionLabel("TENTANG APLIKASI")
                    SettingsCard(ComposableSingletons.SettingsScreenKt.aboutAppRows)
                    SettingsCard(ComposableSingletons.SettingsScreenKt.disclaimerContent)
                }

                SettingsPage.AKUN -> {
                    SettingsCard {
                        // ifBlank turns an empty or whitespace name into null, so the dash
                        // fallback applies just as it does when no employee is loaded.
                        SettingsRow(Icons.Default.Person, "Nama", state.currentEmployee?.nama?.ifBlank { null } ?: "-")
                        SettingsDivider()
                        // Falls back to state.pushNik when no employee record is loaded, and then
                        // to a dash.
                        SettingsRow(Icons.Default.Badge, "NIK", state.currentEmployee?.nik ?: state.pushNik ?: "-")
                        SettingsDivider()
                        // A blank wage system shows a dash, just like a missing one.
                        SettingsRow(Icons.Default.Payments, "Sistem Upah", state.sistemUpah?.ifBlank { null } ?: "-")
                    }
                    // Logout takes two steps: this button only raises the confirmation dialog
                    // drawn at the end of the screen.
                    OutlinedButton(
                        onClick = { confirmLogout = true },
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, RoseAlert.copy(alpha = 0.5f)),
                        content = ComposableSingletons.SettingsScreenKt.logoutButtonContent,
                    )
                }
            }
            // Bottom spacer keeps the last card clear of the screen edge when scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog sits outside the scrolling column, so it overlays whichever page is open.
    // Confirming clears the flag before calling logout; dismissing only clears it.
    if (confirmLogout) {
        LogoutConfirmDialog(
            onConfirm = { confirmLogout = false; viewModel.logout() },
            onDismiss = { confirmLogout = false },
        )
    }
}
