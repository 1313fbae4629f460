/*
 * Empty serializable type with no fields or behaviour of its own.
 */
package com.sollario.subscriptionservice.subscription.object;

import java.io.Serializable;

public class SubscriptionUser implements Serializable {
}
