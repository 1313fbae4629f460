package com.sollario.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device identity helpers.
 */
public class DeviceUtils {

    /**
     * A stable, non-null device id: ANDROID_ID, or else a random UUID stored on first use.
     */
    public static String getUdid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // TextUtils.isEmpty treats both null and "" as no ANDROID_ID, so either one falls through
        // to the stored UUID.
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("deviceUtils", Context.MODE_PRIVATE);
        id = prefs.getString("udid", null);
        // Only the first call without an ANDROID_ID makes a UUID. apply() writes in the
        // background, and later reads in this process already see the value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("udid", id).apply();
        }
        return id;
    }
}
