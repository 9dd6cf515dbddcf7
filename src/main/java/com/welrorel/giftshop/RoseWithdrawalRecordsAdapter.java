/*
 * Backs a list of withdrawal records. refresh() copies the records held by RoseManager, orders
 * them newest first and tells the list to redraw, and getView() fills one recycled row per record.
 * Each row shows date, time, amount and state. A row also shows a year header at the first record
 * of each non-current year, a divider only between records of the same year, and a tip on the last
 * row. Year grouping relies on the descending order set in refresh(), because the header and
 * divider compare each row with its neighbours through getPreItemYear and getNextItemYear.
 */
package com.welrorel.giftshop;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.thrift.WithdrawRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RoseWithdrawalRecordsAdapter extends BaseAdapter {

    /**
     * Sorted copy owned by the adapter; it changes only in refresh(), and getCount, getItem and
     * getView all index into it.
     */
    private ArrayList<WithdrawRecord> _withdrawRecords = new ArrayList<>();

    /**
     * The list stays empty until this runs; clearing first means repeated calls never duplicate
     * records.
     */
    public void refresh() {
        this._withdrawRecords.clear();
        this._withdrawRecords.addAll(RoseManager.get().getWithdrawRecords());
        Collections.sort(this._withdrawRecords, new Comparator<WithdrawRecord>() {
            @Override
            public int compare(WithdrawRecord lhs, WithdrawRecord rhs) {
                // Descending by timestamp; equal timestamps compare as equal.
                return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
            }
        });
        // Without this notification the list keeps drawing the old count and old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this._withdrawRecords.size();
    }

    @Override
    public WithdrawRecord getItem(int position) {
        return this._withdrawRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever refresh() reorders the records.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WithdrawRecord withdrawRecord = this._withdrawRecords.get(position);
        ViewHolder holder;
        // A new row is inflated and its ViewHolder stored as the tag only when there is no view to
        // recycle; a recycled row reuses its holder, and holder.convertView is the view returned.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.rose_buy_history_item, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Date currDate = new Date();
        // The stored timestamp divided by 1000 is used as epoch milliseconds, both here and for
        // the calendar below; e.g. 1500000000000000 becomes 1500000000000.
        currDate.setTime(withdrawRecord.getTimestamp() / 1000);
        Calendar calendar = Calendar.getInstance();
        // Holds the current calendar year, read before the calendar is moved to the record's time.
        int today = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(withdrawRecord.getTimestamp() / 1000);
        int currYear = calendar.get(Calendar.YEAR);
        int preItemYear = this.getPreItemYear(position);
        int nextItemYear = this.getNextItemYear(position);

        // The header shows when the record is not from the current year and starts a year group;
        // e.g. with years Y1, Y2, Y2, all older than the current year, rows 0 and 1 get headers
        // and row 2 does not.
        if (today != currYear && (position == 0 || preItemYear != currYear)) {
            holder.year.setVisibility(View.VISIBLE);
            holder.year.setText(String.format(CommonUtils.getString(R.string.rose_record_year), calendar.get(Calendar.YEAR)));
        } else {
            holder.year.setVisibility(View.GONE);
        }

        // The divider joins a row to the next only when both fall in the same year; the last row
        // has no next item, and getNextItemYear returns 0 there.
        if (position != this._withdrawRecords.size() - 1 && nextItemYear == currYear) {
            holder.line.setVisibility(View.VISIBLE);
        } else {
            holder.line.setVisibility(View.GONE);
        }

        // The tip appears only under the last record.
        if (position == this._withdrawRecords.size() - 1) {
            holder.tips.setVisibility(View.VISIBLE);
        } else {
            holder.tips.setVisibility(View.GONE);
        }

        holder.withdrawState.setVisibility(View.VISIBLE);

        switch (withdrawRecord.getState()) {
            case PROCESSING:
                holder.withdrawState.setText(CommonUtils.getString(R.string.rose_withdraw_record_state_progress));
                holder.withdrawState.setTextColor(CommonUtils.getColor(R.color.colorGray2));
                break;
            case DONE:
                holder.withdrawState.setText(CommonUtils.getString(R.string.rose_withdraw_record_state_done));
                holder.withdrawState.setTextColor(CommonUtils.getColor(R.color.withdraw_state_done));
                break;
            case FAILED:
                holder.withdrawState.setText(CommonUtils.getString(R.string.rose_withdraw_record_state_failed));
                holder.withdrawState.setTextColor(CommonUtils.getColor(R.color.withdraw_state_failed));
                break;
            default:
                break;
        }

        holder.monthAndDay.setText(CommonUtils.getDayStringOfCreatedOn(currDate));
        String hour, minute;
        // Hour and minute are zero-padded to two digits, so 9 hours and 5 minutes show as 09:05.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
            hour = "0" + calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        }
        if (calendar.get(Calendar.MINUTE) < 10) {
            minute = "0" + calendar.get(Calendar.MINUTE);
        } else {
            minute = String.valueOf(calendar.get(Calendar.MINUTE));
        }
        holder.currentTime.setText(hour + ":" + minute);
        // The amount gets a minus sign, e.g. 100 shows as -100, in a fixed colour whatever the
        // state.
        holder.roseCount.setText("-" + withdrawRecord.getAmount());
        holder.roseCount.setTextColor(Color.parseColor("#051b31"));
        // The money text divides the rose amount by 20, e.g. 100 roses give 5.0, which is passed
        // to the rose_withdraw format string.
        holder.content.setText(String.format(CommonUtils.getString(R.string.rose_withdraw), withdrawRecord.getAmount() / 20.0f));
        return holder.convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row; convertView keeps
     * the row root for getView to return.
     */
    class ViewHolder {
        View line;
        View tips;
        TextView roseCount;
        TextView currentTime;
        TextView monthAndDay;
        TextView year;
        TextView content;
        TextView withdrawState;
        View convertView;

        public ViewHolder(View parent) {
            this.convertView = parent;
            this.line = parent.findViewById(R.id.rose_buy_history_item_line);
            this.tips = parent.findViewById(R.id.rose_buy_history_tips);
            this.roseCount = (TextView) parent.findViewById(R.id.rose_buy_history_item_buy_count);
            this.currentTime = (TextView) parent.findViewById(R.id.rose_buy_history_item_current_time);
            this.monthAndDay = (TextView) parent.findViewById(R.id.rose_buy_history_item_month_day);
            this.year = (TextView) parent.findViewById(R.id.rose_buy_history_item_year);
            this.content = (TextView) parent.findViewById(R.id.rose_buy_history_item_content);
            this.withdrawState = (TextView) parent.findViewById(R.id.rose_buy_history_item_state);
        }
    }

    /**
     * Returns the year of the record above, or 0 at position 0 where there is none; getView also
     * checks position 0 itself.
     */
    private int getPreItemYear(int postion) {
        int preItemYear = 0;
        if (postion > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(_withdrawRecords.get(postion - 1).getTimestamp() / 1000);
            preItemYear = calendar.get(Calendar.YEAR);
        }
        return preItemYear;
    }

    /**
     * Returns the year of the record below, or 0 for the last row.
     */
    private int getNextItemYear(int position) {
        int preItemYear = 0;
        if (position < this._withdrawRecords.size() - 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(_withdrawRecords.get(position + 1).getTimestamp() / 1000);
            preItemYear = calendar.get(Calendar.YEAR);
        }
        return preItemYear;
    }
}
