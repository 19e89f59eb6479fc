/*
 * Runs AudioBookService under Robolectric with stub players. These learn a duration from a WAV
 * file or an HLS playlist and move their position on with the clock. Each test builds an intent
 * parcelled as the system would, starts or binds the service, and waits until the player knows a
 * duration. It then drives the service through notification actions, audio focus changes,
 * render-client bus events or seeks. Finally it checks the player position, broadcasts caught on
 * ACTIVITY_UPDATE_ACTION, preferences and notifications. Services started here are destroyed after
 * each test.
 */
package com.rentalio.bookreader.views.audiobook.services

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.Parcel

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.rentalio.bookreader.views.audiobook.model.HDAudioBookModel
import com.rentalio.bookreader.views.audiobook.model.HDVideoBookModel
import com.rentalio.commons.renderClient.action.g1
import com.rentalio.commons.renderClient.action.t1
import com.rentalio.commons.renderClient.bus.a_2
import com.rentalio.commons.utils.Utils
import com.rentalio.exoplayer3.SimpleExoPlayer
import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** Robolectric keeps no volume for adjustVolume: here it moves the music stream's volume, as a phone's would. */
@Implements(AudioManager::class)
class VolumeShadow : ShadowAudioManager() {
    /**
     * Marks the method that replaces AudioManager.adjustVolume. The test class's Config puts this
     * shadow in use.
     */
    @Implementation
    protected fun adjustVolume(direction: Int, flags: Int) = adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VolumeShadow::class])
class AudioBookServiceTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val audioManager get() = context.getSystemService(AudioManager::class.java)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private val volume get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    /**
     * Filled by the receiver registered before each test. Tests read the last entry as the newest
     * update.
     */
    private val broadcasts = ArrayList<Intent>()
    /**
     * stop() destroys these after each test, so a test that destroys its own controller takes it
     * out first.
     */
    private val running = ArrayList<ServiceController<AudioBookService>>()

    @Before
    fun listen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, IntentFilter(AudioBookService.ACTIVITY_UPDATE_ACTION))
    }

    @After
    fun stop() = running.forEach { it.destroy() }

    /**
     * Writes the file in the app's files folder and returns its file URI as a string, the form the
     * intent extras carry.
     */
    private fun file(name: String, write: (File) -> Unit) =
        Uri.fromFile(File(context.filesDir, name).also(write)).toString()

    /** A silent WAV file of 400 seconds, at 100 frames a second. */
    private fun wav() = file("book.wav") {
        // The stub source turns these 40000 frames at 100 a second into 40000 * 1000 / 100 =
        // 400000 ms, the duration the first test expects.
        val audio = AudioInputStream(ByteArrayInputStream(ByteArray(40000)), AudioFormat(100f, 8, 1, false, false), 40000)
        AudioSystem.write(audio, AudioFileFormat.Type.WAVE, it)
    }

    /**
     * A solid red PNG, so the first test can find red as the notification's colour.
     */
    private fun png() = file("thumb.png") { file ->
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * By default, an offline audio book with three chapters starting at 0, 120 and 300 s, taken
     * from the part after the first "=" of each url. With isAudio false, an HDVideoBookModel goes
     * in the chapters extra instead.
     */
    private fun intent(audioUrl: String = wav(), thumbnail: String = png(), isAudio: Boolean = true, online: Boolean = false): Intent {
        val toc = arrayListOf(
            HDAudioBookModel.Chapter("One", "book?t=0"),
            HDAudioBookModel.Chapter("Two", "book?t=120"),
            HDAudioBookModel.Chapter("Three", "book?t=300")
        )
        val intent = Intent(context, AudioBookService::class.java).putExtra("bookId", 42L)
            .putExtra("audioUrl", audioUrl).putExtra("imageThumbnail", thumbnail)
            .putExtra("isAudio", isAudio).putExtra("isOnline", online)
            .putExtra("chapters", if (isAudio) HDAudioBookModel(toc) else HDVideoBookModel())
        // The system hands the intent over in a Parcel, with the app's class loader for its extras.
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Reading back from the Parcel gives the service newly created model objects, not the ones
        // built above. The class loader lets those model classes be found when the extras are
        // unparcelled.
        return Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(javaClass.classLoader) }
    }

    /**
     * Calls onBind each time just to reach the binder's player.
     */
    private fun player(service: AudioBookService) =
        (service.onBind(null) as AudioBookService.AudioBookServiceBinder).getExoPlayerInstance()

    /** Lets Picasso's thread and the player's reading thread finish, as the main looper runs. */
    private fun await(prepared: () -> Boolean) {
        // Waits up to 10 s of wall time, because the duration is read on a real background thread
        // while the main looper runs on paused, virtual time.
        val end = System.currentTimeMillis() + 10000
        while (!prepared()) {
            check(System.currentTimeMillis() < end) { "the media was not prepared" }
            Thread.sleep(5)
            // Sleeping lets the thumbnail and player threads progress, and each 10 ms idle
            // delivers what they have posted to the main thread.
            mainLooper.idleFor(Duration.ofMillis(10))
        }
        // A last idle runs anything posted after the duration became known, before the test checks
        // it.
        mainLooper.idle()
    }

    private fun ready(controller: ServiceController<AudioBookService>): AudioBookService {
        running += controller
        // duration stays TIME_UNSET, a large negative number, until the source is read, so any
        // value above 0 means prepared.
        await { player(controller.get()).duration > 0 }
        return controller.get()
    }

    /**
     * Flags 0 and start id 1, as for a first start.
     */
    private fun start(intent: Intent = intent()) =
        ready(Robolectric.buildService(AudioBookService::class.java, intent).create().startCommand(0, 1))

    private fun focus(service: AudioBookService, change: Int) {
        service.onAudioFocusChange(change)
        mainLooper.idle()
    }

    private fun fire(action: String) {
        // Finds the action by its title and sends its PendingIntent. single() fails unless exactly
        // one notification is posted.
        notifications.single().actions.first { it.title == action }.actionIntent.send()
        mainLooper.idle()
    }

    private val title get() = notifications.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun startedServicePlaysInTheForegroundWithItsNotification() {
        val service = start()

        // The running state is kept under AudioServiceState in the commons preferences file.
        assertTrue(context.getSharedPreferences(Utils.PREFERENCE_FILE, 0).getBoolean("AudioServiceState", false))
        assertEquals(400000L, player(service).duration)
        assertFalse(service.getPlayStatus())
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).lastAudioFocusRequest.durationHint)
        val notification = notifications.single()
        assertEquals(notification, shadowOf(service).lastForegroundNotification)
        // Position 0 lies in chapter One, which starts at 0 s.
        assertEquals("One", title)
        assertNotNull(notification.getLargeIcon())
        assertEquals(Color.RED, notification.color)
        // Play is offered while paused. Once it is pressed, the next test fires Pause from the
        // same notification.
        assertEquals(listOf("Previous", "Rewind", "Play", "Fast forward", "Next"), notification.actions.map { it.title })

        // Started again for another book, it plays that book.
        val other = file("other.m3u8") { it.writeText("#EXTM3U\n#EXTINF:15.0,\na.ts\n") }
        // A second start command, with start id 2, reaches the running service. The playlist lasts
        // 15 s, so a duration of exactly 15000 shows the new book was prepared.
        service.onStartCommand(intent(other), 0, 2)
        await { player(service).duration == 15000L }
        fire("Play")
        assertTrue(service.getPlayStatus())
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun notificationActionsControlPlaybackAndAreBroadcast() {
        val service = start()
        val player = player(service)

        fire("Play")
        assertTrue(service.getPlayStatus())
        assertTrue(broadcasts.last().getBooleanExtra("isPlayPauseAction", false))
        assertTrue(broadcasts.last().getBooleanExtra("isPlayPause", false))
        // Next from 0 s seeks to the next chapter's start, 120 s. The broadcast carries -1 as
        // nextPreviousIndex, and Previous carries -2.
        fire("Next")
        assertEquals(120000L, player.currentPosition)
        assertEquals(-1, broadcasts.last().getIntExtra("nextPreviousIndex", 0))
        // Thirty virtual seconds of play move the player to 150 s, inside chapter Two. Previous
        // then goes to chapter One's start, 0, rather than to 120.
        mainLooper.idleFor(Duration.ofSeconds(30))
        fire("Previous")
        assertEquals(0L, player.currentPosition)
        assertEquals(-2, broadcasts.last().getIntExtra("nextPreviousIndex", 0))
        // Fast forward adds 15 s to 0, and SeekValue carries the new position.
        fire("Fast forward")
        assertEquals(15000L, player.currentPosition)
        assertEquals(15000L, broadcasts.last().getLongExtra("SeekValue", 0))
        fire("Pause")
        assertFalse(service.getPlayStatus())
        assertFalse(broadcasts.last().getBooleanExtra("isPlayPause", true))
    }

    @Test
    fun chaptersStopAtBothEndsAndNextMovesOnWhilePaused() {
        val player = player(start())

        // The player is never started, so each position comes from the seeks alone. Previous stays
        // at 0, two Nexts reach the last chapter at 300 s, and a third leaves it there.
        fire("Previous")
        assertEquals(0L, player.currentPosition)
        fire("Next")
        fire("Next")
        assertEquals(300000L, player.currentPosition)
        fire("Next")
        assertEquals(300000L, player.currentPosition)
    }

    @Test
    fun seekOutsideTheDurationIsSwallowed() {
        val service = start()
        val player = player(service)
        player.seekTo(390000)

        // 405000 ms lies past the 400000 ms duration. The call still returns true, yet the player
        // stays at 390 s and nothing is broadcast.
        assertTrue(service.dispatchSeekTo(player, 0, 405000))
        mainLooper.idle()
        assertEquals(390000L, player.currentPosition)
        assertTrue(broadcasts.isEmpty())
    }

    @Test
    fun audioFocusPausesRewindsWhileRingingAndResumes() {
        val service = start()
        val player = player(service)
        // Volume 5 is the baseline that ducking lowers by one step and regaining focus restores.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)

        focus(service, AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(service.getPlayStatus())
        assertEquals(5, volume)
        assertTrue(broadcasts.last().getBooleanExtra("isPlayPause", false))
        focus(service, AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(service.getPlayStatus())
        assertFalse(broadcasts.last().getBooleanExtra("isPlayPause", true))
        focus(service, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertFalse(service.getPlayStatus())
        assertEquals(4, volume)
        focus(service, AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(5, volume)

        // In ringtone mode a transient loss seeks back 5 s, so 12 s becomes 7 s. From 3 s it stops
        // at 0 rather than going negative.
        audioManager.mode = AudioManager.MODE_RINGTONE
        player.seekTo(12000)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // The 100 ms idle lets the work posted for the focus change run.
        mainLooper.idleFor(Duration.ofMillis(100))
        assertEquals(7000L, player.currentPosition)
        player.seekTo(3000)
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        mainLooper.idleFor(Duration.ofMillis(100))
        assertEquals(0L, player.currentPosition)
    }

    @Test
    fun busEventsSetThePlayStateAndRefreshTheNotification() {
        val service = start()

        // The stub bus hands the event to every subscriber. t1(true) asks for play, and the
        // service applies it when the main looper runs.
        a_2.c().a(t1(true))
        mainLooper.idle()
        assertTrue(service.getPlayStatus())
        // 130 virtual seconds of play put the position in chapter Two, yet the title stays One
        // until a g1 event asks for a refresh.
        mainLooper.idleFor(Duration.ofSeconds(130))
        assertEquals("One", title)
        a_2.c().a(g1())
        mainLooper.idle()
        assertEquals("Two", title)
    }

    @Test
    fun destroyStoresThePositionOfTheBoundBookAndReleasesEverything() {
        // Bound rather than started, and destroyed by the test itself, so it is cleared from
        // running to avoid a second destroy in stop().
        val controller = Robolectric.buildService(AudioBookService::class.java, intent()).create().bind()
        val service = ready(controller)
        running.clear()
        player(service).seekTo(65500)

        controller.destroy()
        // The 65500 ms position is stored as whole seconds, 65, under the book id 42 as the key.
        assertEquals(65, context.getSharedPreferences("kitabooSDKPreference", 0).getInt("42", -1))
        assertFalse(context.getSharedPreferences(Utils.PREFERENCE_FILE, 0).getBoolean("AudioServiceState", true))
        assertTrue(notifications.isEmpty())
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun playlistsAreReadOfflineFromFilesAndOnlineOverHttp() {
        val offline = file("book.m3u8") { it.writeText("#EXTM3U\n#EXTINF:10.5,\na.ts\n#EXTINF:4.5,\nb.ts\n") }
        // The #EXTINF entries add up to 10.5 + 4.5 = 15 s, so 15000 ms shows the playlist was read
        // by the HLS source.
        assertEquals(15000L, player(start(intent(offline))).duration)

        var userAgent: String? = null
        // A local JDK HTTP server on a free port records the request's User-Agent and serves a 20
        // s playlist.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/book.m3u8") { exchange ->
            userAgent = exchange.requestHeaders.getFirst("User-Agent")
            val body = "#EXTM3U\n#EXTINF:20.0,\nhttp://127.0.0.1/a.ts\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val online = "http://127.0.0.1:${server.address.port}/book.m3u8"
            assertEquals(20000L, player(start(intent(online, online = true))).duration)
            assertTrue(userAgent!!.startsWith("E-Book Reader"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedThumbnailStillGivesANotificationWithoutArtwork() {
        // The thumbnail file does not exist, yet a notification is still posted, with no large
        // icon and not colorized.
        start(intent(thumbnail = Uri.fromFile(File(context.filesDir, "missing.png")).toString()))

        val notification = notifications.single()
        assertNull(notification.getLargeIcon())
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_COLORIZED))
    }

    @Test
    fun videoBookPostsNoPlayerNotification() {
        // With isAudio false, the service neither posts a notification nor goes to the foreground.
        val service = start(intent(isAudio = false))

        assertTrue(notifications.isEmpty())
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
