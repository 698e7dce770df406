/*
 * Builds the app's Material 3 theme from fixed typography, rounded shapes and a light or dark
 * color scheme filled from EColors. TaltetroTheme reads the saved accent once. It then hands that
 * accent and the system dark flag to EColors, and only after that builds the scheme, so the scheme
 * reads EColors after those calls.
 */
package com.taltetro.app.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sets five text roles; every other role keeps the Material 3 default.
 */
private val ETypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
)

/**
 * Corner radii grow from small 8dp to medium 12dp to large 16dp; extra-small and extra-large keep
 * the defaults.
 */
private val EShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
)

/**
 * Both branches map the same EColors fields to the same roles. The flag only picks the dark or
 * light base, which fills every role not listed here.
 */
private fun schemeOf(dark: Boolean) =
    if (dark) darkColorScheme(
        primary = EColors.brand,
        onPrimary = Color.White,
        primaryContainer = EColors.brandLight,
        onPrimaryContainer = EColors.brandDark,
        secondary = EColors.inkSoft,
        background = EColors.bg,
        onBackground = EColors.ink,
        surface = EColors.surface,
        onSurface = EColors.ink,
        error = EColors.danger,
        outlineVariant = EColors.line,
    ) else lightColorScheme(
        primary = EColors.brand,
        onPrimary = Color.White,
        primaryContainer = EColors.brandLight,
        onPrimaryContainer = EColors.brandDark,
        secondary = EColors.inkSoft,
        background = EColors.bg,
        onBackground = EColors.ink,
        surface = EColors.surface,
        onSurface = EColors.ink,
        error = EColors.danger,
        outlineVariant = EColors.line,
    )

@Composable
fun TaltetroTheme(content: @Composable () -> Unit) {
    val systemDark = isSystemInDarkTheme()
    val ctx = LocalContext.current
    // 读取用户选的强调色
    val accent = remember { ctx.getSharedPreferences("taltetro", Context.MODE_PRIVATE).getString("accent", "purple") ?: "purple" }
    // The remember has no keys, so the preference is read once while the theme stays in
    // composition; a missing "accent" key gives "purple". These two EColors calls run on each
    // recomposition.
    EColors.applyAccent(accent)
    EColors.applyDark(systemDark)   // 跟随系统深色模式
    // Passes the same systemDark value given to applyDark, so both stay in step.
    MaterialTheme(colorScheme = schemeOf(systemDark), shapes = EShapes, typography = ETypography, content = content)
}
