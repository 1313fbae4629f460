// Stand-in for the Comscore analytics SDK's partner client (not served here).
package com.comscore;

/**
 * Holds the partner id set on its builder; each hit for this client carries it as "c2".
 */
public class PartnerConfiguration extends ClientConfiguration {
    public final String partnerId;

    private PartnerConfiguration(Builder builder) {
        partnerId = builder.partnerId;
    }

    @Override
    String clientId() {
        return partnerId;
    }

    public static class Builder {
        private String partnerId;

        public Builder partnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public PartnerConfiguration build() {
            return new PartnerConfiguration(this);
        }
    }
}
