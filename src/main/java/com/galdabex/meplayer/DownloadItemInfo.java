/*
 * Data holder for one downloadable entry; the collection screen fills only title, desc, img_url
 * and collection, through the no-argument constructor.
 */
package com.galdabex.meplayer;

public class DownloadItemInfo {
	public int id;

	public String title;
	public int duration;
	public String path;
	public String smi_url;
	public String img_url;
	public String down_url;
	public String subtitle;
	public String desc;
	public String collection;
	public String bill_type;
	
	
	DownloadItemInfo(int id, String title, String desc, int duration) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.duration = duration;
	}

	DownloadItemInfo() {
	}
}
