package com.sollario.feedapp.utilities;

import android.content.Context;

import com.sollario.feedapp.puzzle.DownloadPuzzle;

/**
 * Pre-downloads one puzzle file into the cache, named after the URL's last path segment, with no
 * callback: a DownloadPuzzle without listener, font or id.
 */
public class PuzzleDownload extends DownloadPuzzle {

    public PuzzleDownload(Context context) {
        // With no listener, the download reports to nobody, even on failure.
        super(context, null, null, null);
    }
}
