/*
 * Asks the user to confirm logging out of the site account, in a stateless Material 3 alert
 * dialog.
 */
package com.example.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LogoutConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Neither callback hides the dialog itself: confirm calls onConfirm, while the cancel button
    // and any dismiss request such as a back press or outside tap both call onDismiss, so the
    // caller must stop composing the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Ya, Keluar", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) } },
        title = { Text("Keluar dari Chat?", fontWeight = FontWeight.ExtraBold) },
        text = { Text("Apakah Anda yakin ingin keluar dari akun situs web ini? Anda tidak akan menerima notifikasi pesan baru.") },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface
    )
}
