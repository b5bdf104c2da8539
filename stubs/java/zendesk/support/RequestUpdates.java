/*
 * Stand-in for the Zendesk SDK's request updates (com.zendesk:support), which no registry here
 * serves: new replies per request id.
 */
package zendesk.support;

import java.util.Map;

public class RequestUpdates {

    private final Map<String, Integer> requestUpdates;

    public RequestUpdates(Map<String, Integer> requestUpdates) {
        this.requestUpdates = requestUpdates;
    }

    public boolean hasUpdatedRequests() {
        return !requestUpdates.isEmpty();
    }

    public Map<String, Integer> getRequestUpdates() {
        return requestUpdates;
    }
}
