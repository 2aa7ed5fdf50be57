/*
 * Runs one build through every reporting call in turn and prints each answer: launch with the
 * settings of browserstack.yml, store the returned token and build id in the shared Config, send
 * two events and one screenshot, ask for a split of three tests and fetch their order through the
 * returned resultUrl, then stop the build.
 */
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.RequestUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Reports one build to the collector named in browserstack.yml. Argument: the build's name. */
public class Example {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        JSONObject build = new JSONObject();
        // With no argument the build is named "example"; only the first argument is used.
        build.put("name", args.length > 0 ? args[0] : "example");
        JSONObject launched = RequestUtils.launch(build, BrowserStackConfig.getInstance());
        // The token and id are stored right after launch and before any other call, the same order
        // the tests keep; a launch answer without them stores null.
        Config.getInstance().setAuthToken((String) launched.get("jwt"));
        Config.getInstance().setBuildHashedId((String) launched.get("build_hashed_id"));
        System.out.println("launch: " + launched);

        JSONArray events = new JSONArray();
        events.add(event("login", "passed"));
        events.add(event("checkout", "failed"));
        System.out.println("events: " + RequestUtils.events(events));

        JSONObject screenshot = new JSONObject();
        screenshot.put("test", "checkout");
        screenshot.put("image", "iVBORw0KGgo=");
        JSONArray screenshots = new JSONArray();
        screenshots.add(screenshot);
        System.out.println("screenshots: " + RequestUtils.screenshots(screenshots));

        JSONArray tests = new JSONArray();
        tests.add("login");
        tests.add("search");
        tests.add("checkout");
        JSONObject split = new JSONObject();
        split.put("tests", tests);
        JSONObject splitAnswer = RequestUtils.testOrchestrationSplitTests(split);
        System.out.println("split: " + splitAnswer);
        System.out.println("ordered: " + RequestUtils.getTestOrchestrationOrderedTests((String) splitAnswer.get("resultUrl"), new JSONObject()));

        System.out.println("stop: " + RequestUtils.stop(new JSONObject()));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject event(String name, String result) {
        JSONObject event = new JSONObject();
        event.put("name", name);
        event.put("result", result);
        return event;
    }
}
