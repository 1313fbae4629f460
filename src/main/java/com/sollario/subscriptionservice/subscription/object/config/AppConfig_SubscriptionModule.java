package com.sollario.subscriptionservice.subscription.object.config;

/**
 * Settings of the subscription service.
 */
public class AppConfig_SubscriptionModule {
}
