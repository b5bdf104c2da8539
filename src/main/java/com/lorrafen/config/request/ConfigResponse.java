/*
 * Holds one config API reply: the body text plus the privacy-policy and terms revisions taken from
 * its headers. Instances are made only through the package-private Builder, which requires a body.
 */
package com.lorrafen.config.request;

import com.lorrafen.utils.StringUtils;

import java.util.Objects;

public final class ConfigResponse {

    private String privacyPolicyVersion;
    private String termsVersion;
    private String config;

    private ConfigResponse() {
    }

    public String getPrivacyPolicyVersion() {
        return privacyPolicyVersion;
    }

    public String getTermsVersion() {
        return termsVersion;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Both revisions must be non-empty; one alone is not enough for saveConsentRevisions to store
     * them.
     */
    public boolean hasVersions() {
        return !StringUtils.isEmpty(privacyPolicyVersion) && !StringUtils.isEmpty(termsVersion);
    }

    @Override
    public String toString() {
        return "ConfigResponse{" +
                "mPrivacyPolicyVersion='" + privacyPolicyVersion + '\'' +
                ", mTermsVersion='" + termsVersion + '\'' +
                ", mConfig='" + config + '\'' +
                '}';
    }

    static class Builder {

        /**
         * build returns this same instance, so a Builder must not be reused for a second response.
         */
        private ConfigResponse response = new ConfigResponse();

        public Builder setPrivacyPolicyVersion(String privacyPolicyVersion) {
            response.privacyPolicyVersion = privacyPolicyVersion;
            return this;
        }

        public Builder setTermsVersion(String termsVersion) {
            response.termsVersion = termsVersion;
            return this;
        }

        public Builder setConfig(String config) {
            response.config = config;
            return this;
        }

        public ConfigResponse build() {
            // Only the body is mandatory; missing headers leave the versions null.
            Objects.requireNonNull(response.config);
            return response;
        }
    }
}
