// Stand-in for the Brightcove player SDK's VideoListener (the SDK is not served here): the answer
// to one Catalog lookup.
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public abstract class VideoListener {
    public abstract void onVideo(Video video);

    public abstract void onError(String errorMessage);
}
