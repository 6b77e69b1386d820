/*
 * Plain record of one bookmark: movie path, position in milliseconds, note text, save time in
 * epoch milliseconds.
 */
package com.galdabex.meplayer;

class BookmarkItem{
	String movie_file;
	long mark_point;
	String example;
	long date;
}
