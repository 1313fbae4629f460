package com.sollario.feedapp.utilities;

/**
 * Callbacks of the app's services.
 */
public class Listeners {

    /** Told of each purchase aMember has registered. */
    public interface aMemberPurchaseRegListener {
        /**
         * Called once for each registered purchase, with its product id.
         */
        void onPurchaseRegistered(String productId);
    }
}
