package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.SectionLabel
import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert
import com.example.ui.viewmodel.MainUiState
import com.example.ui.viewmodel.MainViewModel

private val FEEDBACK_CATEGORIES = listOf(
    "saran" to "Saran",
    "kritik" to "Kritik",
    "masalah" to "Masalah Aplikasi",
    "lainnya" to "Lainnya",
)

/** Form masukan (state.showFeedback); dikirim lewat submitFeedback. */
@Composable
fun FeedbackScreen(viewModel: MainViewModel, state: MainUiState) {
    var category by rememberSaveable { mutableStateOf(FEEDBACK_CATEGORIES.first().first) }
    var subject by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var anonymous by rememberSaveable { mutableStateOf(false) }
    BackHandler(onBack = viewModel::closeFeedback)

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = viewModel::closeFeedback, content = ComposableSingletons.SettingsScreenKt.backIcon)
            Text("Kirim Masukan", color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        }

        if (state.feedbackSent) {
            Column(
                Modifier.fillMaxWidth().padding(36.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(48.dp), MintBright)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Terima kasih! Masukan Anda sudah terkirim.",
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = viewModel::closeFeedback) { Text("Kembali") }
            }
        } else Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionLabel("KATEGORI")
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FEEDBACK_CATEGORIES.forEach { (key, label) ->
                    FilterChip(
                        selected = category == key,
                        onClick = { category = key },
                        label = { Text(label, fontSize = 11.sp) },
                        shape = RoundedCornerShape(10.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MintBright,
                            selectedLabelColor = Color(0xFF042F1A)
                        )
                    )
                }
            }
            OutlinedTextField(
                value = subject, onValueChange = { subject = it }, singleLine = true,
                label = { Text("Judul (opsional)") }, modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = message, onValueChange = { message = it }, minLines = 4,
                label = { Text("Tulis masukan Anda") }, modifier = Modifier.fillMaxWidth(),
            )
            Row(
                Modifier.fillMaxWidth().clickable { anonymous = !anonymous },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Kirim sebagai anonim", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                    Text("Nama dan kontak tidak ditampilkan ke HR", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                }
                Spacer(Modifier.width(8.dp))
                Switch(checked = anonymous, onCheckedChange = { anonymous = it })
            }
            if (!anonymous) {
                OutlinedTextField(
                    value = contact, onValueChange = { contact = it }, singleLine = true,
                    label = { Text("Kontak (opsional)") }, modifier = Modifier.fillMaxWidth(),
                )
            }
            state.feedbackError?.let { Text(it, color = RoseAlert, fontSize = 12.sp) }
            Button(
                onClick = { viewModel.submitFeedback(category, subject, message, if (anonymous) "" else contact, anonymous) },
                enabled = !state.feedbackSubmitting,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MintBright, contentColor = Color(0xFF042F1A)),
            ) {
                if (state.feedbackSubmitting) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Color(0xFF042F1A), strokeWidth = 2.dp)
                } else {
                    Text("Kirim", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
