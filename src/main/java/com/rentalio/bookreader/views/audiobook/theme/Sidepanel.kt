package com.rentalio.bookreader.views.audiobook.theme

/**
 * The side panel's theme. Colours are strings as Color.parseColor reads them, such as "#212121".
 */
class Sidepanel(val selectedChapter: SelectedChapter, val deleteIconColor: String) {

    /**
     * The bookmark rows take their title and time text colours from these.
     */
    class SelectedChapter(val titleColor: String, val chapterTimeColor: String)
}
