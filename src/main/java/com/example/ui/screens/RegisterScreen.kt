/*
 * Renders the account registration form for a pending Google sign-in. Its four text fields live in
 * saveable local state and are handed unchanged to onRegister when the submit button is pressed.
 * The caller owns loading and error state: isLoading disables both buttons and swaps the submit
 * label for a spinner, and a non-null errorMessage appears above the button. Nothing is validated
 * here, so empty or malformed strings reach onRegister as typed.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.PanelCard
import com.example.ui.theme.MintBright
import com.example.ui.theme.RoseAlert

/**
 * onRegister gets (nik, dob, phoneLast, enrollCode): the NIK plus either the date of birth and the
 * last phone digits, or an enroll code from HR.
 */
@Composable
fun RegisterScreen(
    pendingEmail: String?,
    isLoading: Boolean,
    errorMessage: String?,
    onRegister: (String, String, String, String) -> Unit,
    onBackToLogin: () -> Unit
) {
    // Each field uses rememberSaveable so typed values survive configuration changes such as
    // rotation. All four start empty and are never trimmed or checked before submit.
    var nik by rememberSaveable { mutableStateOf("") }
    var dob by rememberSaveable { mutableStateOf("") }
    var phoneLast by rememberSaveable { mutableStateOf("") }
    var enrollCode by rememberSaveable { mutableStateOf("") }

    // verticalScroll comes before padding, so the 24dp inset is part of the scrolled content and
    // the whole form, down to the back button, can be scrolled into view on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Text("Daftarkan Akun", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        PanelCard {
            Text("Akun Google", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            // Falls back to a dash when no pending email is known, so the card still renders with
            // a value line.
            Text(pendingEmail ?: "-", color = MintBright, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "Masukkan NIK, lalu tanggal lahir dan 4 digit terakhir nomor HP yang terdaftar di HR, atau kode pendaftaran dari HR.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
        )
        // KeyboardType.Number only picks the soft keyboard layout and does not reject other
        // characters, so NIK and phone digits can still hold non-digits.
        RegisterField("NIK", nik, KeyboardType.Number) { nik = it }
        // The date is free text; the YYYY-MM-DD format in the label is not enforced or parsed
        // here.
        RegisterField("Tanggal lahir (YYYY-MM-DD)", dob, KeyboardType.Text) { dob = it }
        RegisterField("4 digit terakhir No. HP", phoneLast, KeyboardType.Number) { phoneLast = it }
        RegisterField("Kode pendaftaran (opsional)", enrollCode, KeyboardType.Text) { enrollCode = it }

        if (errorMessage != null) {
            Text(errorMessage, color = RoseAlert, fontSize = 12.5.sp)
        }
        // The four strings always go out in the order nik, dob, phoneLast, enrollCode, whichever
        // path the user filled. The receiver decides which combination counts.
        Button(
            onClick = { onRegister(nik, dob, phoneLast, enrollCode) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("register_submit"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MintBright, contentColor = Color(0xFF042F1A))
        ) {
            // While loading, the label is replaced by an 18dp spinner in the same content colour,
            // and the fixed 50dp height keeps the button from changing size.
            if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), color = Color(0xFF042F1A), strokeWidth = 2.dp)
            else Text("Daftar", fontWeight = FontWeight.Bold)
        }
        // Disabled during loading just like the submit button, so neither action can be taken
        // while a request is in flight.
        TextButton(onClick = onBackToLogin, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Kembali ke Login", fontSize = 13.sp)
        }
    }
}

/**
 * Single-line outlined field whose value is fully controlled by the caller. onChange must write
 * the new text back into the caller's state, or typing has no visible effect.
 */
@Composable
private fun RegisterField(label: String, value: String, keyboardType: KeyboardType, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth()
    )
}
