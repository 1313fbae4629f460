package com.sollario.subscriptionservice.subscription.component;

/**
 * Callbacks of the subscription service.
 */
public class Listeners {

    /** Listener handed to a service when it is built. */
    public interface Listener_Services {
    }
}
