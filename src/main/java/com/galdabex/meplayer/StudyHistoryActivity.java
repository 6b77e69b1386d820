/*
 * Shows the stored study history as a list with a time bar and a dictation bar per day, plus the
 * total study time. A spinner picks the view: position 0 loads all history and hides the month
 * buttons, while position 1 loads the current month and shows them. The buttons step calDisplay
 * one month back or forward and reload. Every load sets studyItemList and runs
 * displayStudyHistory, which sums totals, fills and sorts the month, fixes the bar scale in
 * maxStudyTime and hands the list to StudyListAdapter.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StudyHistoryActivity extends GaldaBexBaseActivity implements View.OnClickListener {
    ArrayList<StudyItem> studyItemList = null;
    StudyListAdapter slAdapter;
    TextView tvDateOrMonth;
    /**
     * Scale for the time bars in milliseconds, one hour by default; displayStudyHistory resets it
     * on each call and the adapter reads it when drawing rows.
     */
    int maxStudyTime = 1*60*60*1000;
    /**
     * Today as yyyy-MM-dd, matched against item dates to bold today's row.
     */
    String strToday;
    long totalStudyTime = 0;
    /**
     * Mirrors the spinner position: 0 for all history, 1 for one month.
     */
    int displayType = 0;
    /**
     * Month shown in month mode; its day is set to the 1st but its time of day is kept.
     */
    Calendar calDisplay = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.d("onCreate called");
        setContentView(R.layout.activity_study_history);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        strToday = sdf.format(System.currentTimeMillis());
        tvDateOrMonth = (TextView)findViewById(R.id.tvDateOrMonth);
        Spinner spinnerViewType = (Spinner)findViewById(R.id.spinerViewType);
        spinnerViewType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int pos,
                    long id) {
                displayType = pos;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                switch (pos) {
                    case 0:
                        findViewById(R.id.btnPre).setVisibility(View.GONE);
                        findViewById(R.id.btnNext).setVisibility(View.GONE);
                        studyItemList = Comm.getStudyHistoryAll();
                        displayStudyHistory(false);
                        break;
                    case 1:
                        findViewById(R.id.btnPre).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
                        // The pattern's '01' is literal text, so any day formats as its month's
                        // first. Adding one month to calst gives the range end, and December rolls
                        // into January of the next year.
                        SimpleDateFormat sdfm = new SimpleDateFormat("yyyy-MM-01");
                        Calendar calst = Calendar.getInstance();
                        calst.setTime(new Date());
                        String strDate = sdfm.format(calst.getTime()); 
                        // calDisplay starts at the current month, for the month buttons to step
                        // from.
                        calDisplay.setTime(calst.getTime());
                        calDisplay.set(Calendar.DAY_OF_MONTH, 1);
                        calst.add(Calendar.MONTH, 1);
                        String strDateTo = sdfm.format(calst.getTime()); 
                        DLog.d("study date from=" + strDate);
                        DLog.d("study date to =" + strDateTo);
                        studyItemList = Comm.getStudyHistoryByDatel(strDate, strDateTo);
                        displayStudyHistory(true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        
        findViewById(R.id.btnPre).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        // Unless the spinner listener has already run, the list is still null here, so the full
        // history is shown first.
        if(studyItemList == null){
            studyItemList = Comm.getStudyHistoryAll();
            displayStudyHistory(false);
        }
    }
    
    public void displayStudyHistory(boolean isMonthMode) {
        // Both values are reset so a new load carries over no old total or scale.
        totalStudyTime = 0;
        maxStudyTime = 1*60*60*1000;
        
        TextView tvTotal = (TextView)findViewById(R.id.tvTotalStudyTime);
        if(studyItemList != null){
            // Totals are summed before empty days are added; those have a study time of 0 and
            // change nothing.
            for(int i=0; i<studyItemList.size(); i++){
                int stime = studyItemList.get(i).studyTime;
                if(maxStudyTime < stime)
                    maxStudyTime = stime;
                totalStudyTime += stime;
            }
            if(isMonthMode){
                if(displayType > 0){
                    // add empty items for the days of the month without history
                    try{
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar calMonthStart = Calendar.getInstance();
                        // Formatting and parsing back drops the time of day, so calMonthStart is
                        // midnight of the 1st and can compare equal to parsed item dates.
                        calMonthStart.setTime(sdf.parse(sdf.format(calDisplay.getTime())));
                        Calendar calMonthEnd = Calendar.getInstance();
                        calMonthEnd.setTime(calMonthStart.getTime());
                        boolean isFound = false;                        
                        calMonthEnd.add(Calendar.MONTH, 1);
                        // Walks each day from the 1st up to, not including, the 1st of next month,
                        // inserting an empty item for any day no item's date matches, so a 31-day
                        // month ends with 31 rows. A parse failure stops the filling, but the list
                        // is still sorted below.
                        for(int index=0; (calMonthStart.compareTo(calMonthEnd) < 0); index++){                            
                            isFound = false;                            
                            for(int i=0; i<studyItemList.size(); i++){
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(sdf.parse(studyItemList.get(i).date));
                                if(cal.compareTo(calMonthStart) == 0){
                                    isFound = true;
                                    break;
                                }
                            }
                            if(!isFound){
                                StudyItem emptyItem = new StudyItem(sdf.format(calMonthStart.getTime()));
                                studyItemList.add(index,emptyItem);
                            }
                            calMonthStart.add(Calendar.DATE, 1);
                        }
                    }catch(Exception ee){
                        
                    }
                    // Dates in yyyy-MM-dd compare as text in calendar order, so the newest day
                    // comes first.
                    Collections.sort(studyItemList, new MyComparator());
                }
            }
            // The scale is held between 30 minutes and 4 hours: if the longest day is 10 minutes,
            // the scale is 30 minutes and that bar is a third of full width.
            if (maxStudyTime < 30 * 60 * 1000)
                maxStudyTime = 30 * 60 * 1000;
            else if (maxStudyTime > 4 * 60 * 60 * 1000)
                maxStudyTime = 4 * 60 * 60 * 1000;
            // The total in milliseconds is passed as seconds to the activity's resource-based
            // formatter.
            tvTotal.setText("" + getStudyTimeStr((int) (totalStudyTime / 1000)));
            slAdapter = new StudyListAdapter(this, studyItemList);
            ((ListView) findViewById(R.id.list)).setAdapter(slAdapter);
            // In all-history mode the header spans the last and first items' dates, each with
            // Comm.getDateDay's label; an empty list clears it.
            if (displayType == 0){
                StudyItem last = null, first = null;
                if(studyItemList != null && studyItemList.size() >= 2){
                     last = studyItemList.get(studyItemList.size()-1);
                     first = studyItemList.get(0);
                }else if(studyItemList != null && studyItemList.size() == 1){
                    last = studyItemList.get(0);
                    first = studyItemList.get(0);
                }
                if(last != null && first != null)
                    tvDateOrMonth.setText(last.date + "(" + Comm.getDateDay(last.date, StudyHistoryActivity.this) + ")"+
                            " ~ " + first.date + "(" + Comm.getDateDay(first.date, StudyHistoryActivity.this) + ")");
                else
                    tvDateOrMonth.setText("");
            }else if(displayType == 1){
                SimpleDateFormat sdfm = new SimpleDateFormat(getString(R.string.SimpleDateFormat));
                tvDateOrMonth.setText(sdfm.format(calDisplay.getTime()));
            }
        }else {
            // With no list at all, the activity calls Comm.openDatabase instead of drawing.
            Comm.openDatabase(StudyHistoryActivity.this);
        }
    }

    class MyComparator implements Comparator<StudyItem> {
        @Override
        public int compare(StudyItem s1, StudyItem s2) {
            // Compares s2 to s1 so dates sort from newest to oldest.
            return s2.date.compareTo(s1.date);
        }
    }
    
    class StudyListAdapter extends ArrayAdapter<StudyItem> {                    
        int graphMaxWidth;
        public StudyListAdapter(Context context, List<StudyItem> items) {
            super(context, 0, items);
            DisplayMetrics dm = StudyHistoryActivity.this.getApplicationContext()
                    .getResources().getDisplayMetrics();
            // Full bar width is the screen width less 120 dp, in pixels: 1080 px at density 3
            // gives 720.
            graphMaxWidth = dm.widthPixels - (int) (dm.density * 120);
        }

        class MyDataViewHolder {
            TextView tvDate;
            TextView tvTime;
            View graph;
            View graphDictationCnt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            StudyItem item = getItem(position);
            MyDataViewHolder viewHolder;

            // A row view is inflated only when no recycled one is given; the holder kept in its
            // tag spares repeated findViewById calls.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_studylist,
                        null);
                viewHolder = new MyDataViewHolder();
                viewHolder.tvDate = (TextView) convertView
                        .findViewById(R.id.tvDate);
                viewHolder.tvTime = (TextView) convertView
                        .findViewById(R.id.tvTime);
                viewHolder.graph = convertView.findViewById(R.id.graph);
                viewHolder.graphDictationCnt = convertView.findViewById(R.id.graphDictationCnt);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyDataViewHolder) convertView.getTag();
            }

            String strDay = Comm.getDateDay(item.date, StudyHistoryActivity.this);
            viewHolder.tvDate.setText(item.date + "(" + strDay + ")");
            // This calls the adapter's own getStudyTimeStr, not the activity's resource-based one.
            viewHolder.tvTime.setText(getStudyTimeStr(item.studyTime / 1000)
                        + (item.dictation_cnt > 0 ? " D:" + item.dictation_cnt : ""));
            if (item.date.startsWith(strToday))
                viewHolder.tvDate.setTypeface(Typeface.DEFAULT_BOLD);
            else
                viewHolder.tvDate.setTypeface(Typeface.DEFAULT);

            ViewGroup.LayoutParams layoutParams = viewHolder.graph.getLayoutParams();
            // Seconds are multiplied before dividing so integer math keeps precision: 1800 s on a
            // 3600 s scale at width 720 gives 360.
            layoutParams.width = (item.studyTime / 1000) * graphMaxWidth
                    / (maxStudyTime / 1000);
            viewHolder.graph.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams layoutParamsTC = viewHolder.graphDictationCnt.getLayoutParams();
            // A count of 200 fills the full width; 50 at width 720 gives 180.
            layoutParamsTC.width = item.dictation_cnt * graphMaxWidth / 200 ;
            viewHolder.graphDictationCnt.setLayoutParams(layoutParamsTC);
            
            // Theme 0 gets an opaque white row, any other theme an opaque grey.
            if (Comm.BackgroundTheme == 0) {
                View viewRoot = convertView.findViewById(R.id.itemRoot);
                viewRoot.setBackgroundColor(0xffffffff);
            } else {
                View viewRoot = convertView.findViewById(R.id.itemRoot);
                viewRoot.setBackgroundColor(0xffaaaaaa);
            }
            return convertView;
        }

        /**
         * Formats seconds as h:mm:ss from an hour up, else mm:ss, with an 's' suffix: 3725 gives
         * '1:02:05s' and 125 gives '02:05s'.
         */
        public String getStudyTimeStr(int iTime)
        {
            if(iTime >= 60*60){
                return String.format("%d:%02d:%02ds", iTime/3600, (iTime/60)%60, iTime%60);
            }else
                return String.format("%02d:%02ds", (iTime/60)%60, iTime%60);
        }

    }

    @Override
    public void onClick(View v) {
        SimpleDateFormat sdfm;
        Calendar calst;
        String strDate, strDateTo;
        switch(v.getId()){
        case R.id.btnPre:
            // calDisplay moves first, then the range runs from the 1st of its month to the 1st of
            // the next.
            calDisplay.add(Calendar.MONTH, -1);
            sdfm = new SimpleDateFormat("yyyy-MM-01");
            calst = Calendar.getInstance();
            calst.setTime(calDisplay.getTime());
            strDate = sdfm.format(calst.getTime());
            calst.add(Calendar.MONTH, 1);
            strDateTo = sdfm.format(calst.getTime());
            DLog.d("study date from=" + strDate);
            DLog.d("study date to =" + strDateTo);
            studyItemList = Comm.getStudyHistoryByDatel(strDate, strDateTo);
            displayStudyHistory(true);
            break;
        case R.id.btnNext:
            // Same range building as the previous-month case, one month forward.
            calDisplay.add(Calendar.MONTH, 1);
            sdfm = new SimpleDateFormat("yyyy-MM-01");
            calst = Calendar.getInstance();
            calst.setTime(calDisplay.getTime());
            strDate = sdfm.format(calst.getTime());
            calst.add(Calendar.MONTH, 1);
            strDateTo = sdfm.format(calst.getTime());
            DLog.d("study date from=" + strDate);
            DLog.d("study date to =" + strDateTo);
            studyItemList = Comm.getStudyHistoryByDatel(strDate, strDateTo);
            displayStudyHistory(true);
            break;
        }
    }
    
    public String getStudyTimeStr(int iTime)
    {
        // Hours, minutes and seconds go to StudyTimeFormatL from an hour up, and minutes and
        // seconds to StudyTimeFormatS below it.
        if(iTime >= 60*60){
            String strTime = String.format(getString(R.string.StudyTimeFormatL), iTime/3600, (iTime/60)%60, iTime%60);
            return strTime;
        }else{
            String strTime = String.format(getString(R.string.StudyTimeFormatS), (iTime/60)%60, iTime%60);
            return strTime;
        }
    }    
}
