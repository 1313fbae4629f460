/*
 * Provides a Flutter platform view that shows a plain TextView and, when constructed, starts the
 * reader SDK's loading chain. The constructor requests the config for id "test". When it arrives,
 * a default item state parsed from the defaultState.json asset is installed, then the config
 * itself; the publication is requested with options built from the config's unique id, and the
 * first edition returned is passed to loadReader. Failures at each stage go to
 * mReaderLoadListener. Separately, the "ReaderView" method channel lets Dart replace the text
 * through "setText".
 */
package com.sollario.feedapp;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPublication;
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.FileManipUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.List;

public class ReaderView implements PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Bound to the Looper of the thread that creates the view; the failure callback posts onto it.
     */
    private Handler mHandler;
    private ReaderManager mReaderManager;
    private ReaderEdition mEdition;
    private ReaderLoadListener mReaderLoadListener;
    private ProgressBar mProgressBar;

    private final MethodChannel methodChannel;
    private final TextView textView;
    private Context contxt;

    ReaderView(Context context, BinaryMessenger messenger, int id) {
        textView = new TextView(context);
        textView.setText("Hello");
        methodChannel = new MethodChannel(messenger, "ReaderView");
        methodChannel.setMethodCallHandler(this);

        mHandler = new Handler();
        mReaderManager = ReaderManager.getInstance();
        mReaderManager.getClassManager();
        contxt = context;
        // Runs last so the handler, manager and context fields its callbacks capture are already
        // assigned.
        setupComponents();
    }


    private void setupComponents() {

        // Assigned before any request is made, because every failure path below calls it and a
        // callback fired synchronously would otherwise hit null.
        mReaderLoadListener = new ReaderLoadListener() {
            @Override
            public void failed(ContentException e) {
                mHandler.post(() -> {

                });
            }

            @Override
            public void loaded() {

            }
        };


        IContentManager.IContentListener contentListener = new IContentManager.IContentListener<PSConfig>() {

            @Override
            public void deliverContent(PSConfig content) {


                // The asset is read and the default state set before setConfig, so the default
                // item state is already in place when the new config is installed.
                String defaultAssetState = FileManipUtils.loadAssetTextAsString(contxt, "defaultState.json");


                Object obj = mReaderManager.getParserManager().parse(new ConfigItemStateParser(), defaultAssetState, null);

                // If parsing yields anything other than a PSConfigItemState, including null, the
                // default state is left as it was and the config is still set.
                if (obj instanceof PSConfigItemState) {
                    PSConfigItemState defaultState = (PSConfigItemState) obj;
                    mReaderManager.getConfigManager().setDefaultConfigItemState(defaultState);

                }
                mReaderManager.getConfigManager().setConfig(content);

                IContentManager.IContentListener publicationListener = new IContentManager.IContentListener<ReaderPublication>() {
                    @Override
                    public void deliverContent(ReaderPublication readerPublication) {
                        if (readerPublication != null) {
                            List<ReaderEdition> editionList = readerPublication.getEditions();
                            // A null publication, a null or empty edition list, or a null first
                            // edition ends the chain without calling failed.
                            if (editionList != null && editionList.size() > 0) {
                                // Index 0 is taken as the latest edition; the other editions are
                                // ignored.
                                ReaderEdition latestEdition = editionList.get(0);
                                if (latestEdition != null) {
                                    // Passes null as the second argument; load errors go to the
                                    // shared listener, and success needs no action here.
                                    mReaderManager.loadReader(contxt, null, latestEdition, new ReaderLoadListener() {
                                        @Override
                                        public void failed(ContentException e) {
                                            mReaderLoadListener.failed(e);
                                        }

                                        @Override
                                        public void loaded() {

                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void failed(ContentException exception) {
                        mReaderLoadListener.failed(exception);
                    }
                };
                // Reads the settings back from the config manager after setConfig has received
                // this content, so the unique id comes from the delivered config.
                ContentOptions publicationOptions = PSUtils.createDefaultPublicationContentOptions(mReaderManager.getConfigManager().getConfig().reader.getSettings().uniqueId);
                mReaderManager.getContentManager().getPublication(publicationOptions, publicationListener);

            }

            @Override
            public void failed(ContentException exception) {
                mReaderLoadListener.failed(exception);
            }

        };

        // Starts the chain; everything above runs only when this request delivers or fails.
        mReaderManager.getContentManager().getConfig("test", contentListener);
    }

    @Override
    public View getView() {
        return textView;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        if (methodCall.method.equals("setText")) {
            setText(methodCall, result);
        } else {
            result.notImplemented();
        }
    }

    private void setText(MethodCall methodCall, MethodChannel.Result result) {
        // A non-string argument throws ClassCastException instead of replying; null clears the
        // text.
        String text = (String) methodCall.arguments;
        textView.setText(text);
        result.success(null);
    }
}
