// Stand-in for the customui library's bookmark value object, with what the audiobook module reads of it.
package com.rentalio.customui.datamodel;

public class BookMarkVO {

    private final String bookmarkTitle;
    /** The bookmarked position in whole seconds. */
    private final int currentTime;
    private final long localID;

    public BookMarkVO(String bookmarkTitle, int currentTime, long localID) {
        this.bookmarkTitle = bookmarkTitle;
        this.currentTime = currentTime;
        this.localID = localID;
    }

    public String getBookmarkTitle() {
        return bookmarkTitle;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public long getLocalID() {
        return localID;
    }
}
