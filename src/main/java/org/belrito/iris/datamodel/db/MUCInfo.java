/*
 * Adds two things to MUCBaseInfo's chat-room information record: the DayViewTimer hooks and a
 * check of whether the participant is the logged-in user. Both constructors pass every argument
 * straight to the superclass.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import app.contacts.UserProfileManager;
import app.listeners.DayViewTimer;

import java.io.Serializable;

public class MUCInfo extends MUCBaseInfo implements Serializable, DayViewTimer {

    /**
     * Kept only in memory: MUCInfoDao has no column for this flag, so it is lost on a reload from
     * the database.
     */
    private boolean showDayView;

    public MUCInfo(final String roomJid) {
        super(roomJid);
    }

    @Override
    public long getTimeStamp() {
        // Reports the base record's creation timestamp as this object's DayViewTimer time.
        return getCreatedTs();
    }

    public int getViewType() {
        return 4096;
    }

    public boolean isParticiantSelf() {
        final UserProfileData userData =
                UserProfileManager.getInstance().getUserProfile();
        // True only when the participant nick is non-empty, a user profile is loaded, and the nick
        // equals the profile's IMP id ignoring case. For example, "Bob@host" matches "bob@host".
        return !TextUtils.isEmpty(getParticipantNick())
                && (userData != null) &&
                getParticipantNick().equalsIgnoreCase(userData.getImpId());
    }

    public boolean isShowDayView() {
        return showDayView;
    }

    @Override
    public void setShowDayView(boolean showDayView) {
        this.showDayView = showDayView;
    }

    public MUCInfo(final String roomJid, final Integer mucInfoType, final String participantNick,
                   final String firstName, final String lastName, final String role, final String phoneId,
                   final String action, final String pnId, final String guestJID, final Long timeout, final String iqId,
                   final String inviterJid, final String participant, final Long createdTs,
                   final String status, final int errorCode, final String errorType, final String mucKey) {
        super(roomJid, mucInfoType, participantNick, firstName, lastName, role, phoneId, action, pnId, guestJID, timeout, iqId,
                inviterJid, participant, createdTs, status, errorCode, errorType, mucKey);
    }
}
