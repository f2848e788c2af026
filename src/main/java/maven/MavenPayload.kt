package maven

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path

/**
 * The publication request that the build plugin dispatches and the workflow reads back.
 */
data class MavenPayload(
    val operation: String = "",
    val repository: String = "",
    val groupId: String = "",
    val artifactId: String = "",
    val version: String = "",
    val dryRun: Boolean = false,
    val sourceBundleKey: String? = null,
    val sourceBundleSha256: String? = null,
    val sourceRepository: String? = null,
    val sourceRunId: String? = null,
    val sourceArtifact: String? = null,
) {
    val snapshot get() = version.endsWith("-SNAPSHOT")
    val coordinate get() = "$groupId:$artifactId:$version"
    /**
     * "com/acme/lib/" for groupId "com.acme" and artifactId "lib".
     */
    val artifactPath get() = "${groupId.replace('.', '/')}/$artifactId/"
    val versionPath get() = "$artifactPath$version/"
    /**
     * The store key prefix of every file of this version.
     */
    val prefix get() = "$repository/$versionPath"

    fun json(): String = Gson().toJson(this)

    fun validate() {
        // Gson leaves a field null when the JSON gives null, whatever its declared type.
        listOf<Pair<String, String?>>(
            "operation" to operation, "repository" to repository, "groupId" to groupId,
            "artifactId" to artifactId, "version" to version,
        ).forEach { (name, value) -> require(!value.isNullOrBlank()) { "Missing $name" } }
        require(operation == "publish" || operation == "delete") { "Unknown operation: $operation" }
        // These go into store keys and file paths, so each must stand as one safe path segment.
        (listOf("repository" to repository, "artifactId" to artifactId, "version" to version) + groupId.split('.').map { "groupId" to it })
            .forEach { (name, value) -> require(value.matches(Regex("[A-Za-z0-9][A-Za-z0-9._+-]*"))) { "Invalid $name: $value" } }
        require(sourceBundleSha256 == null || sourceBundleSha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid sourceBundleSha256" }
    }

    companion object {
        /**
         * Parses and validates the payload JSON.
         */
        fun read(path: Path): MavenPayload =
            requireNotNull(Gson().fromJson(Files.readString(path), MavenPayload::class.java)) { "Empty payload" }.also { it.validate() }
    }
}
