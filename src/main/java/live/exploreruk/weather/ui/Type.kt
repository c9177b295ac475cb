/*
 * Builds four font families from bundled font resources and four text styles that pair them with
 * Ink colours. Each family registers only the weights it lists; for example, body has Normal and
 * SemiBold.
 */
package live.exploreruk.weather.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import live.exploreruk.weather.R

/** Type pairing: condensed display + sans body + mono technical. */
object Type {
    /**
     * display and condensed each register a single weight, so a request for any other weight is
     * left to Compose's font matching.
     */
    val display = FontFamily(
        Font(R.font.archivo_condensed_black, FontWeight.Black),
    )
    val condensed = FontFamily(
        Font(R.font.archivo_condensed_bold, FontWeight.Bold),
    )
    val body = FontFamily(
        Font(R.font.instrument_sans_regular, FontWeight.Normal),
        Font(R.font.instrument_sans_semibold, FontWeight.SemiBold),
    )
    val mono = FontFamily(
        Font(R.font.jetbrains_mono_medium, FontWeight.Medium),
    )

    /**
     * eyebrow and label differ only in letter spacing and colour.
     */
    val eyebrow = TextStyle(
        fontFamily = mono,
        fontSize = 11.sp, letterSpacing = 1.8.sp, color = Ink.brass,
    )
    val label = TextStyle(
        fontFamily = mono,
        fontSize = 11.sp, letterSpacing = 1.2.sp, color = Ink.mute,
    )
    val bodyText = TextStyle(
        fontFamily = body,
        fontSize = 16.sp, lineHeight = 23.sp, color = Ink.bone,
    )
    val small = TextStyle(
        fontFamily = body,
        fontSize = 14.sp, lineHeight = 19.sp, color = Ink.mute,
    )
}
