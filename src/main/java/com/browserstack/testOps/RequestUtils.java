/*
 * Sends JSON requests over OkHttp to the collector host and turns the replies into strings or JSON
 * objects. The public calls (launch, stop, events, screenshots, split and ordered tests) each pick
 * an endpoint and an Authorization value. They then go through requestToTestOps or
 * requestToTestOrchestration, which add their own headers, call makeRequest, and throw
 * RequestException for transport errors or non-success status codes. Three static keep-alive
 * clients are shared by every caller: one for screenshot uploads, one for other observability
 * calls, and one for orchestration calls. Proxy, pool size and keep-alive settings come from
 * BrowserStackConfig when the class loads.
 */
package com.browserstack.testOps;

import okhttp3.Authenticator;
import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import lombok.SneakyThrows;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class RequestUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(RequestUtils.class);

    /**
     * Static fields initialize top to bottom, so these clients are built after logger is set and
     * before config below. getHttpKeepAliveClient therefore reads BrowserStackConfig itself. Each client
     * has its own pool and dispatcher, which keeps screenshot uploads apart from other traffic.
     */
    private static final OkHttpClient keepAliveClient = getHttpKeepAliveClient();
    private static final OkHttpClient observabilityClient = getHttpKeepAliveClient();
    private static final OkHttpClient screenshotClient = getHttpKeepAliveClient();

    /**
     * Supplies the build hashed id and auth token, read at each call, so they reflect whatever the
     * instance holds at that moment.
     */
    private static final Config config = Config.getInstance();

    /**
     * The BrowserStackConfig parameter shadows the static config field, so launch authenticates
     * with basic credentials from the caller's config, not a bearer token. A non-success status
     * escapes as RequestException, and the reply is parsed as a JSON object.
     */
    public static JSONObject launch(JSONObject data, BrowserStackConfig config) {
        logger.debug("[ TESTHUB ] Processing Request Kind launchTestSession");
        return requestToTestOpsJson("POST", "launchTestSession", "api/v2/builds", data, Credentials.basic(config.getUserName(), config.getAccessKey()));
    }
    public static String stop(JSONObject data){
        String res = null;
        logger.debug("[ TESTHUB ] Processing Request Kind stopBuildUpstream");
        // Any Throwable from the first attempt triggers exactly one retry with the same URL and
        // body. A failure on the retry propagates to the caller.
        try {
            res = requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", data, bearerToken(config.getAuthToken()));
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("Observability Stop request failed. Retrying.. Exception: " + UtilityMethods.getStackTraceAsString(t),false,true);
            res = requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", data, bearerToken(config.getAuthToken()));
        }
        return res;
    }
    public static String events(JSONArray data) {
        // Unlike stop there is no retry, and the body is a JSON array posted as is.
        return requestToTestOpsString("POST", "Batch", "api/v1/batch", data, bearerToken(config.getAuthToken()));
    }

    public static String screenshots(JSONArray data) {
        logger.debug("[ TESTHUB ] Processing Request Kind Screenshot:LogCreated");
        // This endpoint string must match "api/v1/screenshots" exactly, because requestToTestOps
        // compares it to route the call to screenshotClient.
        return requestToTestOpsString("POST", "Screenshot:LogCreated", "api/v1/screenshots", data, bearerToken(config.getAuthToken()));
    }

    private static String bearerToken(String token) {
        // A null token yields the literal header "Bearer null".
        return "Bearer " + token;
    }

    /**
     * Returns the same builder it was given, changed only when a proxy is built. With isPacProxy
     * set and pacProxyType SOCKS, a SOCKS proxy is used. With isPacProxy set and any other
     * non-HTTP type, such as "DIRECT", no proxy and no authenticator are applied. Otherwise an
     * HTTP proxy is used. A missing port becomes the string "null", parseInt throws, and the error
     * is logged with the builder left unchanged.
     */
    public static OkHttpClient.Builder withProxySettings(OkHttpClient.Builder clientBuilder, HashMap<String,Object> proxySettings){
        if(proxySettings == null) return clientBuilder;
        Proxy proxy = null;
        Authenticator proxyAuthenticator = null;
        try {
            if (proxySettings.get("isPacProxy") != null && !String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())) {
                if (String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())) {
                    proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt(String.valueOf(proxySettings.get("proxyPort")))));
                }
            } else {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt(String.valueOf(proxySettings.get("proxyPort")))));
            }
            if(proxySettings.get("proxyUser")!=null && proxySettings.get("proxyPassword")!=null) {
                // OkHttp calls this when the proxy answers 407. It retries the request with a
                // Proxy-Authorization basic header built from the map at that moment.
                proxyAuthenticator = (route, response) -> {
                    String credential = Credentials.basic(String.valueOf(proxySettings.get("proxyUser")), String.valueOf(proxySettings.get("proxyPassword")));
                    return response.request().newBuilder()
                        .header("Proxy-Authorization", credential)
                        .build();
                };
            }
            if(proxy!=null) {
                clientBuilder.proxy(proxy);
                // The authenticator is installed only together with a proxy, so credentials
                // without a usable proxy are ignored.
                if(proxyAuthenticator!=null)
                    clientBuilder.proxyAuthenticator(proxyAuthenticator);
            }
        }catch (Throwable e){
            logger.error(String.format("Failed to set Proxy Settings : %s",UtilityMethods.getStackTraceAsString(e)));
        }
        return clientBuilder;
    }

    public static OkHttpClient.Builder withRequestTimeouts(OkHttpClient.Builder clientBuilder, long connectionTimeout, long readTimeout, long writeTimeout){
        // All three values are in seconds, and the passed builder is changed in place.
        clientBuilder
            .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout,TimeUnit.SECONDS);
        return clientBuilder;
    }

    private static OkHttpClient getHttpKeepAliveClient() {

        // This local config shadows the static field, which is still unset while the static
        // clients are being built.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        Map<String,Object> testObservabilitySettings = config.getTestObservabilityOptions();
        int maxSockets = Constants.MAX_SOCKETS;
        int keepAliveDuration = Constants.KEEP_ALIVE_DURATION;
        try {
            // Each cast can fail on its own. For example, if maxSockets is an Integer but
            // keepAliveDuration is a Long, the new maxSockets is kept and keepAliveDuration falls
            // back to the default. A null options map throws here, is caught, and leaves both
            // defaults.
            maxSockets = Optional.ofNullable((Integer) testObservabilitySettings.get("maxSockets")).orElse(Constants.MAX_SOCKETS);
            keepAliveDuration = Optional.ofNullable((Integer) testObservabilitySettings.get("keepAliveDuration")).orElse(Constants.KEEP_ALIVE_DURATION);
        }catch (Throwable t){
            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ OBSERVABILITY ] Error occurred in setting the maxSockets and keepAliveDuration "
                + ObservabilityUtilityMethods.getStackTraceAsString(t)+"\n",false,false);
        }
        Dispatcher dispatcher = new Dispatcher();
        // maxSockets caps concurrent requests on this dispatcher and also sizes the idle
        // connection pool below. The per-host limit is left at the dispatcher's default.
        dispatcher.setMaxRequests(maxSockets);
        // REQUEST_TIMEOUT serves as the connect, read and write timeout alike. Proxy settings are
        // applied before the timeouts, on the same builder.
        return withRequestTimeouts(withProxySettings(new OkHttpClient.Builder(),config.getProxySettings()),
            Constants.REQUEST_TIMEOUT.intValue(),Constants.REQUEST_TIMEOUT.intValue(),Constants.REQUEST_TIMEOUT.intValue())
            .connectionPool(new ConnectionPool(maxSockets,keepAliveDuration,TimeUnit.SECONDS))
            .dispatcher(dispatcher)
            .build();
    }

    @SneakyThrows
    public static Response requestToTestOps(String method, String requestKind, String endpoint, JSONAware data, String token) {
        logger.debug("[requestToTestOps] Sending Observability request: " + method + " " + endpoint + " with request size " + data.toJSONString().getBytes("UTF-8").length);
        RequestException cause = null;
        try {
            // Routing is by exact endpoint text: only "api/v1/screenshots" uses screenshotClient,
            // and all other endpoints share observabilityClient.
            OkHttpClient clientToSent = Objects.equals(endpoint, "api/v1/screenshots") ? screenshotClient : observabilityClient;
            Map<String,String> extraHeaders = new HashMap<>();
            extraHeaders.put("X-BSTACK-TESTOPS","true");
            Response response = makeRequest(clientToSent, method, requestKind, BrowserStackConfig.getInstance().getCollectorHost(), endpoint, data, token,extraHeaders);
            logger.debug("requestToTestOps: Response code: " + response.code());
            if (response.isSuccessful()) return response;
            logger.debug("[OBSERVABILITY] Non-200 Response " + response.code());
            // The response is handed to RequestException.non200 unread, so its status and body
            // travel with the exception.
            throw RequestException.non200(response);
        } catch (RequestException requestException) {
            // Rethrown as is, so the generic catch below does not wrap it a second time.
            throw requestException;
        } catch (Exception e) {
            cause = new RequestException(e.getMessage(), e, "REQUEST");
            throw cause;
        }
    }

    /**
     * Differs from requestToTestOps in using keepAliveClient and sending the SDK string as
     * User-Agent instead of the X-BSTACK-TESTOPS marker.
     */
    @SneakyThrows
    public static Response requestToTestOrchestration(String method, String requestKind, String endpoint, JSONAware data, String token) {
        logger.debug("[requestToTestOrchestration] Sending test orchestration request: " + method + " " + endpoint + " with request size " + data.toJSONString().getBytes("UTF-8").length);
        RequestException cause = null;
        try {
            HashMap<String,String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("User-Agent", BrowserStackConfig.getInstance().getBrowserstackSDK());
            Response response = makeRequest(keepAliveClient, method, requestKind, BrowserStackConfig.getInstance().getCollectorHost(), endpoint, data, token,additionalHeaders);
            logger.debug("[requestToTestOrchestration]: Response code: " + response.code());
            if (response.isSuccessful()) return response;
            logger.debug("[requestToTestOrchestration] Non-200 Response " + response.code());
            throw RequestException.non200(response);
        } catch (RequestException requestException) {
            throw requestException;
        } catch (Exception e) {
            cause = new RequestException(e.getMessage(), e, "REQUEST");
            throw cause;
        }
    }

    public static Response makeRequest(OkHttpClient client, String method, String requestKind, String host, String endpoint, JSONAware data, String token,Map<String,String> extraHeaders) throws RequestException {
        try {
            String url = host + "/" + endpoint;
            logger.debug("[makeRequest] Sending request: " + method + " " + url + " with request size " + data.toJSONString().getBytes("UTF-8").length);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The charset in the media type makes OkHttp encode the string as UTF-8.
            RequestBody body = RequestBody.create(JSON, data.toJSONString());

            Request.Builder reqBuilder = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", token)
                .addHeader("Accept", "application/json");

            if(!UtilityMethods.isNullOrEmpty(extraHeaders)){
                for(String key : extraHeaders.keySet()){
                    // addHeader appends, so an extra header sharing a name with a fixed one, such
                    // as Authorization, is sent as a second value, not a replacement.
                    reqBuilder.addHeader(key,extraHeaders.get(key));
                }
            }
            // OkHttp rejects GET requests that carry a body, so the body built above is dropped
            // for GET.
            if(method.equals("GET")){
                reqBuilder = reqBuilder.method(method,null);
            }else {
                reqBuilder = reqBuilder.method(method,body);
            }

            Response response = client
                .newCall(reqBuilder.build()).execute();
            logger.debug("[makeRequest]: Response code: " + response.code());
            return response;
        } catch (Exception e) {
            throw new RequestException(e.getMessage(), e, "REQUEST");
        }
    }

    @SneakyThrows
    public static String parseResponseString(Response response) {
        if (response.body() == null) return null;
        // string() reads the whole body and closes it, so each response can be read this way only
        // once.
        return response.body().string();
    }

    @SneakyThrows
    public static JSONObject parseResponseJson(Response response) {
        String respData = parseResponseString(response);
        if (respData == null) return null;
        JSONParser parser = new JSONParser();
        // The cast assumes a top-level object, so an array reply throws ClassCastException. Parse
        // errors escape unchecked through @SneakyThrows.
        return (JSONObject) parser.parse(respData);
    }

    public static String requestToTestOpsString(String method, String requestKind, String endpoint, JSONAware data, String token) {
        return parseResponseString(requestToTestOps(method, requestKind, endpoint, data, token));
    }

    public static JSONObject requestToTestOpsJson(String method, String requestKind, String endpoint, JSONAware data, String token) {
        return parseResponseJson(requestToTestOps(method, requestKind, endpoint, data, token));
    }

    /**
     * Parses the same way as parseResponseJson, but swallows every failure, logs it at debug
     * level, and returns null.
     */
    public static JSONObject responseToJSON(Response response) {
        try {
            if (response.body() == null) return null;
            String respData = response.body().string();
            JSONParser parser = new JSONParser();

            return (JSONObject) parser.parse(respData);
        } catch (Exception e) {
            logger.debug("responseToJSON: Exception in parse json response " + UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    public static JSONObject testOrchestrationSplitTests(JSONObject data) {
        logger.debug("Processing Request Kind testOrchestrationSplitTests");
        // A non-success status escapes as RequestException before any parsing.
        return parseResponseJson(
            requestToTestOrchestration(
                "POST",
                "testOrchestrationSplitTests",
                "testorchestration/api/v1/split-tests",
                data,
                bearerToken(config.getAuthToken())
            )
        );
    }

    /**
     * The endpoint is a caller-supplied path relative to the collector host. Because the call is a
     * GET, data is serialized only for the size logs and is never sent.
     */
    public static JSONObject getTestOrchestrationOrderedTests(String endpoint, JSONObject data) {
        logger.debug("Processing Request Kind testOrchestrationOrderedTests");
        JSONObject orderedTests = parseResponseJson(
            requestToTestOrchestration(
                "GET",
                "testOrchestrationSplitTests",
                endpoint,
                data,
                bearerToken(config.getAuthToken())
            )
        );
        // orderedTests is null when the response has no body.
        logger.debug("Received response for ordered tests - endpoint: " + endpoint + ", response: " + (orderedTests == null ? "null" : orderedTests.toJSONString()));
        return orderedTests;
    }


}
