package com.example.ui.theme

import androidx.compose.material3.Typography

// Tipografi bawaan Material3; ukuran huruf diatur langsung di tiap layar.
val Typography = Typography()
