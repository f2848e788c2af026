/*
 * Reads a JSON payload and either validates it or runs a Maven repository operation against an R2
 * object store. With --validate it only prints a summary and appends key=value outputs, needing no
 * credentials. Otherwise it builds the store from environment variables. A non-delete payload that
 * names a staged bundle is downloaded, extracted into a temporary directory, executed and then
 * removed from the store. Any other payload uses the optional second argument as the artifact
 * directory.
 */
package maven

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Comparator

fun main(args: Array<String>) {
    require(args.size in 1..2) { "Usage: manageMaven --args='payload.json [artifact-directory|--validate]'" }
    val payload = MavenPayload.read(Path.of(args[0]))
    if (args.getOrNull(1) == "--validate") {
        // The filter drops null values, so an absent run id, for example, produces no
        // source_run_id line.
        val outputs = listOf(
            "operation" to payload.operation,
            "source_type" to (if (payload.sourceBundleKey == null) "artifact" else "r2"),
            "source_repository" to payload.sourceRepository,
            "source_run_id" to payload.sourceRunId,
            "source_artifact" to payload.sourceArtifact,
        ).filter { it.second != null }.joinToString("\n", postfix = "\n") { "${it.first}=${it.second}" }
        // Expose the validated values as step outputs when running under GitHub Actions
        System.getenv("GITHUB_OUTPUT")?.let {
            Files.writeString(Path.of(it), outputs, StandardOpenOption.APPEND)
        }
        println("Validated ${payload.operation} ${payload.coordinate}; dry_run=${payload.dryRun}")
        return
    }
    // A blank variable is treated as unset, so both fail with the same message.
    fun env(name: String) = System.getenv(name)?.takeIf(String::isNotBlank) ?: error("Missing $name")
    val store = R2Store(
        accountId = env("R2_ACCOUNT_ID"),
        bucket = System.getenv("R2_BUCKET")?.takeIf(String::isNotBlank) ?: "acme-maven",
        accessKeyId = env("R2_ACCESS_KEY_ID"),
        secretAccessKey = env("R2_SECRET_ACCESS_KEY"),
    )
    // A delete never loads the staged bundle, even when the payload names one.
    if (payload.sourceBundleKey != null && payload.operation != "delete") {
        val bundle = checkNotNull(store.get(payload.sourceBundleKey)) { "Staged publication not found; upload again with the Gradle plugin" }
        val source = Files.createTempDirectory("acme-maven-")
        try {
            PublicationBundle.extract(bundle.bytes, payload, source)
            MavenManager(store).execute(payload, source)
            // The staged object is removed only after execute returns, so a failed run leaves it
            // in the store.
            store.delete(payload.sourceBundleKey)
        } finally {
            // Reverse path order deletes children before their parents, because Files.delete fails
            // on a non-empty directory.
            Files.walk(source).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }
    } else {
        MavenManager(store).execute(payload, args.getOrNull(1)?.let { Path.of(it) })
    }
}
