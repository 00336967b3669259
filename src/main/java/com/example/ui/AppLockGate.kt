/*
 * Holds app content behind a biometric lock screen while both the lock setting and a login are on.
 * A saveable unlocked flag decides between the content and the lock screen. A lifecycle observer
 * clears that flag when the activity stops for real, and the prompt callback sets it on success.
 * The lock screen starts authentication only when its button is tapped, and prompt errors other
 * than user cancellation are kept in state and shown under the button. The prompt and its info are
 * remembered only while the lock screen is composed.
 */
package com.example.ui

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert

// Content of the biometric unlock button.
private val biometricUnlockButtonContent: @Composable (RowScope.() -> Unit) = { Text("Buka dengan Biometrik", color = Color(0xFF042F1A), fontWeight = FontWeight.Bold) }

/**
 * Shows [content] as is unless the biometric lock is on and a user is logged in. Then the content
 * stays behind a lock screen until the biometric prompt succeeds, and locks again each time the
 * app goes to the background.
 */
@Composable
fun AppLockGate(
    biometricEnabled: Boolean,
    isLoggedIn: Boolean,
    activity: FragmentActivity,
    content: @Composable () -> Unit
) {
    // Both flags must hold; for example biometricEnabled true with isLoggedIn false gives false,
    // and the content shows whatever unlocked holds.
    val locking = biometricEnabled && isLoggedIn
    // Opened without a lock (lock just switched on, or a fresh Google login): no prompt until the
    // app next goes to the background. A start with the lock on begins locked.
    var unlocked by rememberSaveable { mutableStateOf(!locking) }
    // Plain remember, unlike unlocked, so an activity recreation drops the shown error; a
    // successful unlock clears it explicitly.
    var error by remember { mutableStateOf<String?>(null) }

    // A rotation also stops the activity; only a real trip to the background locks.
    DisposableEffect(activity) {
        // Clears the flag even while locking is false, so if the lock is switched on after such a
        // background trip, the gate opens locked.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !activity.isChangingConfigurations) unlocked = false
        }
        activity.lifecycle.addObserver(observer)
        // Keyed on activity: a new activity removes the old observer before adding its own, so
        // only one observer per activity is attached.
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    if (!locking || unlocked) {
        content()
        return
    }

    // Built after the early return, so it is forgotten once the content shows and rebuilt on the
    // next lock; the main executor runs the callback on the main thread, where the state flags are
    // written.
    val prompt = remember(activity) {
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                error = null
                // Recomposition then takes the content branch above.
                unlocked = true
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Closing the prompt yourself is no error worth showing.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    // Kept until the next success clears it; each new error replaces the previous
                    // message.
                    error = errString.toString()
                }
            }
        })
    }
    // With no device credential allowed, the builder requires negative button text; pressing that
    // button ends in ERROR_NEGATIVE_BUTTON, which the callback ignores.
    val promptInfo = remember {
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("Buka Kunci Aplikasi")
            .setSubtitle("Verifikasi sidik jari atau wajah Anda")
            .setNegativeButtonText("Batal")
            .build()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, null, Modifier.size(52.dp), MintBright)
        Spacer(Modifier.height(14.dp))
        Text("Aplikasi Terkunci", color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "Buka kunci dengan biometrik untuk melanjutkan.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        // No prompt opens by itself; each tap starts a new authentication with the same prompt and
        // info.
        Button(
            onClick = { prompt.authenticate(promptInfo) },
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("biometric_unlock"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MintBright),
            content = biometricUnlockButtonContent
        )
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = RoseAlert, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}
