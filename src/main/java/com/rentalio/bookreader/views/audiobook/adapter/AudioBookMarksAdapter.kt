/*
 * Binds a list of BookMarkVO bookmarks to RecyclerView rows that show a title, a formatted time
 * and a delete icon, colored from the Sidepanel theme. Taps on a row and on its delete icon are
 * passed to an AudioBookMarkClick callback with the row's position and bookmark, and the callback
 * decides what deleting or playing means. The list is replaced as a whole through updateBookMark,
 * which redraws every row.
 */
package com.rentalio.bookreader.views.audiobook.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.rentalio.bookreader.utils.Typefaces
import com.rentalio.bookreader.views.audiobook.theme.Sidepanel
import com.rentalio.customui.datamodel.BookMarkVO
import com.rentalio.epubreader.R

import java.util.Formatter
import java.util.Locale

class AudioBookMarksAdapter (
    val activity: FragmentActivity,
    private var bookMarkList: ArrayList<BookMarkVO>,
    val theme:Sidepanel


):RecyclerView.Adapter<AudioBookMarksAdapter.ViewHolder>() {

    /**
     * Set only through setBookMarkDeleteClick; a tap on any row before that call reads it
     * uninitialized and throws.
     */
    private lateinit var audioBookMarkClick: AudioBookMarkClick


    fun setBookMarkDeleteClick(deleteBookMarkClick: AudioBookMarkClick)
    {
        this.audioBookMarkClick =deleteBookMarkClick

    }

    /**
     * Receives both the delete-icon tap and the whole-row tap; this adapter changes nothing itself
     * in either case.
     */
    interface AudioBookMarkClick
    {

        fun onBookMarkDeleteClick(position: Int, bookMarkVO: BookMarkVO )

        fun playBookMark(position: Int,bookMarkVO: BookMarkVO)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.audio_bookmarks_row,
                parent,
                false
            )
        )

    }

    override fun getItemCount(): Int {
        return bookMarkList.size
    }

    /**
     * Every bind looks up the row's views and loads the icon typeface again, since ViewHolder
     * caches neither.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.bookMarkTitleTextView).text = bookMarkList.get(position).bookmarkTitle
        holder.itemView.findViewById<TextView>(R.id.bookMarkDurationTextView).text = stringForTime(bookMarkList.get(position).getCurrentTime())
        // Theme colors go through Color.parseColor, which throws IllegalArgumentException on a
        // string it cannot parse.
        holder.itemView.findViewById<TextView>(R.id.bookMarkTitleTextView).setTextColor(Color.parseColor(theme.selectedChapter.titleColor))
        holder.itemView.findViewById<TextView>(R.id.bookMarkDurationTextView).setTextColor(Color.parseColor(theme.selectedChapter.chapterTimeColor))
        val tf: Typeface =
            Typefaces.get(activity, activity.resources.getString(R.string.kitaboo_font_file_name))
        // The delete icon is the "C" glyph of the icon font
        holder.itemView.findViewById<TextView>(R.id.deleteBookMarkTextView) .setTypeface(tf)
        holder.itemView.findViewById<TextView>(R.id.deleteBookMarkTextView).text="C"
        holder.itemView.findViewById<TextView>(R.id.deleteBookMarkTextView).setTextColor(Color.parseColor(theme.deleteIconColor))

        // adapterPosition is read at click time, so the callback gets the row's current index even
        // if rows shifted after binding.
        holder.itemView.findViewById<TextView>(R.id.deleteBookMarkTextView).setOnClickListener(object :View.OnClickListener {
            override fun onClick(view: View?) {
                audioBookMarkClick.onBookMarkDeleteClick(holder.adapterPosition,bookMarkList.get(holder.adapterPosition))
                Log.e("ids",""+bookMarkList.get(holder.adapterPosition).getLocalID())
            }

        })

        holder.itemView.setOnClickListener(object :View.OnClickListener {
            override fun onClick(view: View?) {
                audioBookMarkClick.playBookMark(holder.adapterPosition,bookMarkList.get(holder.adapterPosition))
            }

        })

    }

    /**
     * For example, 3725 seconds give "1:02:05" and 125 give "02:05". Hours are shown only when
     * nonzero and are not wrapped.
     */
    fun stringForTime(totalSeconds: Int): String? {
        val formatBuilder = StringBuilder()
        // Digits are rendered in the device's default locale.
        val formatter = Formatter(formatBuilder, Locale.getDefault())
        val seconds = totalSeconds % 60
        // Reads as (totalSeconds / 60) % 60, so 7384 seconds give 2 hours, 123 % 60 = 3 minutes
        // and 4 seconds, printed "2:03:04".
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        formatBuilder.setLength(0)
        return if (hours > 0) {
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            formatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }


    class ViewHolder (view: View): RecyclerView.ViewHolder(view)

    /**
     * Keeps the passed list itself rather than a copy, so later changes to it show up on the next
     * bind; notifyDataSetChanged redraws all rows.
     */
    fun updateBookMark(bookMarkList: ArrayList<BookMarkVO>)
    {
        this.bookMarkList=bookMarkList
        notifyDataSetChanged()
    }


}
