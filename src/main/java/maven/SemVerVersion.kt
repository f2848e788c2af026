package maven

import java.math.BigInteger

class SemVerVersion private constructor(
    private val major: BigInteger,
    private val minor: BigInteger,
    private val patch: BigInteger,
    private val preRelease: List<String>,
) : Comparable<SemVerVersion> {
    val stable get() = preRelease.isEmpty()

    /**
     * Compares major, minor and patch, then pre-release; build metadata never affects ordering.
     */
    override fun compareTo(other: SemVerVersion): Int =
        listOf(major to other.major, minor to other.minor, patch to other.patch)
            .firstNotNullOfOrNull { (a, b) -> a.compareTo(b).takeIf { it != 0 } }
            ?: comparePreRelease(preRelease, other.preRelease)

    companion object {
        private val pattern = Regex(
            "(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)" +
                "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?" +
                "(?:\\+([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?",
        )

        fun parse(value: String): SemVerVersion? {
            // As in GenCalVersion, the length cap bounds regex work and snapshots stay unrecognised.
            if (value.length > 200 || value.endsWith("-SNAPSHOT")) return null
            val match = pattern.matchEntire(value) ?: return null
            val preRelease = match.groupValues[4].takeIf(String::isNotEmpty)?.split('.').orEmpty()
            if (!preRelease.validPreRelease()) return null
            return SemVerVersion(
                major = BigInteger(match.groupValues[1]),
                minor = BigInteger(match.groupValues[2]),
                patch = BigInteger(match.groupValues[3]),
                preRelease = preRelease,
            )
        }
    }
}

private fun String.numeric() = isNotEmpty() && all { it in '0'..'9' }

/**
 * A numeric pre-release identifier may not have a leading zero.
 */
fun List<String>.validPreRelease() = none { it.isEmpty() || (it.numeric() && it.length > 1 && it.startsWith('0')) }

/**
 * SemVer 2.0.0 precedence: no pre-release ranks above any pre-release; identifiers compare left to
 * right, numeric ones numerically and below alphanumeric ones, alphanumeric ones in ASCII order; when
 * all before are equal, the longer list ranks higher.
 */
fun comparePreRelease(a: List<String>, b: List<String>): Int {
    if (a.isEmpty() || b.isEmpty()) return a.isEmpty().compareTo(b.isEmpty())
    for ((x, y) in a.zip(b)) {
        val order = when {
            x.numeric() && y.numeric() -> BigInteger(x).compareTo(BigInteger(y))
            x.numeric() -> -1
            y.numeric() -> 1
            else -> x.compareTo(y)
        }
        if (order != 0) return order
    }
    return a.size.compareTo(b.size)
}
