/*
 * Keeps the in-app list of system notifications and pushes changes to two kinds of subscriber.
 * DataReceiver listeners receive each raised or refreshed notification, and ContentObservers
 * receive a change signal with a fixed URI. raise adds a new notification, or refreshes the time
 * and tag of an equal one already listed, and plays a sound only for new ones. The list is static
 * and created together with the instance in getInstance, so getInstance must run before raise or
 * clearAll. releaseInstance empties the list and drops the instance, so the next getInstance
 * starts with a new list and no subscribers.
 */
package app.contacts;

import app.analytics.AnalyticsTracker;
import app.log.Logger2;
import app.ui2.DataReceiver;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.Utils;

public class SystemNotificationManager {

    private static SystemNotificationManager instance;
    /**
     * Replaced with a new list whenever getInstance creates an instance. findById builds a
     * Notification2 from the id, so lookups and duplicate detection depend on Notification2's
     * equals.
     */
    private static ArrayList<Notification2> notifications;
    private final Context context;
    private ArrayList<DataReceiver> listeners;
    private List<ContentObserver> observers;

    private SystemNotificationManager(Context context) {
        this.context = context;
        this.observers = new ArrayList<>();
        this.listeners = new ArrayList<>();
    }

    /**
     * remove passes a null message as a change signal with no notification attached.
     */
    private void notifyListenersOf(Notification2 message) {
        for (DataReceiver listener : listeners) {
            if (listener != null) {
                listener.onDataReceived(message);
            }
        }
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.clearAll();
        }
        instance = null;
    }

    public static SystemNotificationManager getInstance() {
        if (instance == null) {
            instance = new SystemNotificationManager(Utils.getContext());
            notifications = new ArrayList<>();
        }
        return instance;
    }

    /**
     * Ignores null notifications and those with an empty message. For ID 1018 only one copy is
     * kept: the same message again is dropped, and a different one replaces the old. Any other
     * notification equal to a listed one updates that entry's time and tag and reaches listeners
     * again, without sound or observer signal.
     */
    public void raise(final Notification2 systemNotificationBean) {
        if (systemNotificationBean == null || TextUtils.isEmpty(systemNotificationBean.getMessage())) {
            return;
        }

        Logger2.debug("SystemNotificationManager", "Raised System Notification with the message : " + systemNotificationBean.getMessage() + " ID : " + systemNotificationBean.getId());
        AnalyticsTracker.getInstance().getInternalAnalytics().logNotification(systemNotificationBean.getMessage(), "raise");

        if (1018 == systemNotificationBean.getId()) {
            Notification2 bean = findById(1018);
            if (bean != null) {
                if (systemNotificationBean.getMessage().equalsIgnoreCase(bean.getMessage())) {
                    Logger2.debug("SystemNotificationManager", "Notification already added");
                    return;
                } else {
                    // Removing the old entry already signals observers and listeners once, before
                    // the new one is added below.
                    remove(1018, false);
                }
            }
        }

        int index = notifications.indexOf(systemNotificationBean);
        if (index == -1) {
            // ID 1004 plays a different sound from other new notifications.
            if (systemNotificationBean.getId() == 1004) {
                Utils.playRingSound(R.raw.failed_message);
            } else {
                Utils.playRingSound(R.raw.system_notification);
            }
            notifications.add(systemNotificationBean);
            notifyListenersOf(systemNotificationBean);
            notifyObservers();
        } else {
            Notification2 alreadyAdded = notifications.get(index);
            alreadyAdded.setNotificationTime(systemNotificationBean.getNotificationTime());
            alreadyAdded.setTag(systemNotificationBean.getTag());
            notifyListenersOf(alreadyAdded);
        }
    }

    public void clearAll() {
        notifications.clear();
    }

    public void resetAllIds() {
        if (notifications != null) {
            for (Notification2 notification : notifications) {
                notification.setTotalLines(-1);
            }
        }
    }

    public int getCount() {
        return notifications != null ? notifications.size() : 0;
    }

    public Notification2 findById(int id) {
        if (notifications != null) {
            Notification2 notification = new Notification2(id);
            int index = notifications.indexOf(notification);
            if (index != -1) {
                return notifications.get(index);
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so callers see later changes and can alter its contents.
     */
    public ArrayList<Notification2> getNotifications() {
        return notifications;
    }

    public void notifyObservers() {
        if (observers != null) {
            for (ContentObserver observer : observers) {
                observer.dispatchChange(true, Uri.parse("update_system_notification"));
            }
        }
    }

    public void notifyPending() {
        if (notifications != null && notifications.size() > 0) {
            Logger2.verbose("SystemNotificationManager", "notify pending message");
            for (Notification2 message : notifications) {
                notifyListenersOf(message);
            }
        }
    }

    /**
     * Duplicate observers are ignored here, whereas registerListener adds listeners without a
     * check.
     */
    public void registerObserver(ContentObserver observer) {
        if (!observers.contains(observer))
            observers.add(observer);
    }

    /**
     * Removes the entry matching the id, logs it, signals observers, and sends listeners null; an
     * unknown id does nothing.
     */
    public void remove(int itemId, boolean removeFromDB) {
        Notification2 item = findById(itemId);

        if (item != null) {
            AnalyticsTracker.getInstance().getInternalAnalytics().logNotification(item.getMessage(), "clear");
            notifications.remove(item);
            notifyObservers();
            notifyListenersOf(null);
        }
    }

    public void unregisterListener(DataReceiver systemNotificationListener) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(systemNotificationListener);
        }
    }

    /**
     * Finds the first entry whose message is "Network error", ignoring case, and removes it by id.
     * Streams are used only from API 24, where they are available.
     */
    public void removeNetworkError() {
        if (notifications != null && notifications.size() > 0) {
            Notification2 bean = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                for (Notification2 systemNotificationBean : notifications) {
                    if ("Network error".equalsIgnoreCase(systemNotificationBean.getMessage())) {
                        bean = systemNotificationBean;
                        break;
                    }
                }
            } else {
                bean = notifications.stream().filter(Objects::nonNull).filter(systemNotificationBean -> "Network error".equalsIgnoreCase(systemNotificationBean.getMessage())).findFirst().orElse(null);
            }

            if (bean != null) {
                remove(bean.getId(), false);
            }
        }
    }

    /**
     * Replays every listed notification to all listeners right after adding one, so the new
     * listener catches up and existing listeners receive them again.
     */
    public void registerListener(DataReceiver systemNotificationListener) {
        listeners.add(systemNotificationListener);
        notifyPending();
    }

    public void unregisterObserver(ContentObserver observer) {
        observers.remove(observer);
    }
}
