/*
 * Carries one presence update for a contact: show value, priority, free-text status, expiry,
 * resource, flags and an optional location. Gson annotations map a primary JSON key and accepted
 * alternates onto the same field. The nested Location2 builds country, region, city and a UTC
 * offset string from an Android Address, and can later compare itself with a new Address to tell
 * whether anything changed. getShowValue reads show and priority together, turning busy at
 * PRIORITY_DND into dnd. clone is Object's shallow field copy, so a clone shares its Location2 and
 * AlertMeFirst with the original.
 */
package com.belrito.android.umslibrary.model;

import app.log.Logger2;
import app.net.json.GsonExclude;

import android.location.Address;
import android.text.TextUtils;

import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TimeZone;

public class PresenceBean implements Cloneable {

    private static final String TAG = "PresenceBean";

    public enum PresenceStatus {
        PRESENCE_OFFLINE,
        PRESENCE_ONLINE,
        PRESENCE_AWAY,
        PRESENCE_BUSY,
        PRESENCE_CALL,
        PRESENCE_DND,
        PRESENCE_MEETING,
        PRESENCE_PENDING,
        PRESENCE_UNAVAILABLE,
        PRESENCE_TRAINING,
        PRESENCE_VACATION,
        PRESENCE_TEMP_OUT,
        PRESENCE_OUT_OF_OFFICE,
        PRESENCE_LUNCH,
        PRESENCE_GONE_FOR_DAY,
        PRESENCE_BUSINESS_TRIP,
        PRESENCE_AUTOMATIC
    }

    /**
     * Formats the zone's offset from UTC at the current instant, so daylight saving is reflected.
     * For example, an offset of minus 5h30m gives -330 minutes, sign '-', then 330/60 = 5 and
     * 330%60 = 30, producing "-05:30". A null zone returns null.
     */
    public static String getOffsetString(TimeZone timezone) {

        if (timezone == null)
            return null;
        long diff = timezone.getOffset(System.currentTimeMillis()) / 60000;

        boolean neg = diff < 0;
        char sign = neg ? '-' : '+';
        diff = neg ? -diff : diff;
        String tzsh60 = String.format("%c%02d:%02d", sign, diff / 60, diff % 60);

        return tzsh60;
    }

    @SerializedName("alertMeFirst")
    private AlertMeFirst alertMeFirst;

    private String attendantNumber;

    /**
     * Can be null
     **/
    @SerializedName(alternate = {
    "expTime"
    }, value = "expiration")
    private String expTime;

    /**
     * Priority that, paired with a "busy" show, makes getShowValue report dnd.
     */
    public static final int PRIORITY_DND = 100;

    public static final int PRIORITY_AWAY = -30;

    public static final int PRIORITY_AVAILABLE = -10;

    /**
     * Location part of a presence, written by Gson under the keys city, cntry, reg, loctext and
     * tz, with alternate names also accepted when reading.
     */
    public static class Location2 {

        /**
         * Walks admin area, sub-admin area, locality and sub-locality in that order, remembering
         * the last non-empty value, and returns it once the index reaches level. A missing finer
         * part therefore falls back to a coarser one: with level 2, an empty locality and a set
         * sub-admin area, the loop returns the sub-admin area at i = 2. If all parts up to level
         * are empty, the first non-empty finer part is returned, and if all four are empty, the
         * result is null.
         */
        private static String getAddressPart(Address address, int level) {
            String[] values = new String[] {
                    address.getAdminArea(),
                    address.getSubAdminArea(),
                    address.getLocality(),
                    address.getSubLocality() };
            String lastNotEmpty = null;
            for (int i = 0; i < values.length; i++) {
                if (!TextUtils.isEmpty(values[i]))
                    lastNotEmpty = values[i];
                if (!TextUtils.isEmpty(lastNotEmpty) && level <= i)
                    return lastNotEmpty;
            }
            return null;
        }

        @SerializedName(alternate = {
        "lclt"
        }, value = "city")
        private String city;

        @SerializedName(alternate = {
        "cnty"
        }, value = "cntry")
        private String countryName;

        /**
         * Not sent to server.
         */

        @GsonExclude
        private String countryCode;

        @SerializedName("reg")
        private String region;

        @SerializedName("loctext")
        private String locText;

        @SerializedName("tz")
        private String timezone;

        public Location2() {
            Logger2.debug(TAG, "Location Created");
        }

        /**
         * Region takes the coarsest non-empty part (level 0), and city takes the locality or the
         * nearest coarser part. The timezone comes from the device's default zone, not from the
         * address. An exception, such as one from a null address, is logged, and any field not yet
         * assigned stays null.
         */
        public Location2(Address address) {
            try {
                countryName = address.getCountryName();
                countryCode = address.getCountryCode();
                region = getAddressPart(address, 0);
                city = getAddressPart(address, 2);
                timezone = getOffsetString(TimeZone.getDefault());
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, e.getMessage(), e);
            }
        }

        private boolean isUnitedStates() {
            return "US".equalsIgnoreCase(countryCode)
                    || "United States".equalsIgnoreCase(countryName)
                    || "USA".equalsIgnoreCase(countryName);
        }

        /**
         * Builds a Location2 from the new address and requires country, region, city and the
         * device's current offset to match this one, ignoring case. A null field on the new
         * location throws inside the try, which is logged and leaves the result false.
         */
        public boolean matchesAddress(Address currentAddress) {
            boolean result = false;
            try {
                Location2 currentLocation = new Location2(currentAddress);

                result = currentLocation.countryName.equalsIgnoreCase(countryName)
                        && getOffsetString(TimeZone.getDefault()).equalsIgnoreCase(timezone)
                        && currentLocation.region.equalsIgnoreCase(region)
                        && currentLocation.city.equalsIgnoreCase(city);
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        public String getCountryName() {
            return countryName;
        }

        public String getLocText() {
            return locText;
        }

        public String getCity() {
            return city;
        }

        public String getRegion() {
            return region;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setLocText(String locTxt) {
            this.locText = locTxt;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        /**
         * Prefers city, then region. With neither, it returns the country name, or else locText.
         * For US or countryless locations it appends the region, e.g. city "Austin" and region
         * "Texas" give "Austin, Texas"; elsewhere it appends the country.
         */
        @Override
        public String toString() {
            String cityRegion = getCity();
            if (TextUtils.isEmpty(cityRegion))
                cityRegion = getRegion();

            if (TextUtils.isEmpty(cityRegion)) {
                if (!TextUtils.isEmpty(getCountryName()))
                    return getCountryName();
                else
                    return getLocText();
            }
            String detail;
            if (isUnitedStates() || TextUtils.isEmpty(getCountryName()))
                detail = cityRegion != getRegion() ? (cityRegion + ", " + getRegion()) : cityRegion;
            else
                detail = cityRegion + ", " + getCountryName();
            return detail;
        }
    }

    @SerializedName(alternate = {
    "fullJid"
    }, value = "jid")
    private String jid;



    /**
     * Can be null
     **/
    @SerializedName(alternate = {
    "location"
    }, value = "loc")
    private Location2 location;

    /**
     * Written as "pri" and also read as "priority". Being an int, it is 0 when the key is absent.
     */
    @SerializedName(alternate = {
    "priority"
    }, value = "pri")
    private int priority;

    @SerializedName("res")
    private String res;

    @SerializedName(alternate = { "freeText" }, value = "text")
    private String status;

    private String show;

    private Date scfDate;

    private boolean paEnabled;

    private long timestamp;

    private boolean attendedNumberEnabled = false;

    private int type;

    private Boolean ringSplash;

    public PresenceBean() {

        Logger2.debug(TAG, "PresenceBean");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public AlertMeFirst getAlertMeFirst() {
        return alertMeFirst;
    }

    public String getAttendantNumber() {
        return attendantNumber;
    }

    public String getExpTime() {
        return expTime;
    }

    public String getJid() {
        return jid;
    }

    public Location2 getLocation() {
        return location;
    }

    public int getPriority() {
        return priority;
    }

    public String getRes() {
        return res;
    }

    public String getShow() {
        return show;
    }

    /**
     * Maps busy at PRIORITY_DND to "dnd", ignoring case. Any other show, including null, is
     * returned unchanged.
     */
    public String getShowValue() {
        if ("busy".equalsIgnoreCase(show)
                && PRIORITY_DND == priority) {
            return "dnd";
        }
        return show;
    }

    /**
     * Applies the same mapping to a caller-supplied show, still using this bean's own priority.
     */
    public String getShowValue(String show) {
        if ("busy".equalsIgnoreCase(show)
                && PRIORITY_DND == priority) {
            return "dnd";
        }
        return show;
    }

    public String getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public boolean isAttendedNumberEnabled() {
        return attendedNumberEnabled;
    }

    public boolean isPaEnabled() {
        return paEnabled;
    }

    /**
     * Boxed, so it returns null until setRingSplash is called.
     */
    public Boolean isRingSplash() {
        return ringSplash;
    }

    public void setAlertMeFirst(AlertMeFirst alertMeFirst) {
        this.alertMeFirst = alertMeFirst;
    }

    public void setAttendantNumber(String attendantNumber) {
        this.attendantNumber = attendantNumber;
    }

    public void setAttendedNumberEnabled(boolean attendedNumberEnabled) {
        this.attendedNumberEnabled = attendedNumberEnabled;
    }

    public void setExpTime(String expTime) {
        this.expTime = expTime;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setLocation(Location2 location) {
        this.location = location;
    }

    public void setPaEnabled(boolean paEnabled) {
        this.paEnabled = paEnabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public void setRingSplash(Boolean ringSplash) {
        this.ringSplash = ringSplash;
    }

    public void setScfDate(Date scfDate) {
        this.scfDate = scfDate;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public PresenceBean(String show) {
        this.show = show;
    }

    /**
     * The second argument is stored in type, not priority. Priority keeps its default 0 until
     * setPriority is called.
     */
    public PresenceBean(String show, int pri) {
        this.show = show;
        this.type = pri;
    }

    public Date getScfDate() {
        return scfDate;
    }

}
