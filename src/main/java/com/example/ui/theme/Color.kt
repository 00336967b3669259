package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ── Background & Surface (Dark — default) ────────────────────────────────────
val DarkBg               = Color(0xFF090E18)
/**
 * Dark surfaces get steadily lighter: Bg, Surface, Elevated, then Highlight. This keeps layering
 * visible.
 */
val DarkSurface          = Color(0xFF10192A)
val DarkSurfaceElevated  = Color(0xFF16233B)
val DarkSurfaceHighlight = Color(0xFF1C2C4A)
val DarkBorder           = Color(0xFF1E2E4A)
val DarkBorderSubtle     = Color(0xFF17243C)

// ── Background & Surface (Light) ─────────────────────────────────────────────
val LightBg              = Color(0xFFF3F6FA)   // Page background — cool gray
val LightSurface         = Color(0xFFFFFFFF)   // Card / panel — pure white
val LightSurfaceElevated = Color(0xFFF8FAFC)   // Elevated surface
val LightSurfaceHighlight= Color(0xFFEDF2F7)   // Highlight
val LightBorder          = Color(0xFFE2E8F0)   // Strong border
/**
 * Same value as LightSurfaceHighlight, so a subtle border disappears against a highlighted
 * surface.
 */
val LightBorderSubtle    = Color(0xFFEDF2F7)   // Subtle border

// ── Primary: Mint ────────────────────────────────────────────────────────────
val MintPrimary          = Color(0xFF10B981)
val MintBright           = Color(0xFF3EE6A8)
/**
 * The top byte is alpha: 0x2E is 46/255, about 18% opacity, so this glow tints rather than covers.
 */
val MintGlow             = Color(0x2E3EE6A8)
/**
 * Dark Container colors are used by the dark scheme and by the banners. The light scheme uses its
 * own pale literals.
 */
val MintContainer        = Color(0xFF0A3324)

// ── Overtime: Purple (lembur) ─────────────────────────────────────────────────
val OvertimePurple       = Color(0xFFA78BFA)
val OvertimePurpleDark   = Color(0xFF7C3AED)
/**
 * 0x30 alpha is 48/255, about 19% opacity. The other Glow colors use the same value.
 */
val OvertimePurpleGlow   = Color(0x30A78BFA)
val OvertimeContainer    = Color(0xFF261947)

// ── Warning: Amber ────────────────────────────────────────────────────────────
val AmberWarning         = Color(0xFFFBBF24)
val AmberGlow            = Color(0x30FBBF24)
val AmberContainer       = Color(0xFF3B2907)

// ── Danger: Rose ──────────────────────────────────────────────────────────────
val RoseAlert            = Color(0xFFF87171)
val RoseGlow             = Color(0x30F87171)
val RoseContainer        = Color(0xFF3D1414)

// ── Info: Cyan ────────────────────────────────────────────────────────────────
val CyanInfo             = Color(0xFF38BDF8)
val CyanGlow             = Color(0x3038BDF8)
val CyanContainer        = Color(0xFF0C2E3E)

// ── Text (dark backgrounds) ──────────────────────────────────────────────────
val SlateText            = Color(0xFFE2E8F0)
val SlateMuted           = Color(0xFF94A3B8)
val SlateSubtle          = Color(0xFF64748B)

// ── Text (light backgrounds) ──────────────────────────────────────────────────
val LightTextPrimary     = Color(0xFF0F172A)   // Near-black primary text
val LightTextSecondary   = Color(0xFF475569)   // Secondary / label text
val LightTextMuted       = Color(0xFF64748B)   // Muted / placeholder text — same as SlateSubtle
