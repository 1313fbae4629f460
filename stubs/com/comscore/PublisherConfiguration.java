// Stand-in for the Comscore analytics SDK's publisher client (not served here).
package com.comscore;

/**
 * Keeps the values its builder was given; clientId returns publisherId, which
 * Analytics.notifyViewEvent puts on each hit for this client as "c2".
 */
public class PublisherConfiguration extends ClientConfiguration {
    public final String publisherId;
    public final String publisherSecret;
    public final boolean secureTransmission;
    public final boolean vce;

    private PublisherConfiguration(Builder builder) {
        publisherId = builder.publisherId;
        publisherSecret = builder.publisherSecret;
        secureTransmission = builder.secureTransmission;
        vce = builder.vce;
    }

    @Override
    String clientId() {
        return publisherId;
    }

    public static class Builder {
        private String publisherId;
        private String publisherSecret;
        private boolean secureTransmission;
        private boolean vce;

        public Builder publisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public Builder publisherSecret(String publisherSecret) {
            this.publisherSecret = publisherSecret;
            return this;
        }

        public Builder secureTransmission(boolean secureTransmission) {
            this.secureTransmission = secureTransmission;
            return this;
        }

        public Builder vce(boolean vce) {
            this.vce = vce;
            return this;
        }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
