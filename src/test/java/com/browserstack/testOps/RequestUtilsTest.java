/*
 * Exercises the RequestUtils calls end to end against one CollectorStub server started for the
 * whole class and stopped after it. Every test that needs a build launches its own and stores its
 * token and id in the shared Config, so results depend only on that build's events, screenshots
 * and splits. Failures are checked through the RequestException message, which carries the HTTP
 * code. The last test feeds a hand-built response to the two JSON readers to compare them.
 */
package com.browserstack.testOps;

import collector.CollectorStub;
import com.browserstack.config.BrowserStackConfig;
import com.sun.net.httpserver.HttpServer;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs through RequestUtils, against the collector stand-in on the port of collectorHost. */
@SuppressWarnings("unchecked")
class RequestUtilsTest {
    private static HttpServer collector;

    @BeforeAll
    static void startCollector() throws Exception {
        BrowserStackConfig settings = BrowserStackConfig.getInstance();
        // Port and credentials come from browserstack.yml in the working directory; a
        // collectorHost without an explicit port gives -1 from getPort, which is not a valid port,
        // so the server cannot start.
        collector = CollectorStub.start(URI.create(settings.getCollectorHost()).getPort(), settings.getUserName(), settings.getAccessKey());
    }

    @AfterAll
    static void stopCollector() {
        collector.stop(0);
    }

    /**
     * Same launch-then-store order as Example; each test's later calls run after this.
     */
    private static JSONObject launchBuild() {
        JSONObject answer = RequestUtils.launch(new JSONObject(), BrowserStackConfig.getInstance());
        Config.getInstance().setAuthToken((String) answer.get("jwt"));
        Config.getInstance().setBuildHashedId((String) answer.get("build_hashed_id"));
        return answer;
    }

    private static JSONObject event(String name, String result) {
        JSONObject event = new JSONObject();
        event.put("name", name);
        event.put("result", result);
        return event;
    }

    @Test
    void launchAnswersBuildIdAndToken() {
        JSONObject answer = launchBuild();
        assertNotNull(answer.get("build_hashed_id"));
        assertNotNull(answer.get("jwt"));
    }

    @Test
    void eventsAndScreenshotsAreCountedWhenTheBuildStops() {
        JSONObject launched = launchBuild();
        JSONArray events = new JSONArray();
        events.addAll(Arrays.asList(event("a", "passed"), event("b", "failed")));
        JSONArray screenshots = new JSONArray();
        screenshots.add(new JSONObject());
        // The server answers with how many items it received, 2 events and 1 screenshot, and keeps
        // them in this build's own lists, so the stop answer counts only this test's items.
        assertEquals("{\"received\":2}", RequestUtils.events(events));
        assertEquals("{\"received\":1}", RequestUtils.screenshots(screenshots));
        String stopped = RequestUtils.stop(new JSONObject());
        assertTrue(stopped.contains("\"events\":2") && stopped.contains("\"screenshots\":1"), stopped);
        // The stop answer must name the build launched in this test.
        assertTrue(stopped.contains((String) launched.get("build_hashed_id")), stopped);
    }

    @Test
    void splitTestsComeBackFailedFirst() {
        launchBuild();
        JSONArray events = new JSONArray();
        // Only c failed, so the order puts c first and keeps a and b in their given order, giving
        // [c, a, b]; b has no event and counts as not failed.
        events.addAll(Arrays.asList(event("a", "passed"), event("c", "failed")));
        RequestUtils.events(events);
        JSONObject split = new JSONObject();
        split.put("tests", new JSONArray());
        ((JSONArray) split.get("tests")).addAll(Arrays.asList("a", "b", "c"));
        String resultUrl = (String) RequestUtils.testOrchestrationSplitTests(split).get("resultUrl");
        // resultUrl is a relative path built by the server, for example
        // testorchestration/api/v1/split-tests/0 for its first split.
        JSONObject ordered = RequestUtils.getTestOrchestrationOrderedTests(resultUrl, new JSONObject());
        assertEquals(Arrays.asList("c", "a", "b"), ordered.get("tests"));
    }

    @Test
    void wrongCredentialsOnLaunchThrow() {
        // Calls the lower-level request helper directly with a wrong access key on the launch
        // path; the server answers 401, which must reach the caller as a RequestException.
        RequestException e = assertThrows(RequestException.class, () -> RequestUtils.requestToTestOpsJson("POST", "launchTestSession",
            "api/v2/builds", new JSONObject(), Credentials.basic("alice", "wrong")));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
    }

    @Test
    void stopOfAnUnknownBuildFailsAfterItsRetry() {
        launchBuild();
        // The token stays valid, but the server has no build named unknown and answers 404 before
        // checking the token.
        Config.getInstance().setBuildHashedId("unknown");
        RequestException e = assertThrows(RequestException.class, () -> RequestUtils.stop(new JSONObject()));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void responseToJSONGivesNullWhereParseResponseJsonThrows() {
        assertNull(RequestUtils.responseToJSON(arrayAnswer()));
        assertThrows(ClassCastException.class, () -> RequestUtils.parseResponseJson(arrayAnswer()));
    }

    /**
     * A new response for each call, since an OkHttp body can be read only once.
     */
    private static Response arrayAnswer() {
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1)
            .code(200).message("OK").body(ResponseBody.create("[1]", MediaType.parse("application/json"))).build();
    }
}
