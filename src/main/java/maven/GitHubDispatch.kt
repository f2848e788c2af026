/*
 * Starts a GitHub Actions workflow with a Maven payload and then polls the resulting run until it
 * finishes. `dispatch` validates the payload, picks a branch, sends the payload base64-encoded as
 * the single workflow input, and returns the run ID. That ID is passed to `waitForCompletion`,
 * which succeeds only on a successful conclusion. Every API call goes through one shared HTTP
 * client and the `request` helper.
 */
package maven

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlin.text.Charsets

class GitHubDispatch(
    private val token: String,
    repository: String,
    private val workflow: String,
    private val apiBase: String = "https://api.github.com",
) {
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()

    init {
        require(token.isNotBlank()) { "GitHub Actions dispatch token is required" }
        // The repository and workflow are checked here because both are inserted directly into
        // request paths.
        require(repository.matches(Regex("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+"))) {
            "Invalid Actions repository"
        }
        require(workflow.matches(Regex("[A-Za-z0-9_.-]+\\.ya?ml"))) {
            "Invalid Actions workflow filename"
        }
    }
    private val repositoryPath = "/repos/$repository"

    /**
     * Sends an authenticated request and parses the reply as a JSON object. Any status other than
     * 200 throws before the body is read, and a body that is not a JSON object makes
     * `asJsonObject` throw.
     */
    private fun request(method: String, path: String, body: String? = null): JsonObject {
        val request = HttpRequest.newBuilder(URI.create(apiBase + path))
            .timeout(Duration.ofSeconds(60))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2026-03-10")
            .apply { if (body != null) header("Content-Type", "application/json") }
            .method(
                method,
                if (body == null) {
                    HttpRequest.BodyPublishers.noBody()
                } else {
                    HttpRequest.BodyPublishers.ofString(body)
                },
            )
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        require(response.statusCode() == 200) {
            "GitHub $method failed (HTTP ${response.statusCode()}); staged data is retained. " +
                "Check Actions permissions/API version."
        }
        return JsonParser.parseString(response.body()).asJsonObject
    }

    fun dispatch(payload: MavenPayload, ref: String? = null): String {
        payload.validate()
        // A null or blank ref falls back to the repository's default branch, which costs one extra
        // GET request.
        val branch = ref?.takeIf { it.isNotBlank() }
            ?: request("GET", repositoryPath).get("default_branch").asString
        // The payload is encoded as UTF-8 bytes before base64 encoding.
        val encoded = Base64.getEncoder()
            .encodeToString(payload.json().toByteArray(Charsets.UTF_8))
        val response = request(
            "POST",
            "$repositoryPath/actions/workflows/$workflow/dispatches",
            Gson().toJson(mapOf("ref" to branch, "inputs" to mapOf("payload" to encoded))),
        )
        // A missing `workflow_run_id` field yields null and stops here, so the caller never
        // receives an empty ID.
        val runId = response.get("workflow_run_id")?.asString
            ?: error("Dispatch accepted without a run ID; inspect GitHub Actions before retrying")
        // The ID must be 1 to 19 digits with no leading zero, the same pattern `waitForCompletion`
        // requires.
        require(runId.matches(Regex("[1-9][0-9]{0,18}"))) { "Invalid workflow run ID" }
        return runId
    }

    fun waitForCompletion(
        runId: String,
        timeout: Duration,
        pollInterval: Duration = Duration.ofSeconds(10),
    ) {
        require(runId.matches(Regex("[1-9][0-9]{0,18}")) && !timeout.isNegative && !timeout.isZero) {
            "Invalid workflow wait parameters"
        }
        require(
            !pollInterval.isNegative && !pollInterval.isZero &&
                pollInterval <= Duration.ofSeconds(60),
        ) { "Invalid poll interval" }
        val started = System.nanoTime()
        // Elapsed time uses `nanoTime`, so wall-clock changes do not shorten or extend the wait.
        while (Duration.ofNanos(System.nanoTime() - started) < timeout) {
            val run = request("GET", "$repositoryPath/actions/runs/$runId")
            if (run.get("status")?.asString == "completed") {
                // A completed run with any conclusion other than "success" throws; a missing
                // conclusion prints as null.
                require(run.get("conclusion")?.asString == "success") {
                    "Maven Actions run $runId finished with ${run.get("conclusion")}; " +
                        "inspect its logs before retrying"
                }
                return
            }
            // Intervals under one millisecond truncate to 0, so 500 microseconds would sleep for 1
            // ms.
            Thread.sleep(pollInterval.toMillis().coerceAtLeast(1))
        }
        // Reached only when every poll within the timeout saw a status other than "completed".
        error(
            "Timed out waiting for Maven Actions run $runId; it may still finish. " +
                "Do not assume publishing failed.",
        )
    }
}
