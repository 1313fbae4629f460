/*
 * Handles the "PuzzlerSDK" channel. "loadpuzzle" turns the argument map into a PuzzleModel and
 * opens WebViewPuzzleActivity with it as the "data" extra. "downloadPuzzles" takes a "puzzleUrl"
 * and starts a PuzzleDownload for it, but only when the cache directory has no entry named after
 * the URL's last path segment and the network is connected. Other methods get notImplemented.
 */
package com.sollario.feedapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.sollario.feedapp.model.PuzzleModel;
import com.sollario.feedapp.puzzle.WebViewPuzzleActivity;
import com.sollario.feedapp.utilities.PuzzleDownload;
import com.sollario.feedapp.utils.Utils;

import io.flutter.Log;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.HashMap;

public class PuzzlerSDKLauncher implements MethodChannel.MethodCallHandler {

    private static PluginRegistry.Registrar registrar;
    private static final String CHANNEL_NAME = "PuzzlerSDK";

    public static MethodChannel channel;
    private Activity activity;
    private Context context;


    public static void registerWith(PluginRegistry.Registrar registrar) {

        PuzzlerSDKLauncher.registrar = registrar;

        channel = new MethodChannel(registrar.messenger(), CHANNEL_NAME);
        final PuzzlerSDKLauncher channel_handler = new PuzzlerSDKLauncher(registrar.activity(), registrar.activeContext());
        channel.setMethodCallHandler(channel_handler);
    }

    private PuzzlerSDKLauncher(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }


    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {

        switch (methodCall.method) {
            case "loadpuzzle":
                // Calls toString on the arguments, so a null argument throws here before anything
                // else runs.
                android.util.Log.d("puzzler", methodCall.arguments.toString());

                HashMap data = (HashMap) methodCall.arguments;

                Gson gson = new Gson();
                // The round trip through JSON lets Gson map the map's keys onto PuzzleModel fields
                // by name; keys with no matching field are dropped.
                String json = gson.toJson(data);
                PuzzleModel puzzleModel = gson.fromJson(json, PuzzleModel.class);

                Intent intent = new Intent(activity, WebViewPuzzleActivity.class);
                // putExtra can take the model only as a Serializable or Parcelable; the activity
                // reads it back under "data".
                intent.putExtra("data", puzzleModel);
                activity.startActivity(intent);

                result.success(true);
                android.util.Log.i("he", "");
                break;
            case "downloadPuzzles":
                Log.e("Niv", "downloadPuzzles " + methodCall.arguments);
                HashMap puzzleData = (HashMap) methodCall.arguments;

                if (puzzleData != null && puzzleData.containsKey("puzzleUrl")){
                    Log.e("Niv", (String)puzzleData.get("puzzleUrl"));
                    savePuzzle((String)puzzleData.get("puzzleUrl"));
                }
                // Replies true whether or not a URL was present and before any download finishes,
                // so success only means the request was received.
                result.success(true);

                break;
            default:
                result.notImplemented();
        }
    }

    private void savePuzzle(String itemUrl){
        // Takes the text after the last '/': "x/y/week1.zip" gives "week1.zip". With no '/',
        // lastIndexOf returns -1 and the whole string is used.
        String remoteFileName = itemUrl.substring(itemUrl.lastIndexOf('/') + 1, itemUrl.length());
        File decompressedFolder = new File(activity.getCacheDir(), remoteFileName);
        // An existing cache entry skips the download, so a changed file behind the same name is
        // not fetched again. A URL ending in '/' gives an empty name, which resolves to the cache
        // directory itself, so nothing is downloaded.
        if(!decompressedFolder.exists()) {

            if (Utils.isNetworkConnected(activity)) {
                new PuzzleDownload(activity).execute(itemUrl);
            } else {
                Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_SHORT).show();
            }

        }
    }
}
