/*
 * Holds two fixed composable lambdas with an AnimatedVisibilityScope receiver, meant as
 * AnimatedVisibility content, each rendering one banner; when it shows and how it animates are
 * decided by the caller.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import com.example.ui.components.OfflineBanner
import com.example.ui.components.UpdatingBanner

/**
 * Neither lambda uses its receiver; it only makes them fit AnimatedVisibility's content type.
 */
object ComposableSingletonsMainDashboardScreenKt {

    // ── OfflineBanner ───────────────────────────────────────────────────────────
    // Isi AnimatedVisibility untuk banner offline.
    internal val offlineBannerContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        OfflineBanner()
    }

    // ── UpdatingBanner ─────────────────────────────────────────────────────────
    // Isi AnimatedVisibility untuk banner pembaruan.
    internal val updatingBannerContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        UpdatingBanner()
    }
}
