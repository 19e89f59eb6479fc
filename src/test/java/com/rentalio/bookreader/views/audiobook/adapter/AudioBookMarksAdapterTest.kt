/*
 * Drives AudioBookMarksAdapter inside a real RecyclerView under Robolectric. It lays out two
 * bookmarks and reads each row's title, duration and delete icon to check their text, theme
 * colours and cached icon font. It clicks a row and its delete icon and checks the calls they
 * report. Then it replaces the list and lays it out again.
 */
package com.rentalio.bookreader.views.audiobook.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentalio.bookreader.utils.Typefaces
import com.rentalio.bookreader.views.audiobook.theme.Sidepanel
import com.rentalio.customui.datamodel.BookMarkVO
import com.rentalio.epubreader.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioBookMarksAdapterTest {

    @Test
    fun rowsShowBookmarksAndReportTheirClicks() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Each colour is different, so each assertion shows which theme field reaches which view:
        // title, time or delete icon.
        val theme = Sidepanel(Sidepanel.SelectedChapter("#112233", "#445566"), "#778899")
        // 125 s and 3725 s cover both duration forms. 125 is 2 min 5 s and shows as 02:05. 3725 is
        // 1 h 2 min 5 s and shows as 1:02:05, with the hour.
        val adapter = AudioBookMarksAdapter(activity, arrayListOf(BookMarkVO("Intro", 125, 7), BookMarkVO("End", 3725, 8)), theme)
        val clicks = ArrayList<String>()
        adapter.setBookMarkDeleteClick(object : AudioBookMarksAdapter.AudioBookMarkClick {
            override fun onBookMarkDeleteClick(position: Int, bookMarkVO: BookMarkVO) {
                clicks += "delete $position ${bookMarkVO.bookmarkTitle}"
            }

            override fun playBookMark(position: Int, bookMarkVO: BookMarkVO) {
                clicks += "play $position ${bookMarkVO.bookmarkTitle}"
            }
        })
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = adapter
        activity.setContentView(list)
        // Rows are created and bound during layout, so the test measures and lays out the list
        // itself at 480 by 800, after setting the data and again after changing it.
        fun layout() {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 800)
        }
        layout()

        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id)
        assertEquals("02:05", text(0, R.id.bookMarkDurationTextView).text.toString())
        assertEquals("End", text(1, R.id.bookMarkTitleTextView).text.toString())
        assertEquals("1:02:05", text(1, R.id.bookMarkDurationTextView).text.toString())
        assertEquals(Color.parseColor("#112233"), text(1, R.id.bookMarkTitleTextView).currentTextColor)
        assertEquals(Color.parseColor("#445566"), text(1, R.id.bookMarkDurationTextView).currentTextColor)
        val delete = text(1, R.id.deleteBookMarkTextView)
        assertEquals("C", delete.text.toString())
        assertEquals(Color.parseColor("#778899"), delete.currentTextColor)
        // assertSame passes only if the adapter took its font from the same Typefaces cache entry,
        // since get returns the stored Typeface for a path it has already seen.
        assertSame(Typefaces.get(activity, "fonts/icon_font.ttf"), delete.typeface)

        // The row click comes first and the delete click second, and the expected list keeps that
        // order. Both report position 1 and the second bookmark.
        list.getChildAt(1).performClick()
        delete.performClick()
        assertEquals(listOf("play 1 End", "delete 1 End"), clicks)

        adapter.updateBookMark(arrayListOf(BookMarkVO("New", 5, 9)))
        layout()
        // One child means the old rows were replaced, not appended to.
        assertEquals(1, list.childCount)
        assertEquals("New", text(0, R.id.bookMarkTitleTextView).text.toString())
    }
}
