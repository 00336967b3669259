/*
 * Draws the sign-in screen as one centred column: a fingerprint icon, a title and hint, a single
 * Google sign-in button, and optional stage and error texts below it. The screen keeps no state of
 * its own. The caller passes isLoading, loginStage and errorMessage, and receives taps through
 * onLoginWithGoogle, so every visible change comes from a new call with new arguments. While
 * isLoading is true the button is disabled and shows a spinner, so repeated taps cannot fire the
 * callback again.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert

/**
 * loginStage is shown only while isLoading is true, so a stage the caller leaves set after loading
 * ends is hidden anyway. errorMessage is shown whenever it is non-null, whether loading or not, so
 * both texts can appear together.
 */
@Composable
fun LoginScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onLoginWithGoogle: () -> Unit,
    loginStage: String?
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Fingerprint, null, Modifier.size(56.dp), MintBright)
        Spacer(Modifier.height(12.dp))
        Text("Presensi Karyawan", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(
            "Masuk dengan akun Google yang terdaftar di HR.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        // The button is switched off through enabled rather than by a check inside the lambda,
        // which also greys it out. The test tag lets UI tests find the button.
        Button(
            onClick = onLoginWithGoogle,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("login_google"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MintBright, contentColor = Color(0xFF042F1A))
        ) {
            // The spinner goes before the label in the button's row, so the label stays visible
            // and only moves right by the 18 dp spinner plus the 10 dp gap.
            if (isLoading) {
                CircularProgressIndicator(Modifier.size(18.dp), color = Color(0xFF042F1A), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
            }
            Text("Masuk dengan Google", fontWeight = FontWeight.Bold)
        }
        // Tahap login yang sedang berjalan (GMS_CHECK … BACKEND_AUTH).
        if (isLoading && loginStage != null) {
            Spacer(Modifier.height(10.dp))
            Text("Tahap: $loginStage", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The message may carry several lines: the text, then [code · tahap · device].
        if (errorMessage != null) {
            Spacer(Modifier.height(16.dp))
            // The modifiers run in order. The box is clipped before its background so the surface
            // colour keeps the same 14 dp corners as the border. The padding comes after the
            // border, so the text sits 14 dp inside the outline.
            Text(
                errorMessage,
                color = RoseAlert,
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .border(1.dp, RoseAlert.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                    .padding(14.dp)
                    .testTag("login_error")
            )
        }
    }
}
