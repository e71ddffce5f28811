package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.xsilibrary.core.CallLogRecord;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.contacts.UserProfileManager;
import app.log.Logger2;
import io.reactivex.Completable;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * The signed-in user's local store: one encrypted (SQLCipher) database per user, named after the user, holding the
 * contacts, chat messages, vCards, room requests, locations, call history and UCaaS subscriber details through
 * greenDAO. Observers registered here (also under a key) are told of changes through dispatchChange().
 */
public class DatabaseManager extends ContentObservable {

    private static final String TAG = "DatabaseManager";

    private final String dbName;
    private final Database database;
    private final DaoSession daoSession;
    private final Map<String, ContentObserver> observersByKey = new HashMap<>();
    // the vCard XML last received for each stored vCard, whose table keeps only the fields read from it
    private final Map<String, String> vCardXml = new HashMap<>();

    public DatabaseManager(Context context) {
        String userName = UserProfileManager.getInstance().getLoginUserName();
        if (TextUtils.isEmpty(userName)) {
            userName = PreferenceUtil.getUserName();
        }
        if (TextUtils.isEmpty(userName)) {
            throw new IllegalStateException("No signed-in user to open the database for");
        }
        dbName = userName + "_iris.db";
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, dbName, null, null);
        database = helper.getEncryptedDatabase(getPassword());
        daoSession = new DaoMaster(database).newSession();
        Logger2.debug(TAG, "Opened database " + dbName);
    }

    /**
     * The user's database pass-phrase, created at random on first use and kept (encrypted) in the user's preferences.
     */
    private static String getPassword() {
        String password = PreferenceUtil.getUserString("DATABASE_PASSWORD", null);
        if (TextUtils.isEmpty(password)) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            password = Base64.encodeToString(key, Base64.NO_WRAP);
            PreferenceUtil.putUserString("DATABASE_PASSWORD", password);
        }
        return password;
    }

    public String getDbName() {
        return dbName;
    }

    public void closeConnections() {
        daoSession.clearIdentityScopes();
        database.close();
        Logger2.debug(TAG, "Closed database " + dbName);
    }

    //----------------------------------------------------------------------------------------------
    // Observers

    public void registerObserverByKey(String key, ContentObserver observer) {
        synchronized (observersByKey) {
            unregisterObserverByKey(key);
            observersByKey.put(key, observer);
            synchronized (mObservers) {
                if (mObservers.contains(observer)) {
                    return;
                }
            }
            registerObserver(observer);
        }
    }

    public void unregisterObserverByKey(String key) {
        synchronized (observersByKey) {
            ContentObserver observer = observersByKey.remove(key);
            if (observer != null && !observersByKey.containsValue(observer)) {
                synchronized (mObservers) {
                    if (!mObservers.contains(observer)) {
                        return;
                    }
                }
                unregisterObserver(observer);
            }
        }
    }

    @Override
    public void unregisterAll() {
        synchronized (observersByKey) {
            observersByKey.clear();
        }
        super.unregisterAll();
    }

    //----------------------------------------------------------------------------------------------
    // vCards

    /** The stored vCard, with the XML it was last received in (which a vCard sent back keeps). */
    public VCardBean getVCard(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        VCardBean vCard = daoSession.getVCardDao().load(jid);
        if (vCard != null && TextUtils.isEmpty(vCard.getVcard())) {
            vCard.setVcard(vCardXml.get(jid));
        }
        return vCard;
    }

    /**
     * Stores the vCard under its contact id (the JID it was fetched for); the save is done before this returns.
     */
    public Completable saveVCard(VCardBean vCardBean) {
        try {
            if (TextUtils.isEmpty(vCardBean.getContactId())) {
                vCardBean.setContactId(vCardBean.getJid());
            }
            daoSession.getVCardDao().insertOrReplace(vCardBean);
            if (!TextUtils.isEmpty(vCardBean.getVcard())) {
                vCardXml.put(vCardBean.getContactId(), vCardBean.getVcard());
            }
            return Completable.complete();
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Error while saving vCard", e);
            return Completable.error(e);
        }
    }

    public void deleteAllVCards() {
        daoSession.getVCardDao().deleteAll();
        vCardXml.clear();
    }

    /**
     * Builds the request for the vCards of the JIDs, each with the timestamp of the stored vCard so that only
     * newer ones are sent (none for a vCard whose XML isn't held, as in a new process, so that it is sent again).
     */
    public VCardsRequest buildVCardsRequest(List<String> jids) {
        List<VCardsRequest.VCard> vCards = new ArrayList<>();
        for (String jid : jids) {
            if (TextUtils.isEmpty(jid)) {
                continue;
            }
            VCardsRequest.VCard vCard = new VCardsRequest.VCard();
            vCard.setJid(jid);
            VCardBean stored = getVCard(jid);
            vCard.setTs(stored != null && stored.getTs() != null && !TextUtils.isEmpty(stored.getVcard()) ? String.valueOf(stored.getTs()) : "0");
            vCards.add(vCard);
        }
        VCardsRequest request = new VCardsRequest();
        request.setVcards(vCards);
        return request;
    }

    /**
     * The JIDs of everyone in the message history: the participants of the messages and the members of group
     * conversations.
     */
    public List<String> getAllParticipantIds() {
        Set<String> ids = new LinkedHashSet<>();
        addColumnValues(ids, "SELECT DISTINCT \"" + MessageDao.Properties.Participant.columnName + "\" FROM \""
                + MessageDao.TABLENAME + "\"");
        addColumnValues(ids, "SELECT DISTINCT \"" + GroupMsgMemberDao.Properties.MemberId.columnName + "\" FROM \""
                + GroupMsgMemberDao.TABLENAME + "\"");
        return new ArrayList<>(ids);
    }

    private void addColumnValues(Set<String> values, String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (!TextUtils.isEmpty(value)) {
                    values.add(value.toLowerCase(Locale.US));
                }
            }
        } finally {
            cursor.close();
        }
    }

    //----------------------------------------------------------------------------------------------
    // UCaaS subscriber details

    public ContactInfo getSubscriberByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return daoSession.getUCaaSSubscriberDetailsDao().load(userId);
    }

    public ContactInfo getSubscriberByImpId(String impId) {
        if (TextUtils.isEmpty(impId)) {
            return null;
        }
        List<ContactInfo> subscribers = daoSession.getUCaaSSubscriberDetailsDao().queryBuilder()
                .where(UCaaSSubscriberDetailsDao.Properties.ImpId.eq(impId)).limit(1).list();
        return subscribers.isEmpty() ? null : subscribers.get(0);
    }

    /** The IMP id of the subscriber whose room has this JID, null if none is known. */
    public String getRoomOwner(String roomJid) {
        if (TextUtils.isEmpty(roomJid)) {
            return null;
        }
        List<ContactInfo> subscribers = daoSession.getUCaaSSubscriberDetailsDao().queryBuilder()
                .where(UCaaSSubscriberDetailsDao.Properties.MucRoomJid.eq(roomJid)).limit(1).list();
        return subscribers.isEmpty() ? null : subscribers.get(0).getImpId();
    }

    /** The subscriber details found by user id, else by IMP id. */
    public ContactInfo getSubscriberDetails(String userId, String impId) {
        ContactInfo subscriber = getSubscriberByUserId(userId);
        if (subscriber == null) {
            subscriber = getSubscriberByImpId(impId);
        }
        return subscriber;
    }

    /** The CI email of the subscriber with the given CI (SCF) contact id. */
    public String resolveContactId(String contactId) {
        if (TextUtils.isEmpty(contactId)) {
            return null;
        }
        List<ContactInfo> subscribers = daoSession.getUCaaSSubscriberDetailsDao().queryBuilder()
                .where(UCaaSSubscriberDetailsDao.Properties.CiId.eq(contactId)).limit(1).list();
        return subscribers.isEmpty() ? null : subscribers.get(0).getCiEmail();
    }

    /**
     * Stores the subscribers (keyed by user id, replacing what was stored for them) with their PSTN access numbers.
     */
    public void saveSubscribers(final List<ContactInfo> subscribers) {
        final UCaaSSubscriberDetailsDao subscriberDao = daoSession.getUCaaSSubscriberDetailsDao();
        final UCaaSPstnAccessNumberDao numberDao = daoSession.getUCaaSPstnAccessNumberDao();
        daoSession.runInTx(() -> {
            for (ContactInfo subscriber : subscribers) {
                String userId = subscriber.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    continue;
                }
                List<PstnAccessNumber> numbers = subscriber.getPstnAccessNumbers();
                subscriberDao.insertOrReplace(subscriber);
                numberDao.queryBuilder().where(UCaaSPstnAccessNumberDao.Properties.UserId.eq(userId))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                if (numbers != null) {
                    for (PstnAccessNumber number : numbers) {
                        number.setUserId(userId);
                    }
                    numberDao.insertInTx(numbers);
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Contacts

    /** The stored contact whose contact id, IMP id or user id is the given id. */
    public Contact2 getContactById(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        QueryBuilder<Contact2> queryBuilder = daoSession.getContactDao().queryBuilder();
        queryBuilder.whereOr(ContactDao.Properties.ContactId.eq(id), ContactDao.Properties.ImpId.eq(id),
                ContactDao.Properties.UserId.eq(id));
        List<Contact2> contacts = queryBuilder.limit(1).list();
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /** Those of the IMP ids that belong to stored contacts. */
    public List<String> getExistingImpIds(List<String> impIds) {
        List<String> existing = new ArrayList<>();
        if (impIds == null || impIds.isEmpty()) {
            return existing;
        }
        StringBuilder sql = new StringBuilder("SELECT DISTINCT \"").append(ContactDao.Properties.ImpId.columnName)
                .append("\" FROM \"").append(ContactDao.TABLENAME).append("\" WHERE \"")
                .append(ContactDao.Properties.ImpId.columnName).append("\" IN (");
        String[] args = new String[impIds.size()];
        for (int i = 0; i < args.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            args[i] = impIds.get(i);
        }
        sql.append(")");
        Cursor cursor = database.rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return existing;
    }

    /** Stores the contact with its numbers, details and address. */
    public void saveContact(final Contact2 contact) {
        daoSession.runInTx(() -> {
            daoSession.getContactDao().insertOrReplace(contact);
            String contactId = contact.getContactId();
            List<ContactNumber> numbers = contact.getNumbers();
            ContactNumberDao numberDao = daoSession.getContactNumberDao();
            numberDao.queryBuilder().where(ContactNumberDao.Properties.ContactId.eq(contactId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            for (ContactNumber number : numbers) {
                number.setContactId(contactId);
            }
            numberDao.insertInTx(numbers);
            ContactDetail detail = contact.getContactDetail();
            if (detail != null) {
                daoSession.getContactDetailsDao().insertOrReplace(detail);
            }
            ContactAddress address = contact.getContactAddress();
            if (address != null) {
                daoSession.getContactAddressDao().insertOrReplace(address);
            }
        });
    }

    /**
     * Replaces the stored contact storage (the private contacts, type 0, with their numbers, details and addresses;
     * favorites; groups with their members) by the one given.
     */
    public void saveContactStorage(final ContactListHolder holder) {
        daoSession.runInTx(() -> {
            String privateContacts = "SELECT \"" + ContactDao.Properties.ContactId.columnName + "\" FROM \""
                    + ContactDao.TABLENAME + "\" WHERE \"" + ContactDao.Properties.Type.columnName + "\" = 0";
            for (String table : new String[] {ContactNumberDao.TABLENAME, ContactDetailsDao.TABLENAME, ContactAddressDao.TABLENAME}) {
                database.execSQL("DELETE FROM \"" + table + "\" WHERE \"CONTACT_ID\" IN (" + privateContacts + ")");
            }
            daoSession.getContactDao().queryBuilder().where(ContactDao.Properties.Type.eq(0))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getFavoriteDao().deleteAll();
            daoSession.getGroupDao().deleteAll();
            daoSession.getGroupMemberDao().deleteAll();
            if (holder.getContacts() != null) {
                for (Contact2 contact : holder.getContacts()) {
                    saveContact(contact);
                }
            }
            if (holder.getFavorites() != null) {
                daoSession.getFavoriteDao().insertOrReplaceInTx(holder.getFavorites());
            }
            if (holder.getGroups() != null) {
                for (Group group : holder.getGroups()) {
                    daoSession.getGroupDao().insertOrReplace(group);
                    for (GroupMember member : group.getGroupMembers()) {
                        member.setUid(null); // a new row (all were deleted): an Integer key doesn't go in greenDAO's long identity scope
                    }
                    daoSession.getGroupMemberDao().insertOrReplaceInTx(group.getGroupMembers());
                }
            }
        });
        daoSession.clearIdentityScopes();
    }

    /** The stored contacts that are favorites, in the favorites' order. */
    public List<Contact2> getFavoriteContacts() {
        List<Contact2> contacts = new ArrayList<>();
        for (Favorite favorite : daoSession.getFavoriteDao().queryBuilder().orderAsc(FavoriteDao.Properties.FavoriteSequence).list()) {
            List<Contact2> matches = daoSession.getContactDao().queryBuilder()
                    .where(ContactDao.Properties.PrivateId.eq(favorite.getContactId())).limit(1).list();
            if (!matches.isEmpty()) {
                contacts.add(matches.get(0));
            }
        }
        return contacts;
    }

    /** The stored groups in their order. */
    public List<Group> getGroups() {
        return daoSession.getGroupDao().queryBuilder().orderAsc(GroupDao.Properties.GroupSequence).list();
    }

    //----------------------------------------------------------------------------------------------
    // Messages

    /** Stores the message (replacing the stored one with its id) with the members of its conversation. */
    public void saveMessage(final MessageBean message) {
        // a room message of ours is kept as sent to the room's owner (IMP id), as the conversation's readers take it
        String owner = Message.CHAT_TYPE_GROUP.equalsIgnoreCase(message.getType()) && message.isSender() ? getRoomOwner(message.getTo()) : null;
        if (owner != null) {
            message.setTo(owner);
        }
        daoSession.runInTx(() -> {
            daoSession.getMessageDao().insertOrReplace(message);
            List<ConversationMember> members = message.getMemberList();
            if (members != null && !members.isEmpty()) {
                daoSession.getGroupMsgMemberDao().insertOrReplaceInTx(members);
            }
        });
    }

    /** The newest message of each conversation, newest first. */
    public List<MessageBean> getLastMessages() {
        String createdTs = "\"" + MessageDao.Properties.CreatedTs.columnName + "\"";
        return daoSession.getMessageDao().queryRaw("WHERE T.ROWID IN (SELECT R FROM (SELECT ROWID AS R, MAX(" + createdTs
                + ") FROM \"" + MessageDao.TABLENAME + "\" GROUP BY \"" + MessageDao.Properties.WindowId.columnName
                + "\")) ORDER BY T." + createdTs + " DESC");
    }

    /** The messages whose text contains the keyword, newest first. */
    public List<MessageBean> searchMessages(String keyword) {
        return daoSession.getMessageDao().queryBuilder().where(MessageDao.Properties.Body.like("%" + keyword + "%"))
                .orderDesc(MessageDao.Properties.CreatedTs).list();
    }

    /** Deletes the messages (and member list) of the conversation; true if it had messages. */
    public boolean deleteThread(final String windowId) {
        final MessageDao messageDao = daoSession.getMessageDao();
        final long count = messageDao.queryBuilder().where(MessageDao.Properties.WindowId.eq(windowId)).count();
        daoSession.runInTx(() -> {
            messageDao.queryBuilder().where(MessageDao.Properties.WindowId.eq(windowId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getGroupMsgMemberDao().queryBuilder().where(GroupMsgMemberDao.Properties.ConvId.eq(windowId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        });
        messageDao.detachAll();
        return count > 0;
    }

    public MessageBean getMessageById(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        return daoSession.getMessageDao().load(msgId);
    }

    /** The newest messages (at most limit) of the conversation with the thread id and message type. */
    public ArrayList<MessageBean> getThreadMessages(String threadId, int limit, String type) {
        QueryBuilder<MessageBean> queryBuilder = daoSession.getMessageDao().queryBuilder();
        queryBuilder.where(MessageDao.Properties.WindowId.eq(threadId));
        if (!TextUtils.isEmpty(type)) {
            queryBuilder.where(MessageDao.Properties.Type.eq(type));
        }
        return new ArrayList<>(queryBuilder.orderDesc(MessageDao.Properties.CreatedTs).limit(limit).list());
    }

    /**
     * The newest messages (at most limit) of the room's conversation window; with none stored yet, the room's
     * conversation to open (not stored): an empty message of ours to the room's owner (IMP id) in the room's window.
     */
    public ArrayList<MessageBean> findRoomMessages(String roomId, String impId, int limit) {
        ArrayList<MessageBean> messages = getThreadMessages(roomId, limit, null);
        if (messages.isEmpty() && !TextUtils.isEmpty(impId)) {
            MessageBean room = Utils.createMessageBean(impId, null);
            room.setType(Message.CHAT_TYPE_GROUP);
            room.setWindowId(roomId);
            room.setMsgId(UUID.randomUUID().toString());
            room.setCreatedTs(System.currentTimeMillis());
            messages.add(room);
        }
        return messages;
    }

    public int getTotalUnreadCount() {
        return countUnread(null);
    }

    public int getUnreadCountForConversation(String threadId) {
        return countUnread(threadId);
    }

    private int countUnread(String threadId) {
        String status = MessageDao.Properties.MsgStatus.columnName;
        String sql = "SELECT COUNT(*) FROM \"" + MessageDao.TABLENAME + "\" WHERE (\"" + status + "\" & "
                + Message.STATE_UNREAD + ") = " + Message.STATE_UNREAD;
        String[] args = null;
        if (threadId != null) {
            sql += " AND \"" + MessageDao.Properties.WindowId.columnName + "\" = ?";
            args = new String[] {threadId};
        }
        Cursor cursor = database.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void markMessageRead(String msgId) {
        MessageBean message = getMessageById(msgId);
        if (message != null) {
            message.setMsgStatus(Message.STATE_READ);
            message.setRead(true);
            daoSession.getMessageDao().update(message);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Call history

    public List<CallLogEntry> getCallLogs() {
        return daoSession.getCallLogDao().queryBuilder().orderDesc(CallLogDao.Properties.Time).list();
    }

    /** Replaces the stored call history with the call logs. */
    public void saveCallLogs(final List<CallLogRecord> callLogs) {
        final CallLogDao callLogDao = daoSession.getCallLogDao();
        daoSession.runInTx(() -> {
            callLogDao.deleteAll();
            List<CallLogEntry> entries = new ArrayList<>();
            for (CallLogRecord record : callLogs) {
                entries.add(new CallLogEntry(record.getId(), record.getName(), record.getNumber(),
                        record.getSubscriberType(), record.getDialedNumber(), record.getCalledNumber(),
                        record.getCalledDirectoryName(), record.getCalledGroupId(), record.getConnectedNumber(),
                        record.getConnectedName(), record.getBasicCallType(),
                        record.getTime() != null ? record.getTime().getTime() : null, record.getStartTime(),
                        record.getAnswerTime(), record.getReleaseTime(), record.getSecurityClassification(),
                        record.getRedirectingNumber(), record.getRedirectingName(), record.getRedirectingReason(),
                        record.getType(), record.isEnhanced()));
            }
            callLogDao.insertInTx(entries);
        });
    }

    public void deleteAllCallLogs() {
        daoSession.getCallLogDao().deleteAll();
    }

    //----------------------------------------------------------------------------------------------
    // Locations (most recently used first)

    public List<Location2> getLocations() {
        return daoSession.getLocationDao().queryBuilder().orderDesc(LocationDao.Properties.LastusedTS).list();
    }

    /** Stores the location as the most recently used one. */
    public void updateLocation(Location2 location) {
        location.setLastUsedTs(System.currentTimeMillis());
        daoSession.getLocationDao().insertOrReplace(location);
    }

    /**
     * Keeps the first max locations of the list (most recently used first) in the store, removes the others,
     * and returns the kept ones.
     */
    public List<Location2> trimLocations(List<Location2> locations, int max) {
        final List<Location2> kept = new ArrayList<>(locations.subList(0, Math.min(max, locations.size())));
        final List<Location2> dropped = new ArrayList<>(locations.subList(kept.size(), locations.size()));
        final LocationDao locationDao = daoSession.getLocationDao();
        daoSession.runInTx(() -> {
            for (Location2 location : dropped) {
                if (location.getId() != null) {
                    locationDao.delete(location);
                }
            }
            long now = System.currentTimeMillis();
            for (int i = 0; i < kept.size(); i++) {
                Location2 location = kept.get(i);
                location.setLastUsedTs(now - i);
                locationDao.insertOrReplace(location);
            }
        });
        return kept;
    }

    public void deleteLocation(Location2 location) {
        if (location.getId() != null) {
            daoSession.getLocationDao().delete(location);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Room (MUC) requests: type 2 guest requests, 3 invites, 4 access requests and their answers

    public void saveMucInfo(MUCInfo mucInfo) {
        daoSession.getMUCInfoDao().insertOrReplace(mucInfo);
    }

    public void saveMucBaseInfos(List<? extends MUCBaseInfo> mucBaseInfos) {
        List<MUCInfo> mucInfos = new ArrayList<>();
        for (MUCBaseInfo info : mucBaseInfos) {
            if (TextUtils.isEmpty(info.getPnId())) {
                Logger2.debug(TAG, "Room request without id not stored: " + info.getRoomJid());
                continue;
            }
            mucInfos.add(info instanceof MUCInfo ? (MUCInfo) info : new MUCInfo(info.getRoomJid(), info.getMucInfoType(),
                    info.getParticipantNick(), info.getFirstName(), info.getLastName(), info.getRole(), info.getPhoneId(),
                    info.getAction(), info.getPnId(), info.getGuestJID(), info.getTimeout(), info.getIqId(),
                    info.getInviterJid(), info.getParticipants(), info.getCreatedTs(), info.getStatus(),
                    info.getErrorCode(), info.getErrorType(), info.getMucKey()));
        }
        daoSession.getMUCInfoDao().insertOrReplaceInTx(mucInfos);
    }

    /** The pending requests to join the user's rooms: guest requests and access requests. */
    public List<MUCInfo> getGroupMucInfos() {
        QueryBuilder<MUCInfo> queryBuilder = daoSession.getMUCInfoDao().queryBuilder();
        queryBuilder.whereOr(MUCInfoDao.Properties.MucInfoType.eq(2),
                queryBuilder.and(MUCInfoDao.Properties.MucInfoType.eq(4), MUCInfoDao.Properties.Action.eq("join_request")));
        return queryBuilder.orderAsc(MUCInfoDao.Properties.CreatedTs).list();
    }

    /** The requests and events of the room, oldest first. */
    public List<MUCInfo> getMucInfosByRoom(String roomJid) {
        return daoSession.getMUCInfoDao().queryBuilder().where(MUCInfoDao.Properties.RoomJid.eq(roomJid))
                .orderAsc(MUCInfoDao.Properties.CreatedTs).list();
    }

    public List<MUCInfo> getMucInfosByType(int type, String action) {
        QueryBuilder<MUCInfo> queryBuilder = daoSession.getMUCInfoDao().queryBuilder();
        queryBuilder.where(MUCInfoDao.Properties.MucInfoType.eq(type));
        if (action != null) {
            queryBuilder.where(MUCInfoDao.Properties.Action.eq(action));
        }
        return queryBuilder.orderAsc(MUCInfoDao.Properties.CreatedTs).list();
    }

    /** Deletes the requests of the type (and action, if given) from or to the JID. */
    public void deleteMucInvites(String jid, int type, String action) {
        MUCInfoDao mucInfoDao = daoSession.getMUCInfoDao();
        QueryBuilder<MUCInfo> queryBuilder = mucInfoDao.queryBuilder();
        queryBuilder.where(MUCInfoDao.Properties.MucInfoType.eq(type),
                queryBuilder.or(MUCInfoDao.Properties.ParticipantNick.eq(jid), MUCInfoDao.Properties.InviterJid.eq(jid)));
        if (action != null) {
            queryBuilder.where(MUCInfoDao.Properties.Action.eq(action));
        }
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        mucInfoDao.detachAll();
    }
}
