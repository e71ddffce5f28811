/*
 * Formats timestamps for display: as relative text such as minutes or hours ago, as a short clock
 * time, or as a day label. formatRelativeTime covers the first 48 hours and hands older dates to
 * formatDateTime. formatDateTime names today or yesterday, then a weekday within a week, then a
 * full short date. All wording comes from string resources or the default locale.
 */
package app.theme;

import android.content.Context;
import android.text.format.DateUtils;

import app.log.Logger2;
import app.ui.StringIds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {
    public static String formatRelativeTime(Context context, Date date) {
        // Milliseconds elapsed since date. Each band below tests this one value, from the smallest
        // threshold upward.
        long timeDiff = System.currentTimeMillis() - date.getTime();
        String ago = "";

        if (timeDiff < DateUtils.HOUR_IN_MILLIS) {
            // rounded down to steps of five minutes
            float value = (timeDiff / 1000 / 60 / 5);
            int value1 = (int) value;
            value1 = value1 * 5;
            ago = context.getString(StringIds.minutes_ago,"" + value1);
        } else if (timeDiff < 2 * DateUtils.HOUR_IN_MILLIS) {
            ago = context.getString(StringIds.one_hour_ago);
        } else if (timeDiff < DateUtils.DAY_IN_MILLIS) {
            // Whole hours, truncated: 5 h 59 min gives 5.
            float time = (timeDiff / 1000 / 60 / 60);
            ago = context.getString(StringIds.hours_ago, "" + (int) time);
        } else if (timeDiff < 2 * DateUtils.DAY_IN_MILLIS) {
            ago = context.getString(StringIds.one_day_ago);
        }else
           ago = formatDateTime(context, date.getTime());
        return ago;
    }

    public static String formatTime(Date date) {
        // Short time style of the default locale.
        DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
        return sdf.format(date);
    }

    public static String formatDateTime(Context context, long milliSeconds) {
        try {
            Date date = new Date(milliSeconds);

            String dateString = null;
            Calendar mesageTime = Calendar.getInstance();
            mesageTime.setTimeInMillis(milliSeconds);

            // Comparing both the year and the day-of-year of "now minus one day" also handles
            // yesterday falling in the previous year.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            if (DateUtils.isToday(milliSeconds)) {
                dateString = context.getResources().getString(StringIds.today);
            } else if (mesageTime.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                    && mesageTime.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                dateString = context.getResources().getString(StringIds.yesterday);

            } else {

                // The absolute difference means dates within seven days on either side of now get
                // only a weekday name.
                long diff = Math.abs(System.currentTimeMillis() - mesageTime.getTimeInMillis());
                long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
                if (diffDays < 7) {
                    SimpleDateFormat myDate = new SimpleDateFormat("EEEE", Locale.getDefault());
                    dateString = myDate.format(date);
                } else {
                    // Older dates get the abbreviated weekday, month, day of month and year in the
                    // default locale.
                    SimpleDateFormat myDate = new SimpleDateFormat("EEE',' MMM d y", Locale.getDefault());
                    dateString = myDate.format(date);
                }
            }
            return dateString;
        } catch (Exception e) {
            Logger2.errorWithCause("DateTimeFormatter", e.getMessage(), e);
        }
        return null;
    }
}
