package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AttendanceRecord
import com.example.model.OfficialRekap
import com.example.model.RekapSummary
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.CyanInfo
import com.example.ui.theme.MintBright
import com.example.ui.theme.MintGlow
import com.example.ui.theme.OvertimePurple
import com.example.ui.theme.RoseAlert
import com.example.ui.theme.SlateMuted
import java.util.Calendar

/** Kartu dasar: sudut membulat, permukaan dan garis tepi tema (gaya kartu Riwayat Absensi). */
@Composable
internal fun PanelCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(18.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        content = content,
    )
}

/** Judul kecil kapital di atas kartu/daftar. */
@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier, color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp,
    )
}

/** 2.0 -> "2", 1.5 -> "1.5". */
internal fun formatHours(h: Double): String = if (h % 1.0 == 0.0) h.toLong().toString() else h.toString()

/** Kartu scan hari ini dari log scan tersimpan; ketuk untuk membuka tab riwayat scan. */
@Composable
fun TodayScanCard(scanTime: String?, scanCount: Int, onOpenScan: () -> Unit) {
    PanelCard(onClick = onOpenScan) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(MintGlow),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Fingerprint, null, Modifier.size(24.dp), MintBright) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                SectionLabel("SCAN HARI INI")
                Text(
                    scanTime ?: "Belum ada scan",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = if (scanTime != null) 20.sp else 14.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    if (scanCount > 0) "$scanCount scan tercatat hari ini" else "Scan sidik jari di mesin absensi",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                )
            }
            Text("Lihat Riwayat", color = MintBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), MintBright)
        }
    }
}

@Composable
private fun StatTile(label: String, value: String, accent: Color, modifier: Modifier, sub: String? = null) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(16.dp))
            .padding(12.dp)
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(value, color = accent, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        if (sub != null) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
    }
}

/** Ringkasan rekap periode aktif dalam petak-petak; [limitCuti] adalah nilai Employee dari sheet (kolom 35, sisa cuti). */
@Composable
fun BentoStatsGrid(rekap: RekapSummary, limitCuti: String, isLoading: Boolean) {
    // Saat data pertama masih dimuat, angka 0 belum bermakna.
    fun countText(n: Int) = if (isLoading) "–" else n.toString()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Hadir", countText(rekap.hadir), MintBright, Modifier.weight(1f), "dari ${countText(rekap.totalHari)} hari")
            StatTile(
                "Lembur", if (isLoading) "–" else "${formatHours(rekap.totalOtJam)} jam", OvertimePurple, Modifier.weight(1f),
                "${countText(rekap.otHariCount)} hari lembur",
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Telat", countText(rekap.telat), AmberWarning, Modifier.weight(1f))
            StatTile("Sakit", countText(rekap.sakit), CyanInfo, Modifier.weight(1f))
            StatTile("Izin", countText(rekap.ijin), CyanInfo, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Cuti", countText(rekap.cuti), CyanInfo, Modifier.weight(1f), "sisa $limitCuti hari")
            StatTile("Alpha", countText(rekap.alpa), RoseAlert, Modifier.weight(1f))
            StatTile("Off", countText(rekap.off), SlateMuted, Modifier.weight(1f))
        }
    }
}

private val REKAP_KEYS = listOf(
    "bulan_ini" to "Bulan ini",
    "bulan_lalu" to "Bulan lalu",
    "3bulan" to "3 bulan",
)

/** Kartu rekap resmi server untuk periode terpilih. */
@Composable
fun OfficialRekapCard(
    loading: Boolean,
    rekap: OfficialRekap?,
    error: String?,
    activeLabel: String,
    onLoad: (label: String, from: String, to: String) -> Unit,
) {
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Assessment, null, Modifier.size(18.dp), MintBright)
            Spacer(Modifier.size(8.dp))
            Text("Rekap Resmi HR", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(activeLabel, color = MintBright, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(
            "Ringkasan ketidakhadiran dari sistem absensi resmi.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            REKAP_KEYS.forEach { (key, label) ->
                HistoryPill(label, label == activeLabel) {
                    val (rangeLabel, from, to) = rekapRange(key)
                    onLoad(rangeLabel, from, to)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(10.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MintBright, strokeWidth = 2.5.dp)
            }
            error != null -> Text(error, color = RoseAlert, fontSize = 12.sp)
            rekap != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(
                        Triple("Alpa", rekap.alpa, RoseAlert),
                        Triple("Ijin", rekap.ijin, CyanInfo),
                        Triple("Sakit", rekap.sakit, CyanInfo),
                        Triple("Telat", rekap.telat, AmberWarning),
                        Triple("Cuti", rekap.cuti, CyanInfo),
                    ).forEach { (label, n, color) ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant).padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("$n", color = color, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "Total ${rekap.total} dari ${rekap.totalHari} hari kerja",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

private val WEEK_DAYS = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/** Satu bulan kalender: label, hari pertama (0 = Senin), jumlah hari dan record per tanggal. */
private class MonthBlock(val label: String, val offset: Int, val days: Int, val byDay: Map<Int, AttendanceRecord>)

/** Kalender per bulan (terbaru di atas); tanggal ber-record diwarnai statusColorHex dan bisa diketuk. */
@Composable
fun AttendanceCalendarGrid(records: List<AttendanceRecord>, isLoading: Boolean, onRecordClick: (AttendanceRecord) -> Unit) {
    val months = remember(records) {
        val cal = Calendar.getInstance()
        records.groupBy { cal.timeInMillis = it.epochMillis; cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH) }
            .toSortedMap(compareByDescending { it })
            .map { (ym, recs) ->
                val byDay = recs.associateBy { cal.timeInMillis = it.epochMillis; cal.get(Calendar.DAY_OF_MONTH) }
                cal.clear()
                cal.set(ym / 12, ym % 12, 1)
                // DAY_OF_WEEK: Minggu = 1 .. Sabtu = 7 -> Senin = 0 .. Minggu = 6
                MonthBlock(recs.first().monthYear, (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7, cal.getActualMaximum(Calendar.DAY_OF_MONTH), byDay)
            }
    }
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("KALENDER PRESENSI", Modifier.weight(1f))
            if (isLoading) CircularProgressIndicator(Modifier.size(16.dp), color = MintBright, strokeWidth = 2.dp)
        }
        months.forEach { m ->
            Spacer(Modifier.height(10.dp))
            Text(m.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row {
                WEEK_DAYS.forEach {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, textAlign = TextAlign.Center)
                }
            }
            (0 until m.offset + m.days).chunked(7).forEach { week ->
                Row {
                    (0 until 7).forEach { i ->
                        val day = (week.firstOrNull() ?: 0) + i - m.offset + 1
                        val rec = m.byDay[day]
                        Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                            if (day in 1..m.days) CalendarCell(day, rec, onRecordClick)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CalendarCell(day: Int, rec: AttendanceRecord?, onRecordClick: (AttendanceRecord) -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    val color = rec?.let { Color(it.statusColorHex) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .background(color?.copy(alpha = 0.18f) ?: Color.Transparent)
            .border(1.dp, color?.copy(alpha = 0.7f) ?: MaterialTheme.colorScheme.outlineVariant, shape)
            .then(
                if (rec != null) Modifier.semantics { contentDescription = rec.dateFormatted }.clickable { onRecordClick(rec) }
                else Modifier
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("$day", color = color ?: MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        if (rec != null && rec.code.isNotBlank()) {
            Text(rec.code, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 8.sp, maxLines = 1)
        }
    }
}

@Composable
private fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.width(96.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** Detail satu hari presensi. */
@Composable
fun AttendanceDetailDialog(record: AttendanceRecord, isLoading: Boolean, onDismiss: () -> Unit) {
    val color = Color(record.statusColorHex)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) } },
        title = { Text("${record.dayOfWeek}, ${record.dateFormatted}", fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) },
        text = {
            Column {
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp)).background(color.copy(alpha = 0.18f))
                        .padding(horizontal = 12.dp, vertical = 5.dp)
                ) { Text(record.categoryTitle, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(10.dp))
                DetailLine("Kode", record.code.ifBlank { "-" })
                DetailLine("Keterangan", record.description)
                DetailLine("Shift", record.shiftType)
                DetailLine("Terlambat", if (record.isLate) "Ya" else "Tidak")
                DetailLine("Lembur", if (record.otHours > 0) "${formatHours(record.otHours)} jam" else "-")
                if (isLoading) {
                    Spacer(Modifier.height(8.dp))
                    Text("Data sedang diperbarui…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
