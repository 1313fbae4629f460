/*
 * Bridges the Flutter "Brightcove" method channel and the native player. registerWith creates the
 * channel, keeps the registrar, its context and its activity in companion fields, and installs a
 * new handler. A "play" call starts BrightcovePlayerActivity from the stored activity, with the
 * call's arguments as intent extras. The player sends its events back over the same channel
 * through invokeFlutterMethod. Because this state is static, registerWith must run before any call
 * or event, and a second registration replaces it.
 */
package com.sollario.feedapp

import android.app.Activity
import android.content.Context
import android.content.Intent

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class BrightcovePlugin : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "play" -> {
                    // An absent argument comes back as null, and the check below handles it the
                    // same as an empty string.
                    val videoId = call.argument<String>("video_id")
                    val thumbnail = call.argument<String>("thumbnail")
                    val policyKey = call.argument<String>("policy_key")
                    val accountId = call.argument<String>("account_id")

                    // Starts the player only when id, policy key and account id are all non-empty;
                    // otherwise the call gets an error.
                    if (videoId != null && videoId != "" && policyKey != null && policyKey != "" && accountId != null && accountId != "") {
                        val intent = Intent(activity,
                                BrightcovePlayerActivity::class.java)
                        intent.putExtra("video_id", videoId)
                        // Thumbnail is passed on even when it is null or empty.
                        intent.putExtra("thumbnail", thumbnail)
                        intent.putExtra("policy_key", policyKey)
                        intent.putExtra("account_id", accountId)
                        activity.startActivity(intent)
                        // True only means the activity was started; a later catalog failure closes
                        // the player without answering this call.
                        result.success(true)
                    } else {
                        result.error("COULD NOT LOAD VIDEO", call.method, null)
                    }
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            // Any failure, such as an unset activity, reports the same error code with the
            // exception text as its details.
            e.printStackTrace()
            result.error("COULD NOT LOAD VIDEO", call.method, e.toString())
        }
    }

    companion object {
        lateinit var activity: Activity
        lateinit var ctx: Context
        lateinit var mRegistrar: PluginRegistry.Registrar
        lateinit var channel: MethodChannel
        val TAG: String = BrightcovePlugin::class.java.simpleName
        val CHANNEL_NAME = "Brightcove"
        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL_NAME)
            mRegistrar = registrar
            ctx = registrar.context()
            channel.setMethodCallHandler(BrightcovePlugin())
            activity = registrar.activity()
        }

        fun invokeFlutterMethod(method: String, arguments: Map<String, Any>) {
            // Sent without a result callback, so Flutter's reply is ignored.
            channel.invokeMethod(method, arguments)
        }
    }
}
