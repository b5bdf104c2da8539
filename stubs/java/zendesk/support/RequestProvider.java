/*
 * Stand-in for the Zendesk SDK's request provider (com.zendesk:support), which no registry here
 * serves.
 */
package zendesk.support;

import com.zendesk.service.ZendeskCallback;

public interface RequestProvider {

    void getUpdatesForDevice(ZendeskCallback<RequestUpdates> callback);
}
