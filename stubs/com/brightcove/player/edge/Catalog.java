// Stand-in for the Brightcove player SDK's Catalog (the SDK is not served here): looks videos up in
// an account's catalogue with its policy key, over HTTP from the catalogue at baseUrl (a setting;
// by default the file stand-in on this machine), GET baseUrl/accounts/ACCOUNT/videos/ID answering
// {"id", "name", "duration" in milliseconds}.
package com.brightcove.player.edge;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class Catalog {
    /** Where the catalogue is served. */
    public static String baseUrl = "http://127.0.0.1:8790/brightcove";

    private final EventEmitter eventEmitter;
    private final String accountId;
    private final String policyKey;

    public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
        this.eventEmitter = eventEmitter;
        this.accountId = accountId;
        this.policyKey = policyKey;
    }

    /**
     * Fetches the video and answers listener.onVideo, or onError with a message, before it returns:
     * the catalogue is on this machine, so the lookup is done on the calling thread.
     */
    public void findVideoByID(String videoId, VideoListener listener) {
        Video video;
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(baseUrl + "/accounts/" + accountId + "/videos/" + videoId)
                .header("Accept", "application/json;pk=" + policyKey)
                .build()).execute()) {
            if (!response.isSuccessful()) {
                listener.onError("HTTP " + response.code() + " for video " + videoId);
                return;
            }
            JSONObject json = new JSONObject(response.body().string());
            video = new Video(json.getString("id"), json.getString("name"), json.getInt("duration"));
        } catch (Exception e) {
            listener.onError(String.valueOf(e));
            return;
        }
        listener.onVideo(video);
    }
}
