package com.sollario.subscriptionservice.subscription.object.config;

/**
 * Settings of the subscription service: the aMember server's address and its API key.
 */
public class AppConfig_SubscriptionModule {
    /** Base address of the aMember server, e.g. "http://127.0.0.1:8792" (no trailing slash). */
    public final String serverUrl;
    /**
     * Sent URL-encoded as the "key" query parameter for products, and as the "key" body field for
     * receipts.
     */
    public final String apiKey;

    public AppConfig_SubscriptionModule(String serverUrl, String apiKey) {
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
    }
}
