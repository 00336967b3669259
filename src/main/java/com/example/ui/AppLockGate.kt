package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Content of the biometric unlock button.
private val biometricUnlockButtonContent: @Composable (RowScope.() -> Unit) = { Text("Buka dengan Biometrik", color = Color(0xFF042F1A), fontWeight = FontWeight.Bold) }
