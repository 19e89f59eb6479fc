package com.rentalio.bookreader.views.audiobook.adapter

import android.content.Context
import android.graphics.Bitmap

import com.rentalio.bookreader.views.audiobook.model.HDAudioBookModel
import com.rentalio.epubreader.R
import com.rentalio.exoplayer3.Player
import com.rentalio.exoplayer3.ui.PlayerNotificationManager

/**
 * Describes the playing book to the player notification: the title of the chapter that holds the player's
 * position, and the thumbnail, which is null when it failed to load.
 */
class AudioBookDescAdapter(
    private val context: Context,
    private val bitmap: Bitmap?,
    private val hdAudioBookModel: HDAudioBookModel?
) : PlayerNotificationManager.MediaDescriptionAdapter {

    override fun getCurrentContentTitle(player: Player): String {
        // Positions are in milliseconds and chapter starts in whole seconds, so 125400 ms gives
        // second 125.
        val currentSecond = player.currentPosition / 1000
        // The last chapter starting at or before that second wins: at second 125, with starts 0,
        // 120 and 300, it is the second chapter. With no model or no such chapter, the app name
        // shows.
        return hdAudioBookModel?.toc?.lastOrNull { it.url!!.split("=")[1].toLong() <= currentSecond }?.title
            ?: context.getString(R.string.app_name)
    }

    override fun getCurrentContentText(player: Player): String = context.getString(R.string.app_name)

    override fun getCurrentLargeIcon(player: Player) = bitmap
}
