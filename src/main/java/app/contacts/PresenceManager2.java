/*
 * Keeps one shared object that tracks the signed-in user's own presence, a cache of other users'
 * presence keyed by lowercase JID, and the user's location history and location mode. Static
 * helpers beside it turn a presence bean's show string and numeric priority into a status, color,
 * icon or label. Presence reads return what is cached at once, while a request through HttpManager
 * refreshes the cache in the background. Location starts from the fused provider's last fix or,
 * failing that, a one-shot LocationManager request, then a Geocoder task stores the address; after
 * that refreshLocation sends it to the server only in automatic mode. Manual choices go through
 * selectLocation and the database-backed history, and the mode and selected history id persist in
 * user preferences.
 */
package app.contacts;

import app.log.Logger2;
import app.theme.TimeFormatter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.observers.DefaultObserver;
import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import app.directory.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

//--------------------------------------------------------------------------------------------------
public class PresenceManager2 {
    private static final String LOG_TAG = "PresenceManager";
    /**
     * Single shared instance, built lazily by getInstance and set back to null by reset.
     */
    private static PresenceManager2 instance = null;
    /**
     * Preference key under which setLocationStatus stores the LocationStatus ordinal, read back by
     * getLocationStatus.
     */
    private final static String PrefLocationEnabled = "locationEnabled";
    /**
     * Preference key holding the database id of the manually selected history entry;
     * validateServerLocation removes it when the server location is missing or matches nothing
     * known.
     */
    private final static String PrefLocationSelected = "locationSelected";
    /**
     * Text of the last geocoded device address, set on the main thread by LocationGeocodeTask and
     * read by getCurrentLocation; stays null until a geocode succeeds.
     */
    private String locationText;
    /**
     * Last location built from the device address and sent in automatic mode; restoreLocation puts
     * it back on the user's presence.
     */
    private PresenceBean.Location2 pendingLocation;
    /**
     * Cached mode; null until the first read or write, when getLocationStatus loads it from
     * preferences.
     */
    private LocationStatus locationStatus;
    private boolean initialized = false;
    /**
     * Held weakly, so this long-lived singleton does not keep the client from being collected.
     */
    private WeakReference<GoogleApiClient> googleApiClient;
    /**
     * The signed-in user's own presence; null until setUserPresence, ensurePresence or an accepted
     * setPresence provides one.
     */
    private PresenceBean presence;
    /**
     * Plain flag written by setOperating and read by isOperating.
     */
    private boolean operating = false;
    /**
     * Last geocoded Address that has both a locality and a country, written from the geocode
     * worker thread; updateAutomaticLocation and the automatic branch of refreshLocation do
     * nothing while it is null.
     */
    private Address lastAddress;
    /**
     * Location history, newest first; loaded lazily by getLocations and trimmed to five entries
     * when addLocationToHistory inserts a new label.
     */
    private List<Location2> locations;
    /**
     * Presence of other users and of the user, keyed by JID in lowercase so lookups ignore case;
     * filled by fetchPresence and setUserPresence and never emptied here.
     */
    private Hashtable<String, PresenceBean> presenceByJid = new Hashtable<>();

    /**
     * Private, so the only instances come from getInstance.
     */
    private PresenceManager2() {
    }

    //----------------------------------------------------------------------------------------------
    public static int getPresenceColor(PresenceBean bean) {
        // Stays -1 for a null bean and for every status without a case below, such as offline,
        // pending, call or unavailable.
        int presenceColor = -1;
        if (bean == null) {
            return presenceColor;
        }
        // Colors follow the coarse status from getPresenceType, so a show of the lunch or vacation
        // text, which maps to away, gets orange.
        PresenceBean.PresenceStatus presenceType = PresenceManager2.getPresenceType(bean);

        Context context = Utils.getContext();
        switch (presenceType) {
            case PRESENCE_ONLINE:
                presenceColor = ContextCompat.getColor(context, R.color.SymbolicGreen);
                break;

            case PRESENCE_BUSY:
            case PRESENCE_DND:
            case PRESENCE_MEETING:
                presenceColor = ContextCompat.getColor(context, R.color.SymbolicRed);
                break;

            case PRESENCE_AWAY:
                presenceColor = ContextCompat.getColor(context, R.color.SymbolicOrange);
                break;
        }
        return presenceColor;
    }

    //----------------------------------------------------------------------------------------------
    private static Drawable getPresenceDrawable(PresenceBean.PresenceStatus status, int size) {
        // Statuses with no case, such as unavailable or automatic, leave this null, and the method
        // returns null.
        Drawable draw = null;
        Context context = Utils.getContext();
        switch (status) {
            case PRESENCE_CALL:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_incall);
                break;

            case PRESENCE_ONLINE:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_online);
                break;

            case PRESENCE_BUSY:
            case PRESENCE_DND:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_busy);
                break;

            case PRESENCE_AWAY:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_away);
                break;

            case PRESENCE_MEETING:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_inmeeting);
                break;

            case PRESENCE_PENDING:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_pending);
                break;

            case PRESENCE_OFFLINE:
                draw = ContextCompat.getDrawable(context, R.drawable.presence_offline);
                break;
        }
        if (draw != null) {
            // The size is passed straight through as the drawable level, so a level-based drawable
            // can pick its variant.
            draw.setLevel(size);
        }
        return draw;
    }
    //----------------------------------------------------------------------------------------------

    public static Drawable getPresenceIcon(PresenceBean bean) {
        // A null bean still yields the offline icon, because getPresenceType maps null to offline.
        // Call and unavailable share the busy icon, and pending has no case, so a pending bean
        // gives null.
        Drawable imageId = null;
        Context context = Utils.getContext();
        PresenceBean.PresenceStatus presenceType = PresenceManager2.getPresenceType(bean);
        switch (presenceType) {
            case PRESENCE_ONLINE:
                imageId = context.getResources().getDrawable(R.drawable.presence_icon_available);
                break;
            case PRESENCE_BUSY:
            case PRESENCE_DND:
            case PRESENCE_MEETING:
            case PRESENCE_UNAVAILABLE:
            case PRESENCE_CALL:
                imageId = context.getResources().getDrawable(R.drawable.presence_icon_busy);
                break;
            case PRESENCE_AWAY:
                imageId = context.getResources().getDrawable(R.drawable.presence_icon_away);
                break;
            case PRESENCE_OFFLINE:
                imageId = context.getResources().getDrawable(R.drawable.presence_icon_offline);
                break;
            case PRESENCE_AUTOMATIC:
                imageId = context.getResources().getDrawable(R.drawable.presence_icon_automatic);
                break;
        }
        return imageId;
    }

    //--------------------------------------------------------------------------------------------------
    public static Drawable getPresenceDrawableForSize(PresenceBean bean, int size) {
        // Unlike getPresenceIcon, a null bean gives null here rather than the offline drawable.
        if (bean == null) {
            return null;
        }
        return PresenceManager2
                .getPresenceDrawable(PresenceManager2.getPresenceType(bean), size);
    }

    public static String getDisplayShow(PresenceBean bean) {
        // Returns an internal show string and needs a non-null bean. Example: priority 103 returns
        // internal away even when the show says online; priority 0 with the display text for busy
        // returns internal busy.
        Context context = Utils.getContext();
        //if "priority" = 109||106||105||103||102||101 then we want to "RIGHT" display such statuses as "Away" status
        int priority = bean.getPriority();
        if (priority == 109 || priority == 106 || priority == 105 || priority == 103 || priority == 102 || priority == 101) {
            return context.getString(R.string.internal_status_away);
        } else if (priority == 107 || priority == 104 || priority == 108) {
            //return DND status for priority=107,108 or 104
            return context.getString(R.string.internal_status_dnd);
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(bean.getShow())) {
            //if "priority" is other then the statuses mentioned above, but "show" = "Online" then we want to "RIGHT" display "Online" status
            return context.getString(R.string.internal_status_online);
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(bean.getShow())) {
            //if "priority" is other then the statuses mentioned above, but "show" = "Away" then we want to "RIGHT" display "Away" status
            return context.getString(R.string.internal_status_away);
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(bean.getShow())) {
            //if "priority" is other then the statuses mentioned above, but "show" = "Busy" then we want to "RIGHT" display "Busy" status
            return context.getString(R.string.internal_status_busy);
        } else {
            // A show that matches nothing above, including null, is returned unchanged.
            return bean.getShow();
        }
    }

    /**
     * Return the status presence text
     */
    public static String getStatusString(PresenceBean.PresenceStatus statusType) {
        // Any status without a case, including unavailable and automatic, falls to the unavailable
        // text, so the result is never null.
        Context context = Utils.getContext();
        String statusString = null;
        switch (statusType) {
            case PRESENCE_ONLINE:
                statusString = context.getString(R.string.status_online);
                break;
            case PRESENCE_AWAY:
                statusString = context.getString(R.string.status_away);
                break;
            case PRESENCE_CALL:
                statusString = context.getString(R.string.status_call);
                break;
            case PRESENCE_BUSY:
                statusString = context.getString(R.string.status_busy);
                break;
            case PRESENCE_DND:
                statusString = context.getString(R.string.status_dnd);
                break;
            case PRESENCE_MEETING:
                statusString = context.getString(R.string.status_meeting);
                break;
            case PRESENCE_PENDING:
                statusString = context.getString(R.string.status_pending);
                break;
            case PRESENCE_OFFLINE:
                statusString = context.getString(R.string.status_offline);
                break;
            case PRESENCE_VACATION:
                statusString = context.getString(R.string.status_vacation);
                break;
            case PRESENCE_TRAINING:
                statusString = context.getString(R.string.status_training);
                break;
            case PRESENCE_TEMP_OUT:
                statusString = context.getString(R.string.status_temp_out);
                break;
            case PRESENCE_OUT_OF_OFFICE:
                statusString = context.getString(R.string.status_out_of_office);
                break;
            case PRESENCE_LUNCH:
                statusString = context.getString(R.string.status_lunch);
                break;
            case PRESENCE_GONE_FOR_DAY:
                statusString = context.getString(R.string.status_gone_for_day);
                break;
            case PRESENCE_BUSINESS_TRIP:
                statusString = context.getString(R.string.status_business_trip);
                break;
            default:
                statusString = context.getString(R.string.status_unavailable);
                break;
        }
        return statusString;
    }

    //----------------------------------------------------------------------------------------------
    public static String getStatusDisplay(PresenceBean bean) {
        // Builds the label from getShowValue, not getShow, refined by priority; bean must be
        // non-null. Example: internal away with priority 105 gives the capitalized out-of-office
        // text, while priority 0 gives the relative time of getScfDate when presence is active and
        // that date is set, else plain away.
        Context context = Utils.getContext();
        int priority = bean.getPriority();
        String status = bean.getShowValue();
        String presenceText = null;
        if (context.getString(R.string.internal_status_automatic).equalsIgnoreCase(status)) {
            presenceText = Utils.capitalize(
                    context.getString(R.string.status_automatic));
        } else if (context.getString(R.string.internal_status_online).equalsIgnoreCase(status)) {
            // should display as Online or Mobile
            if (priority == -10) {
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_mobile));
            } else {
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_online));
            }
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(status)) {
            // should display as away of available extension
            if (priority == -100) {
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_away_mobile));
            } else if (priority == 109) {//Vacation
                presenceText = Utils.capitalize(context.getString(R.string.status_vacation));
            } else if (priority == 106) {// Temp Out
                presenceText = Utils.capitalize(context.getString(R.string.status_temp_out));
            } else if (priority == 105) {// Out of Office
                presenceText = Utils.capitalize(context.getString(R.string.status_out_of_office));
            } else if (priority == 103) {// Lunch
                presenceText = Utils.capitalize(context.getString(R.string.status_lunch));
            } else if (priority == 102) {// Gone for a day
                presenceText = Utils.capitalize(context.getString(R.string.status_gone_for_day));
            } else if (priority == 101) {// Business Trip
                presenceText = Utils.capitalize(context.getString(R.string.status_business_trip));
            } else if (Utils.isPresenceActive() && bean.getScfDate() != null) {
                // With presence active and a date attached, the label becomes a relative time
                // instead of fixed text.
                presenceText = TimeFormatter.formatRelativeTime(context, bean.getScfDate());
            } else {
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_away));
            }
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(status)) {
            if (priority == 80 || priority == 78) {// In Call
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_call));
                // In-call texts pass through withInCallLabel, which swaps the whole text for
                // another label when presence is active.
                presenceText = withInCallLabel(presenceText);
            } else if (priority == 60 || priority == 58) {// In Meeting.
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_meeting));
            } else if (priority == 104) {
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_advance_meeting));
            } else if (priority == 128) {// Presenting
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_presenting));
            } else if (priority == -75) {//In offline call
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_offline_call));
                presenceText = withInCallLabel(presenceText);
            } else if (priority == 107) {
                presenceText = Utils.capitalize(context.getString(R.string.status_training));
            } else if (priority == 108) {
                presenceText = Utils.capitalize(context.getString(R.string.status_unavailable));
            } else if (Utils.isPresenceActive() && bean.getScfDate() != null) {
                // With presence active and a date set, the do-not-disturb label carries the
                // formatted end time through a format string.
                presenceText = context.getString(R.string.scf_presence_dnd_until,
                        TimeFormatter.formatTime(bean.getScfDate()));
            } else {
                presenceText = Utils.capitalize(
                        context.getString(R.string.status_busy));
            }
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(status)) {
            presenceText = Utils.capitalize(
                    context.getString(R.string.status_pending));
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(status)) {
            presenceText = Utils.capitalize(
                    context.getString(R.string.status_unavailable));
        } else {
            // Any show value matching none of the internal strings, including null, ends as
            // offline.
            presenceText = Utils.capitalize(
                    context.getString(R.string.status_offline));
        }
        return presenceText;
    }

    //----------------------------------------------------------------------------------------------
    public static PresenceBean.PresenceStatus getPresenceType(PresenceBean bean) {
        // A null bean counts as offline, so getPresenceIcon and the color lookup get a usable
        // status.
        if (bean == null) {
            return PresenceBean.PresenceStatus.PRESENCE_OFFLINE;
        }
        Context context = Utils.getContext();
        // Offline is also the result when the show string matches nothing below.
        PresenceBean.PresenceStatus presenceType = PresenceBean.PresenceStatus.PRESENCE_OFFLINE;
        String status = bean.getShow();
        int priority = bean.getPriority();
        // Internal strings are tested first, then display texts, all ignoring case, so either form
        // maps to the same coarse status; the extended away texts collapse to away and training to
        // busy. Example: internal dnd with priority 58 gives meeting, with 108 busy, with -75
        // offline, and with 0 do-not-disturb.
        if (context.getString(R.string.internal_status_online).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_ONLINE;
        } else if (context.getString(R.string.internal_status_away).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.internal_status_busy).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_call).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_dnd).equalsIgnoreCase(status)) {
            if (priority == 80 || priority == 78) {// In Call
                presenceType = PresenceBean.PresenceStatus.PRESENCE_CALL;
            } else if (priority == 60 || priority == 58 || priority == 104) {// In Meeting.
                presenceType = PresenceBean.PresenceStatus.PRESENCE_MEETING;
            } else if (priority == -75) {//In offline call
                presenceType = PresenceBean.PresenceStatus.PRESENCE_OFFLINE;
            } else if (priority == 107 || priority == 108) {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
            } else {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_DND;
            }
        } else if (context.getString(R.string.internal_status_meeting).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.internal_status_pending).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_PENDING;
        } else if (context.getString(R.string.internal_status_unavailable).equalsIgnoreCase(status)) {
            if (priority == 108) {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
            } else {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_UNAVAILABLE;
            }
        } else if (context.getString(R.string.status_online).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_ONLINE;
        } else if (context.getString(R.string.status_away).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_busy).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_call).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_dnd).equalsIgnoreCase(status)) {
            // For the display do-not-disturb text only priority -75 is distinguished; every other
            // priority gives do-not-disturb.
            if (bean.getPriority() == -75) {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_OFFLINE;
            } else {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_DND;
            }
        } else if (context.getString(R.string.status_meeting).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_pending).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_PENDING;
        } else if (context.getString(R.string.status_unavailable).equalsIgnoreCase(status)) {
            if (priority == 108) {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
            } else {
                presenceType = PresenceBean.PresenceStatus.PRESENCE_UNAVAILABLE;
            }
        } else if (context.getString(R.string.status_business_trip).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_gone_for_day).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_lunch).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_out_of_office).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_temp_out).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_training).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_BUSY;
        } else if (context.getString(R.string.status_vacation).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AWAY;
        } else if (context.getString(R.string.status_automatic).equalsIgnoreCase(status)) {
            presenceType = PresenceBean.PresenceStatus.PRESENCE_AUTOMATIC;
        }
        return presenceType;
    }

    //----------------------------------------------------------------------------------------------
    private boolean isDefaultStatus(String text) {
        // True when text equals, ignoring case, one of five plain display texts; text must be
        // non-null, which showStatusText ensures by checking emptiness first.
        Context context = Utils.getContext();
        return text.equalsIgnoreCase(context.getString(R.string.status_online)) ||
                text.equalsIgnoreCase(context.getString(R.string.status_offline)) ||
                text.equalsIgnoreCase(context.getString(R.string.status_away)) ||
                text.equalsIgnoreCase(context.getString(R.string.status_busy)) ||
                text.equalsIgnoreCase(context.getString(R.string.status_pending));
    }

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("MissingPermission")
    private void fetchLatestLocation(final ObservableEmitter emitter) {
        // Tries the fused provider's cached last fix first; a null fix falls back to a fresh
        // request, and a failure goes to the emitter as an error.
        Logger2.debug(LOG_TAG, "fetch latest location");
        // Both fine and coarse permission are required; without them the method returns without
        // signaling the emitter.
        if (!hasLocationPermission()) {
            Logger2.debug(LOG_TAG, "Location permission not granted");
            return;
        }

        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(Utils.getContext());
        client.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            Logger2.debug(LOG_TAG, "latest location fetched");
                            // A new task per fix, since an AsyncTask instance can run only once;
                            // it completes the emitter after geocoding.
                            LocationGeocodeTask geocoderTask = new LocationGeocodeTask(emitter);
                            geocoderTask.execute(location);
                        } else {
                            // no cached location, request a fresh one
                            requestLocationUpdate(emitter);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger2.debug(LOG_TAG, "Error while getting latest location");
                        if (emitter != null) {
                            emitter.onError(e);
                        }
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    private boolean hasLocationPermission() {
        // True only when both fine and coarse location are granted.
        return ContextCompat.checkSelfPermission(Utils.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Utils.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    //----------------------------------------------------------------------------------------------
    private void addLocationToHistory(final Location2 selected) {
        // Reuses the history entry with the same label, ignoring case, instead of storing a
        // duplicate; the loop does not break, so with several matches the last one wins.
        DatabaseManager db = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
        int index = -1;
        // A null list starts empty here rather than loading from the database as getLocations
        // does.
        if (locations == null) {
            locations = new ArrayList<>();
        } else {
            int i = 0;
            for (Location2 location2 : locations) {
                if (location2.getLabel() != null && location2.getLabel().equalsIgnoreCase(selected.getLabel())) {
                    index = i;
                }
                i++;
            }
        }
        // Example: history [Home, Office] and a selection labelled "office" copies Office's id
        // onto it, yields [office, Home] and updates that row. A new label goes in front, and the
        // list is replaced by what trimLocations returns with limit 5.
        if (index != -1) {
            selected.setId(locations.get(index).getId());
            locations.remove(index);
            locations.add(0, selected);
            db.updateLocation(selected);
        } else {
            locations.add(0, selected);
            locations = db.trimLocations(locations, 5);
        }
    }

    //----------------------------------------------------------------------------------------------
    public static void reset() {
        // The next getInstance builds a fresh object with an empty cache, no history loaded and
        // the mode re-read from preferences.
        instance = null;
    }

    //----------------------------------------------------------------------------------------------
    @SuppressWarnings("MissingPermission")
    private void requestLocationUpdate(final Emitter callback) {
        // setup location manager
        if (!isLocationServiceEnabled()) {
            Logger2.debug(LOG_TAG, "Location service not enabled");
            return;
        }

        final LocationManager locationManager = (LocationManager) Utils.getContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // Each provider is checked in its own try, so a failure on one still lets the other be
        // read; with neither enabled no request is made.
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, "Error while checking GPS provider enabled", e);
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Logger2.errorWithCause(LOG_TAG, "Error while checking Network provider enabled", e);
        }

        if (!gpsEnabled && !networkEnabled) {
            return;
        }

        // Timer and listener work as a pair: a fix cancels the timer, and the timer removes the
        // listener, so whichever comes first ends the request.
        final Timer timer = new Timer();
        // setup location listener
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // update location
                Logger2.debug(LOG_TAG, "Location request on result");
                LocationGeocodeTask geocoderTask = new LocationGeocodeTask(callback);
                geocoderTask.execute(location);

                // stop location request
                timer.cancel();
                timer.purge();
                // Removing the listener after the first fix makes this a one-shot request despite
                // the zero interval and distance below.
                locationManager.removeUpdates(this);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // setup timeout handler to prevent location request from running too long
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // stop location request
                Logger2.debug(LOG_TAG, "Location request timeout");
                // This runs on the Timer's own background thread once 60000 ms pass with no fix;
                // it unregisters the listener and reports an error to the emitter.
                locationManager.removeUpdates(locationListener);
                if (callback != null) {
                    callback.onError(new Exception("request time out"));
                }
            }
        }, 60000); // set it to run for 60 seconds

        // start location request
        Logger2.debug(LOG_TAG, "Location request");
        // The network provider is preferred when enabled; GPS is used only when it alone is on.
        String provider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // Zero minimum time and distance ask for a fix as soon as possible; the listener stops
        // after the first one.
        locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
    }

    //----------------------------------------------------------------------------------------------
    private void validateServerLocation() {
        // Only manual and no-location modes are checked against the server; automatic mode is
        // handled in refreshLocation.
        if (getLocationStatus() == LocationStatus.AUTOMATIC_LOCATION) {
            return;
        }
        if (presence == null) {
            return;
        }

        Location2 location = null;
        // Text and zone come from the server's copy in the user's presence; both are null when
        // that presence has no location.
        String text = presence.getLocation() == null ? null : presence.getLocation().getLocText();
        String timezone = presence.getLocation() == null ? null : presence.getLocation().getTimezone();
        // An empty server text means no location is set, so the saved selection is removed and the
        // mode becomes NO_LOCATION.
        if (TextUtils.isEmpty(text)) {
            Logger2.debug(LOG_TAG, "No Location is set from server");
            PreferenceUtil.removeUserValue(PrefLocationSelected);
            getInstance().setLocationStatus(LocationStatus.NO_LOCATION);
            return;
        }
        // The server location is accepted if it matches a history entry or the current device
        // address by label and offset; on a match nothing changes.
        location = findLocation(text, timezone);
        if (location == null) {
            location = findCurrentLocation(text, timezone);
        }
        // With no match the saved selection id is removed and the mode is set to manual.
        if (location == null) {
            Logger2.debug(LOG_TAG, "Server location not found");
            PreferenceUtil.removeUserValue(PrefLocationSelected);
            getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
        }
    }

    //----------------------------------------------------------------------------------------------
    public static String withInCallLabel(String text) {
        // When presence is active the given text is replaced entirely, not prefixed.
        if (Utils.isPresenceActive()) {
            text = Utils.getContext().getString(R.string.webex_presence_status_in_call);
        }
        return text;
    }

    public static PresenceManager2 getInstance() {
        // Created on the first call; later calls return the same object until reset.
        if (instance == null) {
            instance = new PresenceManager2();
        }

        return instance;
    }

    //----------------------------------------------------------------------------------------------
    public enum LocationStatus {
        /**
         * Location not supported/not set by user
         */
        NO_LOCATION,
        /**
         * value for automatic location mode
         */
        AUTOMATIC_LOCATION,
        /**
         * value for manual location mode
         */
        MANUAL_LOCATION
    }

    public void fetchPersonalAssistant(final DefaultObserver subscriber) {
        // A body goes to onNext, a missing body to onError with the error body's text, and a
        // transport failure to onError with its message; onComplete is never called here.
        Logger2.verbose(LOG_TAG, "Setting New Presence");
        HttpManager.getInstance().getAssistantData(new Callback<UMSPersonalAssistantData>() {
            @Override
            public void onResponse(final Call<UMSPersonalAssistantData> call, Response<UMSPersonalAssistantData> response) {
                UMSPersonalAssistantData uMSPersonalAssistantData = response.body();
                if (uMSPersonalAssistantData != null) {
                    subscriber.onNext(uMSPersonalAssistantData);
                } else {
                    subscriber.onError(new Exception(response.errorBody().toString()));
                }
            }

            @Override
            public void onFailure(Call<UMSPersonalAssistantData> call, Throwable t) {
                subscriber.onError(new Exception(t.getMessage()));
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public PresenceBean getPresenceForJid(String jid, Callback<PresenceInfoResponse> callback) {
        // Returns the cached bean at once, or null if presence is unsupported, the jid is empty or
        // nothing is cached yet; the fetch started here updates the cache later and reports
        // through callback.
        if (!Utils.isPresenceSupported() || TextUtils.isEmpty(jid)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        ids.add(jid);
        getPresenceForJids(ids, callback);
        return presenceByJid.get(jid.toLowerCase());
    }

    public PresenceBean getPresenceForContact(Contact2 contact, Callback<PresenceInfoResponse> callback) {
        // A contact without an IMP id hits the empty check and gives null.
        return getPresenceForJid(contact.getImpId(), callback);
    }

    //----------------------------------------------------------------------------------------------
    public List<PresenceBean> getPresenceForContacts(List<Contact2> contacts, Callback<PresenceInfoResponse> callback) {
        if (!Utils.isPresenceSupported()) {
            return null;
        }
        // build list of ids from contact list
        List<String> list = (List) Observable
                .fromIterable(contacts)
                .map(contact2 -> {
                    // Contacts without an IMP id fall back to their contact id, so each contact
                    // adds one id; blockingGet returns at once because the source is an in-memory
                    // list.
                    if (contact2.getImpId() == null) {
                        return contact2.getContactId();
                    } else {
                        return contact2.getImpId();
                    }
                })
                .toList()
                .blockingGet();

        // Returns the beans cached for these ids and starts a refresh for all of them.
        return getPresenceForJids(list, callback);
    }

    //----------------------------------------------------------------------------------------------
    public List<PresenceBean> getPresenceForJids(List<String> jids, Callback<PresenceInfoResponse> callback) {
        // Holds only beans already cached, in input order; ids with nothing cached are skipped, so
        // the list can be shorter than jids and is empty on a first call.
        List<PresenceBean> presences = new ArrayList<>();

        if (jids != null && jids.size() > 0) {
            for (String id : jids) {
                if (!TextUtils.isEmpty(id) && presenceByJid.containsKey(id.toLowerCase())) {
                    presences.add(presenceByJid.get(id.toLowerCase()));
                }
            }
        }
        // The fetch runs for every id regardless, so the cache is filled for the next call.
        fetchPresence(jids, callback);
        return presences;
    }

    public void fetchPresence(List<String> jids, final Callback<PresenceInfoResponse> callback) {
        // Expects a non-null list. Ids already cached are not subscribed again; empty ids skip the
        // subscription but are still passed to fetchPresenceInfo.
        for (String jid : jids) {
            if (!TextUtils.isEmpty(jid) && !presenceByJid.containsKey(jid.toLowerCase())) {
                HttpManager.getInstance().subscribePresence(jid);
            }
        }
        HttpManager.getInstance().fetchPresenceInfo(jids, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse presenceInfoResponse = response.body();
                // Each returned user is stored under its lowercase jid, replacing any older entry;
                // an empty or missing list leaves the cache as it is, and the callback gets the
                // response either way.
                if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null && presenceInfoResponse.getUsers().size() > 0) {
                    ArrayList<PresenceBean> users = (ArrayList<PresenceBean>) presenceInfoResponse.getUsers();
                    if (users != null) {
                        for (PresenceBean bean : users) {
                            Logger2.debug("PresenceManager", "Presence of user : " + new Gson().toJson(bean));
                            presenceByJid.put(bean.getJid().toLowerCase(), bean);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public List<Location2> getLocations() {
        // Loads from the database once; later calls return the same list, which
        // addLocationToHistory and removeLocation change directly.
        if (locations == null) {
            locations = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase().getLocations();
            if (locations == null) {
                locations = new ArrayList<>();
            }
        }
        return locations;
    }

    //----------------------------------------------------------------------------------------------
    public PresenceBean getPresence() {
        return presence;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isLocationServiceEnabled() {
        // Reports only whether the network provider is on, and only with coarse permission
        // granted; otherwise, or if the check throws, the result is false.
        LocationManager locationManager = (LocationManager) Utils.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = false;

        try {
            if (ContextCompat.checkSelfPermission(Utils.getContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                network_enabled =
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            Logger2.errorWithCause(LOG_TAG, ex.getLocalizedMessage(), ex);
        }
        return network_enabled;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isVisiblePriority(PresenceBean bean) {
        // Every priority gives false while the personal assistant feature is off. The listed
        // values include the call (78, 80), meeting (58, 60), offline-call (-75) and mobile (-10,
        // -100) priorities used by getStatusDisplay; any other, such as 103 or 109, gives true.
        // bean must be non-null.
        if (!Utils.isPersonalAssistantEnabled()) {
            return false;
        }
        switch (bean.getPriority()) {
            case -128:
            case -100:
            case -75:
            case -30:
            case -10:
            case 0:
            case 58:
            case 60:
            case 78:
            case 80:
            case 98:
            case 100:
                return false;

            default:
                return true;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * A presence without a show value (not known yet) is not shown in the contact lists.
     */
    public boolean shouldHidePresence(PresenceBean bean) {
        return bean == null || TextUtils.isEmpty(bean.getShow());
    }

    //----------------------------------------------------------------------------------------------
    /**
     * True when the presence carries a location to show.
     */
    public boolean isLocationBean(PresenceBean bean) {
        // Relies on the location's toString being non-empty, the same text getLocationText shows.
        return bean != null && bean.getLocation() != null && !TextUtils.isEmpty(bean.getLocation().toString());
    }

    //----------------------------------------------------------------------------------------------
    public boolean isOperating() {
        return operating;
    }

    //----------------------------------------------------------------------------------------------
    public void ensurePresence() {
        // Creates an offline presence, with the offline display text as its show value, only if
        // none exists, so later location methods have a bean to change.
        if (presence == null) {
            presence = new PresenceBean(PresenceManager2.getStatusString
                    (PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
        }
    }

    public void initLocation(GoogleApiClient mGoogleApiClient) {
        googleApiClient = new WeakReference<GoogleApiClient>(mGoogleApiClient);
        // Each call starts a new fetch. On completion it broadcasts "iris_location_updated"
        // locally and calls refreshLocation(false), which sends the address only in automatic mode
        // and skips server validation; the geocode task never emits onNext, so only onError or
        // onComplete runs.
        getLocationObservable()
                .subscribe(new DefaultObserver() {
                    @Override
                    public void onError(Throwable e) {
                        Logger2.errorWithCause(LOG_TAG, "Error while fetching location", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        Logger2.debug(LOG_TAG, "Location fetched");
                    }

                    @Override
                    public void onComplete() {
                        LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(new Intent("iris_location_updated"));
                        refreshLocation(false);
                    }
                });
    }

    //----------------------------------------------------------------------------------------------
    public void setLocationStatus(LocationStatus newStatus) {
        // The ordinal is what gets stored, so reordering the enum constants would change the
        // meaning of values already saved.
        locationStatus = newStatus;
        PreferenceUtil.putUserInt(PrefLocationEnabled, newStatus.ordinal());
    }

    //----------------------------------------------------------------------------------------------
    public void setOperating(boolean flag) {
        operating = flag;
    }

    //----------------------------------------------------------------------------------------------
    public void setPresence(int version, final PresenceBean toSetPresence, final Callback cb) {
        Logger2.verbose(LOG_TAG, "Setting New Presence");
        // The local presence is replaced only after the server accepts the change; cb gets the raw
        // response in both cases and must be non-null.
        getInstance().sendPresenceRequest(version, toSetPresence, new Callback<UMSResponse>() {
            @Override
            public void onResponse(final Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse uMSResponse = response.body();
                if (uMSResponse != null && !uMSResponse.isErrorResponse()) {
                    presence = toSetPresence;
                } else {
                    Logger2.debug(LOG_TAG, "Error in set presence : " + response.code() + "::" + response.message());
                }
                cb.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                cb.onFailure(call, t);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public void showStatusText(TextView view, PresenceBean presence) {
        // Hides the view when the label is empty or one of the five plain texts, so only special
        // labels are shown. Example: away with priority 103 gives the lunch text, which is shown,
        // while plain online is hidden.
        String text = getStatusDisplay(presence);
        if (TextUtils.isEmpty(text) || isDefaultStatus(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void sendPresenceRequest(int version, PresenceBean bean, Callback<UMSResponse> callback) {
        // Versions 4 and 3 choose their own endpoints; any other number, including 2, uses the
        // base SuperPresence one.
        if (version == 4) {
            HttpManager.getInstance().showPresence(HttpManager.PresenceVersion.SuperPresenceV4, bean, callback);
        } else if (version == 3) {
            HttpManager.getInstance().showPresence(HttpManager.PresenceVersion.SuperPresenceV3, bean, callback);
        } else {
            HttpManager.getInstance().showPresence(HttpManager.PresenceVersion.SuperPresence, bean, callback);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void setLocation(Location2 location) {
        // Same as selectLocation, so presence must already be set.
        selectLocation(location);
    }

    //----------------------------------------------------------------------------------------------
    public void setFreeText(String text, Callback<UMSResponse> callback) {
        HttpManager.getInstance().setFreeText(text, callback);
    }

    //---------------------------------------------------------------------------------------------
    public void updateAutomaticLocation(Callback<UMSResponse> callback) {
        // Does nothing until a geocode has produced an address; the location built from it is kept
        // as pendingLocation before sending, so restoreLocation can reapply it.
        if (lastAddress != null) {
            pendingLocation = new PresenceBean.Location2(lastAddress);
            if (pendingLocation == null) {
                pendingLocation = new PresenceBean.Location2();
            }
            HttpManager.getInstance().setLocationPresence(pendingLocation, callback);
        }
    }

    //----------------------------------------------------------------------------------------------
    public boolean isLocationStatus(LocationStatus status) {
        // Reads the mode through getInstance, so it reports the shared instance's state.
        return getInstance().getLocationStatus() == status;
    }

    //----------------------------------------------------------------------------------------------
    public void setTextLocation(Location2 location2, final Callback<UMSResponse> callback) {
        // Sends the entry's label with its zone turned into an offset string by
        // PresenceBean.getOffsetString, the same form findLocation compares against.
        LocationTextRequest locationTextRequest = new LocationTextRequest();
        locationTextRequest.setText(location2.getLabel());
        locationTextRequest.setTimeZone(PresenceBean.getOffsetString(location2.getTimeZone()));
        HttpManager.getInstance().setLocationText(locationTextRequest, callback);
    }

    public void setUserPresence(PresenceBean bean) {
        // Also caches the user's own bean under its lowercase jid, so getCachedPresence with that
        // jid returns it; a null bean clears only the own presence, not the cache entry.
        presence = bean;
        if (presence != null && !TextUtils.isEmpty(presence.getJid())) {
            presenceByJid.put(presence.getJid().toLowerCase(), presence);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void deletePresence(int version, final Callback cb) {
        // On success the caller does not get the delete response: cb is handed to getUserPresence
        // and receives the refreshed presence. On an error body it gets the delete response, and
        // on failure the throwable.
        getInstance().deletePresenceByType(version, new Callback<UMSResponse>() {
            @Override
            public void onResponse(final Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse uMSResponse = response.body();
                if (uMSResponse != null && !uMSResponse.isErrorResponse()) {
                    HttpManager.getInstance().getUserPresence(cb);
                    Logger2.debug(LOG_TAG, "Delete Presence Successful");
                } else {
                    Logger2.debug(LOG_TAG, "Error in Delete presence : " + response.code() + "::" + response.message());
                    cb.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                cb.onFailure(call, t);
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    public void removeLocation(final Location2 location) {
        ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase().deleteLocation(location);
        // The database row goes first, then the in-memory entry; locations must already be loaded
        // by getLocations, and removal relies on the list's equals.
        locations.remove(location);
    }

    //----------------------------------------------------------------------------------------------
    public Observable getLocationObservable() {
        // Cold observable: nothing runs until subscribe, and each subscription starts its own
        // fetch with its own emitter.
        return Observable.create(emitter -> fetchLatestLocation(emitter));
    }

    //----------------------------------------------------------------------------------------------
    public void deletePresenceByType(int type, Callback<UMSResponse> callback) {
        // Versions 2, 3 and 4 pick their delete targets; any other value sends nothing, and
        // callback is never invoked.
        if (type == 2) {
            HttpManager.getInstance().deleteItem(HttpManager.DeleteTarget.DeletePresence, callback);
        } else if (type == 3) {
            HttpManager.getInstance().deleteItem(HttpManager.DeleteTarget.DeletePresenceV3, callback);
        } else if (type == 4) {
            HttpManager.getInstance().deleteItem(HttpManager.DeleteTarget.DeletePresenceV4, callback);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void refreshLocation(boolean refreshServerLocation) {
        // Does nothing unless presence is supported and the presence aggregation flag is on.
        if (!Utils.isPresenceSupported() || FeatureFlags.getInstance() == null ||
                !FeatureFlags.getInstance().isPresenceAggregation()) {
            return;
        }
        if (getLocationStatus() == LocationStatus.AUTOMATIC_LOCATION) {
            // In automatic mode the address is sent only when the user's presence has no location
            // or one that does not match it, so repeat calls with the same address send nothing;
            // the update passes a null callback.
            if (lastAddress != null && presence != null &&
                    ((presence.getLocation() == null || !presence.getLocation().matchesAddress(lastAddress)))) {
                Logger2.debug(LOG_TAG, "Update automatic location");
                updateAutomaticLocation(null);
            }
        } else if (refreshServerLocation) {
            // Manual and no-location modes re-check the server location only when the caller asks.
            validateServerLocation();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void deleteFreeText(Callback<UMSResponse> callback) {
        HttpManager.getInstance().deleteItem(HttpManager.DeleteTarget.DeleteFreeText, callback);
    }

    //----------------------------------------------------------------------------------------------
    public void deleteLocation(Callback<UMSResponse> callback) {
        HttpManager.getInstance().deleteItem(HttpManager.DeleteTarget.DeleteLocation, callback);
    }

    //----------------------------------------------------------------------------------------------
    public void restoreLocation() {
        if (presence != null) {
            // Reapplies the last automatic location; if none has been sent yet, this sets the
            // location to null.
            presence.setLocation(pendingLocation);
        }
    }

    //----------------------------------------------------------------------------------------------
    public void clearLocation() {
        // presence must be non-null here.
        presence.setLocation(null);
    }

    //----------------------------------------------------------------------------------------------
    public void selectLocation(final Location2 selected) {
        // History comes first because it may copy an existing entry's id onto selected; getId must
        // then be non-null for the preference write below, and presence must be set.
        addLocationToHistory(selected);
        PresenceBean.Location2 presenceLocation = presence.getLocation();
        // The existing location object in presence is edited in place when there is one.
        if (presenceLocation == null) {
            presenceLocation = new PresenceBean.Location2();
        }
        presenceLocation.setLocText(selected.getLabel());
        presenceLocation.setTimezone(PresenceBean.getOffsetString(selected.getTimeZone()));
        // The stored id lets the selection be matched later; validateServerLocation removes it
        // when the server disagrees.
        PreferenceUtil.putUserInt(PrefLocationSelected, selected.getId().intValue());
        presence.setLocation(presenceLocation);
        getInstance().setLocationStatus(LocationStatus.MANUAL_LOCATION);
    }

    //----------------------------------------------------------------------------------------------
    public void showPresence(TextView textViewStatus, final PresenceBean presence, boolean isByMe) {
        if (textViewStatus == null) {
            return;
        }
        String presenceText;
        // Only the user's own presence with an expiry gets ", " and the formatted expiry appended;
        // presence must be non-null even when isByMe is false.
        if (isByMe && !TextUtils.isEmpty(presence.getExpTime())) {
            presenceText = getStatusDisplay(presence) + ", " + org.belrito.iris.util.TimeFormatter.formatExpiryTime(Utils.getContext(), presence.getExpTime());
        } else {
            presenceText = getStatusDisplay(presence);
        }
        textViewStatus.setText(presenceText);
    }

    public PresenceBean getCachedPresence(String jid) {
        // Cache lookup only, with no network request.
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        return presenceByJid.get(jid.toLowerCase());
    }

    /**
     * Turns a device fix into a presence location off the main thread, writes lastAddress and
     * locationText on this object, and completes the emitter in onPostExecute.
     */
    class LocationGeocodeTask extends AsyncTask<Location, Void, PresenceBean.Location2> {
        private final Emitter subscriber;

        public LocationGeocodeTask(Emitter callback) {
            subscriber = callback;
        }

        @Override
        protected PresenceBean.Location2 doInBackground(Location... params) {
            // Only the first location passed to execute is used.
            Location location = params[0];
            if (location == null) {
                return null;
            }
            Geocoder gcd = new Geocoder(Utils.getContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for up to 25 addresses; any failure is logged and treated as none found.
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 25);
            } catch (Exception e) {
                Logger2.errorWithCause(LOG_TAG, e.getMessage(), e);
            }
            if (addresses != null && addresses.size() > 0) {
                // first address that has both a locality and a country
                Address bestAddress = null;
                // Example: if the first result has a country but no locality and the second has
                // both, the second is used; with no such address the task returns null and
                // lastAddress keeps its old value.
                for (Address adr : addresses) {
                    if (!TextUtils.isEmpty(adr.getLocality()) && !TextUtils.isEmpty(adr.getCountryName())) {
                        bestAddress = adr;
                        break;
                    }
                }
                if (bestAddress != null) {
                    // lastAddress is written on the worker thread, before onPostExecute sets
                    // locationText on the main thread.
                    lastAddress = bestAddress;
                    PresenceBean.Location2 loc = new PresenceBean.Location2(bestAddress);
                    return loc;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(PresenceBean.Location2 address) {
            super.onPostExecute(address);
            // The emitter completes even when no address was found, so the onComplete handler in
            // initLocation runs either way.
            if (address != null) {
                locationText = address.toString();
            }
            if (subscriber != null) {
                subscriber.onComplete();
            }
        }
    }

    public Address getLastAddress() {
        return lastAddress;
    }

    public Location2 getCurrentLocation() {
        // Built fresh on each call from the last geocoded text with the device's default zone;
        // nothing is added to the history.
        if (locationText == null) {
            return null;
        }
        Location2 location = new Location2();
        location.setLabel(locationText);
        TimeZone tz = TimeZone.getDefault();
        location.setTimezoneId(tz.getID());
        // The offset is taken at the current time in milliseconds, so daylight saving is included.
        location.setOffset(tz.getOffset(System.currentTimeMillis()));
        return location;
    }

    //----------------------------------------------------------------------------------------------
    public String getDurationText(int type) {
        String text = null;
        // 101, 102 and 107 show the priority end date, 103, 104 and 106 the time 60 minutes from
        // now, and 105, 108 and 109 a fixed string; any other value gives null.
        switch (type) {
            case 101:
            case 102:
            case 107:
                Date date = org.belrito.iris.util.TimeFormatter.getPriorityEndDate();
                text = org.belrito.iris.util.TimeFormatter.formatDate(date);
                break;

            case 103:
            case 104:
            case 106:
                date = org.belrito.iris.util.TimeFormatter.addMinutes(60, new Date());
                text = org.belrito.iris.util.TimeFormatter.formatDate(date);
                break;

            case 105:
            case 108:
            case 109:
                text = Utils.getContext().getString(R.string.presence_nordic_duration_option_1);
                break;
        }
        return text;
    }

    public Location2 findLocation(String locText, String timezone) {
        // Loads the history if needed and returns the first entry whose label matches ignoring
        // case and whose zone agrees; locText must be non-null.
        List<Location2> locList = getLocations();
        for (Location2 location2 : locList) {
            String locationName = location2.getLabel();
            if (locText.equalsIgnoreCase(locationName)) {
                TimeZone tz2 = location2.getTimeZone();
                // Zones agree when both are missing, or when both exist and the server offset
                // string equals the entry zone's offset string; if only one side has a zone, the
                // entry does not match.
                if (timezone == null && tz2 == null) {
                    return location2;
                } else if (timezone != null && tz2 != null) {
                    if (timezone.equals(PresenceBean.getOffsetString(tz2))) {
                        return location2;
                    }
                }
            }
        }
        return null;
    }

    public Location2 findCurrentLocation(String locText, String timezone) {
        // Same label and zone rule as findLocation, applied to the location built from the last
        // geocoded address; null when none was geocoded yet.
        Location2 location2 = PresenceManager2.getInstance().getCurrentLocation();
        if (location2 != null) {
            if (locText.equalsIgnoreCase(location2.getLabel())) {

                TimeZone tz2 = location2.getTimeZone();
                if (timezone == null && tz2 == null) {
                    return location2;
                } else if (timezone != null && tz2 != null) {
                    if (timezone.equals(PresenceBean.getOffsetString(tz2))) {
                        return location2;
                    }
                }
            }
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    public LocationStatus getLocationStatus() {
        // Read once from preferences, defaulting to NO_LOCATION's ordinal; the cached value is
        // then used until setLocationStatus changes it.
        if (locationStatus == null) {
            locationStatus = LocationStatus.values()[PreferenceUtil.getUserInt(PrefLocationEnabled,
                    LocationStatus.NO_LOCATION.ordinal())];
        }
        return locationStatus;
    }

    //----------------------------------------------------------------------------------------------
    public String getLocationText(PresenceBean presenceBean) {
        // Null when the bean has no location; otherwise its text, with a space and the time from
        // formatTimeInZone appended when the text is non-empty and a zone is set. presenceBean
        // must be non-null.
        String locationText = null;
        PresenceBean.Location2 location = presenceBean.getLocation();
        if (location != null) {
            locationText = location.toString();
            String timezone = location.getTimezone();
            if (!TextUtils.isEmpty(locationText) && timezone != null) {
                String timeText = org.belrito.iris.util.TimeFormatter.formatTimeInZone(timezone, Utils.getContext());
                if (!TextUtils.isEmpty(timeText)) {
                    locationText += " " + timeText;
                }
            }
        }
        return locationText;
    }
}
