/*
 * Builds OkHttp clients through the RequestUtils builder helpers and asserts the proxy, proxy
 * authentication and timeouts that each setting map yields. One test runs Example in a child JVM
 * against a local CollectorStub server, checking that a malformed proxy port in browserstack.yml
 * does not stop a full run. The last test reads the private static client of RequestUtils by
 * reflection to check its dispatcher limit.
 */
package com.browserstack.testOps;

import collector.CollectorStub;
import com.sun.net.httpserver.HttpServer;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/** Proxy, timeouts and the connection pool of the HTTP clients. */
class ClientSettingsTest {
    /**
     * Only the proxy settings are applied to a fresh builder, so each test sees their effect
     * alone.
     */
    private static OkHttpClient withProxy(HashMap<String, Object> settings) {
        return RequestUtils.withProxySettings(new OkHttpClient.Builder(), settings).build();
    }

    /**
     * The port is an Object so tests can pass an Integer or a String, as YAML gives 8080 as an
     * Integer and abc as a String; a non-null pacProxyType also sets isPacProxy.
     */
    private static HashMap<String, Object> proxySettings(Object port, String pacProxyType) {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("proxyHost", "localhost");
        settings.put("proxyPort", port);
        settings.put("proxyUser", "bob");
        settings.put("proxyPassword", "pw");
        if (pacProxyType != null) {
            settings.put("isPacProxy", true);
            settings.put("pacProxyType", pacProxyType);
        }
        return settings;
    }

    @Test
    void httpProxyWithAnIntegerPortAnswersA407WithTheCredentials() throws Exception {
        OkHttpClient client = withProxy(proxySettings(8080, null));
        assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8080)), client.proxy());
        Request request = new Request.Builder().url("http://localhost/").build();
        // A hand-built 407 answer: the authenticator is called directly, so no proxy or network is
        // involved, and the request it returns must carry Basic credentials for bob and pw.
        Response challenge = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(407).message("Proxy").build();
        assertEquals(Credentials.basic("bob", "pw"), client.proxyAuthenticator().authenticate(null, challenge).header("Proxy-Authorization"));
    }

    @Test
    void pacProxyIsSocksOnlyForSocks() {
        // A PAC proxy of type SOCKS gives a SOCKS proxy even with a String port, while DIRECT
        // leaves no proxy and the no-op authenticator.
        assertEquals(Proxy.Type.SOCKS, withProxy(proxySettings("1080", "SOCKS")).proxy().type());
        OkHttpClient direct = withProxy(proxySettings("1080", "DIRECT"));
        assertNull(direct.proxy());
        assertSame(Authenticator.NONE, direct.proxyAuthenticator());
    }

    @Test
    void badPortOrNoSettingsLeaveNoProxy() {
        // Neither a non-numeric port nor null settings may throw; both leave the client without a
        // proxy.
        assertNull(withProxy(proxySettings("abc", null)).proxy());
        assertNull(withProxy(null).proxy());
    }

    @Test
    void aBadPortInTheSettingsFileLetsTheExampleRunDirect(@TempDir Path dir) throws Exception {
        HttpServer collector = CollectorStub.start(0, "alice", "secret");
        try {
            // The child reads this file from its working directory, so collectorHost points it at
            // the local server's port and the credentials match those the server checks for
            // launch.
            Files.write(dir.resolve("browserstack.yml"), ("userName: alice\naccessKey: secret\ncollectorHost: http://localhost:" + collector.getAddress().getPort()
                + "\nproxySettings:\n  proxyHost: localhost\n  proxyPort: abc\n").getBytes(StandardCharsets.UTF_8));
            // Same java binary and classpath as the test, with the temp dir as working directory;
            // inheritIO shows the child's output, and exit code 0 means main ended without an
            // uncaught exception.
            Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "Example")
                .directory(dir.toFile()).inheritIO().start();
            assertEquals(0, example.waitFor());
        } finally {
            // Stopped with no delay in finally, so the listener closes even when the child fails.
            collector.stop(0);
        }
    }

    @Test
    void timeoutsAreSeconds() {
        // Arguments are seconds: 1, 2 and 3 become 1000, 2000 and 3000 ms for connect, read and
        // write.
        OkHttpClient client = RequestUtils.withRequestTimeouts(new OkHttpClient.Builder(), 1, 2, 3).build();
        assertEquals(1000, client.connectTimeoutMillis());
        assertEquals(2000, client.readTimeoutMillis());
        assertEquals(3000, client.writeTimeoutMillis());
    }

    @Test
    void maxSocketsComesFromTheSettings() throws Exception {
        // The field is private and static, so it is made accessible and read with a null target;
        // the test expects a limit of 10 concurrent requests.
        Field field = RequestUtils.class.getDeclaredField("observabilityClient");
        field.setAccessible(true);
        assertEquals(10, ((OkHttpClient) field.get(null)).dispatcher().getMaxRequests());
    }
}
