package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmberContainer
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.MintBright
import com.example.ui.theme.MintContainer

// Strip under the top bar while the device has no connection.
@Composable
fun OfflineBanner() {
    BannerRow(AmberContainer) {
        Icon(Icons.Default.CloudOff, null, Modifier.size(14.dp), AmberWarning)
        Text("Offline — menampilkan data tersimpan", color = AmberWarning, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Strip under the top bar while a sync runs.
@Composable
fun UpdatingBanner() {
    BannerRow(MintContainer) {
        CircularProgressIndicator(Modifier.size(12.dp), color = MintBright, strokeWidth = 1.5.dp)
        Text("Memperbarui data…", color = MintBright, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun BannerRow(background: Color, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(background).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}
