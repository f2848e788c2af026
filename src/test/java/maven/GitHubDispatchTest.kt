/*
 * Checks the dispatch round trip against a server on localhost:8090: a dispatch must yield a
 * positive decimal run id, waiting on that id must return, and waiting on an id the server never
 * issued must fail.
 */
package maven

import java.time.Duration
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Runs against the GitHub API stand-in that stubs/start serves on port 8090.
 */
class GitHubDispatchTest {
    private val github = GitHubDispatch("token", "acme/lib", "publish.yml", "http://localhost:8090")

    @Test
    fun `dispatch returns a run id and the wait returns when the run succeeded`() {
        val payload = MavenPayload(operation = "publish", repository = "releases", groupId = "com.acme", artifactId = "lib", version = "1.0.0")
        val runId = github.dispatch(payload)
        // The run id must be a decimal without a leading zero, so an empty or malformed id fails
        // here.
        assertTrue(runId.matches(Regex("[1-9][0-9]*")), runId)
        github.waitForCompletion(runId, Duration.ofSeconds(30), Duration.ofMillis(100))
    }

    @Test
    fun `waiting for a run the server does not know fails with the HTTP status`() {
        // The failure must be an IllegalArgumentException whose message carries the HTTP status
        // the server returned.
        val error = assertThrows<IllegalArgumentException> { github.waitForCompletion("999999999", Duration.ofSeconds(30)) }
        assertTrue(error.message!!.contains("HTTP 404"), error.message)
    }
}
