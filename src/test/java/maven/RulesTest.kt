/*
 * Covers two rules: how metadata merging orders versions and picks latest and release, and how
 * conditional writes to the store refuse stale or duplicate creates. The merge cases run in
 * memory. The write case needs the same local S3-compatible store that JobsTest uses.
 */
package maven

import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RulesTest {
    /**
     * Builds metadata holding only a versions list, merges the new version at a fixed time of
     * Instant.EPOCH, and returns "versions | latest X | release Y".
     */
    private fun merge(versions: List<String>, version: String): String {
        val old = "<metadata><versioning><versions>${versions.joinToString("") { "<version>$it</version>" }}</versions></versioning></metadata>"
        val payload = MavenPayload(operation = "publish", repository = "releases", groupId = "com.acme", artifactId = "lib", version = version)
        val merged = parseXml(metadata(old.toByteArray(), payload, Instant.EPOCH)).documentElement
        val versioning = merged.child("versioning")!!
        val order = versioning.getElementsByTagName("version").let { list -> (0 until list.length).map { list.item(it).textContent } }
        return "${order.joinToString(" ")} | latest ${versioning.child("latest")?.textContent} | release ${versioning.child("release")?.textContent}"
    }

    @Test
    fun `metadata orders unrecognised, then SemVer, then GenCal versions and picks latest and release`() {
        // Unrecognised versions come first: legacy, the SNAPSHOT and 1.0.0-01 with its leading
        // zero. SemVer follows by precedence, so 1.9.0+build.5 sorts below 1.10.0. GenCal comes
        // last, with r10 above r2 numerically.
        assertEquals(
            "legacy 1.0.0-SNAPSHOT 1.0.0-01 1.0.0-alpha 1.0.0-alpha.1 1.0.0-alpha.beta 1.0.0-beta.2 1.0.0-beta.11 1.0.0-rc.1 1.0.0 1.9.0+build.5 1.10.0 " +
                "307.1.0.r2 307.1.0.r10-rc.1 307.1.0.r10 | latest 307.1.0.r10 | release 307.1.0.r10",
            merge(listOf("legacy", "1.10.0", "307.1.0.r10", "1.0.0-SNAPSHOT", "1.0.0-rc.1", "1.0.0", "1.0.0-beta.11", "1.0.0-01", "307.1.0.r2",
                "1.0.0-alpha.beta", "1.0.0-beta.2", "1.9.0+build.5", "1.0.0-alpha.1", "307.1.0.r10-rc.1"), "1.0.0-alpha"),
        )
        // A pre-release becomes latest, while release stays on the newest stable version.
        assertEquals("1.0.0 2.0.0-rc.1 | latest 2.0.0-rc.1 | release 1.0.0", merge(listOf("1.0.0"), "2.0.0-rc.1"))
        // With only a SNAPSHOT, latest is that SNAPSHOT and no release element is written.
        assertEquals("1.0.0-SNAPSHOT | latest 1.0.0-SNAPSHOT | release null", merge(emptyList(), "1.0.0-SNAPSHOT"))
    }

    @Test
    fun `a write whose object changed meanwhile throws Conflict`() {
        val store = R2Store("local", "acme-maven", "local", "local")
        val key = "conflict/${System.nanoTime()}"
        store.put(key, "one".toByteArray(), null)
        val first = store.get(key)!!
        // A create-only write to a key that already exists is refused.
        assertThrows<Conflict> { store.put(key, "again".toByteArray(), null) }
        store.put(key, "two".toByteArray(), first)
        // first's ETag went stale when "two" was written, so this write is refused and "two"
        // stays.
        assertThrows<Conflict> { store.put(key, "three".toByteArray(), first) }
        assertEquals("two", store.get(key)!!.bytes.decodeToString())
    }
}
