package com.galdabex.meplayer;

import java.util.Comparator;

/**
 * Orders folders by path, one path segment at a time, so that a parent comes right before its
 * children as makeFoldersRelativeDepths expects.
 */
class MyComparatorFld implements Comparator<Folder> {
	public int compare(Folder f1, Folder f2) {
		// '\0' sorts below every other character, so "a/b" comes before "a b".
		return f1.displayName.replace('/', '\0').compareToIgnoreCase(f2.displayName.replace('/', '\0'));
	}
}
