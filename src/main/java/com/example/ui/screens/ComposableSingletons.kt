/*
 * Holds ready-made composable lambdas that a settings screen passes into layout and button slots.
 * Each one is a val created once inside the nested object and reused on every recomposition,
 * rather than a new lambda per call. The receiver type decides where each can go: RowScope content
 * belongs in Row-based slots such as buttons, ColumnScope content in Column-based slots, and the
 * receiverless backIcon in plain slots.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert

object ComposableSingletons {

    object SettingsScreenKt {

        /**
         * The 12.5sp size is shared with the next button label, so both secondary buttons read at
         * the same scale.
         */
        internal val testNotificationButtonContent: @Composable RowScope.() -> Unit = { Text("Uji Notifikasi", fontSize = 12.5.sp) }

        internal val systemSettingsButtonContent: @Composable RowScope.() -> Unit = { Text("Setelan Sistem", fontSize = 12.5.sp) }

        /**
         * A divider sits only between the two rows, never after the last one. The version subtitle
         * is a fixed string and does not follow the build.
         */
        internal val aboutAppRows: @Composable ColumnScope.() -> Unit = {
            SettingsRow(icon = Icons.Default.Code, title = "Pengembang", subtitle = "Tim Pengembang Contoh")
            SettingsDivider()
            SettingsRow(icon = Icons.Default.Info, title = "Versi Aplikasi", subtitle = "1.1")
        }

        /**
         * Top alignment keeps the icon level with the heading instead of centering it against the
         * tall, multi-line paragraph.
         */
        internal val disclaimerContent: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The null description lets screen readers skip the decorative icon, because the
                // text beside it carries the meaning.
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    tint = MintBright,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    // The heading shares its color with the body and stands out only through
                    // ExtraBold weight and 0.8sp letter spacing.
                    Text(
                        text = "DISCLAIMER",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.8.sp,
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    // A 16sp line height over 11.5sp text adds about 4.5sp between lines, which
                    // keeps the long paragraph readable.
                    Text(
                        text = "Aplikasi ini hanya diperuntukkan bagi karyawan PT Contoh Tambang Site Utara. Dilarang menyebarluaskan atau menggunakannya untuk kepentingan di luar keperluan presensi karyawan. Seluruh data bersifat rahasia dan dilindungi.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }

        /**
         * Icon and label share the RoseAlert tint so the whole row reads as one alert-colored
         * action.
         */
        internal val logoutButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ExitToApp,
                contentDescription = null,
                tint = RoseAlert,
                modifier = Modifier.size(18.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text("Keluar dari Akun", color = RoseAlert, fontSize = 13.sp)
        }

        /**
         * With no text beside it, this icon's content description is the only label accessibility
         * services can announce.
         */
        internal val backIcon: @Composable () -> Unit = { Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Kembali",
            tint = MaterialTheme.colorScheme.onSurface,
        ) }
    }
}
