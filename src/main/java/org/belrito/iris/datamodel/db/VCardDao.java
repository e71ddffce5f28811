/*
 * Maps the entity to the VCARD table through greenDAO. The primary key is the text CONTACT_ID, not
 * a row id. One column order governs createTable, both bindValues overloads, both readEntity
 * overloads and readKey. Bind positions are that index plus one, and cursor positions are that
 * index plus the offset. Any new column must be added in the same position in all of them, and in
 * addPlatformColumns for tables that already exist. deleteAll and addPlatformColumns log failures
 * instead of throwing them.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.VCardBean;

import app.log.Logger2;
import org.greenrobot.greendao.AbstractDao;

public class VCardDao extends AbstractDao<VCardBean, String> {

   public static final String TABLENAME = "VCARD";

   /**
    * Each constant's first argument is its column index. The fourth argument marks the primary
    * key, which here is only ContactId. The last argument is the SQL column name used in
    * createTable.
    */
   public static class Properties {

      public final static org.greenrobot.greendao.Property SipURI = new org.greenrobot.greendao.Property(0, String.class, "sipURI", false, "SIP_URI");
      public final static org.greenrobot.greendao.Property ConfCall = new org.greenrobot.greendao.Property(1, String.class, "confCall", false, "CONF_CALL");
      public final static org.greenrobot.greendao.Property Avatar = new org.greenrobot.greendao.Property(2, String.class, "avatar", false, "AVATAR");
      public final static org.greenrobot.greendao.Property MimeType = new org.greenrobot.greendao.Property(3, String.class, "mimeType", false, "MIME_TYPE");
      public final static org.greenrobot.greendao.Property Chat = new org.greenrobot.greendao.Property(4, String.class, "chat", false, "CHAT");
      public final static org.greenrobot.greendao.Property Ts = new org.greenrobot.greendao.Property(5, Long.class, "ts", false, "TS");
      public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(6, String.class, "contactId", true, "CONTACT_ID");
      public final static org.greenrobot.greendao.Property PlatformSelection = new org.greenrobot.greendao.Property(7, String.class, "platformSelection", false, "PLATFORM_SELECTION");
      public final static org.greenrobot.greendao.Property WebexMeetingsUrl = new org.greenrobot.greendao.Property(8, String.class, "webexMeetingsUrl", false, "WEBEX_MEETINGS_URL");
      public final static org.greenrobot.greendao.Property WebexMeetingsSipUrl = new org.greenrobot.greendao.Property(9, String.class, "webexMeetingsSipUrl", false, "WEBEX_MEETINGS_SIP_URL");
   };

   public VCardDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
      super(config, daoSession);
   }
   
   /**
    * Upgrades an existing table with the last three columns. The statements run in order inside
    * one try block. If the first ALTER fails, for example because the column already exists, the
    * remaining ones are skipped and the error is only logged at debug level.
    */
   public static void addPlatformColumns( org.greenrobot.greendao.database.Database db) {
      String query = "";
      try {
         query = "ALTER TABLE " + "\"" + TABLENAME + "\" " +  "ADD COLUMN " + "\"PLATFORM_SELECTION\" TEXT";
         db.execSQL(query);

         query = "ALTER TABLE " + "\"" + TABLENAME + "\" " +  "ADD COLUMN " + "\"WEBEX_MEETINGS_URL\" TEXT";
         db.execSQL(query);

         query = "ALTER TABLE " + "\"" + TABLENAME + "\" " +  "ADD COLUMN " + "\"WEBEX_MEETINGS_SIP_URL\" TEXT";
         db.execSQL(query);
      } catch (Exception e) {
         Logger2.debug("ContactAddressDao", e.getMessage());
      }
   }

   /** Creates the underlying database table. */
   public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
      // With ifNotExists true, an existing table is kept as it is, so any columns it lacks must
      // come from addPlatformColumns. CONTACT_ID is declared NOT NULL, matching the unconditional
      // bind of contactId.
      String constraint = ifNotExists ? "IF NOT EXISTS " : "";
      db.execSQL("CREATE TABLE " + constraint + "\"VCARD\" (" + //
         "\"SIP_URI\" TEXT," + // 0: sipURI
         "\"CONF_CALL\" TEXT," + // 1: confCall
         "\"AVATAR\" TEXT," + // 2: avatar
         "\"MIME_TYPE\" TEXT," + // 3: mimeType
         "\"CHAT\" TEXT," + // 4: chat
         "\"TS\" INTEGER," + // 5: ts
         "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 6: contactId
         "\"PLATFORM_SELECTION\" TEXT," + // 7: platformSelection
         "\"WEBEX_MEETINGS_URL\" TEXT," + // 8: webexMeetingsUrl
         "\"WEBEX_MEETINGS_SIP_URL\" TEXT );"); // 9: webexMeetingsSipUrl
               
   }

   /** Deletes all rows of the table. */
   public static void deleteAll(org.greenrobot.greendao.database.Database db) {
      // Removes the rows but keeps the table. Errors are logged rather than thrown, so a caller
      // cannot tell whether the delete succeeded.
      String query = "DELETE FROM " + TABLENAME;
      try {
         db.execSQL(query);
      } catch (Exception e) {
         Logger2.errorWithCause("VCardDao", e.getMessage(), e);
      }
   }

   @Override
   protected final void bindValues(SQLiteStatement stmt, VCardBean entity) {
      stmt.clearBindings();

      String sipURI = entity.getSipURI();
      if (sipURI != null) {
         stmt.bindString(1, sipURI);
      }

      String confCall = entity.getConfCall();
      if (confCall != null) {
         stmt.bindString(2, confCall);
      }

      String avatar = entity.getAvatar();
      if (avatar != null) {
         stmt.bindString(3, avatar);
      }

      String mimeType = entity.getMimeType();
      if (mimeType != null) {
         stmt.bindString(4, mimeType);
      }

      String chat = entity.getChat();
      if (chat != null) {
         stmt.bindString(5, chat);
      }

      Long ts = entity.getTs();
      if (ts != null) {
         stmt.bindLong(6, ts);
      }
      stmt.bindString(7, entity.getContactId());

      String platformSelection = entity.getPlatformSelection();
      if (platformSelection != null) {
         stmt.bindString(8, platformSelection);
      }
      
      String webexMeetingsUrl = entity.getWebexMeetingsUrl();
      if (webexMeetingsUrl != null) {
         stmt.bindString(9, webexMeetingsUrl);
      }
      
      String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
      if (webexMeetingsSipUrl != null) {
         stmt.bindString(10, webexMeetingsSipUrl);
      }
   }

   @Override
   protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, VCardBean entity) {
      stmt.clearBindings();

      String sipURI = entity.getSipURI();
      if (sipURI != null) {
         stmt.bindString(1, sipURI);
      }

      String confCall = entity.getConfCall();
      if (confCall != null) {
         stmt.bindString(2, confCall);
      }

      String avatar = entity.getAvatar();
      if (avatar != null) {
         stmt.bindString(3, avatar);
      }

      String mimeType = entity.getMimeType();
      if (mimeType != null) {
         stmt.bindString(4, mimeType);
      }

      String chat = entity.getChat();
      if (chat != null) {
         stmt.bindString(5, chat);
      }

      Long ts = entity.getTs();
      if (ts != null) {
         stmt.bindLong(6, ts);
      }
      stmt.bindString(7, entity.getContactId());

      String platformSelection = entity.getPlatformSelection();
      if (platformSelection != null) {
         stmt.bindString(8, platformSelection);
      }
      
      String webexMeetingsUrl = entity.getWebexMeetingsUrl();
      if (webexMeetingsUrl != null) {
         stmt.bindString(9, webexMeetingsUrl);
      }
      
      String webexMeetingsSipUrl = entity.getWebexMeetingsSipUrl();
      if (webexMeetingsSipUrl != null) {
         stmt.bindString(10, webexMeetingsSipUrl);
      }
   }

   @Override
   public String getKey(VCardBean entity) {
      if (entity != null) {
         return entity.getContactId();
      } else {
         return null;
      }
   }

   @Override
   public boolean hasKey(VCardBean entity) {
      return entity.getContactId() != null;
   }

   @Override
   public VCardBean readEntity(Cursor cursor, int offset) {
      VCardBean entity = new VCardBean( //
         cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // sipURI
         cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // confCall
         cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
         cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mimeType
         cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // chat
         cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ts
         cursor.getString(offset + 6), // contactId
         cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // platformSelection
         cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), //webexMeetingsUrl
         cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) //webexMeetingsSipUrl
      );
      return entity;
   }

   @Override
   public void readEntity(Cursor cursor, VCardBean entity, int offset) {
      entity.setSipURI(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
      entity.setConfCall(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
      entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
      entity.setMimeType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
      entity.setChat(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
      entity.setTs(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
      entity.setContactId(cursor.getString(offset + 6));
      entity.setPlatformSelection(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
      entity.setWebexMeetingsUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
      entity.setWebexMeetingsSipUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
   }

   @Override
   protected final String updateKeyAfterInsert(VCardBean entity, long rowId) {
      return entity.getContactId();
   }

   @Override
   public String readKey(Cursor cursor, int offset) {
      return cursor.getString(offset + 6);
   }

   @Override
   protected final boolean isEntityUpdateable() {
      return true;
   }

}
