package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.example.ui.components.OfflineBanner
import com.example.ui.components.UpdatingBanner

/**
 * Both banner bodies are single shared instances, so AnimatedVisibility receives the same content
 * lambda on every recomposition.
 */
object ComposableSingletonsMainDashboardScreenKt {

    // ── OfflineBanner (-1280439944) ─────────────────────────────────────────────
    // Isi AnimatedVisibility untuk banner offline.
    private val lambda_1280439944: @Composable AnimatedVisibilityScope.() -> Unit = {
        OfflineBanner()
    }

    // ── UpdatingBanner (1148735137) ────────────────────────────────────────────
    // Isi AnimatedVisibility untuk banner pembaruan.
    private val lambda1148735137: @Composable AnimatedVisibilityScope.() -> Unit = {
        UpdatingBanner()
    }

    /**
     * The JVM name keeps an underscore before the number, which this property name lacks.
     */
    internal val lambda1280439944App: @Composable AnimatedVisibilityScope.() -> Unit
        @JvmName("getLambda\$_1280439944\$app") get() = lambda_1280439944

    internal val lambda1148735137App: @Composable AnimatedVisibilityScope.() -> Unit
        @JvmName("getLambda\$1148735137\$app") get() = lambda1148735137
}
