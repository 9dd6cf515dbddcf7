/*
 * Computes event start times as (day offset, hour) pairs, converts them to seconds from now and to
 * display labels, and builds option lists for an OptionsPickerView. Day offset 0 means today. The
 * class is a PureMVC Proxy kept in the MyFacade singleton and holds no data of its own. Every
 * method reads the current clock, so results depend on when it is called. getPickerView ties
 * getOptionList_1, getOptionList_2 and getOptions together, and all three drop today when the hour
 * is 23, so their indexes stay in step.
 */
package com.welrorel.event.model;

import android.app.Activity;

import com.bigkoo.pickerview.OptionsPickerView;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class EventTimeController extends Proxy {
    public static final String NAME = "EventTimeController";

    /**
     * Registers only when absent, so repeated calls never register a second instance under NAME.
     */
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new EventTimeController());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers lazily on first use, so callers need not call register() first; the retrieved
     * proxy is then cast to this type.
     */
    public static EventTimeController get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new EventTimeController());
        }
        return (EventTimeController) MyFacade.get().retrieveProxy(NAME);
    }

    /**
     * Passes null as the proxy data because all state is read from the clock and resources.
     */
    public EventTimeController() {
        super(NAME, null);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("释放");
    }


    /**
     * Read from a resource on every call; it bounds the number of day columns in the picker lists.
     */
    public int getCanSelectedDayCount() {
        return x.app().getResources().getInteger(R.integer.event_select_count);
    }

    /**
     * Picks the recommended hour whose next occurrence lies closest, in minutes, to two hours from
     * now. Hours at or before the current hour are moved to tomorrow by adding 24. For example, at
     * 10:30 the base is 12:30 = 750 minutes; with {0, 11, 13} the diffs are 690, 90 and 30, so 13
     * wins. Ties keep the earlier array entry because the comparison is strict. An empty array
     * returns {1, 0}.
     */
    public int[] getTheRecommendedDayAndHours(int[] recommendedTimes) {
        Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(new Date());
        int nowHour = cal_now.get(Calendar.HOUR_OF_DAY);
        // 以两小时之后为基准计算距离
        int currentHour = nowHour + 2;
        int nowMin = cal_now.get(Calendar.MINUTE);
        int selectDay = 0;
        int selectHour = 0;
        int minTimeDiff = Integer.MAX_VALUE;
        for (int recommendedTime: recommendedTimes) {
            int tempRecommend = recommendedTime;
            if (recommendedTime <= nowHour)
                tempRecommend += 24;
            int timeDiff = Math.abs(currentHour * 60 + nowMin - tempRecommend * 60);
            if (timeDiff < minTimeDiff){
                minTimeDiff = timeDiff;
                selectHour = recommendedTime;
                if (selectHour <= nowHour)
                    selectDay = 1;
                else
                    selectDay = 0;
            }
        }

        // A selected day of 0 is replaced by 1 before returning.
        if (selectDay == 0)
            selectDay = 1;
        return new int[]{selectDay, selectHour};
    }

    /**
     * Default candidates are 15 hours; 3 to 10 and 16 are not among them.
     */
    public int[] getTheRecommendedDayAndHours() {
        return getTheRecommendedDayAndHours(new int[]{0, 1, 2, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23});
    }

    /**
     * Expects comma-separated integers with no spaces, the format produced by
     * getMyFormatStringOfRecommendedHours. Integer.valueOf throws NumberFormatException on an
     * empty string, a padded token such as " 12" or any non-number.
     */
    public int[] getTheRecommendedDayAndHours(String myFormatString) {
        String[] recommendHourStrings = myFormatString.split(",");
        int[] recommendHours = new int[recommendHourStrings.length];
        for (int i = 0; i < recommendHourStrings.length; i++) {
            recommendHours[i] = Integer.valueOf(recommendHourStrings[i]);
        }

        return getTheRecommendedDayAndHours(recommendHours);
    }

    /**
     * Shifts the current time by the given seconds and returns the day offset from
     * CommonUtils.getDaysBetween plus the hour of the shifted time. Minutes are dropped.
     */
    public int[] getTheDayAndHoursAfterFewTimes(int timeInSeconds){
        Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(new Date());

        cal_now.add(Calendar.SECOND, timeInSeconds);

        int selectDay = CommonUtils.getDaysBetween(new Date(), cal_now.getTime());
        int selectHour = cal_now.get(Calendar.HOUR_OF_DAY);

        return new int[]{selectDay, selectHour};
    }

    /**
     * Sorts a copy, so the caller's list is left unchanged, then joins with commas and no trailing
     * separator. For example, [18, 12, 20] gives "12,18,20", and an empty list gives "".
     * Duplicates are kept.
     */
    public String getMyFormatStringOfRecommendedHours(List<Integer> recommendedHours) {
        List<Integer> sortedList = new ArrayList<>();
        sortedList.addAll(recommendedHours);
        Collections.sort(sortedList);
        String myString = "";
        for (int i = 0; i < sortedList.size(); i++) {
            myString += sortedList.get(i) + (i == sortedList.size()-1? "":",");
        }
        return myString;
    }

    /**
     * Returns the seconds from now until the top of `hour` on day offset `day`, negative if that
     * moment has passed. For example, at 14:25:10 with day 1 and hour 9: 86400 - 18000 - 1500 - 10
     * = 66890, which is 18h34m50s.
     */
    public int getTimeInSecondOfDayAndHours(int day, int hour) {
        int timeInSecond = day * 24 * 3600;
        Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(new Date());
        timeInSecond += (hour - cal_now.get(Calendar.HOUR_OF_DAY)) * 3600;
        timeInSecond -= cal_now.get(Calendar.MINUTE) * 60;
        timeInSecond -= cal_now.get(Calendar.SECOND);
        return timeInSecond;
    }

    /**
     * The clock is read twice, once here and once in the callee. The callee's 30-minute rounding
     * returns the same whole hour.
     */
    public String getTheDayStringAfterDayAndHours(int day, int hour) {

        return getTheDayStringAfterSomeSeconds(getTimeInSecondOfDayAndHours(day, hour));
    }


    /**
     * Builds a two-column picker with the first column weighted 1.5 against 1.0. The preselected
     * indexes come from getOptions, which applies the same 23:00 shift as the two option lists.
     */
    public  OptionsPickerView<String> getPickerView(Activity context, int day, int hour){
        int[] showPanelIndex = {0, 1};
        float[] layoutWeight = {1.5f, 1.0f};
        OptionsPickerView<String> pvOptions = new OptionsPickerView<String>(context, showPanelIndex, layoutWeight, 20.0f);
        pvOptions.setConfirmTextAndSize(MyFacade.getContext().getString(R.string.common_done), 15.0f);   // 确定
        pvOptions.setCancelTextAndSize(MyFacade.getContext().getString(R.string.common_cancel), 15.0f);  // 取消
        ArrayList<String> options1= getOptionList_1();
        ArrayList<ArrayList<String>> options2 = getOptionList_2();
        pvOptions.setPicker(options1, options2, true);

        int[] options = getOptions(day, hour);
        pvOptions.setSelectOptions(options[0], options[1]);
        pvOptions.setCyclic(false);
        pvOptions.setCancelable(true);
        return pvOptions;
    }

    /**
     * Builds one list of "H:00" labels per selectable day. Today starts at the next full hour; for
     * example, at 21:xx today holds only "22:00" and "23:00", and other days hold all 24 hours. At
     * 23:xx today is dropped entirely, and the count shrinks by one to match getOptionList_1.
     */
    public ArrayList<ArrayList<String>> getOptionList_2() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int hour01;
        int specialAdjust = nowHour == 23? 1:0;
        ArrayList<ArrayList<String>> options2 = new ArrayList<>();
        for (int i = 0; i < getCanSelectedDayCount() - specialAdjust; i++) {
            ArrayList<String> options2_temp1 = new ArrayList<>();
            hour01 = (i == 0 && nowHour != 23 ? nowHour + 1 : 0);
            if (hour01 == 24)
                hour01 = 0;
            for (int j = hour01; j < 24; j++) {
                options2_temp1.add(String.valueOf(j) + ":00");
            }
            options2.add(options2_temp1);
        }
        return options2;
    }

    /**
     * Maps (day, hour) to picker indexes. For today the hour index is offset by the first listed
     * hour, so at 21:xx hour 23 becomes index 1. At 23:xx a nonzero day moves down by one because
     * today's column was removed.
     */
    public int[] getOptions(int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        return new int[]{nowHour == 23 && day != 0? day - 1:day, day == 0? (hour - nowHour - 1):hour};
    }

    /**
     * Yields "today", "tomorrow", then month/day labels starting the day after tomorrow, with
     * Calendar rolling over month ends. For example, maxCount 4 on 3/30 gives [today, tomorrow,
     * "4/1", "4/2"]. A maxCount below 1 gives an empty list.
     */
    public ArrayList<String> getTheStringsOfNextFewDays(int maxCount){
        ArrayList<String> options1 = new ArrayList<>();
        if (maxCount < 1)
            return options1;
        options1.add(MyFacade.getContext().getString(R.string.common_today));
        if (maxCount == 1)
            return options1;
        options1.add(MyFacade.getContext().getString(R.string.common_tomorrow));
        if (maxCount == 2)
            return options1;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, 1);  // to tomorrow

        for (int i = 0; i < maxCount-2; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            options1.add(month + "/" + day);
        }

        return options1;
    }

    /**
     * Always contains at least "yesterday", even for zero or negative counts. Entry k is k + 1
     * days ago, with the month/day labels starting two days back.
     */
    public ArrayList<String> getTheStringsOfPastFewDays(int maxCount){
        ArrayList<String> options1 = new ArrayList<>();
        options1.add(MyFacade.getContext().getString(R.string.common_yesterday));
        if (maxCount <= 1)
            return options1;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -1);  // to yesterday

        for (int i = 0; i < maxCount-1; i++) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            options1.add(month + "/" + day);
        }

        return options1;
    }

    /**
     * Rounds the target time to the nearest hour by adding 30 minutes and then reading only the
     * hour; for example, 14:40 becomes 15:10, so the hour is 15. The day label indexes into a list
     * sized just large enough to reach it. The result ends with a trailing space.
     */
    public  String getTheDayStringAfterSomeSeconds(int timeInSecond){
        Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(new Date());

        cal_now.add(Calendar.SECOND, timeInSecond);
        cal_now.add(Calendar.MINUTE, 30);   // 加30分钟，按小时四舍五入

        int daySub = CommonUtils.getDaysBetween(new Date(), cal_now.getTime());
        int hour = cal_now.get(Calendar.HOUR_OF_DAY);
        if (daySub < 0){    // before today
            ArrayList<String> string00 = getTheStringsOfPastFewDays(-daySub);
            return string00.get(-daySub-1) + " " + hour + ":00 ";
        } else {
            ArrayList<String> string00 = getTheStringsOfNextFewDays(daySub+1);
            return string00.get(daySub) + " " + hour + ":00 ";
        }
    }

    /**
     * Both branches request the same list size; at 23:xx the first entry is removed so the day
     * count matches getOptionList_2.
     */
    public ArrayList<String> getOptionList_1() {
        ArrayList<String> options1 = null;
        // 判断最大天数
        // 1.如果当前时间是 23:xx, 则不能选择今天，dayCount - 1
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);

        if (nowHour == 23) {
            options1 = getTheStringsOfNextFewDays(getCanSelectedDayCount());
            // 如果当前是 23点，删掉第一个选项元素--当天
            options1.remove(0);
        } else {
            options1 = getTheStringsOfNextFewDays(getCanSelectedDayCount());
        }

        return options1;
    }

    /**
     * Splits each day into two 12-hour lists labelled with 0 shown as 12. Today's first list is
     * left out when the hour is 12 to 22. At 15:xx today keeps only the second list, starting at k
     * = 4, which stands for 16:00. At 23:xx index 0 is tomorrow, and the nowHour + 1 = 24 start is
     * reset to 0 so tomorrow's first list is complete. At 11:xx today's first list starts at 12
     * and is added empty.
     */
    public ArrayList<ArrayList<ArrayList<String>>> getOptionList_3() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        int hour01, hour02;
        int specialAdjust = nowHour == 23? 1:0;
        ArrayList<ArrayList<ArrayList<String>>> options3 = new ArrayList<>();
        for (int i = 0; i < getCanSelectedDayCount() - specialAdjust; i++) {
            ArrayList<ArrayList<String>> options2 = new ArrayList<>();
            if (i != 0|| nowHour < 12 || nowHour == 23) {
                ArrayList<String> options1_temp1 = new ArrayList<>();
                hour01 = (i == 0? nowHour+1 : 0);
                if (hour01 ==24)
                    hour01 = 0;
                for (int j = hour01; j <=11; j++) {
                    options1_temp1.add(String.valueOf(j == 0? 12:j) + ":00");
                }
                options2.add(options1_temp1);
            }
            ArrayList<String> options2_temp1 = new ArrayList<>();
            hour02 = (i == 0 && nowHour != 23? (nowHour >=12? nowHour-11:0):0);
            for (int k = hour02; k <=11; k++) {
                options2_temp1.add(String.valueOf(k == 0? 12:k) + ":00");
            }
            options2.add(options2_temp1);
            options3.add(options2);
        }

        return options3;
    }

}
