/*
 * Checks two paths by which device ids leave the SDK. The first starts LifecycleManager and
 * IdentityManager directly and waits for both id requests. It then posts a multipart form built by
 * DeviceInfoSerializer, through NetworkClient's OkHttp client, to a local JDK HttpServer that
 * captures the body and the User-Agent, and checks them field by field. The second runs the full
 * SDK start and sends a consent answer. It then waits until a POST to the gdpr path reaches the
 * rule's server and reads the advertising-id header of that request.
 */
package com.lorrafen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorrafen.SdkRun;
import com.lorrafen.TestSdk;
import com.lorrafen.consent.ConsentManager;
import com.lorrafen.lifecycle.LifecycleManager;
import com.lorrafen.web.identity.IdentityManager;
import com.lorrafen.web.identity.IdentityProvider;
import com.lorrafen.web.utils.DeviceInfo;
import com.lorrafen.web.utils.DeviceInfoSerializer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.observers.TestObserver;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import standin.StandInServer;
import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class IdentityRequestTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * The handler runs on the server's own thread, so the captured body and header reach the test
     * thread through AtomicReference.
     */
    private final AtomicReference<String> body = new AtomicReference<>();
    private final AtomicReference<String> userAgent = new AtomicReference<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears singletons that an earlier test may have left, so the initialize calls below
        // build them fresh for this test.
        TestSdk.resetSingletons(LifecycleManager.class, IdentityManager.class, IdentityProvider.class, NetworkClient.class);
        // Port 0 lets the system pick a free port, and the request URL reads the port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api.php", exchange -> {
            userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            body.set(read(exchange.getRequestBody()));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Started as SdkInitializer starts it; once the ids are in, a request of the SDK's client
     * carries them as form fields and the device's User-Agent as a header. Without Play services
     * (as here) the Google ad id is sent empty.
     */
    @Test
    public void requestCarriesTheIds() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Puts a known ANDROID_ID into Robolectric's secure settings, so the android_id form field
        // can be compared with a fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        LifecycleManager.initialize(app);
        IdentityManager.initialize(app);

        final TestObserver<Void> ids = IdentityManager.getInstance().requestIds().test();
        final TestObserver<Void> adid = IdentityManager.getInstance().requestAdidState().test();
        // Idles the main looper until both observers have terminated, then requires both to have
        // completed without error.
        TestSdk.idleMainUntil(() -> ids.isTerminated() && adid.isTerminated());
        ids.assertComplete();
        adid.assertComplete();

        final DeviceInfo deviceInfo = new DeviceInfo(app);
        // The form is built only once the new DeviceInfo reports both a non-null instance id and a
        // non-null adid.
        TestSdk.idleMainUntil(() -> deviceInfo.getInstanceId() != null && deviceInfo.getAdid() != null);
        final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        new DeviceInfoSerializer(deviceInfo).addFormParts(form);
        form.addFormDataPart("action", "config");
        final Request request = new Request.Builder()
                .url("http://localhost:" + server.getAddress().getPort() + "/api.php")
                .post(form.build())
                .build();
        try (Response response = NetworkClient.getInstance(app).getClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }

        assertEquals(FirebaseInstanceId.getInstance().getId(), field("instance_id"));
        assertEquals(Adjust.getAdid(), field("adid"));
        assertEquals("a1b2c3d4", field("android_id"));
        // Without Play services, the Google ad id is sent as an empty string rather than left out,
        // because field fails when a part is missing.
        assertEquals("", field("google_ad_id"));
        assertFalse(userAgent.get() == null || userAgent.get().isEmpty());
        assertTrue(body.get().contains("name=\"action\""));
    }

    /** Without Play services: the consent answer reaches the server with an empty advertising id. */
    @Test
    public void consentIsSentWithAnEmptyAdvertisingId() throws Exception {
        SdkRun.start(RuntimeEnvironment.getApplication());
        ConsentManager.getInstance().onConsentStateChanged("consent_easy", 1);
        final Supplier<StandInServer.Received> post = () -> StandInServer.requests().stream()
                .filter(r -> "POST".equals(r.method) && r.path.endsWith("/api.php/gdpr")).findFirst().orElse(null);
        SdkRun.idleUntil(() -> post.get() != null);
        assertEquals(List.of(""), post.get().headers.get("X-easy-auth-advertising-id"));
    }

    private String field(String name) {
        // Finds the part header name="x", skips any Content-* header lines and the blank line, and
        // captures the value up to the next CRLF. A value that runs over several lines would not
        // match.
        final Matcher matcher = Pattern.compile("name=\"" + name + "\"\r\n(?:Content-[^\r\n]*\r\n)*\r\n([^\r\n]*)\r\n")
                .matcher(body.get());
        assertTrue(name + " not sent", matcher.find());
        return matcher.group(1);
    }

    private static String read(InputStream in) throws java.io.IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // Copies the request body in 4 KB chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
