// A stand-in for the test-reporting collector service, which can't be reached from here. It serves the
// endpoints that RequestUtils calls on this machine, keeps builds in memory and computes every answer
// from what it received.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectorStub {
    private static final String SPLIT = "/testorchestration/api/v1/split-tests";

    static class Build {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String jwt = UUID.randomUUID().toString();
        final JSONArray events = new JSONArray();
        final JSONArray screenshots = new JSONArray();
        boolean stopped;
    }

    static class Split {
        final Build build;
        final List<Object> tests;

        Split(Build build, List<Object> tests) {
            this.build = build;
            this.tests = tests;
        }
    }

    private final String basicAuth;
    private final Map<String, Build> builds = new HashMap<>();
    private final List<Split> splits = new ArrayList<>();

    private CollectorStub(String userName, String accessKey) {
        basicAuth = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + accessKey).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Collector stand-in listening on http://localhost:" + args[0]);
    }

    public static HttpServer start(int port, String userName, String accessKey) throws Exception {
        CollectorStub stub = new CollectorStub(userName, accessKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                answer(exchange, 400, "error", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Object body = method.equals("GET") ? null
            : new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        Build caller = null;
        for (Build build : builds.values()) {
            if (auth.equals("Bearer " + build.jwt)) caller = build;
        }

        if (method.equals("POST") && path.equals("/api/v2/builds")) {
            if (!auth.equals(basicAuth)) {
                answer(exchange, 401, "error", "bad credentials");
                return;
            }
            Build build = new Build();
            builds.put(build.id, build);
            answer(exchange, 200, "build_hashed_id", build.id, "jwt", build.jwt);
        } else if (method.equals("POST") && (path.equals("/api/v1/batch") || path.equals("/api/v1/screenshots") || path.equals(SPLIT))) {
            if (caller == null) {
                answer(exchange, 401, "error", "unknown token");
            } else if (path.equals(SPLIT)) {
                if (!(body instanceof JSONObject) || !(((JSONObject) body).get("tests") instanceof JSONArray)) {
                    answer(exchange, 400, "error", "body must be {\"tests\": [...]}");
                    return;
                }
                splits.add(new Split(caller, (JSONArray) ((JSONObject) body).get("tests")));
                answer(exchange, 200, "resultUrl", SPLIT.substring(1) + "/" + (splits.size() - 1));
            } else if (!(body instanceof JSONArray)) {
                answer(exchange, 400, "error", "body must be a JSON array");
            } else {
                (path.equals("/api/v1/batch") ? caller.events : caller.screenshots).addAll((JSONArray) body);
                answer(exchange, 200, "received", ((JSONArray) body).size());
            }
        } else if (method.equals("GET") && path.matches(SPLIT + "/\\d+") && Integer.parseInt(path.substring(SPLIT.length() + 1)) < splits.size()) {
            Split split = splits.get(Integer.parseInt(path.substring(SPLIT.length() + 1)));
            List<Object> failed = new ArrayList<>();
            for (Object event : split.build.events) {
                if (event instanceof JSONObject && "failed".equals(((JSONObject) event).get("result"))) failed.add(((JSONObject) event).get("name"));
            }
            JSONArray ordered = new JSONArray();
            for (Object test : split.tests) {
                if (failed.contains(test)) ordered.add(test);
            }
            for (Object test : split.tests) {
                if (!failed.contains(test)) ordered.add(test);
            }
            answer(exchange, 200, "tests", ordered);
        } else if (method.equals("PUT") && path.matches("/api/v1/builds/[^/]+/stop")) {
            Build build = builds.get(path.split("/")[4]);
            if (build == null) {
                answer(exchange, 404, "error", "unknown build");
            } else if (build != caller) {
                answer(exchange, 401, "error", "token is not this build's");
            } else {
                build.stopped = true;
                answer(exchange, 200, "build_hashed_id", build.id, "events", build.events.size(), "screenshots", build.screenshots.size());
            }
        } else {
            answer(exchange, 404, "error", "no such endpoint");
        }
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, int code, Object... keysAndValues) throws java.io.IOException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) json.put(keysAndValues[i], keysAndValues[i + 1]);
        byte[] bytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
