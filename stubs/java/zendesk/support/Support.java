/*
 * Stand-in for the Zendesk Support SDK entry point (com.zendesk:support), which no registry here
 * serves. There is no Zendesk account behind this build, so asking for request updates answers
 * with an error, as an unreachable help desk would.
 */
package zendesk.support;

import com.zendesk.service.ErrorResponse;

public enum Support {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();

    public ProviderStore provider() {
        return providerStore;
    }

    public static class ProviderStore {

        public RequestProvider requestProvider() {
            return callback -> callback.onError(new ErrorResponse("no Zendesk account in this build"));
        }
    }
}
