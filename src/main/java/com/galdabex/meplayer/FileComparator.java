/*
 * Orders file-browser entries: the null parent-folder entry first, then directories, then files,
 * with each group sorted by case-insensitive name.
 */
package com.galdabex.meplayer;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator<File>{
	@Override public int compare(File f1, File f2){
		if(f1==null) return -1;				//전의 폴더(후퇴아이콘)
		if(f2==null) return 1;
		
		if(f1.isDirectory() && f2.isDirectory()){
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
		else if(f1.isDirectory() && !f2.isDirectory()){
			return -1;
		}
		else if(!f1.isDirectory() && f2.isDirectory()){
			return 1;
		}
		else return f1.getName().compareToIgnoreCase(f2.getName());
	}
}
