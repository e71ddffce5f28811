/*
 * Saved location with a label, a timezone id, an offset and a last-used timestamp. The TimeZone is
 * built lazily from timezoneId and cached, and formatCurrentTime uses it to render the current
 * local time in the device's 12- or 24-hour style. equals compares ids, while isSameLocation
 * compares labels case-insensitively plus time zones.
 */
package org.belrito.iris.datamodel.db;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

import app.log.Logger2;

import org.belrito.iris.util.Utils;

public class Location2 {

    private static final String TAG = "org.belrito.iris.datamodel.db.p";

    private Long id;
    private String label;
    private String timezoneId;
    private Integer offset;
    private Long lastUsedTs;
    /**
     * Cache filled by getTimeZone on first use; no constructor sets it.
     */
    private TimeZone timeZone;

    public Location2() {
    }

    /**
     * Returns an empty string when no zone is known; any other result ends with a trailing space
     * or with the am or pm suffix.
     */
    public String formatCurrentTime() {
        String ret;
        TimeZone tz = getTimeZone();
        if (tz != null) {
            Calendar calendar = Calendar.getInstance(tz);
            int hour = calendar.get(Calendar.HOUR);
            int minute = calendar.get(Calendar.MINUTE);

            // Starts from the 12-hour field, which runs 0 to 11, so 15:07 first becomes "03:07 ".
            ret = String.format("%02d", hour) + ":" + String.format("%02d", minute) + " ";
            // The 24-hour setting is read from the application context returned by
            // Utils.getContext.
            if (DateFormat.is24HourFormat(Utils.getContext())) {
                //24 hour format
                int am_pm = calendar.get(Calendar.AM_PM);
                // Only afternoon times need HOUR_OF_DAY, so 15:07 becomes "15:07 " with its
                // trailing space; before noon HOUR already equals the 24-hour value.
                if (am_pm == Calendar.PM) {
                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                    minute = calendar.get(Calendar.MINUTE);
                    ret = String.format("%02d", hour) + ":" + String.format("%02d", minute) + " ";
                }
            } else {
                //12 hour format
                if (hour == 0) {
                    // HOUR is 0 at midnight and at noon, shown as 12, so 00:30 becomes "12:30 am"
                    // and 12:05 becomes "12:05 pm".
                    ret = "12:" + String.format("%02d", minute) + " ";
                }
                int am_pm = calendar.get(Calendar.AM_PM);
                if (am_pm == Calendar.AM) {
                    ret += "am";
                } else {
                    ret += "pm";
                }
            }

        } else {
            ret = "";
        }
        return ret;
    }

    public Long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Long getLastUsedTs() {
        return lastUsedTs;
    }

    public Integer getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object bean) {
        if (bean == null) return false;

        try {
            Long currentLocationId = ((Location2) bean).getId();
            // A null own id throws here and, like a failed cast of a non-Location2, is logged and
            // gives false.
            boolean mIsEquals = id.equals(currentLocationId);
            return mIsEquals;
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
            return false;
        }
    }

    public TimeZone getTimeZone() {
        // Stays null while timezoneId is null; for an id it does not recognise,
        // TimeZone.getTimeZone returns GMT.
        if (timeZone == null && timezoneId != null) {
            timeZone = TimeZone.getTimeZone(timezoneId);
        }
        return timeZone;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public boolean isSameLocation(Location2 currentLocation2) {
        try {
            // A null own label throws inside the try; the exception is logged and the result is
            // false.
            if (currentLocation2 != null &&
                    label.equalsIgnoreCase(currentLocation2.getLabel())) {

                TimeZone timeZone = getTimeZone();
                TimeZone currentLocationTimeZone = currentLocation2.getTimeZone();
                // Two null zones count as the same; otherwise equals decides, and a null own zone
                // paired with a non-null other throws and gives false.
                if (timeZone == currentLocationTimeZone) {
                    return true;
                } else {
                    boolean mIsEquals = timeZone.equals(currentLocationTimeZone);
                    return mIsEquals;
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
        return false;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLastUsedTs(Long lastUsedTs) {
        this.lastUsedTs = lastUsedTs;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    /**
     * Leaves timeZone unset; it is built from timezoneId on the first getTimeZone call.
     */
    public Location2(Long id, String label, String timezoneId, Integer offset, Long lastUsedTs) {
        this.id = id;
        this.label = label;
        this.timezoneId = timezoneId;
        this.offset = offset;
        this.lastUsedTs = lastUsedTs;
    }

}
