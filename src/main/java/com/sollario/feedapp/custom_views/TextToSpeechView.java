/*
 * A text-to-speech player bar that inflates its layout and passes button taps and seek-bar drags
 * to an ITextToSpeechCallback. It also takes seek-bar updates from Dart through the shared
 * TextToSpeechSDKLauncher channel. Each construction replaces that channel's handler with the new
 * view, so only the latest instance receives "updateSeekBar", "seekBarMaxSize" and "resetSeekBar".
 * The seek bar counts from zero, while the paragraph label counts from one.
 * setTextToSpeechCallback must be called before the user touches any control, because the
 * listeners call the callback without a null check.
 */
package com.sollario.feedapp.custom_views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.sollario.feedapp.R;
import com.sollario.feedapp.TextToSpeechSDKLauncher;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class TextToSpeechView extends FrameLayout implements MethodChannel.MethodCallHandler {

    private Context mContext;
    private View rootView;
    private TextView tvTitle, tvDesc, tvCount, btnClose;
    private AppCompatImageView imgPlay, imgDownload, imgPause;
    private AppCompatSeekBar seekBar;

    /**
     * Set from outside through setTextToSpeechCallback; every click listener and the seek-stop
     * listener use it directly.
     */
    private ITextToSpeechCallback textToSpeechCallback;

    public TextToSpeechView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public TextToSpeechView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextToSpeechView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        // Makes this view the handler of the static channel and replaces any earlier handler, so
        // the channel must already exist when a view is created.
        TextToSpeechSDKLauncher.channel.setMethodCallHandler(TextToSpeechView.this);
        initView();
        setupSeekBar();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so the child views are wired first and the root is added at
        // the end of initView.
        rootView = inflater.inflate(R.layout.layout_text_to_speech_view, this, false);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvDesc = rootView.findViewById(R.id.tvDesc);
        tvCount = rootView.findViewById(R.id.tvCount);
        btnClose = rootView.findViewById(R.id.btnClose);
        imgPlay = rootView.findViewById(R.id.imgPlay);
        imgDownload = rootView.findViewById(R.id.imgDownload);
        imgPause = rootView.findViewById(R.id.imgPause);
        // This seek bar id comes from the reader SDK's R class, not the app's own.
        seekBar = rootView.findViewById(com.sollario.psreadersdk.R.id.seekBar);

        btnClose.setOnClickListener(view -> {
            textToSpeechCallback.onClose();
        });

        imgPlay.setOnClickListener(view -> {
            // The play and pause icons swap visibility so that only one shows at a time, and the
            // callback is told the new playing state.
            imgPlay.setVisibility(View.GONE);
            imgPause.setVisibility(View.VISIBLE);
            textToSpeechCallback.togglePlayback(true);
        });

        imgPause.setOnClickListener(view -> {
            imgPause.setVisibility(View.GONE);
            imgPlay.setVisibility(View.VISIBLE);
            textToSpeechCallback.togglePlayback(false);
        });

        imgDownload.setOnClickListener(view -> {
            textToSpeechCallback.onBookmarkClicked();
        });

        // rootView has no parent, so getRootView returns the inflated view itself, which becomes
        // this frame's child.
        addView(rootView.getRootView());
    }

    private void setupSeekBar() {
        // Shifts the zero-based progress and max by one for the label, so progress 0 with max 9
        // shows "1/10".
        updateParagraphLabel((seekBar.getProgress()+1), (seekBar.getMax()+1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, including those set from Dart, so the label follows
                // playback.
                updateParagraphLabel((seekBar.getProgress()+1), (seekBar.getMax()+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the final position after a drag is reported, not each step along the way.
                textToSpeechCallback.onSeekBarChanged(seekBar.getProgress());
            }
        });
    }

    private void updateParagraphLabel(int progress, int max) {
        // The visible text uses a slash, while the content description spells out "of" for screen
        // readers.
        tvCount.setText(mContext.getString(R.string.paragraph) + " " +progress+"/"+max);
        tvCount.setContentDescription(mContext.getString(R.string.paragraph) + " " + progress + " of " + max);
    }

    public void setTextToSpeechCallback(ITextToSpeechCallback callback) {
        this.textToSpeechCallback = callback;
    }

    private boolean isBookMarked;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "updateSeekBar":
                if (call.arguments != null) {
                    HashMap map = (HashMap) call.arguments;
                    // A zero-based index, matching the range that seekBarMaxSize sets.
                    int currentIndex = (Integer) map.get("currentIndex");
                    seekBar.setProgress(currentIndex);
                }
                break;

            case "seekBarMaxSize":
                if (call.arguments != null) {
                    HashMap map = (HashMap) call.arguments;
                    int max = (Integer) map.get("max");
                    int playIndex = (Integer) map.get("playIndex");
                    // Dart sends a count and the bar ranges from 0 to count minus 1, so a max of
                    // 10 gives positions 0 to 9 and labels up to "/10".
                    seekBar.setMax(max - 1);
                    seekBar.setProgress(playIndex);
                }
                break;

            case "resetSeekBar":
                // Only the icons are reset; the seek bar position stays, and no case sends a reply
                // through result.
                imgPause.setVisibility(View.GONE);
                imgPlay.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Switches the download button's icon and accessibility text between delete and download,
     * depending on the flag.
     */
    public void setBookMarked(boolean isBookMarked) {
        this.isBookMarked = isBookMarked;
        Drawable drawable = ContextCompat.getDrawable(mContext, isBookMarked ? R.drawable.text_to_speech_delete_white : R.drawable.text_to_speech_download_white);
        String contentDescription = isBookMarked ? mContext.getString(R.string.tts_delete_content_description) : mContext.getString(R.string.tts_download_content_description);
        imgDownload.setContentDescription(contentDescription);
        imgDownload.setImageDrawable(drawable);
    }

    /**
     * Implemented by the host to receive the user actions from this view.
     */
    public interface ITextToSpeechCallback {
        void onBookmarkClicked();

        void onClose();

        void onSeekBarChanged(int progress);

        void togglePlayback(boolean isPlaying);
    }
}
