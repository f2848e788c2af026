/*
 * Publishes or deletes one Maven version in an ObjectStore. `execute` reads the artifact-level
 * metadata and lists the version's stored keys. For uploads it calls `files`, which checks the
 * source directory, validates the POMs and any SNAPSHOT metadata, and adds four checksum files for
 * each artifact. It then enforces release immutability or forward-only SNAPSHOT builds, and
 * returns early on a dry run. Otherwise it writes the changed files, the merged metadata with its
 * checksums and, for deletes, removes the listed keys.
 */
package maven

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Instant
import org.w3c.dom.Element

class MavenManager(private val store: ObjectStore, private val now: () -> Instant = { Instant.now() }) {
    // Maps each checksum file extension to its MessageDigest algorithm name; the insertion order
    // fixes the order in which checksum keys are generated.
    private val algorithms = linkedMapOf("md5" to "MD5", "sha1" to "SHA-1", "sha256" to "SHA-256", "sha512" to "SHA-512")
    // Checksum files (.md5, .sha1, .sha256 and .sha512) compare as trimmed,
    // case-insensitive text; every other file compares byte for byte.
    private fun sameContent(key: String, old: ByteArray, fresh: ByteArray): Boolean =
        if (key.substringAfterLast('.') in algorithms) {
            old.toString(Charsets.UTF_8).trim().equals(fresh.toString(Charsets.UTF_8), ignoreCase = true)
        } else {
            old.contentEquals(fresh)
        }

    // Returns store keys (prefix plus filename) mapped to their contents, with every artifact
    // followed by its .md5, .sha1, .sha256 and .sha512 entries; any failed check throws before
    // anything is returned.
    private fun files(payload: MavenPayload, source: Path): Map<String, ByteArray> {
        val root = source.toAbsolutePath().normalize()
        val dir = root.resolve(payload.versionPath).normalize()
        // Normalising and then requiring the prefix of root rejects a versionPath that climbs out
        // of the source with "..".
        require(dir.startsWith(root) && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) { "Artifact must contain ${payload.versionPath} at its root" }
        // Walks the parents from dir up to and including root, so a symlink anywhere on that chain
        // is refused.
        generateSequence(dir) { it.parent }.takeWhile { it.startsWith(root) }.forEach { require(!Files.isSymbolicLink(it)) { "Symlink directories are forbidden" } }
        var total = 0L
        val unsigned = linkedMapOf<String, ByteArray>()
        Files.walk(dir).use { paths ->
            paths.forEach { path ->
                require(!Files.isSymbolicLink(path)) { "Symlinks are forbidden" }
                // Only the version directory itself may appear; any subdirectory fails the whole
                // publication.
                if (Files.isDirectory(path)) { require(path == dir) { "Nested directories inside a version are forbidden" }; return@forEach }
                require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Unsupported source file" }
                val name = path.fileName.toString()
                require(name.matches(Regex("[A-Za-z0-9][A-Za-z0-9._+-]*"))) { "Invalid artifact filename" }
                if (name == "maven-metadata-local.xml") return@forEach
                // Incoming checksum files are dropped because fresh ones are computed from the
                // bytes below.
                if (algorithms.keys.any { name.endsWith(".$it") }) return@forEach
                require(name.startsWith("${payload.artifactId}-") || (payload.snapshot && name == "maven-metadata.xml")) { "Unexpected file in version: $name" }
                if (name != "maven-metadata.xml") {
                    // For a release such as lib at 1.0, "lib-1.0.jar" and "lib-1.0-sources.jar"
                    // pass, but "lib-1.01.jar" fails. A SNAPSHOT must instead use eight digits, a
                    // dot, six digits, a dash and a build number with no leading zero.
                    val version = if (payload.snapshot) Regex.escape(payload.version.removeSuffix("-SNAPSHOT")) + "-\\d{8}\\.\\d{6}-[1-9]\\d*" else Regex.escape(payload.version)
                    require(Regex("${Regex.escape(payload.artifactId)}-$version(?:-[A-Za-z0-9._+-]+)?\\.[A-Za-z0-9.]+").matches(name)) { "Artifact filename does not match the requested coordinate: $name" }
                }
                val size = Files.size(path); total += size
                // The running total already includes this file, so the publication limit is
                // checked before its bytes are read.
                require(size <= PublicationBundle.MAX_FILE && total <= PublicationBundle.MAX_TOTAL) { "Artifact exceeds memory limits (128 MiB/file, 512 MiB/publication)" }
                unsigned[payload.prefix + name] = Files.readAllBytes(path)
            }
        }
        require(unsigned.keys.any { it.endsWith(".pom") }) { "Publication must include a POM" }
        // Every POM must carry the requested coordinate; groupId and version may come from parent,
        // but artifactId must be declared directly.
        unsigned.filterKeys { it.endsWith(".pom") }.values.forEach { pom ->
            val project = parseXml(pom).documentElement
            require(project.tagName == "project") { "Invalid POM root" }
            val parent = child(project, "parent")
            val pomGroup = child(project, "groupId") ?: parent?.let { child(it, "groupId") }
            val pomArtifact = child(project, "artifactId")
            val pomVersion = child(project, "version") ?: parent?.let { child(it, "version") }
            require(pomGroup?.textContent == payload.groupId && pomArtifact?.textContent == payload.artifactId && pomVersion?.textContent == payload.version) { "POM coordinate mismatch (use a resolved publication POM)" }
        }
        if (payload.snapshot) {
            val metadataBytes = unsigned[payload.prefix + "maven-metadata.xml"] ?: error("SNAPSHOT publication requires version-level maven-metadata.xml")
            val metadata = parseXml(metadataBytes)
            val rootMetadata = metadata.documentElement
            require(rootMetadata.tagName == "metadata" && child(rootMetadata, "groupId")?.textContent == payload.groupId && child(rootMetadata, "artifactId")?.textContent == payload.artifactId && child(rootMetadata, "version")?.textContent == payload.version) { "SNAPSHOT metadata coordinate mismatch" }
            // getElementsByTagName matches at any depth, and each entry must name a file that was
            // uploaded in this publication.
            val entries = metadata.getElementsByTagName("snapshotVersion")
            require(entries.length > 0) { "SNAPSHOT metadata must describe timestamped artifacts" }
            for (index in 0 until entries.length) {
                val snapshot = entries.item(index) as Element
                val value = child(snapshot, "value")?.textContent ?: error("Missing snapshot value")
                require(value.matches(Regex(Regex.escape(payload.version.removeSuffix("-SNAPSHOT")) + "-\\d{8}\\.\\d{6}-[1-9]\\d*"))) { "SNAPSHOT metadata must use timestamped versions" }
                val extension = child(snapshot, "extension")?.textContent ?: error("Missing snapshot extension")
                // An empty classifier counts as none; value V with classifier "sources" and
                // extension "jar" must exist as prefix plus "lib-V-sources.jar".
                val classifier = child(snapshot, "classifier")?.textContent?.takeIf { it.isNotEmpty() }?.let { "-$it" }.orEmpty()
                require(unsigned.containsKey(payload.prefix + "${payload.artifactId}-$value$classifier.$extension")) { "SNAPSHOT metadata references a missing artifact" }
            }
        }
        val result = linkedMapOf<String, ByteArray>()
        unsigned.forEach { (key, bytes) ->
            result[key] = bytes
            algorithms.forEach { (extension, algorithm) -> result["$key.$extension"] = digest(bytes, algorithm).toByteArray(Charsets.UTF_8) }
        }
        return result
    }

    fun execute(payload: MavenPayload, source: Path?) {
        // All validation runs before any write, and the new metadata is built from the stored copy
        // and the injected clock.
        payload.validate(); val metadataKey = "${payload.repository}/${payload.artifactPath}maven-metadata.xml"
        val oldMetadata = store.get(metadataKey)
        val newMetadata = metadata(oldMetadata?.bytes, payload, now())
        // The listed keys are deleted later in delete mode, so keys outside the prefix abort the
        // run.
        val existingKeys = store.list(payload.prefix).also { require(it.all { key -> key.startsWith(payload.prefix) }) { "Store returned keys outside the selected version" } }
        val targetFiles = if (payload.operation == "delete") emptyMap() else files(payload, requireNotNull(source))
        // Current objects are read once; they drive the comparisons and are passed back to put as
        // its third argument.
        val currentByUploadKey = targetFiles.keys.associateWith { store.get(it) }
        if (payload.operation != "delete" && !payload.snapshot) {
            // Each stored key must be re-sent, and the generated checksums count too, so a partial
            // re-upload of a release fails.
            require(existingKeys.all { it in targetFiles.keys }) { "Published release has files absent from the incoming artifact" }
            require(currentByUploadKey.all { (key, old) -> old == null || sameContent(key, old.bytes, targetFiles.getValue(key)) }) { "Release content differs; publish a new version" }
            val versions = oldMetadata?.let { parseXml(it.bytes).getElementsByTagName("version") }
            // If the stored metadata already lists this version, the incoming key set may not
            // exceed what is stored.
            require(versions == null || (0 until versions.length).none { versions.item(it).textContent == payload.version } || targetFiles.keys.all { it in existingKeys }) { "Cannot add files to an already published release" }
        }
        if (payload.operation != "delete" && payload.snapshot) {
            val versionMetadataKey = payload.prefix + "maven-metadata.xml"
            val incomingUpdated = updated(targetFiles.getValue(versionMetadataKey))
            val incomingBuild = snapshotBuild(targetFiles.getValue(versionMetadataKey))
            currentByUploadKey[versionMetadataKey]?.let { current ->
                require(incomingUpdated >= updated(current.bytes)) { "Refusing to move SNAPSHOT metadata back to an older publication" }
                val currentBuild = snapshotBuild(current.bytes)
                // Same timestamp with build 3 over stored build 2 passes; an earlier timestamp
                // fails whatever its build number.
                require(incomingBuild.first > currentBuild.first || (incomingBuild.first == currentBuild.first && incomingBuild.second >= currentBuild.second)) { "Refusing to move SNAPSHOT metadata back to an older build" }
            }
            // Version metadata and its checksum files may change, while every other existing
            // SNAPSHOT file must be identical.
            require(currentByUploadKey.all { (key, old) -> key.substringAfterLast('/').startsWith("maven-metadata.xml") || old == null || sameContent(key, old.bytes, targetFiles.getValue(key)) }) { "SNAPSHOT artifacts are immutable; generate a new timestamp/build number" }
        }
        println("${if (payload.dryRun) "DRY RUN" else "APPLY"}: ${payload.operation} ${payload.repository} ${payload.coordinate}"); println("${targetFiles.size} files to upload/verify; ${if (payload.operation=="delete") existingKeys.size else 0} files to delete; merge $metadataKey")
        // A dry run stops after every check and the plan printout, so it writes nothing.
        if (payload.dryRun) return
        // Uploads go in sorted key order, and files whose content already matches are skipped.
        if (payload.operation != "delete") targetFiles.entries.sortedBy { it.key }.forEach { (key, bytes) -> val old = currentByUploadKey[key]; if (old == null || !sameContent(key, old.bytes, bytes)) store.put(key, bytes, currentByUploadKey[key]) }
        store.put(metadataKey, newMetadata, oldMetadata)
        // Each metadata checksum is read back just before its put, rather than taken from the
        // snapshot at the start.
        algorithms.forEach { (extension, algorithm) -> val key = "$metadataKey.$extension"; store.put(key, digest(newMetadata, algorithm).toByteArray(Charsets.UTF_8), store.get(key)) }
        // Deletion happens only after the artifact-level metadata has been rewritten.
        if (payload.operation == "delete") existingKeys.forEach { store.delete(it) }
        println("Completed ${payload.operation} ${payload.coordinate}")
    }

    // Returns lastUpdated under versioning; the require rejects a missing or malformed value, so
    // the non-null assertion cannot fail.
    private fun updated(bytes: ByteArray) = child(parseXml(bytes).documentElement, "versioning")?.let { child(it, "lastUpdated")?.textContent }.also { require(it != null && it.matches(Regex("[0-9]{14}"))) { "SNAPSHOT metadata requires a valid lastUpdated timestamp" } }!!
    // Returns the snapshot timestamp and build number; the number becomes a BigInteger so very
    // large builds still compare exactly.
    private fun snapshotBuild(bytes: ByteArray): Pair<String, BigInteger> {
        val snapshot = child(parseXml(bytes).documentElement, "versioning")?.let { child(it, "snapshot") } ?: error("Missing SNAPSHOT build metadata")
        val timestamp = child(snapshot, "timestamp")?.textContent ?: error("Missing SNAPSHOT timestamp")
        val build = child(snapshot, "buildNumber")?.textContent ?: error("Missing SNAPSHOT buildNumber")
        require(timestamp.matches(Regex("[0-9]{8}\\.[0-9]{6}")) && build.matches(Regex("[1-9][0-9]*"))) { "Invalid SNAPSHOT build metadata" }
        return timestamp to build.toBigInteger()
    }
}
