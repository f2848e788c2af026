/*
 * Packs one Maven version directory into an in-memory zip and unpacks such a zip, applying the
 * same limits on both sides: 128 MiB per file, 512 MiB in total and 1024 files. create walks only
 * the version directory resolved from payload.versionPath and rejects symlinks and subdirectories.
 * extract checks the byte size and digest against payload.sourceBundleSha256 first. It then writes
 * each entry with CREATE_NEW, and only if the name is a plain filename directly under the version
 * path.
 */
package maven

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object PublicationBundle {
    /**
     * 128L shl 20 is 134,217,728 bytes, and 512L shl 20 is 536,870,912.
     */
    const val MAX_FILE = 128L shl 20
    const val MAX_TOTAL = 512L shl 20

    fun create(payload: MavenPayload, source: Path): ByteArray {
        payload.validate()
        val root = source.toAbsolutePath().normalize()
        val directory = root.resolve(payload.versionPath).normalize()
        if (!directory.startsWith(root) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw IllegalArgumentException("Missing publication ${payload.versionPath}")
        }
        var path: Path? = directory
        // Checks every ancestor up to the root, so a symlinked parent cannot lead the walk outside
        // the source tree.
        while (path != null && path.startsWith(root)) {
            require(!Files.isSymbolicLink(path)) { "Symlinks are forbidden" }
            path = path.parent
        }

        val buffer = ByteArrayOutputStream()
        var declared = 0L
        var files = 0
        ZipOutputStream(buffer).use { archive ->
            Files.walk(directory).use { paths ->
                paths.sorted().forEach { path ->
                    require(!Files.isSymbolicLink(path)) { "Symlinks are forbidden" }
                    if (Files.isDirectory(path)) {
                        // Files.walk yields the start directory itself, so any other directory
                        // means nesting.
                        require(path == directory) { "Nested publication directories are forbidden" }
                        return@forEach
                    }
                    require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Unsupported publication file" }
                    val size = Files.size(path)
                    // Sizes are added before any bytes are copied, so an oversized publication
                    // fails before it is buffered.
                    declared += size
                    require(size <= MAX_FILE && declared <= MAX_TOTAL && ++files <= 1024) { "Publication exceeds bundle limits" }
                    archive.putNextEntry(ZipEntry(root.relativize(path).toString().replace('\\', '/')))
                    Files.newInputStream(path).use { it.copyTo(archive) }
                    archive.closeEntry()
                }
            }
        }
        // The zip headers add bytes, so the finished archive is checked against the total limit
        // again.
        require(files > 0 && buffer.size() <= MAX_TOTAL) { "Empty or oversized publication bundle" }
        return buffer.toByteArray()
    }

    fun extract(bytes: ByteArray, payload: MavenPayload, destination: Path) {
        payload.validate()
        require(bytes.size <= MAX_TOTAL && digest(bytes) == payload.sourceBundleSha256) { "Publication bundle checksum/size mismatch" }
        val root = destination.toAbsolutePath().normalize()
        require(Files.isDirectory(root) && !Files.isSymbolicLink(root)) { "Invalid bundle destination" }
        var total = 0L
        var entries = 0
        val names = mutableSetOf<String>()
        ZipInputStream(bytes.inputStream()).use { archive ->
            while (true) {
                val entry = archive.nextEntry ?: break
                val name = entry.name
                // names.add returns false for a repeated name. ++entries runs only after the other
                // checks pass.
                require(!entry.isDirectory && name.startsWith(payload.versionPath) && !name.contains('\\') && names.add(name) && ++entries <= 1024)
                { "Invalid or duplicate bundle entry" }
                val filename = name.removePrefix(payload.versionPath)
                // The pattern has no slash and must start with a letter or digit, so "." and ".."
                // are rejected and each entry sits directly in the version directory.
                require(filename.matches(Regex("[A-Za-z0-9][A-Za-z0-9._+-]*"))) { "Bundle entry outside the publication" }
                val path = root.resolve(name).normalize()
                // With NOFOLLOW_LINKS, an existing file or a dangling symlink at the target is
                // also refused.
                require(path.startsWith(root) && !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) { "Unsafe bundle entry" }
                var parent: Path? = path.parent
                while (parent != null && parent.startsWith(root)) {
                    require(!Files.isSymbolicLink(parent)) { "Symlink extraction path" }
                    parent = parent.parent
                }
                Files.createDirectories(path.parent)
                var written = 0L
                Files.newOutputStream(path, StandardOpenOption.CREATE_NEW).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = archive.read(buffer)
                        if (read < 0) break
                        written += read; total += read
                        // Counts the bytes actually inflated rather than the size the entry header
                        // declares.
                        require(written <= MAX_FILE && total <= MAX_TOTAL) { "Expanded bundle exceeds limits" }
                        output.write(buffer, 0, read)
                    }
                }
                archive.closeEntry()
            }
        }
        // An archive with no entries would otherwise extract nothing without complaint.
        require(entries > 0) { "Publication bundle is empty" }
    }
}
