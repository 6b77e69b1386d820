/*
 * One looked-up word with its count, example and timestamp.
 */
package com.galdabex.meplayer;

class WordItem {
    String query;
    int count;
    String example;
    long date;

    /**
     * A new item starts with a count of 1.
     */
    WordItem(String query) {
        this.query = query;
        this.count = 1;
    }
}
