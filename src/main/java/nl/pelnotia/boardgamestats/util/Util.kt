/*
 * Helpers that title-case names and map a name's character-code sum to one entry of a shared color
 * list.
 */
package nl.pelnotia.boardgamestats.util

import android.util.Pair
import java.math.BigDecimal
import nl.pelnotia.boardgamestats.fragments.AvatarSelectorBackgroundFragment

class Util {
    companion object {
        val randomColors: List<Pair<Int, Triple<Double, Double, Double>>> = AvatarSelectorBackgroundFragment.colorsForLightCorrections(arrayOf(BigDecimal(10)), listOf(1,2), true)

        fun capitalize(string: String): String {
            // Each space-separated word is lowercased and then its first letter title-cased, so
            // "hELLO wORLD" becomes "Hello World".
            return string.split(" ").joinToString(" ") { str -> str.lowercase().replaceFirstChar { char -> char.titlecase() } }
        }

        // Picks a color based on the character sum of the name, wrapped as a Char
        fun colorForName(string: String): Int {
            // An empty name makes reduce throw, so callers must pass at least one character.
            return randomColors[string.reduce { sum, item -> sum + item.code }.code % randomColors.size].first
        }

        /**
         * The sum keeps only its low 16 bits because it is held as a Char, so "ab" gives 97 + 98 =
         * 195.
         */
        fun sumForName(string: String): Int {
            return string.reduce { sum, item -> sum + item.code }.code
        }
    }
}
