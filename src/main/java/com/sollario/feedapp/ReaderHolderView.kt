/*
 * Shows a Flutter platform view made of one Android button, which starts the Test activity in a
 * new task when clicked. It also opens a method channel named "ReaderView" that answers "loadUrl"
 * with a null success and reports every other method as not implemented. setupComponents chains
 * asynchronous reader SDK calls: it fetches the "test" config, then installs a default item state
 * parsed from an asset along with that config, then requests publications for the configured
 * unique id, and finally opens the first edition in the reader. Each step runs only inside the
 * previous step's deliverContent callback, so the config is already set when its settings are
 * read.
 */
package com.sollario.feedapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.Button

import androidx.core.content.ContextCompat

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.`object`.config.PSConfig
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.ReaderPublication
import com.sollario.reader_sdk.component.parser.config.ConfigItemStateParser
import com.sollario.utilities.FileManipUtils

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

/**
 * The init block assigns all four vals and the shared channel; Kotlin requires each val to be
 * assigned exactly once before use.
 */
internal class ReaderHolderView(context: Context, messenger: BinaryMessenger, id: Int, args: Any?, reg: PluginRegistry.Registrar) : PlatformView, MethodCallHandler {
    private val button: Button
    /**
     * Keeps the constructor context so the click handler and the SDK callbacks in setupComponents
     * can reach it.
     */
    internal val contxt: Context
    /**
     * Singleton from ReaderManager.getInstance(); every content, config, parser and reader call
     * below goes through it.
     */
    internal val mReaderManager: ReaderManager
    private val mHandler: Handler

    init {
        button = Button(context)
        button.text = "Text"
        this.contxt = context
        button.setOnClickListener {
            // Perform action on click
            val intent = Intent(context, Test::class.java)
            // The context handed to a platform view need not be an Activity, and starting an
            // activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextCompat.startActivity(contxt, intent, null);
        }
        // Set up the MethodChannel
        channel = MethodChannel(messenger, "ReaderView")
        // Routes every call on "ReaderView" to onMethodCall; because channel is a companion field,
        // each new instance replaces the shared reference with its own channel.
        channel.setMethodCallHandler(this)
        // Set up handler for UI
        mHandler = Handler()
        // Obtain the ReaderManager instance
        mReaderManager = ReaderManager.getInstance()
    }

    /**
     * Flutter embeds whatever view is returned here, which is the button built in init.
     */
    override fun getView(): View {
        return button
    }

    /**
     * Dispatches on the method name only; any name other than "loadUrl" gets notImplemented.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        if (methodCall.method == "loadUrl") {
            loadUrl(methodCall, result)
        } else {
            result.notImplemented()
        }
    }

    /**
     * A non-String argument makes the cast throw ClassCastException before result.success is
     * reached.
     */
    private fun loadUrl(methodCall: MethodCall, result: MethodChannel.Result) {
        // Get String containing html we need to load
        val html = methodCall.arguments as String
        // Replying with null completes the pending call on the Dart side.
        result.success(null)
    }

    override fun dispose() {

    }
    private fun setupComponents() {
        // Requests the config named "test"; the rest of the setup runs only from this listener's
        // deliverContent.
        mReaderManager.contentManager.getConfig("test", object : IContentManager.IContentListener<PSConfig>{
            override fun failed(ex: ContentException) {

            }

            override fun deliverContent(content: PSConfig) {
                // Setup the default ConfigItemState
                val psConfigItemStateJSON = FileManipUtils.loadAssetTextAsString(contxt,"defaultState.json")
                // Applied only when the parse result is a PSConfigItemState; any other result
                // leaves the default item state unchanged.
                val defaultConfigItem = mReaderManager.parserManager.parse(ConfigItemStateParser(), psConfigItemStateJSON, null)
                if (defaultConfigItem is PSConfigItemState) {
                    mReaderManager.configManager.setDefaultConfigItemState(defaultConfigItem)
                }

                // Set Config onto ConfigManager
                mReaderManager.configManager.setConfig(content)

                // Setup download ReaderPublication listener
                val psReaderPublicationListener = object : IContentManager.IContentListener<ReaderPublication> {

                    override fun failed(ex: ContentException) {
                    }

                    // The nested checks guard a null publication, a null or empty editions list
                    // and a null first edition, and do nothing in each of those cases.
                    override fun deliverContent(content: ReaderPublication?) {
                        // If we have a publication...
                        if (content != null) {
                            // If we have editions to parse and load, LETS DO IT!
                            if (content.editions != null && content.editions!!.size > 0) {
                                // Load first Publication...
                                val readerEdition = content.editions!![0]

                                // Open edition onto reader
                                if (readerEdition != null) {
                                    mReaderManager.loadReader(contxt, null, readerEdition,
                                            object : ReaderLoadListener {
                                                override fun loaded() {

                                                }

                                                override fun failed(ex: ContentException) {

                                                }
                                            })
                                }
                            }
                        }
                    }
                }

                // Load first edition from the pre setup unique Id
                val psContentOptions = ContentOptions()
                // Depends on setConfig above having already stored the delivered config.
                psContentOptions.uniqueId = mReaderManager.configManager.config.reader.settings.uniqueId
                psContentOptions.downloaded = false
                psContentOptions.count = 100
                mReaderManager.contentManager.getPublication(psContentOptions, psReaderPublicationListener)
            }
         }
        )
    }
    /**
     * lateinit, so reading channel before any instance has run init throws
     * UninitializedPropertyAccessException.
     */
    companion object {

        // MethodChannel so that this view can communicate with Flutter after it has been built
        lateinit var channel: MethodChannel
    }

}
