/*
 * Bridges the "ComscoreAnalyticsPlugin" channel to the Comscore Analytics library. "initialise"
 * reads publisherId and publisherSecret from the argument map, registers a partner client and a
 * publisher client on the shared configuration, sets the log level and starts analytics with the
 * registration context. "trackEvent" forwards its map as the labels of a view event. Both reply
 * true once the library calls have returned.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;

import com.comscore.Analytics;
import com.comscore.PartnerConfiguration;
import com.comscore.PublisherConfiguration;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class ComscoreAnalytics implements MethodChannel.MethodCallHandler {

    private static PluginRegistry.Registrar registrar;
    private static final String CHANNEL_NAME = "ComscoreAnalyticsPlugin";

    public static MethodChannel channel;
    private Activity activity;
    private Context context;


    public static void registerWith(PluginRegistry.Registrar registrar) {

        ComscoreAnalytics.registrar = registrar;

        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        final ComscoreAnalytics channel_handler = new ComscoreAnalytics(registrar.context());
        channel.setMethodCallHandler(channel_handler);
    }

    private ComscoreAnalytics(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        switch (call.method) {
            case "initialise":

                // Unchecked cast; a missing key makes get return null, and that null goes straight
                // into the builders.
                HashMap<String, String> params = (HashMap<String, String>) call.arguments;

                String publisherId = params.get("publisherId");
                String publisherSecret = params.get("publisherSecret");
                PublisherConfiguration.Builder publisherBuilder = null;
                PartnerConfiguration pConfig = new PartnerConfiguration.Builder()
                        .partnerId(publisherSecret)
                        .build();
                Analytics.getConfiguration().addClient(pConfig);

                publisherBuilder = new PublisherConfiguration.Builder();
                publisherBuilder.publisherId(publisherId);
                publisherBuilder.publisherSecret(publisherSecret);
                // secureTransmission(true) has the library send its measurements over HTTPS.
                publisherBuilder.secureTransmission(true);
                publisherBuilder.vce(true);

                PublisherConfiguration publisherConfiguration = publisherBuilder.build();
                // Both clients are added to the configuration before Analytics.start below, so
                // they are in place when the library starts.
                Analytics.getConfiguration().addClient(publisherConfiguration);
                Analytics.setLogLevel(30004);

                Analytics.start(context);


                result.success(true);

                break;
            case "trackEvent":

                HashMap<String,String> eventParams = (HashMap<String, String>) call.arguments;

                // The whole argument map becomes the event labels; no keys are required or checked
                // here, and a non-map argument fails the cast.
                Analytics.notifyViewEvent(eventParams);

                result.success(true);
                break;
        }


    }
}
