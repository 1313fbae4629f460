/*
 * Full-screen activity that plays one Brightcove video and reports viewing progress to Flutter.
 * onCreate builds the view, reads the ids and keys from the intent, attaches progress, completion
 * and play listeners to the video view's emitter, and then asks the catalog for the video. When
 * the catalog answers, the video is stored in currentVideo, added and started. Progress moves
 * lastMilestone up in 25 percent steps. Each new step, each play and the destroy send a map of
 * video details and a segment label through BrightcovePlugin's channel.
 */
package com.sollario.feedapp

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.event.EventType
import com.brightcove.player.model.Video
import com.brightcove.player.view.BrightcovePlayer
import com.brightcove.player.view.BrightcoveVideoView

class BrightcovePlayerActivity : BrightcovePlayer() {
    /**
     * Playhead position from the latest progress event; calculateProgressPercentage divides it by
     * currentVideo.duration.
     */
    private var currentProgress: Int = 0
    /**
     * Highest milestone reported so far; starting at 0 means progress events never send the 0
     * step, since a new step must be strictly greater.
     */
    private var lastMilestone: Int = 0
    /**
     * Set only in onVideo; the listeners and sendBrightCoveEvent read it, so they expect events
     * only after the video has been added.
     */
    lateinit var currentVideo: Video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initBrightCove()
    }

    private fun initView() {
        // The title feature has to be requested before setContentView, or Android rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_brightcove_player_activity)
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        findViewById<ImageView>(R.id.close).setOnClickListener {
            finish()
        }
        // Fills the inherited brightcoveVideoView field; initBrightCove reads its emitter right
        // after, so this assignment has to come first.
        brightcoveVideoView = findViewById<BrightcoveVideoView>(R.id.brightcove_video_view)
    }

    private fun initBrightCove() {
        // Missing extras become empty strings, which the catalog lookup then receives as they are.
        val videoId = this.intent.getStringExtra("video_id") ?: ""
        val thumbnail = this.intent.getStringExtra("thumbnail")
        val policyKey = this.intent.getStringExtra("policy_key") ?: ""
        val accountId = this.intent.getStringExtra("account_id") ?: ""
        val eventEmitter = brightcoveVideoView.eventEmitter
        // Listeners are attached before the lookup starts playback, so the first play and progress
        // events are caught.
        initEventTriggers(eventEmitter)
        findVideoInCatalog(videoId, Catalog(eventEmitter, accountId, policyKey))
    }

    private fun findVideoInCatalog(videoId: String, catalog: Catalog) {
        catalog.findVideoByID(videoId, object : VideoListener() {
            override fun onVideo(video: Video) {
                currentVideo = video
                brightcoveVideoView.add(video)
                brightcoveVideoView.start()
            }

            override fun onError(errorMessage: String) {
                // After a failed lookup the player closes with currentVideo unset, so onDestroy
                // sends no close event.
                print(errorMessage)
                finish()
            }
        })
    }

    private fun initEventTriggers(eventEmitter: EventEmitter) {
        eventEmitter.on(EventType.PROGRESS, object : EventListener {
            override fun processEvent(event: Event) {
                currentProgress = event.properties[Event.PLAYHEAD_POSITION] as Int
                val progressPercent: Double = calculateProgressPercentage()
                val currentMilestone: Int = calculateMilestone(progressPercent)
                // Example: duration 200000 and playhead 120000 give 60.0 percent and milestone 50;
                // with lastMilestone at 25 this reports 50. Later events in 50 to 75 repeat 50 and
                // send nothing, and a seek straight to 80 percent reports 75 and skips the steps
                // in between.
                if (currentMilestone > lastMilestone) {
                    onMilestoneReached(currentMilestone, progressPercent)
                }
            }
        })

        eventEmitter.on(EventType.COMPLETED, object : EventListener {
            override fun processEvent(event: Event) {
                // Completion reports 100 even when progress events never reached the last quarter,
                // unless progress already reported it.
                if (lastMilestone < 100) {
                    onMilestoneReached(100, 100.0)
                }
            }
        })

        eventEmitter.on(EventType.PLAY, object : EventListener {
            override fun processEvent(event: Event) {
                sendBrightCoveEvent("play")
            }
        })
    }

    private fun calculateProgressPercentage(): Double {
        return currentProgress.toDouble() / currentVideo.duration * 100
    }

    /**
     * The ranges are half-open, so exactly 25.0 maps to 25. A negative percentage falls through to
     * -1, which never exceeds lastMilestone.
     */
    private fun calculateMilestone(progressPercent: Double): Int {
        return when {
            isInRange(progressPercent, 0.0, 25.0) -> {
                0
            }
            isInRange(progressPercent, 25.0, 50.0) -> {
                25
            }
            isInRange(progressPercent, 50.0, 75.0) -> {
                50
            }
            isInRange(progressPercent, 75.0, 100.0) -> {
                75
            }
            progressPercent >= 100 -> {
                100
            }
            else -> {
                -1
            }
        }
    }

    private fun calculateMilestoneFromDynamicData(progressPercent: Double): Int {
        mileStoneToSegmentMap.keys.toList().forEachIndexed { index, steps ->
            if (index == mileStoneToSegmentMap.keys.toList().count() - 1) {
                if (progressPercent >= steps) {
                    return steps
                }
            } else {
                if (isInRange(
                        progressPercent,
                        mileStoneToSegmentMap.keys.toList()[index].toDouble(),
                        mileStoneToSegmentMap.keys.toList()[index + 1].toDouble()
                    )
                ) {
                    return steps
                }
            }
        }
        return -1
    }

    /**
     * Unknown milestones such as -1 give an empty label.
     */
    private fun getSegment(milestone: Int): String {
        if (mileStoneToSegmentMap.containsKey(milestone)){
            return mileStoneToSegmentMap[milestone] ?: ""
        }
        return ""
    }

    private fun sendBrightCoveEvent(eventName: String) {
        // The milestone and segment come from lastMilestone, so a first play carries 0 and "0-25".
        val map = mapOf(
            "media_id" to currentVideo.id,
            "media_name" to currentVideo.name,
            "media_duration" to currentVideo.duration.toString(),
            "media_offset" to currentProgress.toString(),
            "media_milestone" to lastMilestone.toString(),
            "media_segment" to getSegment(lastMilestone)
        )
        // Needs BrightcovePlugin.registerWith to have set the channel already.
        BrightcovePlugin.invokeFlutterMethod(eventName, map)
    }

    private fun onMilestoneReached(milestone: Int, progressPercent: Double) {
        // Updated before sending, so the event carries the new step.
        lastMilestone = milestone
        Log.d("MILESTONE","$lastMilestone - ${progressPercent}%")
        sendBrightCoveEvent("milestone")
    }

    override fun onDestroy() {
        // Sent before super.onDestroy, and only once the catalog has given currentVideo; a player
        // closed before that (or after a failed lookup) sends no close event.
        if (::currentVideo.isInitialized) {
            sendBrightCoveEvent("close")
        }
        super.onDestroy()
    }

    private fun isInRange(value: Double, start: Double, end: Double): Boolean {
        return value >= start && value < end
    }

    companion object{
        /**
         * Keys 0 and 25 both map to "0-25", so every segment label lags one step behind its
         * milestone, for example 50 gives "26-50".
         */
        val mileStoneToSegmentMap = hashMapOf(0 to "0-25", 25 to "0-25", 50 to "26-50", 75 to "51-75", 100 to "76-100")
    }
}
