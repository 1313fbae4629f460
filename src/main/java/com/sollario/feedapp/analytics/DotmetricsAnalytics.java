/*
 * Bridges a Flutter method channel to the Dotmetrics analytics library. registerWith creates the
 * channel and installs a handler instance. An "initialise" call then points Dotmetrics at an
 * endpoint built from a configured URL and the API key sent from Dart. registerWith must run
 * before any call arrives, because the handler reads the static registrar to reach the activity.
 */
package com.sollario.feedapp.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.sollario.feedapp.R;

import dotmetrics.analytics.Dotmetrics;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class DotmetricsAnalytics implements MethodChannel.MethodCallHandler {

    private Context context;
    private Activity activity;
    /**
     * Static so that the instance method onMethodCall can reach the activity; only registerWith
     * sets it.
     */
    private static PluginRegistry.Registrar registrar;
    private static final String CHANNEL_NAME = "DotmetricsAnalyticsPlugin";
    public static MethodChannel channel;

    private DotmetricsAnalytics(Context context) {
        this.context = context;
    }

    public static void registerWith(PluginRegistry.Registrar registrar) {
        DotmetricsAnalytics.registrar = registrar;
        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        DotmetricsAnalytics instance = new DotmetricsAnalytics(registrar.context());
        channel.setMethodCallHandler(instance);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final String method = call.method;
        switch (method) {
            case "initialise":
                HashMap map = (HashMap) call.arguments;
                String apiKey = (String) (map.get("dotmetricsApiKey"));
                String configUrl = context.getString(R.string.analytics_config_url);
                // A missing "dotmetricsApiKey" entry gives null, which TextUtils.isEmpty treats as
                // empty, so the call is answered with the error instead.
                if (!TextUtils.isEmpty(apiKey)) {
                    // The key is appended to the configured URL as the apiKey query parameter.
                    Dotmetrics.switchToNewEndpointWithApiKey(configUrl + "?apiKey=" + apiKey, registrar.activity().getApplication());
                    result.success(true);
                    break;
                } else {
                    result.error("404", "apiKey not found", null);
                }
                break;
            default:
                result.notImplemented();
        }
    }
}
