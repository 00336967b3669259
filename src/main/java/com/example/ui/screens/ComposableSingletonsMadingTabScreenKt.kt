/*
 * Holds three fixed composable lambdas whose LazyItemScope receiver lets them serve as item
 * content inside a LazyColumn: a title row, a message for a category with no entries, and a banner
 * ad with spacing around it. None takes parameters or keeps state, so each is built once when the
 * object is first used and the same instance is reused wherever it is referenced.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.BannerAd
import com.example.ui.theme.MintBright

/**
 * All members are internal, so only code in the same module can pass them as list items.
 */
object ComposableSingletonsMadingTabScreenKt {

    // ── Header di dalam LazyColumn ─────────────────────────────────────────────
    // Baris judul mading dengan subjudul di sisi kanan.
    internal val madingHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SpaceBetween on a full-width row pushes this title to the left edge and the subtitle
            // to the right edge, with the free space between them.
            Text(
                text = "MADING DIGITAL SITE SUNGAI DUA",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.sp
            )
            // The subtitle takes its color from MintBright, while the title uses the MaterialTheme
            // color scheme.
            Text(
                text = "Informasi Resmi HR & HSE",
                color = MintBright,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // ── Empty state di dalam LazyColumn ────────────────────────────────────────
    // Teks: "Belum ada pengumuman untuk kategori ini."
    internal val emptyCategoryMessage: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(40.dp),
            contentAlignment = Alignment.Center
        ) {
            // The 40 dp padding on every side of the full-width box keeps this centered message
            // clear of the edges and gives an otherwise empty list some visible height.
            Text(
                text = "Belum ada pengumuman untuk kategori ini.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
    }

    // ── BannerAd item di dalam LazyColumn ──────────────────────────────────────
    internal val bannerAdItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
        BannerAd()
        Spacer(Modifier.height(16.dp))
    }
}
