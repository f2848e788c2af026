/*
 * A plain stand-in for the GitHub REST API (Actions), for local runs and tests only: GitHub can't be
 * reached here. It answers just the three calls that maven.GitHubDispatch makes, keeps its runs in
 * memory and runs no workflow: it prints each dispatched payload, and reports every run it dispatched
 * as completed with conclusion "success".
 * Start (no build step): java stubs/GitHubApi.java [port]   (port 8090 when none is given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitHubApi {
    private static final Pattern REPOSITORY = Pattern.compile("/repos/[^/]+/[^/]+");
    private static final Pattern DISPATCH = Pattern.compile("/repos/[^/]+/[^/]+/actions/workflows/[^/]+/dispatches");
    private static final Pattern RUN = Pattern.compile("/repos/[^/]+/[^/]+/actions/runs/([0-9]+)");
    private static final Pattern REF = Pattern.compile("\"ref\"\\s*:\\s*\"([^\"]+)\"");
    // A JSON writer may escape the base64 padding '=' as \u003d.
    private static final Pattern PAYLOAD = Pattern.compile("\"payload\"\\s*:\\s*\"((?:[A-Za-z0-9+/=]|\\\\u003d)+)\"");
    private static final Set<Long> runs = ConcurrentHashMap.newKeySet();
    private static final AtomicLong lastRun = new AtomicLong(1000);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GitHubApi::handle);
        server.start();
        System.out.println("GitHub API stand-in on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        Matcher run = RUN.matcher(path);
        if (get && REPOSITORY.matcher(path).matches()) {
            // Any owner and repository get only default_branch "main"; GitHub returns the full
            // repository object with that repository's actual default branch.
            send(exchange, 200, "{\"default_branch\":\"main\"}");
        } else if (get && run.matches()) {
            if (runs.contains(Long.parseLong(run.group(1)))) {
                // Each id this server dispatched reads as completed and successful at once; on
                // GitHub a run passes through queued and in_progress, and its conclusion depends
                // on the workflow.
                send(exchange, 200, "{\"id\":" + run.group(1) + ",\"status\":\"completed\",\"conclusion\":\"success\"}");
            } else {
                send(exchange, 404, "{\"message\":\"Not Found\"}");
            }
        } else if (exchange.getRequestMethod().equals("POST") && DISPATCH.matcher(path).matches()) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                send(exchange, 401, "{\"message\":\"Requires authentication\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher ref = REF.matcher(body);
            Matcher payload = PAYLOAD.matcher(body);
            String json;
            try {
                if (!ref.find() || !payload.find()) throw new IllegalArgumentException();
                json = new String(Base64.getDecoder().decode(payload.group(1).replace("\\u003d", "=")), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                send(exchange, 422, "{\"message\":\"ref and a base64 inputs.payload are required\"}");
                return;
            }
            long id = lastRun.incrementAndGet();
            runs.add(id);
            System.out.println("Dispatched run " + id + " on " + ref.group(1) + " with payload:\n" + json);
            send(exchange, 200, "{\"workflow_run_id\":" + id + "}");
        } else {
            send(exchange, 404, "{\"message\":\"Not Found\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
