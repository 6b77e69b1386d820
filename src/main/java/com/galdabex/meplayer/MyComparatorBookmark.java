package com.galdabex.meplayer;

import java.util.Comparator;

/**
 * Orders bookmarks by video file, then by position in the video.
 */
class MyComparatorBookmark implements Comparator<BookmarkItem> {
	public int compare(BookmarkItem b1, BookmarkItem b2) {
		// Names are compared without case, so "A.mp4" and "a.mp4" fall into one group.
		int ret = b1.movie_file.compareToIgnoreCase(b2.movie_file);
		if (ret != 0)
			return ret;
		return Long.compare(b1.mark_point, b2.mark_point);
	}
}
