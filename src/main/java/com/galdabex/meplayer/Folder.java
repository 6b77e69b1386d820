/*
 * Holds a folder's path, display name, item count and depth.
 */
package com.galdabex.meplayer;

public class Folder {
	public String data, displayName;
	public int
		count 	= 0,
		depths	= 0;
	Folder(){}
	Folder(String data, String displayName){
		this.data = data;
		this.displayName = displayName;
		count = 1;
	}
}
