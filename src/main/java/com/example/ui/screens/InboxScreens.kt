package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.SectionLabel
import com.example.ui.theme.MintBright
import com.example.ui.viewmodel.MainUiState
import com.example.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Judul daftar, jumlah belum dibaca dan tombol tandai semua (hanya bila ada yang belum dibaca). */
private fun LazyListScope.inboxHeader(title: String, unread: Int, onMarkAll: () -> Unit) {
    item {
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SectionLabel(title)
                Text(
                    if (unread > 0) "$unread belum dibaca" else "Semua sudah dibaca",
                    color = MintBright, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            if (unread > 0) TextButton(onClick = onMarkAll) { Text("Tandai semua dibaca", fontSize = 12.sp) }
        }
    }
}

private fun LazyListScope.inboxEmpty(text: String) {
    item {
        Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

@Composable
private fun InboxItem(title: String, body: String, meta: String, unread: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (unread) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Titik penanda belum dibaca
        Box(
            Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape)
                .background(if (unread) MintBright else MaterialTheme.colorScheme.outlineVariant)
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.5.sp,
                fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Medium,
            )
            if (body.isNotBlank()) {
                Text(
                    body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
        }
    }
}

/** Tab 1: notifikasi push tersimpan; ketuk menandai terbaca. */
@Composable
fun NotificationsScreen(viewModel: MainViewModel, state: MainUiState) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        inboxHeader("NOTIFIKASI", state.unreadNotifCount) { viewModel.markAllNotifsAsRead() }
        if (state.notifications.isEmpty()) inboxEmpty("Belum ada notifikasi.")
        items(state.notifications, key = { it.id }) { n ->
            InboxItem(
                title = n.title,
                body = n.body,
                meta = listOf(n.timeAgo, n.machineName).filter { it.isNotBlank() }.joinToString(" · "),
                unread = !n.isRead,
            ) { if (!n.isRead) viewModel.markNotifAsRead(n.id) }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** Tab 5: pesan HRD tersimpan; membuka pesan menandainya terbaca. */
@Composable
fun PesanTabScreen(viewModel: MainViewModel, state: MainUiState) {
    LaunchedEffect(Unit) { viewModel.refreshMessages() }
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    val fmt = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale("id", "ID"))
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        inboxHeader("PESAN HRD", state.hrUnreadCount) { viewModel.markAllHrMessagesRead() }
        if (state.hrMessages.isEmpty()) inboxEmpty("Belum ada pesan dari HRD.")
        items(state.hrMessages, key = { it.id }) { m ->
            InboxItem(
                title = m.title,
                body = m.body,
                meta = listOf(m.sender, fmt.format(Date(m.ts))).filter { it.isNotBlank() }.joinToString(" · "),
                unread = !m.read,
            ) {
                openId = m.id
                if (!m.read) viewModel.markHrMessageRead(m.id)
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }

    state.hrMessages.firstOrNull { it.id == openId }?.let { m ->
        AlertDialog(
            onDismissRequest = { openId = null },
            confirmButton = { TextButton(onClick = { openId = null }) { Text("Tutup", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) } },
            title = { Text(m.title, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) },
            text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        listOf(m.sender, fmt.format(Date(m.ts))).filter { it.isNotBlank() }.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(m.body, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, lineHeight = 19.sp)
                }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface,
        )
    }
}
