/*
 * Holds one video's fields; FolderListActivity treats data as a path whose part before the last
 * slash names the folder.
 */
package com.galdabex.meplayer;

public class MovieInfo {
	public int id;
	public String title;
	public String data;
	public String displayName;
	public int duration;
	public String subtitleType;

	MovieInfo() {
	}

	MovieInfo(int id, String title, String data, String displayName, int duration) {
		this.id = id;
		this.title = title;
		this.data = data;
		this.displayName = displayName;
		this.duration = duration;
	}
}
