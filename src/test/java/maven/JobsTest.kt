/*
 * Drives every job end to end through main against a real S3-compatible store, then reads the
 * stored objects back to check the outcome. The helpers build Maven repository directories for
 * releases and timestamped SNAPSHOTs, or stage a bundle in the store. run writes the payload as
 * JSON and passes its path, followed by any source path, to main. printed captures what the job
 * writes to standard output. Each test works under its own repository prefix, so tests never see
 * one another's keys.
 */
package maven

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Runs each job through main against S3Mock, as the workflow runs it (stubs/start starts S3Mock;
 * Surefire sets the R2 settings).
 */
class JobsTest {
    @TempDir lateinit var temp: Path
    /**
     * Account id and credentials are placeholders; when R2_ENDPOINT is set in the test
     * environment, the account id is not used to build the endpoint.
     */
    private val store = R2Store("local", "acme-maven", "local", "local")
    // A fresh repository name keeps each test apart from earlier runs against the same S3Mock.
    private val repository = "test-${System.nanoTime()}"

    private fun payload(version: String, operation: String = "publish") =
        MavenPayload(operation = operation, repository = repository, groupId = "com.acme", artifactId = "lib", version = version)

    /**
     * The extra arguments follow the payload path: a source directory for a publish, nothing for a
     * delete or a bundle source, or --validate.
     */
    private fun run(payload: MavenPayload, vararg rest: String): String {
        val file = Files.writeString(Files.createTempFile(temp, "payload", ".json"), payload.json())
        return printed { main(arrayOf(file.toString(), *rest)) }
    }

    private fun printed(block: () -> Unit): String {
        val printed = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(printed))
        // Standard output is restored in finally, so a job that throws leaves later output
        // uncaptured while the exception still reaches assertThrows.
        try { block() } finally { System.setOut(out) }
        return printed.toString()
    }

    /**
     * The default jar text depends on the version, so passing jar= gives the same file names with
     * different content.
     */
    private fun release(version: String, jar: String = "jar $version"): Path {
        val root = Files.createTempDirectory(temp, "release")
        val dir = Files.createDirectories(root.resolve("com/acme/lib/$version"))
        Files.writeString(dir.resolve("lib-$version.pom"), pom(version))
        Files.writeString(dir.resolve("lib-$version.jar"), jar)
        return root
    }

    /**
     * Timestamped file names plus a version-level maven-metadata.xml; lastUpdated drops the dot,
     * so 20261201.120000 becomes 20261201120000.
     */
    private fun snapshot(timestamp: String, build: Int, jar: String = "jar $timestamp"): Path {
        val root = Files.createTempDirectory(temp, "snapshot")
        val dir = Files.createDirectories(root.resolve("com/acme/lib/2.0.0-SNAPSHOT"))
        Files.writeString(dir.resolve("lib-2.0.0-$timestamp-$build.pom"), pom("2.0.0-SNAPSHOT"))
        Files.writeString(dir.resolve("lib-2.0.0-$timestamp-$build.jar"), jar)
        Files.writeString(dir.resolve("maven-metadata.xml"), """<metadata><groupId>com.acme</groupId><artifactId>lib</artifactId>
            <version>2.0.0-SNAPSHOT</version><versioning><snapshot><timestamp>$timestamp</timestamp><buildNumber>$build</buildNumber></snapshot>
            <lastUpdated>${timestamp.replace(".", "")}</lastUpdated><snapshotVersions>
            <snapshotVersion><extension>jar</extension><value>2.0.0-$timestamp-$build</value></snapshotVersion>
            <snapshotVersion><extension>pom</extension><value>2.0.0-$timestamp-$build</value></snapshotVersion>
            </snapshotVersions></versioning></metadata>""")
        return root
    }

    private fun pom(version: String) =
        "<project><groupId>com.acme</groupId><artifactId>lib</artifactId><version>$version</version></project>"

    /**
     * The artifact-level metadata sits above the version directories; !! fails the test when it
     * was never written.
     */
    private fun artifactMetadata() = store.get("$repository/com/acme/lib/maven-metadata.xml")!!.bytes.decodeToString()

    @Test
    fun `validate prints the coordinate and appends step outputs`() {
        // Needs GITHUB_OUTPUT set in the environment; the file is emptied first so the assertion
        // sees only this run's lines.
        val output = Path.of(System.getenv("GITHUB_OUTPUT"))
        Files.createDirectories(output.parent)
        Files.writeString(output, "")
        // sourceRunId is a JSON number here and must come out as the text 42; "0a" repeated 32
        // times is 64 lowercase hex digits, which validation accepts.
        val file = Files.writeString(temp.resolve("payload.json"), """{"operation":"publish","repository":"releases",
            "groupId":"com.acme","artifactId":"lib","version":"1.0.0","dryRun":true,"sourceRunId":42,
            "sourceBundleKey":"staged/lib.zip","sourceBundleSha256":"${"0a".repeat(32)}"}""")
        assertEquals("Validated publish com.acme:lib:1.0.0; dry_run=true", printed { main(arrayOf(file.toString(), "--validate")) }.trim())
        // With a staged bundle key in the payload, the job reports source_type=r2 in its step
        // outputs.
        assertEquals("operation=publish\nsource_type=r2\nsource_run_id=42\n", Files.readString(output))
    }

    @Test
    fun `a release is stored with checksums and merged metadata, and sent again unchanged`() {
        val payload = payload("1.0.0")
        val source = release("1.0.0")
        run(payload, source.toString())
        // Ten keys under the version prefix: the jar, the pom and the checksum files stored beside
        // each.
        assertEquals(10, store.list(payload.prefix).size)
        val jar = store.get("${payload.prefix}lib-1.0.0.jar")!!.bytes
        assertEquals("jar 1.0.0", jar.decodeToString())
        assertEquals(digest(jar, "SHA-1"), store.get("${payload.prefix}lib-1.0.0.jar.sha1")!!.bytes.decodeToString())
        val metadata = artifactMetadata()
        assertTrue("<latest>1.0.0</latest><release>1.0.0</release>" in metadata, metadata)
        // The checksum must match the metadata as stored, so it is computed over the merged
        // document rather than copied from the source.
        assertEquals(digest(metadata.toByteArray(), "MD5"), store.get("$repository/com/acme/lib/maven-metadata.xml.md5")!!.bytes.decodeToString())
        // Publishing identical content a second time is accepted and completes, not refused.
        assertTrue(run(payload, source.toString()).contains("Completed publish"))
    }

    @Test
    fun `a newer SNAPSHOT build replaces the version metadata`() {
        // The second build is newer by both timestamp and build number, so it is allowed to
        // replace the version metadata.
        run(payload("2.0.0-SNAPSHOT"), snapshot("20261201.120000", 1).toString())
        run(payload("2.0.0-SNAPSHOT"), snapshot("20261202.120000", 2).toString())
        val prefix = payload("2.0.0-SNAPSHOT").prefix
        val versionMetadata = store.get("${prefix}maven-metadata.xml")!!.bytes.decodeToString()
        assertTrue("<buildNumber>2</buildNumber>" in versionMetadata)
        // The first build's timestamped jar is still present: a newer build adds files and does
        // not remove older ones.
        assertNotNull(store.get("${prefix}lib-2.0.0-20261201.120000-1.jar"))
        assertNotNull(store.get("${prefix}lib-2.0.0-20261202.120000-2.jar.sha256"))
        // The artifact metadata lists the base SNAPSHOT version, not a timestamped one.
        assertTrue("<version>2.0.0-SNAPSHOT</version>" in artifactMetadata())
    }

    @Test
    fun `delete removes the version and recomputes latest and release`() {
        run(payload("1.0.0"), release("1.0.0").toString())
        run(payload("1.1.0"), release("1.1.0").toString())
        // A delete needs no source directory.
        run(payload("1.1.0", "delete"))
        assertEquals(emptyList<String>(), store.list(payload("1.1.0").prefix))
        assertEquals(10, store.list(payload("1.0.0").prefix).size)
        val metadata = artifactMetadata()
        // After the delete, 1.0.0 is the only listed version and becomes both latest and release.
        assertTrue("<versions><version>1.0.0</version></versions><latest>1.0.0</latest><release>1.0.0</release>" in metadata, metadata)
    }

    @Test
    fun `a dry run prints the plan and writes nothing`() {
        val printed = run(payload("1.0.0").copy(dryRun = true), release("1.0.0").toString())
        assertTrue(printed.startsWith("DRY RUN: publish $repository com.acme:lib:1.0.0"), printed)
        // Nothing at all is stored under the repository prefix, artifact metadata included.
        assertEquals(emptyList<String>(), store.list("$repository/"))
    }

    @Test
    fun `a staged bundle is checked, published and then deleted`() {
        val bundle = PublicationBundle.create(payload("1.0.0"), release("1.0.0"))
        val key = "staged/$repository.zip"
        // A null previous makes this a create-only write of the bundle into the same store the job
        // reads.
        store.put(key, bundle, null)
        // No source directory is given; the job must fetch the bundle by key and check it against
        // the SHA-256.
        run(payload("1.0.0").copy(sourceBundleKey = key, sourceBundleSha256 = digest(bundle)))
        assertEquals("jar 1.0.0", store.get("${payload("1.0.0").prefix}lib-1.0.0.jar")!!.bytes.decodeToString())
        // The staged bundle is removed only after a successful publish.
        assertNull(store.get(key))
    }

    @Test
    fun `a published release refuses changed content and new files`() {
        run(payload("1.0.0"), release("1.0.0").toString())
        // Same version, same file names, different jar bytes: refused.
        val changed = assertThrows<IllegalArgumentException> { run(payload("1.0.0"), release("1.0.0", jar = "other").toString()) }
        assertEquals("Release content differs; publish a new version", changed.message)
        val source = release("1.0.0")
        // The existing files are identical to what was published; only the extra sources jar
        // differs, and that alone is refused.
        Files.writeString(source.resolve("com/acme/lib/1.0.0/lib-1.0.0-sources.jar"), "sources")
        val added = assertThrows<IllegalArgumentException> { run(payload("1.0.0"), source.toString()) }
        assertEquals("Cannot add files to an already published release", added.message)
    }

    @Test
    fun `a SNAPSHOT refuses an older build and a changed timestamped file`() {
        run(payload("2.0.0-SNAPSHOT"), snapshot("20261202.120000", 2).toString())
        // Timestamp 20261201.120000 and build 1 are both older than the stored build 2, so the
        // metadata must not move back.
        val older = assertThrows<IllegalArgumentException> { run(payload("2.0.0-SNAPSHOT"), snapshot("20261201.120000", 1).toString()) }
        assertEquals("Refusing to move SNAPSHOT metadata back to an older publication", older.message)
        // Same timestamp and build number as stored but different jar bytes: refused.
        val changed = assertThrows<IllegalArgumentException> { run(payload("2.0.0-SNAPSHOT"), snapshot("20261202.120000", 2, jar = "other").toString()) }
        assertEquals("SNAPSHOT artifacts are immutable; generate a new timestamp/build number", changed.message)
    }

    @Test
    fun `a bundle whose checksum does not match is refused and stays staged`() {
        val bundle = PublicationBundle.create(payload("1.0.0"), release("1.0.0"))
        val key = "staged/$repository.zip"
        store.put(key, bundle, null)
        // Appending one zero byte gives a well-formed SHA-256 that cannot match the staged bundle.
        val error = assertThrows<IllegalArgumentException> { run(payload("1.0.0").copy(sourceBundleKey = key, sourceBundleSha256 = digest(bundle + 0))) }
        assertEquals("Publication bundle checksum/size mismatch", error.message)
        assertNotNull(store.get(key))
        // A refused bundle stays staged, and nothing is published under the version prefix.
        assertEquals(emptyList<String>(), store.list(payload("1.0.0").prefix))
    }

    @Test
    fun `a payload that fails validation names what is wrong`() {
        // Runs only --validate on raw JSON and returns the message of the IllegalArgumentException
        // that is thrown.
        fun refused(json: String) = assertThrows<IllegalArgumentException> {
            main(arrayOf(Files.writeString(Files.createTempFile(temp, "bad", ".json"), json).toString(), "--validate"))
        }.message
        val valid = """"repository":"releases","groupId":"com.acme","artifactId":"lib""""
        // A blank string counts as missing, just like an absent value.
        assertEquals("Missing groupId", refused("""{"operation":"publish","repository":"releases","groupId":" ","artifactId":"lib","version":"1.0.0"}"""))
        // A JSON null reaches the non-null Kotlin field and is reported as missing rather than
        // failing elsewhere.
        assertEquals("Missing operation", refused("""{"operation":null,$valid,"version":"1.0.0"}"""))
        assertEquals("Unknown operation: copy", refused("""{"operation":"copy",$valid,"version":"1.0.0"}"""))
        // ".." fails the path-segment rule because its first character must be a letter or digit.
        assertEquals("Invalid version: ..", refused("""{"operation":"delete",$valid,"version":".."}"""))
        // "ABC" is refused because the checksum must be exactly 64 lowercase hex digits.
        assertEquals("Invalid sourceBundleSha256", refused("""{"operation":"publish",$valid,"version":"1.0.0","sourceBundleSha256":"ABC"}"""))
    }
}
