/*
 * Holds a contact's organisational details, such as department, title, location, web address and
 * name readings, along with an enterprise flag. The object is keyed by contactId, which is the key
 * Contact2 uses to load it and which setContactDetail copies back into the contact. All fields are
 * nullable and are stored without checks.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

public class ContactDetail implements Serializable {
  private String department;

  private String hiraganaFirstName;
  private String hiraganaLastName;
  private Boolean enterprise;
  private String location;
  private String spEntId;
  private String title;
  private String userId;
  private String web;
  /**
   * This is the key that ties the record to one contact. setContactDetail in Contact2 copies this
   * value into the contact, so it should be set before the object is handed over.
   */
  private String contactId;

  public ContactDetail() {
  }

  public String getContactId() {
    return this.contactId;
  }

  public String getDepartment() {
    return this.department;
  }

  public String getHiraganaFirstName() {
    return this.hiraganaFirstName;
  }

  public String getHiraganaLastName() {
    return this.hiraganaLastName;
  }

  /**
   * Returns the boxed flag unchanged, so callers must allow for null as well as true and false.
   */
  public Boolean getEnterprise() {
    return this.enterprise;
  }

  public String getLocation() {
    return this.location;
  }

  public String getSpEntId() {
    return this.spEntId;
  }

  public String getTitle() {
    return this.title;
  }

  public String getUserId() {
    return this.userId;
  }

  public String getWeb() {
    return this.web;
  }

  public void setContactId( String contactId ) {
    this.contactId = contactId;
  }

  public void setDepartment( String department ) {
    this.department = department;
  }

  public void setHiraganaFirstName( String hiraganaFirstName ) {
    this.hiraganaFirstName = hiraganaFirstName;
  }

  public void setHiraganaLastName( String hiraganaLastName ) {
    this.hiraganaLastName = hiraganaLastName;
  }

  public void setEnterprise( Boolean isEnterprise ) {
    this.enterprise = isEnterprise;
  }

  public void setLocation( String location ) {
    this.location = location;
  }

  public void setSpEntId( String spEntId ) {
    this.spEntId = spEntId;
  }

  public void setTitle( String title ) {
    this.title = title;
  }

  public void setUserId( String userId ) {
    this.userId = userId;
  }

  public void setWeb( String web ) {
    this.web = web;
  }

  /**
   * The parameter order differs from the setters' grouping: isEnterprise is fourth and contactId
   * is last. Swapping two adjacent String arguments would compile without error.
   */
  public ContactDetail( String department, String hiraganaFirstName,
      String hiraganaLastName, Boolean isEnterprise, String location,
      String spEntId, String title, String userId, String web, String contactId ) {
    this.department = department;
    this.hiraganaFirstName = hiraganaFirstName;
    this.hiraganaLastName = hiraganaLastName;
    this.enterprise = isEnterprise;
    this.location = location;
    this.spEntId = spEntId;
    this.title = title;
    this.userId = userId;
    this.web = web;
    this.contactId = contactId;
  }

}
