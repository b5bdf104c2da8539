/*
 * JUnit rule for tests that reach the code's hosts: starts the stand-in server (once per JVM) and
 * forgets what it received before each test. See StandInServer for the routes and settings.
 */
package standin;

import org.junit.rules.ExternalResource;

public class StandInServerRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        StandInServer.start();
        StandInServer.clearRequests();
    }
}
