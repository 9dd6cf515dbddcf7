/*
 * Stand-in for Android-PickerView's TimePickerView (com.bigkoo:pickerview, not served by any registry): a
 * DatePickerDialog limited to the year range that hands the chosen date to the listener.
 */
package com.bigkoo.pickerview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {
    public enum Type { YEAR_MONTH_DAY }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Context context;
    private final Calendar time = Calendar.getInstance();
    private int startYear, endYear;
    private boolean cancelable = true;
    private OnTimeSelectListener listener;

    /**
     * The type argument is ignored in this stub, and the dialog always asks for year, month and
     * day; the library picks its wheel columns from the type.
     */
    public TimePickerView(Context context, Type type) {
        this.context = context;
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    public void setTime(Date date) {
        time.setTime(date == null ? new Date() : date);
    }

    /**
     * This does nothing in this stub; in the library it makes the wheels wrap around from the last
     * value to the first.
     */
    public void setCyclic(boolean cyclic) {
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(year, month, dayOfMonth);
                if (listener != null) listener.onTimeSelect(chosen.getTime());
            }
        }, time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        if (startYear > 0 && endYear >= startYear) {
            Calendar bound = Calendar.getInstance();
            bound.clear();
            bound.set(startYear, Calendar.JANUARY, 1);
            dialog.getDatePicker().setMinDate(bound.getTimeInMillis());
            bound.set(endYear, Calendar.DECEMBER, 31);
            dialog.getDatePicker().setMaxDate(bound.getTimeInMillis());
        }
        dialog.setCancelable(cancelable);
        dialog.show();
    }
}
