/*
 * Exposes a Flutter method channel named "Airship" whose only supported call, "init", configures
 * and starts the Urban Airship SDK from four keys and secrets sent by Dart, then enables user
 * notifications. registerWith creates the channel, stores the registrar in a static field and then
 * builds the handler, whose constructor reads the application from that registrar's activity, so
 * an activity must be attached at registration time. Every call is answered once: true after
 * takeoff, an error for missing values or any thrown exception, or notImplemented for other method
 * names.
 */
package com.sollario.feedapp;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AirshipPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = AirshipPlugin.class.getSimpleName();

    /**
     * Static so the private constructor can reach it; registerWith sets it before the handler is
     * built.
     */
    private static PluginRegistry.Registrar mRegistrar;
    private static final String CHANNEL_NAME = "Airship";

    public static MethodChannel channel;
    protected Context ctx;
    protected Application application;
    protected Handler mHandler;

    public static void registerWith(PluginRegistry.Registrar registrar) {

        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        final AirshipPlugin channel_handler;
        // Must come before the constructor call below, which dereferences mRegistrar to get the
        // Application; swapping the two lines would throw a NullPointerException.
        mRegistrar = registrar;
        channel_handler = new AirshipPlugin(registrar.context());
        channel.setMethodCallHandler(channel_handler);

    }

    private AirshipPlugin(Context ctx) {
        this.ctx = ctx;
        application = mRegistrar.activity().getApplication();
        // The no-argument Handler binds to the Looper of the thread that registers the plugin.
        this.mHandler = new Handler();
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        try {
            if (call.method.equals("init")) {

                final String airshipdevkey = call.<String> argument("airshipdevkey"),
                        airshipdevsecret = call.<String> argument("airshipdevsecret"),
                        airshipprodkey = call.<String> argument("airshipprodkey"),
                        airshipprodsecret = call.<String> argument("airshipprodsecret");

                // Takeoff happens only when all four keys and secrets are present and non-empty,
                // and then "init" replies true; otherwise it replies with an error.
                if(airshipdevkey!=null&&airshipdevsecret!=null&&airshipprodkey!=null&&airshipprodsecret!=null&&
                        !airshipdevkey.equals("")&&!airshipdevsecret.equals("")&&!airshipprodkey.equals("")&&!airshipprodsecret.equals("")) {

                    //init airship
                    AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                            .setDevelopmentAppKey(airshipdevkey)
                            .setDevelopmentAppSecret(airshipdevsecret)
                            .setProductionAppKey(airshipprodkey)
                            .setProductionAppSecret(airshipprodsecret)
                            .setInProduction(false)
                            .setNotificationAccentColor(ctx.getResources().getColor(R.color.airship_pushColour))
                            .setNotificationChannel("customChannel")
                            .build();
                    // The builder above passes setInProduction(false), so Airship uses the
                    // development key and secret. takeOff is given the Application taken from the
                    // activity, not the plugin context.
                    UAirship.takeOff(application, options);

                    // Enable user notifications
                    UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                    // Replies only after notifications are enabled, so an exception in either step
                    // reaches the catch block and produces an error instead of true.
                    result.success(true);
                } else {
                    result.error("Airship could not initialise!", call.method, null);
                }
            } else {
                result.notImplemented();
            }
        }catch (Exception exception) {
            exception.printStackTrace();
            // Uses the same error code as the missing-credentials branch but fills the details
            // with the exception text, so Dart can tell the two failures apart by non-null
            // details.
            result.error("Airship could not initialise!", call.method, exception.toString());
        }
    }
}
