package com.galdabex.meplayer;

import java.util.Comparator;

/**
 * Orders caption lines by start time.
 */
class MyComparator implements Comparator<TimeText> {
	public int compare(TimeText t1, TimeText t2) {
		// Integer.compare gives the order without the overflow that subtracting two times can hit.
		return Integer.compare(t1.time, t2.time);
	}
}
