/*
 * Parses and orders version strings made of a generation number fused with a two-digit year, then
 * minor, patch and an `r`-prefixed revision, with optional pre-release and build-metadata
 * suffixes. Instances come only from `parse`, which returns null for any rejected input. Ordering
 * compares the numeric parts in sequence and falls back to pre-release comparison only when all
 * numeric parts are equal.
 */
package maven

import java.math.BigInteger

class GenCalVersion private constructor(
    val generation: BigInteger,
    val year: Int,
    val minor: BigInteger,
    val patch: BigInteger,
    val revision: BigInteger,
    val preRelease: List<String>,
    val buildMetadata: String?,
) : Comparable<GenCalVersion> {
    val stable get() = preRelease.isEmpty()
    /**
     * The stored year is only the two digits, so year 26 gives "2026".
     */
    val publicVersion get() = "${2000 + year}.$minor.$patch"

    /**
     * Each numeric pair is compared in order and the first non-zero result wins; build metadata
     * never affects ordering.
     */
    override fun compareTo(other: GenCalVersion): Int =
        listOf(
            generation to other.generation,
            BigInteger.valueOf(year.toLong()) to BigInteger.valueOf(other.year.toLong()),
            minor to other.minor,
            patch to other.patch,
            revision to other.revision,
        ).firstNotNullOfOrNull { (a, b) -> a.compareTo(b).takeIf { it != 0 } }
            ?: comparePreRelease(preRelease, other.preRelease)

    companion object {
        // Greedy backtracking leaves the last two digits of the first number for the year:
        // "126.3.0.r4" gives generation 1, year 26, minor 3, patch 0, revision 4.
        private val pattern = Regex(
            "([1-9][0-9]*)([0-9]{2})\\.([1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.r(0|[1-9][0-9]*)" +
                "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?" +
                "(?:\\+([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?",
        )

        fun parse(value: String): GenCalVersion? {
            // The length cap runs before the regex, and the suffix check is needed because the
            // pre-release group would otherwise accept "SNAPSHOT".
            if (value.length > 200 || value.endsWith("-SNAPSHOT")) return null
            val match = pattern.matchEntire(value) ?: return null
            // An absent pre-release gives an empty list, which makes the version stable.
            val preRelease = match.groupValues[6].takeIf(String::isNotEmpty)?.split('.').orEmpty()
            if (!preRelease.validPreRelease()) return null
            return GenCalVersion(
                generation = BigInteger(match.groupValues[1]),
                year = match.groupValues[2].toInt(),
                minor = BigInteger(match.groupValues[3]),
                patch = BigInteger(match.groupValues[4]),
                revision = BigInteger(match.groupValues[5]),
                preRelease = preRelease,
                buildMetadata = match.groupValues[7].takeIf(String::isNotEmpty),
            )
        }
    }
}
