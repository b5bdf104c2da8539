/*
 * Stand-in for the Zendesk SDK's request screen builder (com.zendesk:support), which no registry
 * here serves: it only carries the custom fields into a screen configuration.
 */
package zendesk.support.request;

import java.util.ArrayList;
import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;

public class RequestActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder implements UiConfig {
        private final List<CustomField> customFields = new ArrayList<>();

        public Builder withCustomFields(List<CustomField> fields) {
            customFields.addAll(fields);
            return this;
        }

        public UiConfig config() {
            return this;
        }

        public List<CustomField> getCustomFields() {
            return customFields;
        }
    }
}
