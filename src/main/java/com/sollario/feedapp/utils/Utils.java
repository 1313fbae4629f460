package com.sollario.feedapp.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.sollario.feedapp.models.Size;
import com.sollario.utilities.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device, screen and text helpers.
 */
public class Utils {

    /**
     * Total device RAM in bytes, read from /proc/meminfo ("MemTotal: N kB"); 0 if it cannot be read.
     */
    public static long getMemorySizeInBytes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Every non-digit is stripped. For example, "MemTotal: 3868700 kB" gives
                    // 3868700 × 1024 = 3961548800 bytes. A line with no digits throws, and the
                    // method returns 0.
                    return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long gbToBytes(int gb) {
        // The long constants keep the arithmetic in long. For example, 4 gives 4294967296, which
        // is past the int range.
        return gb * 1024L * 1024L * 1024L;
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isConnected(context);
    }

    /** True for a non-null, non-empty string. */
    public static boolean isStringValid(String value) {
        return value != null && !value.isEmpty();
    }

    /** A physical screen diagonal of 7 inches or more counts as a tablet. */
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // xdpi and ydpi are physical densities. For example, 1200×1920 at 216 dpi gives 5.56 by
        // 8.89 inches, a 10.48-inch diagonal.
        double x = dm.widthPixels / (double) dm.xdpi;
        double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y) >= 7.0;
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** The screen size in pixels. */
    public static Size getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }
}
