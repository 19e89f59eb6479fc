/*
 * Runs background playback of one book's audio or video stream as an Android service with a
 * media-style notification. onCreate builds a player; each onStartCommand or onBind reads the
 * book's url, thumbnail, kind and chapter list from the intent and calls
 * preparePlayerAndNotification. That call rebuilds the player when the kind changed, loads the
 * thumbnail with Picasso, requests audio focus and subscribes to the event bus. The Picasso
 * callback then runs showNotification, which replaces the notification manager, picks a media
 * source for the url and prepares the player. Notification controls come back through the
 * ControlDispatcher overrides, and play, seek and chapter changes are broadcast locally on
 * ACTIVITY_UPDATE_ACTION; onDestroy saves the position in seconds under the book id and releases
 * everything.
 */
package com.rentalio.bookreader.views.audiobook.services

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.rentalio.bookreader.views.audiobook.adapter.AudioBookDescAdapter
import com.rentalio.bookreader.views.audiobook.model.HDAudioBookModel
import com.rentalio.bookreader.views.audiobook.model.HDVideoBookModel
import com.rentalio.commons.renderClient.action.g1
import com.rentalio.commons.renderClient.action.t1
import com.rentalio.commons.renderClient.bus.a_2
import com.rentalio.commons.utils.Utils
import com.rentalio.epubreader.R
import com.rentalio.exoplayer3.ControlDispatcher
import com.rentalio.exoplayer3.DefaultLoadControl
import com.rentalio.exoplayer3.DefaultRenderersFactory
import com.rentalio.exoplayer3.ExoPlayerFactory
import com.rentalio.exoplayer3.Player
import com.rentalio.exoplayer3.SimpleExoPlayer
import com.rentalio.exoplayer3.source.ExtractorMediaSource
import com.rentalio.exoplayer3.source.hls.HlsDataSourceFactory
import com.rentalio.exoplayer3.source.hls.HlsMediaSource
import com.rentalio.exoplayer3.trackselection.AdaptiveTrackSelection
import com.rentalio.exoplayer3.trackselection.DefaultTrackSelector
import com.rentalio.exoplayer3.ui.PlayerNotificationManager
import com.rentalio.exoplayer3.upstream.DataSource
import com.rentalio.exoplayer3.upstream.DefaultAllocator
import com.rentalio.exoplayer3.upstream.DefaultDataSourceFactory
import com.rentalio.exoplayer3.upstream.DefaultHttpDataSource
import com.rentalio.exoplayer3.upstream.HttpDataSource
import com.rentalio.exoplayer3.util.Util
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver

/**
 * The service is its own notification listener, audio focus listener and control dispatcher, so
 * notification buttons and focus changes all land on the methods below and act on the single
 * simpleExoPlayer.
 */
class AudioBookService : Service(), PlayerNotificationManager.NotificationListener,
    AudioManager.OnAudioFocusChangeListener, ControlDispatcher {

    /**
     * Taken from the latest intent's "isAudio" extra; it selects the player setup, which model
     * receives "chapters", and whether showNotification attaches the player to the notification.
     */
    private var isAudio = false
    /**
     * Only consulted for urls ending in .m3u8, where it chooses an HTTP data source over
     * mediaDataSourceFactory.
     */
    private var isOnline = false
    /**
     * One-based index of the chapter holding the current position, as found by
     * updateChapterPosition; 0 until a chapter has matched.
     */
    private var playingChapterPosition: Int = 0
    private var simpleExoPlayer: SimpleExoPlayer? = null
    private var notificationManager: NotificationManager? = null
    private var rxBus: a_2? = null
    private var compositeDisposable: CompositeDisposable? = null
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var mediaDataSourceFactory: DataSource.Factory? = null
    private var hdAudioBookModel: HDAudioBookModel? = null
    private var hdVideoBookModel: HDVideoBookModel? = null
    private var audioManager: AudioManager? = null
    private var mMessenger: Messenger? = null
    /**
     * The same id is passed to the notification manager and cancelled in onDestroy, so both must
     * stay equal.
     */
    private val notificationId = 898
    /**
     * Set only on API 26 and above; onDestroy abandons focus with this object on those versions.
     */
    private var focusRequest: AudioFocusRequest? = null

    private var bookId: Long = 0L
    /**
     * Url of the stream last handed to loadImage; an equal url on a later start skips reloading
     * and re-preparing.
     */
    private var musicUrl: String? = null
    /**
     * Records the isAudio value the current player was built for, so preparePlayerAndNotification
     * can tell when the book's kind has switched.
     */
    private var isAudioPlayer = false
    /**
     * True only between a duck and the next focus gain, so the gain raises the volume one step at
     * most once.
     */
    private var isDucked = false

    /**
     * Builds one of two player setups, audio with library defaults or video with adaptive track
     * selection and a short buffer. It always sets mediaDataSourceFactory too, which
     * showNotification needs for local HLS and non-HLS sources, so it must run before the first
     * showNotification.
     */
    private fun prepareBookPlayer() {

        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // The adaptive selector is built on both paths but only passed to the video player;
        // onDestroy drops the reference.
        trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        val parameters =
            DefaultTrackSelector.ParametersBuilder().build()
        trackSelector!!.setParameters(parameters)
        mediaDataSourceFactory = DefaultDataSourceFactory(
            this, Util.getUserAgent(this, resources.getString(R.string.app_name))
        )

        val audioRenderFactory =
            DefaultRenderersFactory(this)
        val trackSelectAudio =
            DefaultTrackSelector(
            )
        val audioLoadControl =
            DefaultLoadControl()

        val renderFactory = DefaultRenderersFactory(this)
        val allocator =
            DefaultAllocator(true, 16)
        // Keeps between 2 and 5 seconds buffered, starts playback after 1.5 seconds of buffer (2
        // seconds after a rebuffer), and lets these time limits win over the byte target.
        val loadControl =
            DefaultLoadControl.Builder().setAllocator(allocator)
                .setBufferDurationsMs(2000, 5000, 1500, 2000)
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(true).createDefaultLoadControl()
        // onCreate calls this while isAudio is still false, so the first player always gets the
        // video setup.
        isAudioPlayer = isAudio
        if (isAudio)
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, audioRenderFactory, trackSelectAudio, audioLoadControl)
        else
            simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
                this, renderFactory,
                trackSelector!!, loadControl, null
            )
    }

    /**
     * Each step is guarded, so repeated starts or binds for the same book reuse what exists. The
     * player is handled first because the image callback started here prepares simpleExoPlayer.
     */
    private fun preparePlayerAndNotification(thumbnail: String, musicUrl: String, isAudio: Boolean) {
        // onCreate builds the player before isAudio is known, so it is rebuilt once the book's kind
        // differs.
        if (simpleExoPlayer == null || isAudioPlayer != isAudio) {
            Log.e("TAG", "Service simpleExoPlayer")
            // The old player is released before being replaced, otherwise it would keep holding
            // decoders and audio output.
            simpleExoPlayer?.release()
            prepareBookPlayer()
        }
        // A new url, such as another book started while one is playing, is loaded and prepared
        // too.
        if (playerNotificationManager == null || musicUrl != this.musicUrl) {
            Log.e("TAG", "Service playerNotificationManager")
            this.musicUrl = musicUrl
            val imageUri = Uri.parse(thumbnail)
            val audioUri = Uri.parse(musicUrl)
            // Loading is asynchronous, so the player is only prepared later, when Picasso reports
            // the bitmap loaded or failed.
            loadImage(imageUri, audioUri)
        }
        // Focus is requested once while audioManager is set; onDestroy clears it, so a service
        // created again requests focus anew.
        if (audioManager == null) {
            Log.e("TAG", "Service audioManager")
            handleAudioFocus()
        }
        // The bus subscription is created here when it is missing. showNotification also
        // resubscribes unconditionally, disposing of the old subscription first.
        if (rxBus == null || compositeDisposable == null) {
            Log.e("TAG", "Service rxBus")
            prepareRxBusObservable()
        }
    }

    /**
     * Disposing of the previous container first leaves exactly one observer on the bus; events are
     * observed on the main thread because the observer touches the player and notification.
     */
    private fun prepareRxBusObservable() {
        rxBus = a_2.c()

        compositeDisposable?.dispose()
        compositeDisposable = CompositeDisposable()

        if (compositeDisposable != null)
            compositeDisposable!!.add(
                rxBus!!.b()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                        getObserver()
                    )
            )

    }

    /**
     * Picasso holds a Target only weakly, so each pending target is kept here until its callback
     * removes it; without this a target could be collected and the notification never shown.
     */
    private val protectedFromGarbageCollectorTargets = HashSet<Target>()

    private fun loadImage(imageUri: Uri, audioUri: Uri) {
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                Log.e("TAG", "Service onBitmapLoaded")
                showNotification(audioUri, bitmap)
                protectedFromGarbageCollectorTargets.remove(this)
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                Log.e("TAG", "Service onBitmapFailed")
                protectedFromGarbageCollectorTargets.remove(this)
                // A failed thumbnail still shows the notification and prepares the stream, just
                // without an image or tint.
                showNotification(audioUri, null)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                Log.e("TAG", "Service onPrepareLoad")
            }
        }
        protectedFromGarbageCollectorTargets.add(target)
        Picasso.with(this)
            .load(imageUri)
            .into(target)
    }

    /**
     * Full loss pauses; transient loss pauses and, while the phone is ringing, rewinds; a duck
     * lowers the device stream volume one step; a gain undoes the duck and resumes. Each pause or
     * resume also goes through dispatchSetPlayWhenReady so the UI gets the new state.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            simpleExoPlayer!!.playWhenReady = false
            dispatchSetPlayWhenReady(simpleExoPlayer, false)
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            simpleExoPlayer!!.playWhenReady = false
            if (audioManager != null && audioManager!!.mode == AudioManager.MODE_RINGTONE) {

                // Step back five seconds so playback resumes slightly before the interruption
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        // Worked example: at 12,000 ms it seeks to 7,000 ms; at 3,000 ms it seeks
                        // to 0 so the position never goes negative.
                        simpleExoPlayer?.seekTo(
                            if (simpleExoPlayer?.currentPosition!! > 5000)
                                simpleExoPlayer?.currentPosition!! - 5000
                            else
                                0
                        )
                        dispatchSetPlayWhenReady(simpleExoPlayer, false)
                    }
                }, 100)
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (audioManager != null) {
                // This changes the system volume of the active stream, not the player's own
                // volume.
                audioManager!!.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND)
                isDucked = true
            }


        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            // Only the volume lowered for ducking is raised back.
            if (audioManager != null && isDucked) {
                audioManager!!.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND)
            }
            isDucked = false

            // Resumes on every gain, including after a delayed focus grant from handleAudioFocus.
            simpleExoPlayer!!.playWhenReady = true
            dispatchSetPlayWhenReady(simpleExoPlayer, true)
        }

    }

    override fun onNotificationStarted(notificationId: Int, notification: Notification) {
        // Running in the foreground with the player notification keeps the service alive while the
        // app is in the background.
        startForeground(notificationId, notification)
    }

    /**
     * Dismissing the player notification stops the service.
     */
    override fun onNotificationCancelled(notificationId: Int) {
        stopSelf()
    }

    /**
     * The state is applied to simpleExoPlayer while the position sent to the UI comes from the
     * passed player, so a null player throws. The broadcast marks this as a play/pause action.
     */
    override fun dispatchSetPlayWhenReady(player: Player?, playWhenReady: Boolean): Boolean {
        simpleExoPlayer?.playWhenReady = playWhenReady
        updateUI(true, playWhenReady, player!!.currentPosition, 0)
        return playWhenReady
    }

    /**
     * windowIndex -2 and -1 are used as previous and next chapter commands; any other value is a
     * plain seek in the current stream. Every handled case then broadcasts positionMs and
     * windowIndex with isPlayPauseAction false.
     */
    override fun dispatchSeekTo(player: Player?, windowIndex: Int, positionMs: Long): Boolean {

        when (windowIndex) {
            // previous chapter
            -2 -> {

                updateChapterPosition(false)
            }
            // next chapter
            -1 -> {
                updateChapterPosition(true)
            }
            else -> {
                // Worked example: with a 60,000 ms duration a seek to 70,000 ms or to -1 returns
                // at once, with no seek and no broadcast.
                if (positionMs < 0 || positionMs > player!!.duration)
                    return true
                simpleExoPlayer?.seekTo(positionMs)
            }
        }

        updateUI(false, false, positionMs, windowIndex)

        return true
    }

    override fun dispatchSetRepeatMode(player: Player?, repeatMode: Int): Boolean {
        // The player's repeat mode is never changed here; only the return value differs between
        // off and the other modes.
        if (repeatMode != Player.REPEAT_MODE_OFF)
            return true
        return false
    }

    override fun dispatchSetShuffleModeEnabled(
        player: Player?,
        shuffleModeEnabled: Boolean
    ): Boolean {
        // Shuffle is not applied to the player; the requested flag is just echoed back.
        return shuffleModeEnabled
    }

    override fun dispatchStop(player: Player?, reset: Boolean): Boolean {
        // No stop reaches the player from the notification; only the reset flag is returned.
        return reset
    }

    /**
     * Asks for full media focus. On API 26 and above the request is kept in focusRequest so
     * onDestroy can abandon the same one, and delayed gain is accepted, so focus may arrive later
     * as AUDIOFOCUS_GAIN in onAudioFocusChange. Older versions use the stream-based call with this
     * service as listener.
     */
    private fun handleAudioFocus() {

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes: AudioAttributes =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()

            val focusRequestBuilder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            focusRequestBuilder.setAudioAttributes(audioAttributes)
            focusRequestBuilder.setAcceptsDelayedFocusGain(true)
            // Handler() binds to the calling thread's looper, the main thread here, so focus
            // callbacks arrive there.
            focusRequestBuilder.setOnAudioFocusChangeListener(this, Handler())
            focusRequest = focusRequestBuilder.build()
            if (audioManager != null)
                // The result of the request is not checked; the player is prepared whether or not
                // focus was granted.
                audioManager!!.requestAudioFocus(focusRequest!!)

        } else {

            if (audioManager != null) {
                audioManager!!.requestAudioFocus(
                    this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
        }
    }

    private fun getDominantColor(bitmap: Bitmap?): Int {
        // Scaling to 1x1 with filtering blends the whole image into one pixel, whose color then
        // tints the notification. Callers pass only non-null bitmaps.
        val newBitmap = Bitmap.createScaledBitmap(bitmap!!, 1, 1, true)
        val color = newBitmap.getPixel(0, 0)

        newBitmap.recycle()

        return color
    }

    /**
     * Written true in onCreate and false in onDestroy under the "AudioServiceState" key.
     */
    private fun setRunning(isRunning: Boolean) {
        Utils.insertSharedPreferenceBooleanValue(this, "AudioServiceState", isRunning)
    }

    /**
     * With a non-null intent the "audioUrl" and "imageThumbnail" extras must be present, since the
     * !! calls throw otherwise. START_STICKY makes the system recreate the service after it is
     * killed and call this with a null intent, which skips setup so only onCreate's player exists.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("TAG", "Service onStartCommand")
        if (intent != null) {
            // A missing "bookId" extra becomes 0, and onDestroy then saves the position under "0".
            bookId = intent.getLongExtra("bookId", 0L)
            val audioUrl = intent.getStringExtra("audioUrl")
            val imageThumbnail = intent.getStringExtra("imageThumbnail")
            isAudio = intent.getBooleanExtra("isAudio", false)
            isOnline = intent.getBooleanExtra("isOnline", false)
            if (isAudio) {
                val bundle = intent.extras
                if (bundle != null) {
                    hdAudioBookModel = bundle.getParcelable("chapters")
                }
            } else {
                val bundle = intent.extras
                if (bundle != null) {
                    hdVideoBookModel = bundle.getParcelable("chapters")
                }
            }
            preparePlayerAndNotification(
                imageThumbnail!!, audioUrl!!, isAudio
            )
        }
        return START_STICKY
    }

    /**
     * Builds a new notification manager for each load, so thumbnail, tint and adapter follow the
     * current book. Only audio books attach the player and listener, so only they go foreground
     * and stop on dismissal. It then picks a media source, prepares the player and resubscribes to
     * the bus.
     */
    private fun showNotification(uri: Uri, bitmap: Bitmap?) {

        Log.e("TAG", "Service showNotification")

        if (notificationManager == null) {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }


        // A notification manager of an earlier book lets go of the player without stopping the
        // service.
        playerNotificationManager?.setNotificationListener(null)
        playerNotificationManager?.setPlayer(null)
        // The adapter receives the loaded bitmap and the audio model, which stays null for a video
        // book unless an earlier audio book set it.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(this,
            "Channel_Id",
            R.string.exo_download_notification_channel_name,
            notificationId,
            AudioBookDescAdapter(this, bitmap, hdAudioBookModel)
        )
        if (isAudio) {
            playerNotificationManager?.setPlayer(simpleExoPlayer)
            playerNotificationManager?.setNotificationListener(this)
        }

        if (bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playerNotificationManager?.setColorized(true)
            playerNotificationManager?.setColor(getDominantColor(bitmap))
        }
        playerNotificationManager?.setControlDispatcher(this)

        val mediaSource =
            if (uri.toString().endsWith(".m3u8")) {
                if (isOnline)
                    HlsMediaSource.Factory(object : HlsDataSourceFactory {
                        // Online HLS gets a new HTTP data source, with the app name as user agent,
                        // for each data type requested; chunkless preparation lets playback start
                        // from the playlist alone.
                        override fun createDataSource(dataType: Int): HttpDataSource {
                            return DefaultHttpDataSource(
                                Util.getUserAgent(
                                    this@AudioBookService,
                                    resources.getString(R.string.app_name)
                                ), null
                            )
                        }
                    }).setAllowChunklessPreparation(true).createMediaSource(uri)
                else {
                    HlsMediaSource(
                        uri, mediaDataSourceFactory, null,
                        null
                    )
                }
            } else {
                ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri)
            }

        // prepare does not change playWhenReady, so whether playback starts depends on the
        // player's current flag.
        simpleExoPlayer?.prepare(mediaSource)

        prepareRxBusObservable()

    }

    /**
     * Each toc url must carry the chapter's start second after "=", otherwise split or toLong
     * throws. The loop finds the chapter containing the current second, with the last chapter
     * open-ended. Example: starts 0, 120 and 300 s at 150 s match only entry 1 (150 > 119 and 150
     * < 300), so the position becomes 2. Next then seeks to entry 2 (300,000 ms), and previous
     * sets 1 and seeks to entry 0 (0 ms).
     */
    private fun updateChapterPosition(isNext: Boolean) {
        simpleExoPlayer?.apply {
            if (hdAudioBookModel != null) {
                val currentSecond = this.currentPosition / 1000
                for (i in hdAudioBookModel?.toc!!.indices) {
                    // Subtracting one makes a position exactly on a chapter's start second still
                    // fall inside that chapter.
                    val startTime: Long = hdAudioBookModel?.toc!![i].url
                        ?.split("=")!![1].toLong() - 1
                    val endTime: Long =
                        if (i != (hdAudioBookModel?.toc!!.size) - 1)
                            hdAudioBookModel?.toc!![i + 1].url?.split("=")!![1].toLong()
                        else
                            0
                    if (currentSecond > startTime && (endTime == 0L || (currentSecond < endTime))) {
                        playingChapterPosition = i + 1
                    }
                }
                if (isNext) {
                    // Nothing happens on the last chapter or before any match; both branches seek
                    // to the same start and differ only in the paused branch's extra increment.
                    if (playingChapterPosition > 0 && playingChapterPosition < (hdAudioBookModel?.toc!!.size)) {
                        if (!simpleExoPlayer?.playWhenReady!!) {
                            simpleExoPlayer?.seekTo(hdAudioBookModel?.toc!![playingChapterPosition]?.url?.split(
                                "="
                            )!![1].toLong() * 1000)
                            if (playingChapterPosition < hdAudioBookModel?.toc!!.size) playingChapterPosition += 1

                        } else {
                            simpleExoPlayer?.seekTo(hdAudioBookModel?.toc!![playingChapterPosition]?.url?.split(
                                "="
                            )!![1].toLong() * 1000)
                        }
                    }
                } else {
                    // Previous does nothing in the first chapter, where the position is 1.
                    if (playingChapterPosition > 1 && playingChapterPosition <= (hdAudioBookModel?.toc!!.size)) {
                        playingChapterPosition -= 1
                        if (!simpleExoPlayer?.playWhenReady!!) {
                            simpleExoPlayer?.seekTo(hdAudioBookModel?.toc!![playingChapterPosition - 1]?.url?.split(
                                "="
                            )!![1].toLong() * 1000)
                        } else {
                            simpleExoPlayer?.seekTo(hdAudioBookModel?.toc!![playingChapterPosition - 1]?.url?.split(
                                "="
                            )!![1].toLong() * 1000)
                        }
                    }
                }
            }
        }
    }

    private fun doPlayPause() {
        simpleExoPlayer?.playWhenReady = getPlayStatus()
    }

    /**
     * Sends an in-process broadcast only, so just receivers registered with LocalBroadcastManager
     * for ACTIVITY_UPDATE_ACTION see it, and they must read these exact extra keys, including the
     * capital in "SeekValue".
     */
    private fun updateUI(
        isPlayPauseAction: Boolean,
        isPlayPause: Boolean?,
        seekValue: Long,
        nextPreviousIndex: Int
    ) {
        val audioControlIntent =
            Intent(ACTIVITY_UPDATE_ACTION)
        audioControlIntent.putExtra("isPlayPause", isPlayPause)
        audioControlIntent.putExtra("isPlayPauseAction", isPlayPauseAction)
        audioControlIntent.putExtra("SeekValue", seekValue)
        audioControlIntent.putExtra("nextPreviousIndex", nextPreviousIndex)
        LocalBroadcastManager.getInstance(this).sendBroadcast(audioControlIntent)
    }

    /**
     * g1 events redraw the notification, and t1 events set playWhenReady from t.a(); all other
     * event types are ignored. An error ends the subscription without being handled.
     */
    private fun getObserver(): DisposableObserver<Any> {
        return object :
            DisposableObserver<Any>() {
            override fun onNext(t: Any?) {

                if (t is g1) {

                    if (playerNotificationManager != null) {
                        playerNotificationManager?.invalidate()
                    }

                } else if (t is t1) {

                    if (simpleExoPlayer != null) {
                        simpleExoPlayer!!.playWhenReady = t.a()
                    }

                }

            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable?) {
            }

        }
    }

    /**
     * Exposed to bound clients through getServiceInstance; reports false when no player exists.
     */
    fun getPlayStatus(): Boolean {

        return if (simpleExoPlayer == null) false else simpleExoPlayer!!.playWhenReady

    }

    /**
     * Reads the same extras as onStartCommand, so binding alone also sets up playback and has the
     * same required extras; every call returns a new binder object.
     */
    override fun onBind(intent: Intent?): IBinder? {

        if (intent != null) {
            bookId = intent.getLongExtra("bookId", 0L)
            val audioUrl = intent.getStringExtra("audioUrl")
            val imageThumbnail = intent.getStringExtra("imageThumbnail")
            isAudio = intent.getBooleanExtra("isAudio", false)
            isOnline = intent.getBooleanExtra("isOnline", false)
            if (isAudio) {
                val bundle = intent.extras
                if (bundle != null) {
                    hdAudioBookModel = bundle.getParcelable("chapters")
                }
            } else {
                val bundle = intent.extras
                if (bundle != null) {
                    hdVideoBookModel = bundle.getParcelable("chapters")
                }
            }
            preparePlayerAndNotification(imageThumbnail!!, audioUrl!!, isAudio)
        }
        return AudioBookServiceBinder()
    }

    /**
     * Marks the service as running and builds a player at once, before any intent has been read.
     */
    override fun onCreate() {
        super.onCreate()
        Log.e("TAG", "Service onCreate")
        setRunning(true)
        prepareBookPlayer()
    }

    /**
     * Saves the position in whole seconds under the book id before the player is released, e.g.
     * 125,400 ms is stored as 125. The !! throws if no player exists at this point.
     */
    override fun onDestroy() {

        setRunning(false)

        Utils.insertSharedPrefernceIntValues(
            this, "kitabooSDKPreference",
            bookId.toString(), simpleExoPlayer?.currentPosition!!.toInt() / 1000
        )

        simpleExoPlayer?.release()
        simpleExoPlayer = null
        // The notification manager lets go of the player before its reference is dropped, and the
        // notification itself is cancelled by id.
        playerNotificationManager?.setPlayer(null)
        playerNotificationManager = null
        notificationManager?.cancel(notificationId)
        notificationManager = null
        trackSelector = null
        mediaDataSourceFactory = null
        hdAudioBookModel = null

        compositeDisposable?.dispose()
        compositeDisposable = null

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioManager != null)
                // Abandons the same request object that handleAudioFocus stored.
                audioManager!!.abandonAudioFocusRequest(focusRequest!!)
        } else {
            if (audioManager != null)
                audioManager!!.abandonAudioFocus(this)
        }
        audioManager = null

        rxBus = null

        super.onDestroy()
    }

    class IncomingHandler(context: Context, private val applicationContext: Context = context.applicationContext) :
        Handler() {

        /**
         * Every message goes straight to the default Handler handling.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    /**
     * Gives bound clients direct access to the player and the service; getExoPlayerInstance throws
     * after onDestroy has cleared the player.
     */
    inner class AudioBookServiceBinder : Binder() {

        fun getExoPlayerInstance() = simpleExoPlayer!!
        fun getServiceInstance() = this@AudioBookService
    }

    companion object {
        /**
         * Receivers must register for this exact action string to get updateUI broadcasts.
         */
        const val ACTIVITY_UPDATE_ACTION: String = "com.rentalio.audio.NotificationUpdate"
    }
}
