/*
 * Bridges consent-group events, delivered as broadcasts, to the Flutter side over the method
 * channel held by UserConsentPlugin. A call to initialiseConsentBroadCastReceivers stores a
 * context, then registers five receivers, one per group ID from C0001 to C0005. When a broadcast
 * arrives, its receiver reads the int extra "eventStatus" and passes it with its group ID to
 * callbackToFlutter. callbackToFlutter rewrites the shared consentGroups map and sends it to Dart
 * as "initialiseAndShow". The context must be stored before any receiver is registered, and the
 * channel must exist before events arrive, or the work is skipped silently.
 */
package com.sollario.feedapp.oneTrustUserConsent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel

class OneTrustUserConsentHelper {
    companion object {
        /**
         * Each receiver is kept in its own field after registration; a second initialise call
         * overwrites these references while the earlier receivers stay registered, so each
         * broadcast would then reach Dart twice.
         */
        private var necessaryCookiesBroadcastReceiver: BroadcastReceiver? = null
        private var performanceCookiesBroadcastReceiver: BroadcastReceiver? = null
        private var functionalCookiesBroadcastReceiver: BroadcastReceiver? = null
        private var targetingCookiesBroadcastReceiver: BroadcastReceiver? = null
        private var socialMediaCookiesBroadcastReceiver: BroadcastReceiver? = null
        /**
         * Set only by initialiseConsentBroadCastReceivers; while it is null,
         * registerSDKEventBroadCast skips registration through the safe call but still logs.
         */
        private var context: Context? = null
        /**
         * Shared buffer for every callback, so it holds the entry of the latest event only, never
         * a history of groups.
         */
        var consentGroups: HashMap<String, String>

        init {
            consentGroups = HashMap()
        }

        fun initialiseConsentBroadCastReceivers(context: Context) {
            // Must come before the init calls below, because each of them registers through this
            // stored context.
            this.context = context
            initNecessaryCookiesBroadcastReceiver()
            initPerformanceCookiesBroadcastReceiver()
            initFunctionalCookiesBroadcastReceiver()
            initTargetingCookiesBroadcastReceiver()
            initSocialMediaCookiesBroadcastReceiver()
        }

        // ID C0001
        private fun initNecessaryCookiesBroadcastReceiver() {
            necessaryCookiesBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // A missing extra reads as -1; for example, an intent with action "C0001" and
                    // no "eventStatus" reaches Dart as {"C0001": "-1"}.
                    callbackToFlutter(
                        "C0001",
                        intent.getIntExtra("eventStatus", -1)
                    )
                    Log.i("necessaryCookiesBroadcastReceiver",
                        "Intent name: " + intent.action + " status = " + intent.getIntExtra("eventStatus", -1)
                    )
                }
            }
            // The field was assigned just above, so the !! here finds it non-null.
            registerSDKEventBroadCast("C0001", necessaryCookiesBroadcastReceiver!!)
        }

        // ID C0002
        private fun initPerformanceCookiesBroadcastReceiver() {
            performanceCookiesBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    callbackToFlutter(
                        "C0002",
                        intent.getIntExtra("eventStatus", -1)
                    )
                    Log.i("performanceCookiesBroadcastReceiver",
                        "Intent name: " + intent.action + " status = " + intent.getIntExtra("eventStatus", -1))
                }
            }
            registerSDKEventBroadCast("C0002", performanceCookiesBroadcastReceiver!!)
        }

        // ID C0003
        private fun initFunctionalCookiesBroadcastReceiver() {
            functionalCookiesBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    callbackToFlutter(
                        "C0003",
                        intent.getIntExtra("eventStatus", -1)
                    )
                    Log.i("functionalCookiesBroadcastReceiver",
                        "Intent name: " + intent.action + " status = " + intent.getIntExtra("eventStatus", -1))
                }
            }
            registerSDKEventBroadCast("C0003", functionalCookiesBroadcastReceiver!!)
        }

        // ID C0004
        private fun initTargetingCookiesBroadcastReceiver() {
            targetingCookiesBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    callbackToFlutter(
                        "C0004",
                        intent.getIntExtra("eventStatus", -1)
                    )
                    Log.i("targetingCookiesBroadcastReceiver",
                        "Intent name: " + intent.action + " status = " + intent.getIntExtra("eventStatus", -1)
                    )
                }
            }
            registerSDKEventBroadCast("C0004", targetingCookiesBroadcastReceiver!!)
        }

        // ID C0005
        private fun initSocialMediaCookiesBroadcastReceiver() {
            socialMediaCookiesBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    callbackToFlutter(
                        "C0005",
                        intent.getIntExtra("eventStatus", -1)
                    )
                    Log.i("socialMediaCookiesBroadcastReceiver",
                        "Intent name: " + intent.action + " status = " + intent.getIntExtra("eventStatus", -1))
                }
            }
            registerSDKEventBroadCast("C0005", socialMediaCookiesBroadcastReceiver!!)
        }

        /**
         * Packs one group and its status into a string map, because the channel sends maps with
         * string values; status 1 for "C0004" becomes {"C0004": "1"}.
         */
        internal fun callbackToFlutter(cookiesID: String, status: Int) {
            // Clearing first drops the entry of the previous event, so Dart never sees two groups
            // in one call.
            consentGroups.clear()
            consentGroups[cookiesID] = status.toString()
            // If UserConsentPlugin.registerWith has not run, channel is null and the event is
            // dropped without error.
            UserConsentPlugin.channel?.invokeMethod("initialiseAndShow", consentGroups)
        }

        private fun registerSDKEventBroadCast(name: String, broadcastReceiver: BroadcastReceiver) {
            // The filter matches broadcasts whose action equals the group ID, such as "C0002".
            val intentFilter = IntentFilter(name)
            // From API 33, a dynamically registered receiver needs an export flag;
            // RECEIVER_NOT_EXPORTED accepts only broadcasts from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context?.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                // Before API 33, the overload without a flag is the only one the code can call.
                context?.registerReceiver(broadcastReceiver, intentFilter)
            }
            Log.i("Broadcast receiver register", "name :$name$broadcastReceiver")
        }
    }
}
