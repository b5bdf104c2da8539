/*
 * JUnit run listener (surefire's "listener" property): makes the stand-in server's TLS key before the
 * first test. The JVM reads its trust store (-Djavax.net.ssl.trustStore, the same file) when the first
 * HTTPS client is built, which may be an app's SDK start-up in a test that never starts the server.
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class KeystoreListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.keystore();
    }
}
