package com.galdabex.meplayer;

import java.util.Comparator;

/**
 * Orders bookmarks by position in the video, as the bookmark table is read.
 */
class MyComparatorBookmarkByPoint implements Comparator<BookmarkItem> {
	public int compare(BookmarkItem b1, BookmarkItem b2) {
		// Long.compare is used because the difference of two longs cannot be returned as an int.
		return Long.compare(b1.mark_point, b2.mark_point);
	}
}
