/*
 * ArrayAdapter that shows WordItem rows using the item_word layout. Each row's TextViews are found
 * once and cached in a holder stored as the view's tag. The word and example are shown as given,
 * and the date appears as a relative time span, blank when the date is 0.
 */
package com.galdabex.meplayer;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

class WordsListAdapter extends ArrayAdapter<WordItem> {
    public WordsListAdapter(Context context, List<WordItem> objects) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, objects);
    }

    class MyDataViewHolder {
        TextView query;
        TextView example;
        TextView date;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        WordItem item = getItem(position);
        WordsListAdapter.MyDataViewHolder myDataViewHolder;
        // A recycled row reuses the holder in its tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_word, null);
            myDataViewHolder = new WordsListAdapter.MyDataViewHolder();
            myDataViewHolder.query = (TextView) convertView.findViewById(R.id.word);
            myDataViewHolder.date = (TextView) convertView.findViewById(R.id.date);
            myDataViewHolder.example = (TextView) convertView.findViewById(R.id.example);
            convertView.setTag(myDataViewHolder);
        } else {
            myDataViewHolder = (WordsListAdapter.MyDataViewHolder) convertView.getTag();
        }
        myDataViewHolder.query.setText(item.query);

        try {
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy.MM.dd");
            // item.date is used as epoch milliseconds relative to now; minResolution 0 with
            // FORMAT_ABBREV_RELATIVE gives abbreviated text at the finest unit.
            String str = DateUtils.getRelativeTimeSpanString(item.date, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            myDataViewHolder.date.setText(str);
        }catch (NumberFormatException e){
            myDataViewHolder.date.setText("");
        }
        // A date of 0 means no timestamp, so the relative text set above is cleared.
        if(item.date == 0) myDataViewHolder.date.setText("");

        myDataViewHolder.example.setText(item.example);
        return convertView;
    }

}
