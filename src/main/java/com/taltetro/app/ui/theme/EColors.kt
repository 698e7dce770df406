/*
 * A single global palette that composables read colors from, rebuilt from a chosen accent preset
 * and a dark or light flag. Every color starts at the light purple values. applyAccent picks the
 * preset and then calls applyDark, which rewrites each color from that preset plus fixed light or
 * dark values. The lowercase getters read the capitalized properties on every access, so they
 * always return the latest values. These are plain vars, not Compose state, so reading them does
 * not make a composable recompose when they change later.
 */
package com.taltetro.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object EColors {
    /**
     * Remembered so that applyAccent can rebuild the palette in the mode that is already active.
     */
    private var darkMode = false

    // 可变颜色 — 通过 applyDark()/applyAccent() 根据暗黑状态刷新
    var Brand = Color(0xFF7C6CF6)
        private set
    var BrandDark = Color(0xFF6A59EA)
        private set
    var BrandLight = Color(0xFFEFECFF)
        private set
    var Ink = Color(0xFF1A1A1E)
        private set
    var InkSoft = Color(0xFF6B6B75)
        private set
    var Line = Color(0xFFECECF1)
        private set
    var Bg = Color(0xFFFAFAFC)
        private set
    var BubbleMine = Color(0xFF7C6CF6)
        private set
    var BubbleMineText = Color.White
        private set
    var Danger = Color(0xFFFF3B30)
        private set
    var Surface = Color.White
        private set
    var Ok = Color(0xFF34C759)
        private set

    // The lowercase names most screens read. Getters, so they follow applyAccent/applyDark; the
    // JvmNames keep their JVM getters apart from the capitalized properties' getBrand() etc.
    @get:JvmName("brand") val brand get() = Brand; @get:JvmName("brandDark") val brandDark get() = BrandDark
    @get:JvmName("brandLight") val brandLight get() = BrandLight; @get:JvmName("ink") val ink get() = Ink
    @get:JvmName("inkSoft") val inkSoft get() = InkSoft; @get:JvmName("line") val line get() = Line
    @get:JvmName("bg") val bg get() = Bg; @get:JvmName("surface") val surface get() = Surface
    @get:JvmName("danger") val danger get() = Danger; @get:JvmName("ok") val ok get() = Ok
    /** The divider line at 70 % opacity. */
    val lineSoft get() = Line.copy(alpha = 0.7f)

    // ------------------------------------------------------------------
    // Accent colour presets  (brand, brandDark, brandLight)
    // ------------------------------------------------------------------
    private val accentLight = mapOf(
        "purple" to Triple(Color(0xFF7C6CF6), Color(0xFF6A59EA), Color(0xFFEFECFF)),
        "green"  to Triple(Color(0xFF0A5C4F), Color(0xFF084B40), Color(0xFFE6F2EF)),
        "blue"   to Triple(Color(0xFF1B6EC2), Color(0xFF155CA3), Color(0xFFE8F0FA)),
        "orange" to Triple(Color(0xFFC2571B), Color(0xFFA34915), Color(0xFFFAEFE8)),
        "rose"   to Triple(Color(0xFFC21B6E), Color(0xFFA3155C), Color(0xFFFAE8F1))
    )

    /**
     * Only keys found in accentLight are ever stored, because applyAccent rejects any other key.
     */
    private var accentKey = "purple"

    fun currentAccent(): String = accentKey

    /**
     * An unknown key is ignored and nothing changes. A known key is stored, and the whole palette
     * is then rebuilt with the current mode. For example, applyAccent("green") while in dark mode
     * makes Brand the green preset's first color and BubbleMine its second.
     */
    fun applyAccent(key: String) {
        if (key !in accentLight) return
        accentKey = key
        applyDark(darkMode)
    }

    fun applyDark(dark: Boolean) {
        darkMode = dark
        // The purple fallback keeps destructuring from failing if the stored key ever had no
        // preset.
        val (b, bd, bl) = accentLight[accentKey] ?: accentLight.getValue("purple")
        Brand = b
        BrandDark = bd
        // Stays white in both modes, because the bubble behind it is always a brand shade.
        BubbleMineText = Color.White
        if (dark) {
            // In dark mode the light tint is computed, not taken from the preset: the brand color
            // is moved 78 % of the way toward black.
            BrandLight = lerp(b, Color.Black, 0.78f)
            Ink = Color(0xFFEAEAF0)
            InkSoft = Color(0xFF9A9AA5)
            Line = Color(0xFF26262E)
            Bg = Color(0xFF101014)
            // Your own bubbles use the darker brand shade in dark mode and the plain brand color
            // in light mode.
            BubbleMine = bd
            Danger = Color(0xFFEF4444)
            Surface = Color(0xFF17171D)
            Ok = Color(0xFF22C55E)
        } else {
            BrandLight = bl
            Ink = Color(0xFF1A1A1E)
            InkSoft = Color(0xFF6B6B75)
            Line = Color(0xFFECECF1)
            Bg = Color(0xFFFAFAFC)
            BubbleMine = b
            Danger = Color(0xFFFF3B30)
            Surface = Color.White
            Ok = Color(0xFF34C759)
        }
    }
}
