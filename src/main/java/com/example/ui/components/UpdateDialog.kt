/*
 * Shows a modal update prompt built from an AppUpdateInfo and flags owned by the caller. It keeps
 * no state itself, so the caller must recompose it with new downloading, progress, permission and
 * error values as the update moves on. The forced flag removes the dismiss button and blocks
 * outside dismissal, while downloading disables both buttons and shows a progress bar. Each
 * optional section adds its own spacer, so hidden sections leave no gap.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.remote.AppUpdateInfo

@Composable
fun UpdateDialog(
    info: AppUpdateInfo,
    forced: Boolean,
    downloading: Boolean,
    progress: Int,
    errorMessage: String?,
    unknownSourcesBlocked: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        // Forced and mid-download updates cannot be dismissed.
        onDismissRequest = { if (!forced && !downloading) onDismiss() },
        title = {
            Text(
                if (forced) "Update wajib" else "Pembaruan tersedia",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                Text("Versi ${info.latestVersionName} tersedia.",
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                // A changelog that is empty or only whitespace skips both its spacer and its text.
                if (info.changelog.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(info.changelog,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
                if (forced) {
                    Spacer(Modifier.height(6.dp))
                    Text("Versi Anda sudah tidak didukung. Perbarui untuk melanjutkan.",
                        color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    Text("Mengunduh… $progress%", fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    // Progress is read as a percent, and coerceIn clamps it before scaling, so 45
                    // gives 0.45f and 130 gives 1f. The label above still shows the raw number,
                    // such as 130%.
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0, 100) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // This can appear together with the error message below, with this hint always
                // placed first.
                if (unknownSourcesBlocked) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Izinkan \"pasang aplikasi tak dikenal\" di Setelan, lalu tekan Update lagi.",
                        color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                    )
                }
                // Only null hides this section; any non-null message, even an empty one, still
                // adds the 10 dp gap.
                if (errorMessage != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(errorMessage,
                        color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !downloading) {
                // Only the label changes when unknown sources are blocked, because the click still
                // goes to onUpdate and the caller decides how to retry.
                Text(if (unknownSourcesBlocked) "Coba lagi" else "Update")
            }
        },
        dismissButton = if (!forced) {
            { TextButton(onClick = onDismiss, enabled = !downloading) { Text("Nanti") } }
        } else null,
    )
}
