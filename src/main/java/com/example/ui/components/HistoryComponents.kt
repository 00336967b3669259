/*
 * Builds a Compose card that lets the user choose a past attendance period, then shows a spinner,
 * an error or a summary for it. historyRange and rekapRange turn a period key into a (label, from,
 * to) triple of yyyy-MM-dd strings based on the device's current date. When a pill is tapped, the
 * card calls historyRange and passes the triple to onLoad. The card keeps no state of its own: the
 * highlighted pill, spinner, error and summary all come from active, loading, error, days and
 * activeLabel, so the caller must update these after onLoad or onClear.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Card “Riwayat Absensi”: pilih periode lama untuk dimuat ulang.
 */

private val HISTORY_KEYS = listOf(
    "bulan_lalu" to "Bulan lalu",
    "3bulan" to "3 bulan",
    "6bulan" to "6 bulan",
    "1tahun" to "1 tahun",
)

/** Hitung rentang (label, from, to) untuk key periode. */
fun historyRange(key: String): Triple<String, String, String> {
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val cal = Calendar.getInstance()
    // today is formatted before any cal.add, so the branches that mutate cal still end their range
    // on the current day.
    val today = f.format(cal.time)
    // Any key not matched here, including "3bulan" and unknown keys, falls to the else branch and
    // gets the three-month range labelled "3 bulan". Calendar.add on MONTH clamps the day, so
    // going back three months from the 31st to a 30-day month yields the 30th.
    return when (key) {
        "bulan_lalu" -> {
            // The month is stepped back first and day 1 set afterwards, so the start is always the
            // first of the previous month, whatever today's day number is.
            cal.add(Calendar.MONTH, -1); cal.set(Calendar.DAY_OF_MONTH, 1)
            val from = f.format(cal.time)
            // getActualMaximum reads the length of the month cal now points at, so the range ends
            // on the 30th, the 31st, or the 28th or 29th for February.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
            Triple("Bulan lalu", from, f.format(cal.time))
        }
        "6bulan" -> { cal.add(Calendar.MONTH, -6); Triple("6 bulan", f.format(cal.time), today) }
        "1tahun" -> { cal.add(Calendar.MONTH, -12); Triple("1 tahun", f.format(cal.time), today) }
        else -> { cal.add(Calendar.MONTH, -3); Triple("3 bulan", f.format(cal.time), today) } // 3bulan dan default
    }
}

/** Rentang (label, from, to) untuk rekap resmi: "bulan_ini" dari tanggal 1 s.d. hari ini, lainnya seperti [historyRange]. */
fun rekapRange(key: String): Triple<String, String, String> {
    // Only "bulan_ini" is handled here. Every other key, unknown ones included, gets exactly what
    // historyRange returns.
    if (key != "bulan_ini") return historyRange(key)
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val cal = Calendar.getInstance()
    val today = f.format(cal.time)
    // The range runs from day 1 of the current month to today. On the 1st, from and to are the
    // same date.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    return Triple("Bulan ini", f.format(cal.time), today)
}

/**
 * @param active true jika sedang lihat riwayat (bukan periode aktif)
 * @param days jumlah hari yang ditampilkan (untuk hint)
 */
@Composable
fun AttendanceHistoryCard(
    active: Boolean,
    loading: Boolean,
    days: Int,
    error: String?,
    activeLabel: String,
    onLoad: (label: String, from: String, to: String) -> Unit,
    onClear: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.History, null, Modifier.size(18.dp), MintBright)
            Spacer(Modifier.size(8.dp))
            Text(
                "Riwayat Absensi",
                color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
            // The weighted spacer takes the leftover width, which pushes the "Tutup" button to the
            // right edge of the header.
            Spacer(Modifier.weight(1f))
            // The close button only calls onClear. The caller has to set active to false for the
            // button and any highlight to disappear.
            if (active) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp))
                        .clickable { onClear() }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                ) {
                    Text("Tutup", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Text(
            "Lihat periode lama (arsip HR). Bila belum ada di sistem, data diambil dari server.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.height(10.dp))
        // Pilihan periode
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A pill is marked selected by matching its label against activeLabel, not its key.
            // This works because historyRange returns the same four labels listed in HISTORY_KEYS.
            HISTORY_KEYS.forEach { (key, label) ->
                val selected = active && label == activeLabel
                HistoryPill(label, selected) {
                    // The range is computed when the pill is tapped, not during composition, so it
                    // uses the date at the moment of the tap.
                    val (rangeLabel, from, to) = historyRange(key)
                    onLoad(rangeLabel, from, to)
                }
            }
        }
        // Status / error / ringkasan
        when {
            // Loading takes priority over an error. An error only appears while active is true.
            // When neither loading nor active, nothing is drawn below the pills.
            loading -> {
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth().padding(10.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MintBright, strokeWidth = 2.5.dp)
                }
            }
            error != null && active -> {
                Spacer(Modifier.height(10.dp))
                Text(error, color = RoseAlert, fontSize = 12.sp)
            }
            active -> {
                Spacer(Modifier.height(10.dp))
                // days is supplied by the caller and is not derived from the from/to range.
                Text(
                    "Menampilkan $days hari — periode \"$activeLabel\".",
                    color = MintBright, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
internal fun HistoryPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping comes before background and clickable so the fill and the ripple follow the rounded
    // shape. A selected pill is filled with MintBright and its text is bold; an unselected pill is
    // transparent with an outline border.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) MintBright else Color.Transparent)
            .border(1.dp, if (selected) MintBright else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            label,
            color = if (selected) Color(0xFF042F1A) else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
