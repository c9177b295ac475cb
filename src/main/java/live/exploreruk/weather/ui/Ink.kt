/*
 * Fixed ARGB colours shared across the ui package: Theme's moods draw on brass, signal, rain and
 * moss, and Type's text styles use brass, mute and bone.
 */
package live.exploreruk.weather.ui

import androidx.compose.ui.graphics.Color

/**
 * The app's colour palette.
 */
object Ink {
    val ink  = Color(0xFF0C1416)
    val ink2 = Color(0xFF121D20)
    val ink3 = Color(0xFF1A282C)
    val line  = Color(0x1FECE6D8)  // translucent bone
    val line2 = Color(0x38ECE6D8)  // stronger translucent bone
    val bone = Color(0xFFECE6D8)
    val mute = Color(0xFF9BA59E)
    val brass = Color(0xFFC9A45C)
    val brassHi = Color(0xFFE0BD76)
    val moss = Color(0xFF8FA65A)
    val signal = Color(0xFFE2603E)
    val rain = Color(0xFF6FB0C8)
}
