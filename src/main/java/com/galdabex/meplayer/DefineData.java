/*
 * Holds shared string constants: one app key and six event names, used by any class that
 * implements or references this interface.
 */
package com.galdabex.meplayer;

public interface DefineData {

	String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";

	String FLURRY_LIST_COUNT = "LIST_COUNT";
	String FLURRY_SUBTITLE_TYPE = "SUBTITLE_TYPE";
	String FLURRY_VIDEO_PLAY = "VIDEO_PLAY";
	String FLURRY_VIDEO_LIST = "VIDEO_LIST";
	String FLURRY_SEARCH_DICTIONARY = "SEARCH_DICT";
	String FLURRY_ADD_BOOKMARK = "ADD_BOOKMARK";

}
