package com.example.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

// --- Data Models ---
data class NavTabItem(val title: String, val icon: ImageVector, val tag: String, val tabIndex: Int)
