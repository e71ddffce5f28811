package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;

import app.listeners.DayViewTimer;
import org.greenrobot.greendao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.util.Utils;

/**
 * A Message with list-display state: view type, selection and the day-view flag. It carries a
 * lazily loaded member list and an optional MUCInfo.
 */
public class MessageBean extends Message implements Serializable, DayViewTimer {
    /**
     * Defaults to MESSAGE_TYPE (1). The other constants are 2 to 4.
     */
    private int messageViewType = MESSAGE_TYPE;
    public static final int MESSAGE_TYPE = 1;
    public static final int ROOM_TYPE = 2;
    public static final int MESSAGE_READ_TYPE = 3;
    public static final int SPINNER_TYPE = 4;
    private boolean mSelected;

    public MessageBean() {
    }

    public MessageBean(String msgId, String windowId, String type,
                       String to, String from, String lang, String body,
                       String participant, Integer msgStatus, Boolean isSender,
                       String guestFirst, String guestLast, Long createdTs, Long updatedTs) {
        super(msgId, windowId, type, to, from, lang, body, participant,
                msgStatus, isSender, guestFirst, guestLast, createdTs, updatedTs);
    }

    /**
     * Copies the message and builds the member list from its member JIDs.
     */
    public MessageBean(Message msg) {
        super(msg);
        // Members are built only when the message carries them. Otherwise memberList stays null
        // and getMemberList loads them from the DAO.
        List<JID> jidList = msg.getMembers();
        if (jidList != null) {
            this.memberList = new ArrayList<>();
            for (JID jid : jidList) {
                // The member key is windowId + "_" + jid, e.g. window "w1" and jid "a@b" give
                // "w1_a@b".
                ConversationMember member = new ConversationMember(getWindowId(), jid.getJid(), getWindowId() + "_" + jid.getJid());
                memberList.add(member);
            }
        }
    }

    private List<ConversationMember> memberList;

    private MUCInfo mMUCInfo;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient MessageDao myDao;

    @Override
    public long getTimeStamp() {
        return getCreatedTs();
    }

    public int getViewType() {
        // Fixed value. MUCInfo returns 4096.
        return 8192;
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    public MUCInfo getMUCInfo() {
        return mMUCInfo;
    }

    public void setMUCInfo(MUCInfo MUCInfo) {
        mMUCInfo = MUCInfo;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    @Override
    public void setShowDayView(boolean showDayView) {
        super.setShowDayView(showDayView);
    }


    /**
     * To-many relationship, resolved on first access (and after reset).
     */
    public List<ConversationMember> getMemberList() {
        if (memberList == null) {
            // The detached check applies only when isScfEnabled() is false.
            if (myDao == null && !Utils.isScfEnabled()) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query. The inner null check
            // keeps only the first result.
            final List<ConversationMember> memberListNew = daoSession.getGroupMsgMemberDao().queryByWindowId(getWindowId());
            synchronized (this) {
                if (memberList == null) {
                    memberList = memberListNew;
                }
            }
        }
        return memberList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetMemberList() {
        // Synchronized on this, the same lock as the assignment in getMemberList, so a reset and a
        // lazy load do not interleave.
        memberList = null;
    }

    /**
     * Deletes this entity through its DAO.
     * Entity must be attached to an entity context.
     */
    public void delete() {
        if (myDao == null && !Utils.isScfEnabled()) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Reloads this entity through its DAO.
     * Entity must be attached to an entity context.
     */
    public void refresh() {
        if (myDao == null && !Utils.isScfEnabled()) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Updates this entity through its DAO.
     * Entity must be attached to an entity context.
     */
    public void update() {
        if (myDao == null && !Utils.isScfEnabled()) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // The DAO follows the session. Passing null detaches the entity, and the guarded
        // operations then throw unless isScfEnabled() is true.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }
}
