// Stand-in for the player engine's PlayerNotificationManager: it posts the player's notification with previous,
// rewind, play or pause, fast forward and next actions, and hands each action to the control dispatcher.
package com.rentalio.exoplayer3.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.rentalio.exoplayer3.ControlDispatcher
import com.rentalio.exoplayer3.Player

class PlayerNotificationManager(
    private val context: Context,
    private val channelId: String,
    private val notificationId: Int,
    private val mediaDescriptionAdapter: MediaDescriptionAdapter
) {

    interface MediaDescriptionAdapter {

        fun getCurrentContentTitle(player: Player): String

        fun getCurrentContentText(player: Player): String?

        fun getCurrentLargeIcon(player: Player): Bitmap?
    }

    interface NotificationListener {

        fun onNotificationStarted(notificationId: Int, notification: Notification)

        fun onNotificationCancelled(notificationId: Int)
    }

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var player: Player? = null
    private var notificationListener: NotificationListener? = null
    /**
     * Stays null until setControlDispatcher is called, so in this stub the notification's buttons
     * do nothing before then, unlike the library class, which starts with a default dispatcher.
     */
    private var controlDispatcher: ControlDispatcher? = null
    private var colorized = false
    private var color = Notification.COLOR_DEFAULT
    private var posted = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val player = player ?: return
            val position = player.currentPosition
            when (intent.action) {
                ACTION_PLAY_PAUSE -> controlDispatcher?.dispatchSetPlayWhenReady(player, !player.playWhenReady)
                ACTION_PREVIOUS -> controlDispatcher?.dispatchSeekTo(player, -2, position)
                ACTION_NEXT -> controlDispatcher?.dispatchSeekTo(player, -1, position)
                ACTION_REWIND -> controlDispatcher?.dispatchSeekTo(player, 0, maxOf(position - 5000, 0))
                // The fast-forward target is not capped at the media's duration here, unlike the
                // library class, which caps it.
                ACTION_FAST_FORWARD -> controlDispatcher?.dispatchSeekTo(player, 0, position + 15000)
            }
            invalidate()
        }
    }

    /** Posts the notification on the main looper once a player is set; null removes it. */
    fun setPlayer(player: Player?) {
        // This stub accepts a call from any thread and any player, unlike the library class, which
        // checks that the caller and the player's application looper are both on the main looper.
        if (player != null && this.player == null) {
            val filter = IntentFilter()
            ACTIONS.forEach { filter.addAction(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else
                context.registerReceiver(receiver, filter)
        } else if (player == null && this.player != null) {
            context.unregisterReceiver(receiver)
        }
        this.player = player
        if (player != null) {
            Handler(Looper.getMainLooper()).post { invalidate() }
        } else if (posted) {
            posted = false
            notificationManager.cancel(notificationId)
            notificationListener?.onNotificationCancelled(notificationId)
        }
    }

    fun setNotificationListener(listener: NotificationListener?) {
        notificationListener = listener
    }

    fun setControlDispatcher(dispatcher: ControlDispatcher) {
        controlDispatcher = dispatcher
    }

    fun setColorized(colorized: Boolean) {
        this.colorized = colorized
    }

    fun setColor(color: Int) {
        this.color = color
    }

    /** Posts the notification again, as the player and its description now read. */
    fun invalidate() {
        val player = player ?: return
        // The notification gets plain actions and no media style, unlike the library class, which
        // applies a media style.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
            .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
            .setLargeIcon(mediaDescriptionAdapter.getCurrentLargeIcon(player))
            .setColorized(colorized)
            .setColor(color)
            .setOngoing(player.playWhenReady)
        ACTIONS.forEachIndexed { index, action ->
            val playing = action == ACTION_PLAY_PAUSE && player.playWhenReady
            val intent = PendingIntent.getBroadcast(
                context, index, Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                if (playing) android.R.drawable.ic_media_pause else ICONS[index],
                if (playing) "Pause" else TITLES[index], intent
            )
        }
        val notification = builder.build()
        notificationManager.notify(notificationId, notification)
        if (!posted) {
            posted = true
            notificationListener?.onNotificationStarted(notificationId, notification)
        }
    }

    companion object {
        private const val ACTION_PREVIOUS = "com.rentalio.exoplayer3.prev"
        private const val ACTION_REWIND = "com.rentalio.exoplayer3.rewind"
        private const val ACTION_PLAY_PAUSE = "com.rentalio.exoplayer3.playpause"
        private const val ACTION_FAST_FORWARD = "com.rentalio.exoplayer3.ffwd"
        private const val ACTION_NEXT = "com.rentalio.exoplayer3.next"
        private val ACTIONS = listOf(ACTION_PREVIOUS, ACTION_REWIND, ACTION_PLAY_PAUSE, ACTION_FAST_FORWARD, ACTION_NEXT)
        private val TITLES = listOf("Previous", "Rewind", "Play", "Fast forward", "Next")
        private val ICONS = listOf(
            android.R.drawable.ic_media_previous, android.R.drawable.ic_media_rew, android.R.drawable.ic_media_play,
            android.R.drawable.ic_media_ff, android.R.drawable.ic_media_next
        )

        fun createWithNotificationChannel(
            context: Context,
            channelId: String,
            channelName: Int,
            notificationId: Int,
            mediaDescriptionAdapter: MediaDescriptionAdapter
        ): PlayerNotificationManager {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(channelId, context.getString(channelName), NotificationManager.IMPORTANCE_LOW)
                )
            }
            return PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter)
        }
    }
}
