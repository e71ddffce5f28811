/*
 * Carries one call-history record as nullable boxed fields and derives display values from them.
 * getDisplayName and getDisplayNumber switch to the called-side directory name and the dialed
 * number when the entry is enhanced and its call type is 128. In every other case they use the
 * caller's name and phone number. getDuration turns the answer and release times into elapsed-time
 * text. Numbers are shown through UriFormatter, and an empty number becomes "". The class is
 * Serializable, so the record can be passed as a whole.
 */
package org.belrito.iris.datamodel.db;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.Serializable;

import app.log.UriFormatter;

public class CallLogEntry implements Serializable {

  private String callId;
  private String name;
  private String phoneNumber;
  private String subscriberType;
  private String dialedNumber;
  private String calledNumber;
  private String calledDirectoryName;
  private String calledGroupId;
  private String connectedNumber;
  private String connectedName;
  private String basicCallType;
  private Long time;
  private Long startTime;
  private Long answerTime;
  private Long releaseTime;
  private String securityClassification;
  private String redirectingNumber;
  private String redirectingName;
  private String redirectingReason;
  private Integer callType;
  private Boolean enhanced;

  public CallLogEntry() {
  }

  /**
   * Returns "" for both null and empty input, so callers never receive null here. Any other value
   * is passed to UriFormatter.formatSipUri.
   */
  private String formatPhoneNumber( String phoneNumber ) {
    if (TextUtils.isEmpty( phoneNumber ) ) {
      return "";
    }
    return UriFormatter.formatSipUri( phoneNumber );
  }
  
  /**
   * A null flag counts as not enhanced, so records that never set this flag behave like plain
   * entries.
   */
  public boolean isEnhanced() {
    return enhanced != null && enhanced;
  }
  
  /**
   * Matches the exact lowercase reason string, case-sensitively. A null reason gives false.
   */
  public boolean isHuntGroup() {
     return "hunt-group".equals( redirectingReason );
  }
  
  public boolean isCallType32() {
     return callType == 32;
  }
  
  /**
   * Used together with isEnhanced to decide whether the display getters use the called-side
   * fields.
   */
  public boolean isCallType128() {
     return callType == 128;
  }
  
  public void setAnswerTime( Long answerTime ) {
     this.answerTime = answerTime;
  }
  
  public void setBasicCallType( String basicCallType ) {
     this.basicCallType = basicCallType;
  }
  
  public void setCallType( Integer callType ) {
     this.callType = callType;
  }
  
  public void setCalledDirectoryName( String calledDirectoryName ) {
     this.calledDirectoryName = calledDirectoryName;
  }
  
  public void setCalledGroupId( String calledGroupId ) {
     this.calledGroupId = calledGroupId;
  }
  
  public void setCalledNumber( String calledNumber ) {
     this.calledNumber = calledNumber;
  }
  
  public void setConnectedName( String connectedName ) {
     this.connectedName = connectedName;
  }
  
  public void setConnectedNumber( String connectedNumber ) {
     this.connectedNumber = connectedNumber;
  }
  
  public void setDialedNumber( String dialedNumber ) {
     this.dialedNumber = dialedNumber;
  }
  
  public void setEnhanced( Boolean enhanced ) {
     this.enhanced = enhanced;
  }
  
  public void setCallId( String id ) {
     this.callId = id;
  }
  
  public void setName( String name ) {
     this.name = name;
  }
  
  public void setPhoneNumber( String phoneNumber ) {
     this.phoneNumber = phoneNumber;
  }
  
  public void setRedirectingName( String redirectingName ) {
     this.redirectingName = redirectingName;
  }
  
  public void setRedirectingNumber( String redirectingNumber ) {
     this.redirectingNumber = redirectingNumber;
  }
  
  public void setRedirectingReason( String redirectingReason ) {
     this.redirectingReason = redirectingReason;
  }
  
  public void setReleaseTime( Long releaseTime ) {
     this.releaseTime = releaseTime;
  }
  
  public void setSecurityClassification( String securityClassification ) {
     this.securityClassification = securityClassification;
  }
  
  public void setStartTime( Long startTime ) {
     this.startTime = startTime;
  }
  
  public void setSubscriberType( String subscriberType ) {
     this.subscriberType = subscriberType;
  }
  
  public void setTime( Long time ) {
     this.time = time;
  }
  public Long getAnswerTime() {
     return answerTime;
  }
  public String getBasicCallType() {
     return basicCallType;
  }
  /**
   * A time of 0 on either side counts as unset and yields "". Otherwise the millisecond difference
   * is cut down to whole seconds by integer division and formatted by DateUtils as elapsed time.
   * For example, answer 1,000,000 and release 1,125,999 give 125,999 ms, which becomes 125 s,
   * shown as 2 minutes 5 seconds.
   */
  public String getDuration() {
     if (answerTime == 0 || releaseTime == 0) {
        return "";
     }
     Long duration = (releaseTime - answerTime) / 1000;
     return DateUtils.formatElapsedTime( duration );
  }
  public Integer getCallType() {
     return callType;
  }
  public String getCalledDirectoryName() {
     return calledDirectoryName;
  }
  public String getCalledGroupId() {
     return calledGroupId;
  }
  public String getCalledNumber() {
     return calledNumber;
  }
  public String getConnectedName() {
     return connectedName;
  }
  public String getConnectedNumber() {
     return connectedNumber;
  }
  public String getDialedNumber() {
     return dialedNumber;
  }
  public Boolean getEnhanced() {
     return enhanced;
  }

  /**
   * Starts from name and replaces it with calledDirectoryName only for enhanced entries of call
   * type 128. The replacement can be null if that field was never set.
   */
  public String getDisplayName() {
     String displayName = getName();
     if (isEnhanced() && isCallType128()) {
        displayName = getCalledDirectoryName();
     }
     return displayName;
  }
  
  /**
   * Uses the same condition as getDisplayName, so the name and the number shown for one entry
   * always come from the same side of the call. Both branches go through formatPhoneNumber, so an
   * empty source gives "".
   */
  public String getDisplayNumber() {
     String displayNumber = getFormattedPhoneNumber();
     if (isEnhanced() && isCallType128()) {
        displayNumber = formatPhoneNumber( getDialedNumber() );
     }
     return displayNumber;
  }
  
  public String getFormattedPhoneNumber() {
     return formatPhoneNumber( getPhoneNumber() );
  }
  
  public String getCallId() {
     return callId;
  }
  public String getName() {
     return name;
  }
  public String getPhoneNumber() {
     return phoneNumber;
  }
  public String getRedirectingName() {
     return redirectingName;
  }
  public String getRedirectingNumber() {
     return redirectingNumber;
  }
  public String getRedirectingReason() {
     return redirectingReason;
  }
  public Long getReleaseTime() {
     return releaseTime;
  }
  public String getSecurityClassification() {
     return securityClassification;
  }
  public Long getStartTime() {
     return startTime;
  }
  public String getSubscriberType() {
     return subscriberType;
  }
  public Long getTime() {
     return time;
  }
  
  /**
   * The parameters follow the field declaration order. The first parameter becomes callId. All
   * values are stored as given, with no formatting or null checks.
   */
  public CallLogEntry( String id, String name, String phoneNumber,
        String subscriberType, String dialedNumber, String calledNumber, String calledDirectoryName,
        String calledGroupId, String connectedNumber, String connectedName, String basicCallType,
        Long time, Long startTime, Long answerTime, Long releaseTime,
        String securityClassification, String redirectingNumber, String redirectingName,
        String redirectingReason, Integer callType, Boolean enhanced ) {
     
     this.callId = id;
     this.name = name;
     this.phoneNumber = phoneNumber;
     this.subscriberType = subscriberType;
     this.dialedNumber = dialedNumber;
     this.calledNumber = calledNumber;
     this.calledDirectoryName = calledDirectoryName;
     this.calledGroupId = calledGroupId;
     this.connectedNumber = connectedNumber;
     this.connectedName = connectedName;
     this.basicCallType = basicCallType;
     this.time = time;
     this.startTime = startTime;
     this.answerTime = answerTime;
     this.releaseTime = releaseTime;
     this.securityClassification = securityClassification;
     this.redirectingNumber = redirectingNumber;
     this.redirectingName = redirectingName;
     this.redirectingReason = redirectingReason;
     this.callType = callType;
     this.enhanced = enhanced;
  }

}
