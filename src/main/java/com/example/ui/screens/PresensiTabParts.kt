/*
 * Provides two parts of the Presensi tab: a bar chart of recent attendance records and a
 * placeholder for when there is nothing to show. The chart sorts its records by epochMillis and
 * keeps the last 14. It draws one bar and one day label per record, in two rows using the same
 * weights and spacing so each label sits under its bar. Bar height comes from categoryKey and
 * otHours, and bar colour comes directly from statusColorHex.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AttendanceRecord
import com.example.ui.components.PanelCard
import com.example.ui.components.SectionLabel
import com.example.ui.theme.MintBright

/**
 * Batang per hari untuk 14 hari tercatat terakhir: hari hadir/telat tinggi (ditambah jam lembur),
 * hari lain pendek; warna dari statusColorHex.
 */
@Composable
fun PresenceTrendChart(records: List<AttendanceRecord>) {
    // Records are counted, not calendar days. Two records on the same date give two bars, and days
    // without a record give none.
    val recent = records.sortedBy { it.epochMillis }.takeLast(14)
    // With no records the chart draws nothing, not even its card.
    if (recent.isEmpty()) return
    // The floor of 1.0 keeps the division below finite when no record has overtime. It also means
    // overtime under an hour only partly raises a bar. Example: if the largest otHours is 0.5,
    // maxOt is 1.0, and that bar is 0.55 + 0.45 × 0.5 = 0.775 of the row height.
    val maxOt = maxOf(recent.maxOf { it.otHours }, 1.0)
    // Only the exact keys "hadir" and "telat" count as present; the match is case-sensitive.
    val present = recent.count { it.categoryKey == "hadir" || it.categoryKey == "telat" }
    PanelCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("TREN KEHADIRAN", Modifier.weight(1f))
            Text("$present/${recent.size} hari hadir", color = MintBright, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth().height(90.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            recent.forEach { r ->
                val isPresent = r.categoryKey == "hadir" || r.categoryKey == "telat"
                // Present bars run from 0.55 of the 90 dp row with no overtime up to 1.0 for the
                // record with the most overtime. Every other record is fixed at 0.12. Example:
                // maxOt 4.0 and otHours 2.0 give 0.55 + 0.45 × 0.5 = 0.775.
                val fraction = if (isPresent) 0.55f + 0.45f * (r.otHours / maxOt).toFloat() else 0.12f
                Box(
                    Modifier.weight(1f).fillMaxHeight(fraction)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                        .background(Color(r.statusColorHex))
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The labels use the same 4 dp spacing and weight(1f) cells as the bar row, so each
        // dayNumber lines up under its bar.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            recent.forEach { r ->
                Text(
                    r.dayNumber, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 9.sp, textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "Batang tinggi = hadir (bertambah dengan jam lembur), pendek = tidak hadir / libur.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp,
        )
    }
}

/**
 * A fixed placeholder with no parameters: a centred icon and message, padded 36 dp on all sides.
 */
@Composable
fun EmptyAttendanceState() {
    Column(
        Modifier.fillMaxWidth().padding(36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.EventBusy, null, Modifier.size(36.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        Text(
            "Belum ada data presensi untuk ditampilkan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
    }
}
