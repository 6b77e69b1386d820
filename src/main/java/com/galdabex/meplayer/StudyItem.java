/*
 * One day's study record: date text, study time in milliseconds, dictation count.
 */
package com.galdabex.meplayer;

class StudyItem {
    String date;
    int studyTime;
    int dictation_cnt;
    StudyItem(){}
    StudyItem(String d){
        date = d;
        studyTime = 0;
    }
}
