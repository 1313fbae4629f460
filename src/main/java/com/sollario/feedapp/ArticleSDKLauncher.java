/*
 * Handles the "ArticleSDK" channel: a "loadarticle" call stores its argument map in the
 * ExtendedDataHolder singleton under "data" and opens a full-screen web view activity, picking a
 * lighter activity on devices with less memory. Any other method gets notImplemented.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollario.feedapp.utils.Utils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class ArticleSDKLauncher implements MethodChannel.MethodCallHandler {

    private static PluginRegistry.Registrar registrar;
    private static final String CHANNEL_NAME = "ArticleSDK";

    public static MethodChannel channel;
    private Activity activity;
    private Context context;


    public static void registerWith(PluginRegistry.Registrar registrar) {

        ArticleSDKLauncher.registrar = registrar;

        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        // The handler keeps the activity and context present at registration, and every later
        // launch goes through that activity.
        final ArticleSDKLauncher channel_handler = new ArticleSDKLauncher(registrar.activity(), registrar.activeContext());
        channel.setMethodCallHandler(channel_handler);
    }

    private ArticleSDKLauncher(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }


    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {

        switch (methodCall.method) {
            case "loadarticle":
                // Raw cast: a non-map argument throws ClassCastException, and a null argument is
                // stored as null.
                HashMap data = (HashMap) methodCall.arguments;

                long mRam = Utils.getMemorySizeInBytes();

                Log.e("Device RAM", "RAM: " + mRam+ " bytes");

                Intent intent = new Intent(context, WebViewFull.class);


                // Devices whose memory, as reported by Utils.getMemorySizeInBytes, is at or below
                // Utils.gbToBytes(3) get WebViewFullSimple; anything above keeps WebViewFull.
                if(mRam<=Utils.gbToBytes(3)) {
                    Log.e("Device RAM", "YAY NO RAM: " + mRam+ " bytes");
                    intent = new Intent(context, WebViewFullSimple.class);
                }

                // The map travels through the singleton, not as an Intent extra; it is stored
                // before startActivity so the new activity finds it under "data".
                ExtendedDataHolder.getInstance().putExtra("data", data);
                activity.startActivity(intent);

                result.success(true);
                Log.i("he", "");
                break;
            default:
                result.notImplemented();
        }
    }


}
