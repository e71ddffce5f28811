/*
 * Holds a contact's postal address, keyed by contactId, the id that Contact2 loads it by.
 * hasContent lets callers tell an address with any text apart from an empty one.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;

import java.io.Serializable;

public class ContactAddress implements Serializable {
  private String city;
  private String country;
  private String postalCode;
  private String region;
  private Integer source;
  private String street1;
  private String street2;
  private String contactId;
  private String state;

  public ContactAddress() {
  }

  public String getCity() {
    return this.city;
  }

  public String getContactId() {
    return this.contactId;
  }

  public String getCountry() {
    return this.country;
  }

  public String getPostalCode() {
    return this.postalCode;
  }

  public String getRegion() {
    return this.region;
  }

  public Integer getSource() {
    return this.source;
  }

  public String getState() {
    return this.state;
  }

  public String getStreet1() {
    return this.street1;
  }

  public String getStreet2() {
    return this.street2;
  }
  
  /**
   * True as soon as any of the seven text fields is non-empty; null and "" count as empty. source
   * and contactId are not considered, so an address with only those set reports false.
   */
  public boolean hasContent() {
    return !(TextUtils.isEmpty( this.city )
          && TextUtils.isEmpty( this.country )
          && TextUtils.isEmpty( this.postalCode )
          && TextUtils.isEmpty( this.region )
          && TextUtils.isEmpty( this.street1 )
          && TextUtils.isEmpty( this.street2 )
          && TextUtils.isEmpty( this.state ));
  }

  public void setCity( String city ) {
    this.city = city;
  }

  public void setContactId( String contactId ) {
    this.contactId = contactId;
  }

  public void setCountry( String country ) {
    this.country = country;
  }

  public void setPostalCode( String postalCode ) {
    this.postalCode = postalCode;
  }

  public void setRegion( String region ) {
    this.region = region;
  }

  public void setSource( Integer source ) {
    this.source = source;
  }

  public void setState( String state ) {
    this.state = state;
  }

  public void setStreet1( String street1 ) {
    this.street1 = street1;
  }

  public void setStreet2( String street2 ) {
    this.street2 = street2;
  }

  /**
   * The parameters follow the field order, with contactId next to last and state last. All values
   * are stored unchecked.
   */
  public ContactAddress( String city, String country, String postalCode,
      String region, Integer source, String street1, String street2,
      String contactId, String state ) {
    this.city = city;
    this.country = country;
    this.postalCode = postalCode;
    this.region = region;
    this.source = source;
    this.street1 = street1;
    this.street2 = street2;
    this.contactId = contactId;
    this.state = state;
  }

}
