/*
 * Per-session hub for the sixteen DAOs. The constructor clones each DaoConfig from the map
 * DaoMaster built and gives the clone an identity scope of the requested type. It then builds the
 * DAO over that clone and registers the entity class against it, so each session has its own
 * entity caches. clearIdentityScopes empties those caches, and the getters hand out the DAOs built
 * once per session.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.VCardBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * One cloned config per DAO; each holds this session's identity scope, and clearIdentityScopes
     * clears every one of them.
     */
    private final DaoConfig favoriteConfig;
    private final DaoConfig messageConfig;
    private final DaoConfig contactConfig;
    private final DaoConfig contactDetailsConfig;
    private final DaoConfig contactNumberConfig;
    private final DaoConfig contactAddressConfig;
    private final DaoConfig vCardConfig;
    private final DaoConfig groupConfig;
    private final DaoConfig groupMemberConfig;
    private final DaoConfig groupMsgMemberConfig;
    private final DaoConfig locationConfig;
    private final DaoConfig ucaaSSubscriberDetailsConfig;
    private final DaoConfig ucaaSPstnAccessNumberConfig;
    private final DaoConfig mucInfoConfig;
    private final DaoConfig avatarConfig;
    private final DaoConfig callLogConfig;

    /**
     * Created once in the constructor and kept for the session's lifetime; the getters return
     * these same instances.
     */
    private final FavoriteDao favoriteDao;
    private final MessageDao messageDao;
    private final ContactDao contactDao;
    private final ContactDetailsDao contactDetailsDao;
    private final ContactNumberDao contactNumberDao;
    private final ContactAddressDao contactAddressDao;
    private final VCardDao vCardDao;
    private final GroupDao groupDao;
    private final GroupMemberDao groupMemberDao;
    private final GroupMsgMemberDao groupMsgMemberDao;
    private final LocationDao locationDao;
    private final UCaaSSubscriberDetailsDao ucaaSSubscriberDetailsDao;
    private final UCaaSPstnAccessNumberDao ucaaSPstnAccessNumberDao;
    private final MUCInfoDao mucInfoDao;
    private final AvatarDao avatarDao;
    private final CallLogDao callLogDao;

    /**
     * daoConfigMap must hold an entry for every DAO class used below; a missing entry makes get
     * return null and the following clone throw NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // All DAOs of this session run on this one database handle.
        super(db);

        // Cloning before initIdentityScope leaves the master's shared config untouched, so each
        // session picks its own scope: Session from newSession(), or None via
        // newSession(IdentityScopeType.None).
        favoriteConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteConfig.initIdentityScope(type);

        messageConfig = daoConfigMap.get(MessageDao.class).clone();
        messageConfig.initIdentityScope(type);

        contactConfig = daoConfigMap.get(ContactDao.class).clone();
        contactConfig.initIdentityScope(type);

        contactDetailsConfig = daoConfigMap.get(ContactDetailsDao.class).clone();
        contactDetailsConfig.initIdentityScope(type);

        contactNumberConfig = daoConfigMap.get(ContactNumberDao.class).clone();
        contactNumberConfig.initIdentityScope(type);

        contactAddressConfig = daoConfigMap.get(ContactAddressDao.class).clone();
        contactAddressConfig.initIdentityScope(type);

        vCardConfig = daoConfigMap.get(VCardDao.class).clone();
        vCardConfig.initIdentityScope(type);

        groupConfig = daoConfigMap.get(GroupDao.class).clone();
        groupConfig.initIdentityScope(type);

        groupMemberConfig = daoConfigMap.get(GroupMemberDao.class).clone();
        groupMemberConfig.initIdentityScope(type);

        groupMsgMemberConfig = daoConfigMap.get(GroupMsgMemberDao.class).clone();
        groupMsgMemberConfig.initIdentityScope(type);

        locationConfig = daoConfigMap.get(LocationDao.class).clone();
        locationConfig.initIdentityScope(type);

        ucaaSSubscriberDetailsConfig = daoConfigMap.get(UCaaSSubscriberDetailsDao.class).clone();
        ucaaSSubscriberDetailsConfig.initIdentityScope(type);

        ucaaSPstnAccessNumberConfig = daoConfigMap.get(UCaaSPstnAccessNumberDao.class).clone();
        ucaaSPstnAccessNumberConfig.initIdentityScope(type);

        mucInfoConfig = daoConfigMap.get(MUCInfoDao.class).clone();
        mucInfoConfig.initIdentityScope(type);

        avatarConfig = daoConfigMap.get(AvatarDao.class).clone();
        avatarConfig.initIdentityScope(type);

        callLogConfig = daoConfigMap.get(CallLogDao.class).clone();
        callLogConfig.initIdentityScope(type);

        // All configs are prepared before any DAO is built, so every DAO receives a config whose
        // scope already exists, together with this session.
        favoriteDao = new FavoriteDao(favoriteConfig, this);
        messageDao = new MessageDao(messageConfig, this);
        contactDao = new ContactDao(contactConfig, this);
        contactDetailsDao = new ContactDetailsDao(contactDetailsConfig, this);
        contactNumberDao = new ContactNumberDao(contactNumberConfig, this);
        contactAddressDao = new ContactAddressDao(contactAddressConfig, this);
        vCardDao = new VCardDao(vCardConfig, this);
        groupDao = new GroupDao(groupConfig, this);
        groupMemberDao = new GroupMemberDao(groupMemberConfig, this);
        groupMsgMemberDao = new GroupMsgMemberDao(groupMsgMemberConfig, this);
        locationDao = new LocationDao(locationConfig, this);
        ucaaSSubscriberDetailsDao = new UCaaSSubscriberDetailsDao(ucaaSSubscriberDetailsConfig, this);
        ucaaSPstnAccessNumberDao = new UCaaSPstnAccessNumberDao(ucaaSPstnAccessNumberConfig, this);
        mucInfoDao = new MUCInfoDao(mucInfoConfig, this);
        avatarDao = new AvatarDao(avatarConfig, this);
        callLogDao = new CallLogDao(callLogConfig, this);

        // Maps each entity class to its DAO, so the session's generic insert, load and delete
        // calls find the right DAO from the entity's class.
        registerDao(Favorite.class, favoriteDao);
        registerDao(MessageBean.class, messageDao);
        registerDao(Contact2.class, contactDao);
        registerDao(ContactDetail.class, contactDetailsDao);
        registerDao(ContactNumber.class, contactNumberDao);
        registerDao(ContactAddress.class, contactAddressDao);
        registerDao(VCardBean.class, vCardDao);
        registerDao(Group.class, groupDao);
        registerDao(GroupMember.class, groupMemberDao);
        // ConversationMember entities are handled by GroupMsgMemberDao, not by a DAO named after
        // the class.
        registerDao(ConversationMember.class, groupMsgMemberDao);
        registerDao(Location2.class, locationDao);
        // ContactInfo goes to the subscriber-details DAO, just as PstnAccessNumber goes to the
        // PSTN access-number DAO and CacheEntry to the avatar DAO below.
        registerDao(ContactInfo.class, ucaaSSubscriberDetailsDao);
        registerDao(PstnAccessNumber.class, ucaaSPstnAccessNumberDao);
        registerDao(MUCInfo.class, mucInfoDao);
        registerDao(CacheEntry.class, avatarDao);
        registerDao(CallLogEntry.class, callLogDao);
    }

    /**
     * Drops the cached entities in all sixteen scopes, so later loads read fresh rows from the
     * database; entity objects already handed out are kept by their holders but are no longer
     * returned by key lookups.
     */
    public void clearIdentityScopes() {
        favoriteConfig.clearIdentityScope();
        messageConfig.clearIdentityScope();
        contactConfig.clearIdentityScope();
        contactDetailsConfig.clearIdentityScope();
        contactNumberConfig.clearIdentityScope();
        contactAddressConfig.clearIdentityScope();
        vCardConfig.clearIdentityScope();
        groupConfig.clearIdentityScope();
        groupMemberConfig.clearIdentityScope();
        groupMsgMemberConfig.clearIdentityScope();
        locationConfig.clearIdentityScope();
        ucaaSSubscriberDetailsConfig.clearIdentityScope();
        ucaaSPstnAccessNumberConfig.clearIdentityScope();
        mucInfoConfig.clearIdentityScope();
        avatarConfig.clearIdentityScope();
        callLogConfig.clearIdentityScope();

    }

    /**
     * Each getter returns the session's single instance of its DAO; Group.getGroupMembers, for
     * example, reaches GroupMemberDao through getGroupMemberDao.
     */
    public AvatarDao getAvatarDao() {
        return avatarDao;
    }

    public CallLogDao getCallLogDao() {
        return callLogDao;
    }

    public ContactAddressDao getContactAddressDao() {
        return contactAddressDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public ContactDetailsDao getContactDetailsDao() {
        return contactDetailsDao;
    }

    public ContactNumberDao getContactNumberDao() {
        return contactNumberDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupMemberDao getGroupMemberDao() {
        return groupMemberDao;
    }

    /**
     * Handles ConversationMember entities, as registered in the constructor.
     */
    public GroupMsgMemberDao getGroupMsgMemberDao() {
        return groupMsgMemberDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public MUCInfoDao getMUCInfoDao() {
        return mucInfoDao;
    }

    /**
     * Handles PstnAccessNumber entities.
     */
    public UCaaSPstnAccessNumberDao getUCaaSPstnAccessNumberDao() {
        return ucaaSPstnAccessNumberDao;
    }

    /**
     * Handles ContactInfo entities.
     */
    public UCaaSSubscriberDetailsDao getUCaaSSubscriberDetailsDao() {
        return ucaaSSubscriberDetailsDao;
    }

    public VCardDao getVCardDao() {
        return vCardDao;
    }
}
