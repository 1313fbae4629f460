// Stand-in for the Brightcove player SDK's BrightcovePlayer activity (the SDK is not served here):
// the base activity BrightcovePlayerActivity extends; the subclass sets the video view it plays in.
package com.brightcove.player.view;

import android.app.Activity;

public class BrightcovePlayer extends Activity {
    protected BrightcoveVideoView brightcoveVideoView;
}
