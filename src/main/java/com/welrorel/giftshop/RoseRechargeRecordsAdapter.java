/*
 * Lists recharge records newest first, each row showing the date, a zero-padded time, the amount
 * with a plus sign and a fixed label. refresh copies the records from RoseManager, sorts them by
 * descending timestamp and notifies the list; until it is called the adapter is empty. getView
 * compares each record's year with the current year and with its neighbors, through getPreItemYear
 * and getNextItemYear, to decide whether a year header appears above the row and whether the
 * divider below it is drawn.
 */
package com.welrorel.giftshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.thrift.RechargeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RoseRechargeRecordsAdapter extends BaseAdapter {

    private ArrayList<RechargeRecord> _rechargeRecords = new ArrayList<RechargeRecord>();

    public void refresh() {
        _rechargeRecords.clear();
        _rechargeRecords.addAll(RoseManager.get().getRechargeRecords());
        // Descending order: rhs is compared with lhs, so larger timestamps come first.
        Collections.sort(_rechargeRecords, new Comparator<RechargeRecord>() {

            @Override
            public int compare(RechargeRecord lhs, RechargeRecord rhs) {
                return Long.compare(rhs.getTimestamp(), lhs.getTimestamp());
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _rechargeRecords.size();
    }

    @Override
    public RechargeRecord getItem(int position) {
        return _rechargeRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RechargeRecord rechargeRecord = _rechargeRecords.get(position);

        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) MyFacade.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.rose_buy_history_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The stored timestamp is divided by 1000 before use as milliseconds; the same conversion
        // is used for the Calendar below and in both neighbor helpers, and all of them must agree.
        Date date = new Date();
        date.setTime(rechargeRecord.getTimestamp() / 1000L);

        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        Calendar preItemCal = Calendar.getInstance();
        preItemCal.setTimeInMillis(rechargeRecord.getTimestamp() / 1000L);
        int currentYear = preItemCal.get(Calendar.YEAR);
        int preYear = getPreItemYear(position);
        int nextYear = getNextItemYear(position);
        // The year header appears only for records outside the current year, and only on the first
        // record of its year in the newest-first list. Example: with current year Y, a record from
        // Y-1 right after one from Y gets the header, while the next Y-1 record does not.
        if (nowYear != currentYear && (position == 0 || preYear != currentYear)) {
            holder.year.setVisibility(View.VISIBLE);
            holder.year
                    .setText(String.format(CommonUtils.getString(R.string.rose_record_year),
                            preItemCal.get(Calendar.YEAR)));
        } else {
            holder.year.setVisibility(View.GONE);
        }
        // The divider is dropped below the last row and below the last record of a year, so a year
        // group ends without a line before the next header.
        if (position == _rechargeRecords.size() - 1 || nextYear != currentYear) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
        holder.monthAndDay.setText(CommonUtils.getDayStringOfCreatedOn(date));
        // Manual zero padding: 9 hours and 5 minutes become "09:05".
        String min = preItemCal.get(Calendar.MINUTE) < 10 ? "0" + preItemCal.get(Calendar.MINUTE)
                : String.valueOf(preItemCal.get(Calendar.MINUTE));
        String hour = preItemCal.get(Calendar.HOUR_OF_DAY) < 10 ? "0"
                + preItemCal.get(Calendar.HOUR_OF_DAY) : String.valueOf(preItemCal
                .get(Calendar.HOUR_OF_DAY));
        holder.currentTime.setText(hour + ":" + min);
        holder.roseCount.setText("+" + rechargeRecord.getAmount());
        holder.content.setText(CommonUtils.getString(R.string.rose_recharge));
        // The holder's stored view is the same object as convertView in both branches.
        return holder.convertView;
    }

    /**
     * Year of the newer neighbor at position - 1.
     */
    private int getPreItemYear(int position) {
        if (position <= 0) {
            // if the position is 0, we get 0, then we can tell the current item is the youngest.
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(_rechargeRecords.get(position - 1).getTimestamp() / 1000L);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Year of the older neighbor at position + 1.
     */
    private int getNextItemYear(int position) {
        if (position >= _rechargeRecords.size() - 1) {
            // if the position is the latest one or more than that, we get 0, then we can tell the
            // current item is the oldest.
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(_rechargeRecords.get(position + 1).getTimestamp() / 1000L);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Built once per inflated row and stored as its tag, so recycled rows skip findViewById.
     */
    class ViewHolder {

        View convertView;
        View line;
        TextView monthAndDay;
        TextView currentTime;
        TextView roseCount;
        TextView year;
        TextView content;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            line = convertView.findViewById(R.id.rose_buy_history_item_line);
            roseCount = (TextView) convertView.findViewById(R.id.rose_buy_history_item_buy_count);
            currentTime = (TextView) convertView
                    .findViewById(R.id.rose_buy_history_item_current_time);
            monthAndDay = (TextView) convertView.findViewById(R.id.rose_buy_history_item_month_day);
            year = (TextView) convertView.findViewById(R.id.rose_buy_history_item_year);
            content = (TextView) convertView.findViewById(R.id.rose_buy_history_item_content);
        }
    }
}
