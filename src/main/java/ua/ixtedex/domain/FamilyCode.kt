package ua.ixtedex.domain

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/**
 * Characters a family code is made of; I, L, O, 0 and 1 are left out.
 */
const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

/** Six random characters from [CODE_ALPHABET]. */
fun generateCode(random: Random = SecureRandom().asKotlinRandom()): String =
    (1..6).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")

/**
 * Maps Cyrillic capitals to the Latin letter they look like. Only letters whose Latin
 * look-alike is in [CODE_ALPHABET] are listed; any other character is left as-is.
 */
private val CYRILLIC_LOOKALIKES: Map<Char, Char> = mapOf(
    '\u0410' to 'A', // Cyrillic A
    '\u0412' to 'B', // Cyrillic Ve
    '\u0421' to 'C', // Cyrillic Es
    '\u0415' to 'E', // Cyrillic Ie
    '\u041D' to 'H', // Cyrillic En
    '\u041A' to 'K', // Cyrillic Ka
    '\u041C' to 'M', // Cyrillic Em
    '\u0420' to 'P', // Cyrillic Er
    '\u0422' to 'T', // Cyrillic Te
    '\u0425' to 'X', // Cyrillic Ha
)

/**
 * Strips whitespace and hyphens, uppercases, then maps Cyrillic look-alikes to their Latin
 * equivalent ([CYRILLIC_LOOKALIKES]), so a code typed in chunks (`ABC-DEF`) or on a
 * Cyrillic keyboard layout still matches the stored one.
 */
fun normalizeCode(input: String): String =
    input
        .filterNot { it.isWhitespace() || it == '-' }
        .uppercase()
        .map { CYRILLIC_LOOKALIKES[it] ?: it }
        .joinToString("")
