/*
 * Models one contact whose related records are loaded lazily through greenDAO. These records are
 * the address, the detail record, the subscriber details and the phone numbers, all looked up by
 * contactId. attach must supply a DaoSession before any lazy getter is used, or checkAttached
 * throws a DaoException. Each to-one getter caches the loaded object together with the contactId
 * it was loaded for, and reloads once contactId has been replaced. The to-one setters write
 * contactId from the object they receive. Equality and hashing compare contactId
 * case-insensitively, so two contacts that differ only in the case of their ids count as the same
 * contact.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.log.Logger2;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.util.Utils;

public class Contact2 implements Serializable {

  public static final String TAG = Contact2.class.getSimpleName();
  
  private String firstname;
  private String lastname;
  private String lastUpdateStamp;
  private String impId;
  private String emailId;
  private String primaryNumber;
  private String displayName;
  private String contactId;
  private String privateId;
  private String userId;
  private int type;

  /** Used to resolve relations */
  private transient DaoSession daoSession;

  /** Non-null while the entity is attached to a session. */
  private transient ContactDao contactDao;

  private List<ContactNumber> numbers;

  /**
   * Records which contactId the cached contactDetail was loaded for. Because it is transient, a
   * deserialized contact always reloads its detail on first access.
   */
  private transient String contactDetailKey;

  private ContactDetail contactDetail;

  private transient String contactAddressKey;

  private ContactAddress contactAddress;

  private ContactInfo subscriberDetails;

  /** Used to resolve relations */
  private transient String subscriberDetailsKey;

  public Contact2() {
  }

  /**
   * Must be called before getContactAddress, getContactDetail, getSubscriberDetails or getNumbers.
   * Passing null detaches the contact, so those getters throw again.
   */
  public void attach( DaoSession daoSession ) {
    this.daoSession = daoSession;
    contactDao = daoSession != null ? daoSession.getContactDao() : null;
  }

  /**
   * Thrown exceptions reach the callers of the lazy getters. fetchSubscriberDetails catches such
   * an exception to fall back on the application database.
   */
  private void checkAttached() {
    if (contactDao == null) {
      throw new org.greenrobot.greendao.DaoException( "Entity is detached from DAO context" );
    }
  }

  public void setFirstname( String firstname ) {
    this.firstname = firstname;
  }

  public void setImpId( String impId ) {
    this.impId = impId;
  }

  public void setLastUpdateStamp( String lastUpdateStamp ) {
    this.lastUpdateStamp = lastUpdateStamp;
  }

  public void setLastname( String lastname ) {
    this.lastname = lastname;
  }

  public void setPrimaryNumber( String primaryNumber ) {
    this.primaryNumber = primaryNumber;
  }

  public void setPrivateId( String privateId ) {
    this.privateId = privateId;
  }

  public void setType( int type ) {
    this.type = type;
  }

  /**
   * Rekeys the contact to the details' userId. After this call the address and detail caches no
   * longer match contactId, so their next get triggers a fresh load under the new id. A null
   * argument is rejected before anything changes.
   */
  public void setSubscriberDetails( ContactInfo UCaaSSubscriberDetails ) {
    if (UCaaSSubscriberDetails == null) {
      throw new org.greenrobot.greendao.DaoException( "To-one property 'contactId' has not-null constraint; cannot set to-one to null" );
    }
    synchronized ( this ) {
      subscriberDetails = UCaaSSubscriberDetails;
      contactId = UCaaSSubscriberDetails.getUserId();
      subscriberDetailsKey = contactId;
    }

  }

  public void setUserId( String userId ) {
    this.userId = userId;
  }

  /**
   * Reloads when nothing is cached yet or when contactId is no longer the same object the cache
   * was loaded for. The DAO load happens outside the lock, and only the two assignments are
   * synchronized. A null load result is cached along with its key.
   */
  public ContactAddress getContactAddress() {
    String __key = this.contactId;
    if (contactAddressKey == null || contactAddressKey != __key) {
      checkAttached();
      ContactAddress contactAddressNew = daoSession.getContactAddressDao().load( __key );
      synchronized ( this ) {
        contactAddress = contactAddressNew;
        contactAddressKey = __key;
      }
    }
    return contactAddress;
  }

  /**
   * Follows the same lazy pattern as getContactAddress, but uses the detail DAO.
   */
  public ContactDetail getContactDetail() {
    String __key = this.contactId;
    if (contactDetailKey == null || contactDetailKey != __key) {
      checkAttached();
      ContactDetail contactDetailNew = daoSession.getContactDetailsDao().load( __key );
      synchronized ( this ) {
        contactDetail = contactDetailNew;
        contactDetailKey = __key;
      }
    }
    return contactDetail;
  }

  /**
   * Never returns null; a missing id comes back as "". hashCode relies on this.
   */
  public String getContactId() {
    return contactId != null ? contactId : "";
  }

  /**
   * Compares ids ignoring case. Any exception is logged and answered with false. This covers a
   * non-Contact2 argument, a null argument, or a null contactId on this object.
   */
  @Override
  public boolean equals( Object o ) {
    try {
      Contact2 contactObj = (Contact2) o;
      return contactId.equalsIgnoreCase( contactObj.getContactId() );
    } catch (Exception ex) {
      Logger2.errorWithCause( TAG, ex.getMessage(), ex );
    }
    return false;
  }

  /**
   * Lowercases with Locale.ROOT so that ids that are equal ignoring case hash alike, keeping this
   * consistent with equals. A null id hashes as "".
   */
  @Override
  public int hashCode() {
    return getContactId().toLowerCase( Locale.ROOT ).hashCode();
  }

  /**
   * To-many relationship, resolved on first access (and after reset). Numbers
   * without an address are skipped.
   */
  public List<ContactNumber> getNumbers() {
    // The query runs without the lock. The second null check inside the lock ensures that when two
    // threads race, the list built first is the one kept. The result stays cached even if
    // contactId later changes, until resetNumbers or setNumbers replaces it.
    if (numbers == null) {
      checkAttached();
      List<ContactNumber> numbersNew = daoSession.getContactNumberDao().findByContactId( contactId );
      synchronized ( this ) {
        if (numbers == null) {
          numbers = new ArrayList<ContactNumber>();
          for ( ContactNumber number : numbersNew ) {
            if (!TextUtils.isEmpty( number.getAddress() )) {
              numbers.add( number );
            }
          }
        }
      }
    }
    return numbers;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getEmailId() {
    return emailId;
  }

  public String getFirstname() {
    return firstname;
  }

  /**
   * Delegates entirely to Utils with its flag set to false; this class adds nothing.
   */
  public String getFullName() {
    return Utils.getContactDisplayNameNoFallback( this, false );
  }

  /**
   * In UCaaS mode, an impId from the subscriber details takes precedence and the stored impId is
   * the fallback. The details are fetched even when the contact is detached. Any exception is
   * logged and turned into a null result.
   */
  public String getImpId() {
    try {
      if (Utils.isUcaasMode()) {
        ContactInfo subscriberDetails = fetchSubscriberDetails( true );
        return subscriberDetails != null && subscriberDetails.getImpId() != null
           ? subscriberDetails.getImpId() : this.impId;
      }
      return this.impId;
    } catch (Exception ex) {
      Logger2.errorWithCause( TAG, ex.getMessage(), ex );
    }
    return null;
  }

  public String getLastUpdateStamp() {
    return lastUpdateStamp;
  }

  public String getLastname() {
    return lastname;
  }

  public String getPrimaryNumber() {
    return primaryNumber;
  }

  public String getPrivateId() {
    return privateId;
  }

  public int getType() {
    return type;
  }

  /**
   * Follows the same cache-and-key pattern as the other to-one getters, but loads from the
   * subscriber details DAO by contactId.
   */
  public ContactInfo getSubscriberDetails() {
    String __key = this.contactId;
    if (subscriberDetailsKey == null || subscriberDetailsKey != __key) {
      checkAttached();
      ContactInfo subscriberDetailsNew = daoSession.getUCaaSSubscriberDetailsDao().load( __key );
      synchronized ( this ) {
        subscriberDetails = subscriberDetailsNew;
        subscriberDetailsKey = __key;
      }
    }
    return subscriberDetails;
  }

  /**
   * When the lazy load throws for any reason, a true flag retries through the application's
   * DatabaseManager, looking up by userId and impId instead of contactId. That fallback result is
   * returned without being cached. With the flag false, or with no database, the result is null.
   */
  public ContactInfo fetchSubscriberDetails( boolean fetchIfDetached ) {
    ContactInfo subscriberDetails = null;
    try {
      subscriberDetails = getSubscriberDetails();
    } catch (Exception ex) {
      if (fetchIfDetached) {
        IrisApp app = (IrisApp) Utils.getContext().getApplicationContext();
        DatabaseManager db = app.getDatabase();
        if (db != null) {
          subscriberDetails = db.getSubscriberDetails( userId, impId );
        }
      }
    }
    return subscriberDetails;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * Resets a to-many relationship, making the next get call to query for a fresh
   * result.
   */
  public synchronized void resetNumbers() {
    numbers = null;
  }

  /**
   * Takes contactId from the address. If that id differs from the current one, the other to-one
   * caches will reload on their next access.
   */
  public void setContactAddress( ContactAddress contactAddress ) {
    if (contactAddress == null) {
      throw new org.greenrobot.greendao.DaoException( "To-one property 'contactId' has not-null constraint; cannot set to-one to null" );
    }
    synchronized ( this ) {
      this.contactAddress = contactAddress;
      contactId = contactAddress.getContactId();
      contactAddressKey = contactId;
    }

  }

  public void setContactDetail( ContactDetail contactDetail ) {
    if (contactDetail == null) {
      throw new org.greenrobot.greendao.DaoException( "To-one property 'contactId' has not-null constraint; cannot set to-one to null" );
    }
    synchronized ( this ) {
      this.contactDetail = contactDetail;
      contactId = contactDetail.getContactId();
      contactDetailKey = contactId;
    }

  }

  /**
   * Changes the key for later to-one loads, but leaves an already loaded numbers list in place.
   */
  public void setContactId( String contactId ) {
    this.contactId = contactId;
  }

  public void setNumbers( List<ContactNumber> numbers ) {
    this.numbers = numbers;
  }

  public void setDisplayName( String displayName ) {
    this.displayName = displayName;
  }

  public void setEmailId( String emailId ) {
    this.emailId = emailId;
  }

  /**
   * Leaves every relation unloaded and the contact detached, so attach is still required before
   * any lazy getter is used.
   */
  public Contact2( String firstname, String lastname, String lastUpdateStamp,
      String impId, String emailId, String primaryNumber, String displayName,
      String contactId, String privateId, String userId, int type ) {
    this.firstname = firstname;
    this.lastname = lastname;
    this.lastUpdateStamp = lastUpdateStamp;
    this.impId = impId;
    this.emailId = emailId;
    this.primaryNumber = primaryNumber;
    this.displayName = displayName;
    this.contactId = contactId;
    this.privateId = privateId;
    this.userId = userId;
    this.type = type;
  }
}
