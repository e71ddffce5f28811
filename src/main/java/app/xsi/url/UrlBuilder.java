package app.xsi.url;

import app.log.Logger2;
import app.xsi.service.ResourceIds;
import app.xsi.service.ServiceCodes;
import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceBridge;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.DirectoryType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Constructs XSI endpoint urls.
 */
public class UrlBuilder
{
  private String xsiUrl;
  private String serverUrl;
  private static final String logTag = "d";
  private Context context;
  private String domain;
  private String username;

  public UrlBuilder(Context context, String username, String domain, String xsiActionsPath)
  {
    this.context = context;
    this.username = username;
    this.domain = domain;

    String xsiActionsPathOrResource = xsiActionsPath;

    if (TextUtils.isEmpty(xsiActionsPath))
    {
      xsiActionsPathOrResource = context.getString(ResourceIds.defaultXsiActionsPath);
    }
    else
    {
      // Both slashes are ensured so the path joins the host cleanly and matches the contains check
      // below: "x" becomes "/x/", and "/x/" stays as it is.
      if (!xsiActionsPath.startsWith("/"))
      {
        xsiActionsPathOrResource = "/" + xsiActionsPath;
      }
      if (!xsiActionsPath.endsWith("/"))
      {
        xsiActionsPathOrResource = xsiActionsPathOrResource + "/";
      }
    }

    // If xsi-actions is contained in domain, remove it
    if (this.domain != null && this.domain.contains("/com.belrito.xsi-actions"))
    {
      this.domain = this.domain.substring(0, this.domain.indexOf("/com.belrito.xsi-actions"));
    }

    // domain keeps no actions path; bridge and room urls are built directly on it.
    this.serverUrl = this.domain;

    if (this.serverUrl != null)
    {
      if (this.serverUrl.endsWith("/user"))
      {
        this.serverUrl = this.serverUrl.substring(0, this.serverUrl.length() - 5);
      }

      // Nothing is appended when the actions path already appears anywhere in the url, so a domain
      // that already holds it does not get it twice.
      if (!(this.serverUrl.contains(xsiActionsPathOrResource)))
      {
        this.serverUrl += xsiActionsPathOrResource;
      }

      // Captured before the root segment is added; getMobileIdentityUrl builds on this shorter
      // base.
      this.xsiUrl = this.serverUrl;
      String rootSegment = context.getString(ResourceIds.actionsRootSegment);
      // The root segment is added only when the url does not already end with it.
      if (!serverUrl.endsWith(rootSegment))
      {
        serverUrl += rootSegment;
      }
    }
  }

  /**
   * Constructs url of a conference bridge
   */
  public String getBridgeUrl(ConferenceBridge bridgeData)
  {
    // No separator is inserted between domain and the bridge uri.
    return this.domain + bridgeData.getBridgeUri();
  }

  /**
   * Constructs url of the conference of a conference bridge
   */
  public String getBridgeConferenceUrl(ConferenceBridge bridgeData)
  {
    return this.domain + bridgeData.getBridgeUri() + "/conference";
  }

  /**
   * Constructs url to obtain conference rooms
   */
  public String getRoomUrl(Conference searchedRoom)
  {
    return this.domain + searchedRoom.getConferenceUri();
  }

  /**
   * Constructs url to obtain the user identity from the mobile device
   */
  public String getMobileIdentityUrl(String xsiIdentityUrl)
  {
    // xsiUrl normally ends with the actions path's "/". That slash is dropped before appending, so
    // xsiIdentityUrl must carry its own separator.
    StringBuilder baseUrl = new StringBuilder(xsiUrl);
    if (baseUrl.toString().endsWith("/"))
    {
      baseUrl.deleteCharAt(baseUrl.length() - 1);
    }

    baseUrl.append(xsiIdentityUrl);
    return baseUrl.toString();
  }

  /**
   * Constructs url to obtain version information
   */
  public String getVersionsUrl()
  {
    StringBuilder builder = new StringBuilder(serverUrl);
    builder.append("/versions");
    return builder.toString();
  }

  /**
   * Constructs url to make call by address
   *
   * @return String complete url
   */
  public String getCallAddressUrl(String number, String conferenceId, String pin, boolean isWamDevice, boolean isUvs)
  {
    // The number is always encoded and sent, even when empty. Conference parameters are added only
    // with a non-empty conferenceId. The isUvs case sends roomId and never a pin.
    StringBuilder builder = buildBaseUrl(getConferenceSegment());
    builder.append("?address=");
    builder.append(urlEncode(number));
    if (!TextUtils.isEmpty(conferenceId))
    {
      if (isUvs)
      {
        builder.append("&roomId=");
        builder.append(urlEncode(conferenceId));
      }
      else
      {
        builder.append("&conferenceId=");
        builder.append(urlEncode(conferenceId));
        if (!TextUtils.isEmpty(pin))
        {
          builder.append("&pin=");
          builder.append(urlEncode(pin));
        }
      }
    }

    return builder.toString();
  }

  /**
   * Constructs url to obtain the summary of voicemail messages
   *
   * @return String complete url
   */
  public String getMessageSummaryUrl()
  {
    return buildBaseUrl("/calls/MessageSummary").toString();
  }

  /**
   * Constructs url for the personal assistant service
   *
   * @return String complete url
   */
  public String getPersonalAssistantUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("personalassistant");
    return builder.toString();
  }

  /**
   * Constructs url for enterprise name search
   *
   * @return StringBuilder contains built url
   */
  private StringBuilder buildEnterpriseNameSearchUrl(String searchTerm, String sortColumn, boolean hasExtension, boolean hasWildcard)
  {
    StringBuilder builder = buildBaseUrl(getDirectorySegment());
    builder.append(DirectoryType.ENTERPRISE.getPath());

    // An empty term or a lone "*" returns the bare enterprise url with no query.
    if (!TextUtils.isEmpty(searchTerm) && !"*".equals(searchTerm))
    {
      String searchTerm2 = encodeSearchTerm(searchTerm, hasWildcard);

      builder.append("?name=");
      builder.append(searchTerm2);
      // The "/i" suffix goes only on text fields, never on number, extension or mobileNo.
      builder.append("/i");

      // The 25, 22 and 30 limits apply to the encoded term, including the added asterisks. Without
      // wildcards, "5551234" becomes "*5551234*" (9 characters), while a 24-character term becomes
      // 26 characters and is not sent as number.
      if (hasExtension && searchTerm2.length() <= 25)
      {
        builder.append("&number=");
        builder.append(searchTerm2);
      }
      if (hasExtension && searchTerm2.length() <= 22)
      {
        builder.append("&extension=");
        builder.append(searchTerm2);
      }

      if (hasExtension && searchTerm2.length() <= 30)
      {
        builder.append("&mobileNo=");
        builder.append(searchTerm2);
      }

      builder.append("&emailAddress=");
      builder.append(searchTerm2);
      builder.append("/i");

      builder.append("&impId=");
      builder.append(searchTerm2);
      builder.append("/i");

      builder.append("&userId=");
      builder.append(searchTerm2);
      builder.append("/i");

      // Any one of the fields matching is enough.
      builder.append("&searchCriteriaModeOr=true");

      // Sorting is only requested when a search term is present.
      if (sortColumn != null)
      {
        builder.append("&sortColumn=");
        builder.append(sortColumn);
      }
    }
    return builder;
  }

  /**
   * Constructs url for enterprise first/last name search
   *
   * @return StringBuilder contains built url
   */
  private StringBuilder buildEnterpriseFirstLastSearchUrl(String searchTerm, boolean includesWildcard)
  {
    StringBuilder builder = buildBaseUrl(getDirectorySegment());
    builder.append(DirectoryType.ENTERPRISE.getPath());

    // Splits on the first space only, so "Ann Marie Lee" gives firstName "Ann" and lastName "Marie
    // Lee". A null term throws NullPointerException here, before any empty check. Any term
    // containing a space takes this branch, so " x" searches an empty first name, which is encoded
    // as "**" when wildcards are added.
    int firstIndex = searchTerm.indexOf(' ', 0);

    if (firstIndex != -1)
    {
      String firstName = searchTerm.substring(0, firstIndex);
      firstName = firstName.trim();
      firstName = encodeSearchTerm(firstName, includesWildcard);

      String lastName = searchTerm.substring(firstIndex, searchTerm.length());
      lastName = lastName.trim();
      lastName = encodeSearchTerm(lastName, includesWildcard);

      builder.append("?firstName=");
      builder.append(firstName);
      builder.append("/i");

      builder.append("&lastName=");
      builder.append(lastName);
      builder.append("/i");
      // Both name parts must match, unlike the single-word branch, which matches on any field.
      builder.append("&searchCriteriaModeOr=false");
    }
    else if (!TextUtils.isEmpty(searchTerm) && !"*".equals(searchTerm))
    {
      String searchTermEncoded = encodeSearchTerm(searchTerm, includesWildcard);

      builder.append("?firstName=");
      builder.append(searchTermEncoded);
      builder.append("/i");

      builder.append("&lastName=");
      builder.append(searchTermEncoded);
      builder.append("/i");

      if (searchTermEncoded.length() <= 25)
      {
        builder.append("&number=");
        builder.append(searchTermEncoded);
      }
      if (searchTermEncoded.length() <= 22)
      {
        builder.append("&extension=");
        builder.append(searchTermEncoded);
      }

      if (searchTermEncoded.length() <= 30)
      {
        builder.append("&mobileNo=");
        builder.append(searchTermEncoded);
      }

      builder.append("&emailAddress=");
      builder.append(searchTermEncoded);
      builder.append("/i");

      builder.append("&impId=");
      builder.append(searchTermEncoded);
      builder.append("/i");

      builder.append("&userId=");
      builder.append(searchTermEncoded);
      builder.append("/i");

      builder.append("&searchCriteriaModeOr=true");
    }

    return builder;
  }

  /**
   * Constructs url for directory search
   *
   * @return StringBuilder contains built url
   */
  private StringBuilder buildDirectoryUrl(String searchTerm, DirectoryType directoryType, boolean includesWildcard)
  {
    StringBuilder builder = buildBaseUrl(getDirectorySegment());
    builder.append(directoryType.getPath());

    // Non-enterprise directories search only by name and number.
    if (!TextUtils.isEmpty(searchTerm) && !"*".equals(searchTerm))
    {
      String searchTermEncoded = encodeSearchTerm(searchTerm, includesWildcard);
      builder.append("?name=");
      builder.append(searchTermEncoded);
      builder.append("/i");

      builder.append("&number=");
      builder.append(searchTermEncoded);

      builder.append("&searchCriteriaModeOr=true");
    }

    return builder;
  }

  /**
   * Return directory segment.
   *
   * @return String directory segment
   */
  private String getDirectorySegment()
  {
    return context.getString(ResourceIds.directorySegment);
  }

  /**
   * Return device segment.
   *
   * @return String device segment
   */
  private String getDeviceSegment()
  {
    return context.getString(ResourceIds.deviceSegment);
  }

  /**
   * Return group segment.
   *
   * @return String group segment
   */
  private String getGroupSegment()
  {
    return context.getString(ResourceIds.groupSegment);
  }

  /**
   * Return calls segment.
   *
   * @return String call segment
   */
  private String getCallsSegment()
  {
    return context.getString(ResourceIds.callsSegment);
  }

  /**
   * Returns logCalls segment.
   *
   * @return String call logs segment
   */
  private String getCallLogsSegment()
  {
    return context.getString(ResourceIds.callLogsSegment);
  }

  /**
   * Returns received calls segment.
   *
   * @return String received calls segment
   */
  private String getReceivedSegment()
  {
    return context.getString(ResourceIds.receivedSegment);
  }

  /**
   * Returns conference segment.
   *
   * @return String conference segment
   */
  private String getConferenceSegment()
  {
    return context.getString(ResourceIds.conferenceSegment);
  }

  /**
   * Returns call segment.
   *
   * @return String call segment
   */
  private String getCallSegment()
  {
    return context.getString(ResourceIds.callSegment);
  }

  /**
   * Return user segment.
   *
   * @return String user segment
   */
  private String getUserSegment()
  {
    return context.getString(ResourceIds.userSegment);
  }

  /**
   * Return account segment.
   *
   * @return String account segment
   */
  private String getAccountSegment()
  {
    return context.getString(ResourceIds.accountSegment);
  }

  /**
   * Return service segment.
   *
   * @return String service segment
   */
  private String getServicesSegment()
  {
    return context.getString(ResourceIds.servicesSegment);
  }

  /**
   * Return root segment.
   *
   * @return String root segment
   */
  private String getRootSegment()
  {
    return context.getString(ResourceIds.rootSegment);
  }

  /**
   * Constructs url for facs
   *
   * @return String complete url
   */
  public String getFacUrl()
  {
    StringBuilder builder =
        buildBaseUrl(getAccountSegment()).
            append("FAC");
    return builder.toString();
  }

  /**
   * Constructs url to logout from the server
   *
   * @return String complete url
   */
  public String getLogoutUrl()
  {
    StringBuilder builder =
        buildBaseUrl("/j_logout");
    return builder.toString();
  }

  /**
   * Constructs url for directory search by number
   *
   * @return StringBuilder contains built url
   */
  public StringBuilder buildDirectorySearchByNumberUrl(String searchTerm, DirectoryType directoryType, boolean includesWildcard)
  {
    StringBuilder builder = buildBaseUrl(getDirectorySegment());
    builder.append(directoryType.getPath());

    // This builder has no empty or "*" check, and a null term throws NullPointerException during
    // encoding.
    String searchTermEncoded = encodeSearchTerm(searchTerm, includesWildcard);

    // Encoded terms longer than 22 characters are cut to their first 21.
    if (searchTermEncoded.length() > 22)
    {
      searchTermEncoded = searchTermEncoded.substring(0, 21);
    }

    builder.append("?number=");
    builder.append(searchTermEncoded);

    // extension, mobileNo and OR mode are added only for enterprise; other directory types search
    // by number alone.
    if (directoryType == DirectoryType.ENTERPRISE)
    {
      if (searchTermEncoded.length() <= 22)
      {
        builder.append("&extension=");
        builder.append(searchTermEncoded);
      }

      builder.append("&mobileNo=");
      builder.append(searchTermEncoded);

      builder.append("&searchCriteriaModeOr=true");
    }
    return builder;
  }

  /**
   * Constructs url for the meet-me conference service
   *
   * @return String complete url
   */
  public String getMeetMeUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("meetmeconference");
    return builder.toString();
  }

  /**
   * Constructs url for the user's account
   *
   * @return String complete url
   */
  public String getAccountUrl()
  {
    StringBuilder builder = buildBaseUrl(getAccountSegment());
    return builder.toString();
  }

  /**
   * Builds url to refresh voice messages
   *
   * @return String refresh url
   */
  public String getVoiceMessageRefreshUrl()
  {
    StringBuilder builder = buildBaseUrl("/VoiceMessagingMessages").
        append("/").
        append("Refresh");
    return builder.toString();
  }

  /**
   * Builds url for RemoteOffice
   *
   * @return String remote office url
   */
  public String getRemoteOfficeUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("RemoteOffice");
    return builder.toString();
  }

  /**
   * Builds url for Calls
   *
   * @return String calls url
   */
  public String getCallsUrl()
  {
    StringBuilder builder = buildBaseUrl(getCallsSegment());
    return builder.toString();
  }

  /**
   * Builds url for a single call
   *
   * @return String call url
   */
  public String getCallUrl(String callId)
  {
    StringBuilder builder = buildBaseUrl(getCallsSegment()).
        append("/").
        append(callId).
        append("?allowDetached=true");
    return builder.toString();
  }

  /**
   * Builds url for collaborate
   *
   * @return String collaborate url
   */
  public String getCollaborateUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("collaborate");
    return builder.toString();
  }

  /**
   * Builds url for voice messages, or for a single message if messageId is given
   *
   * @return String voice message url
   */
  public String getVoiceMessageUrl(String messageId)
  {
    StringBuilder builder = buildBaseUrl("/VoiceMessagingMessages");
    // A null messageId gives the collection url; an empty one leaves a trailing "/".
    if (messageId != null)
    {
      builder.
          append("/").append(messageId);
    }
    return builder.toString();
  }

  /**
   * Constructs url for the user
   *
   * @return String complete url
   */
  public String getUserUrl()
  {
    StringBuilder builder = buildBaseUrl(getUserSegment());
    return builder.toString();
  }

  /**
   * Constructs url for the portal password
   *
   * @return String complete url
   */
  public String getPortalPasswordUrl()
  {
    StringBuilder builder = buildBaseUrl(getAccountSegment()).
        append("Password/Portal");
    return builder.toString();
  }

  /**
   * Constructs url for group
   *
   * @return String complete url
   */
  public String getGroupUrl()
  {
    StringBuilder builder = buildBaseUrl(getGroupSegment());
    return builder.toString();
  }

  /**
   * Constructs url for call history logCalls
   *
   * @return String complete url
   */
  public String getCallHistoryUrl()
  {
    StringBuilder builder = buildBaseUrl(getCallLogsSegment());
    return builder.toString();
  }

  /**
   * Constructs url for broadworks anywhere locations
   *
   * @return StringBuilder contains built url
   */
  private StringBuilder getLocationBuilder()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("BroadWorksAnywhere").
        append("/Location/");
    return builder;
  }

  public String getLocationUrl(String id)
  {
    StringBuilder builder = getLocationBuilder();
    builder.append(id);
    return builder.toString();
  }

  public String getLocationUrlByNumber(String number)
  {
    StringBuilder builder = getLocationBuilder();
    builder.append(number);
    return builder.toString();
  }

  public String getBroadWorksAnywhereUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("BroadWorksAnywhere");

    return builder.toString();
  }

  public String getBroadWorksMobilityUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("BroadWorksMobility");
    return builder.toString();
  }

  public String getBroadWorksMobilityNumberUrl(String number)
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("BroadWorksMobility").
        append(context.getString(ResourceIds.mobilityNumberSegment)).
        append(number);
    return builder.toString();
  }

  public String getLocationBaseUrl()
  {
    StringBuilder builder = getLocationBuilder();
    return builder.toString();
  }

  /**
   * Constructs url for broadworks anywhere portal
   *
   * @return String complete url
   */
  public String getBroadWorksAnywherePortalUrl()
  {
    StringBuilder builder = buildBaseUrl(getDirectorySegment()).
        append("broadworksanywhereportal");
    return builder.toString();
  }

  /**
   * Constructs url for callLog. Url is based on if it is enhanced call log or not,
   * and is built according to what kind of call it is.
   *
   * @return String complete url
   */
  public String getCallLogUrl(CallLogRecord callLogRecord)
  {
    // Enhanced records use the received segment as their base. The call type is tested in order
    // received, then missed, and anything else is treated as placed.
    StringBuilder builder = buildBaseUrl(
        callLogRecord.isEnhanced() ?
            getReceivedSegment() :
            getCallLogsSegment());

    if (callLogRecord.isReceivedCall())
    {
      builder.append("received");
    }
    else if (callLogRecord.isMissedCall())
    {
      builder.append("missed");
    }
    else
    {
      builder.append("placed");
    }

    return builder.
        append("/").
        append(callLogRecord.getId()).
        toString();
  }

  /**
   * Constructs url for callRecording services
   *
   * @return String complete url
   */
  public String getCallRecordingUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append("CallRecording");

    return builder.toString();
  }

  /**
   * Constructs url for service
   *
   * @return String complete url
   */
  public String getServiceUrl(int serviceCode)
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment()).
        append(ServiceCodes.getServiceName(serviceCode));

    return builder.toString();
  }

  /**
   * Constructs url for services
   *
   * @return String complete url
   */
  public String getServicesUrl()
  {
    StringBuilder builder = buildBaseUrl(getServicesSegment());

    return builder.toString();
  }

  /**
   * Constructs url for a device, with its name and level as query parameters
   *
   * @return String complete url
   */
  public String getDeviceUrl(String deviceName, String deviceLevel)
  {
    // Uri.Builder encodes the query values itself, unlike the other builders, which call urlEncode
    // explicitly.
    Uri.Builder builder = Uri.parse(buildBaseUrl(getDeviceSegment()).toString()).buildUpon();
    builder.appendQueryParameter("deviceName", deviceName);
    builder.appendQueryParameter("deviceLevel", deviceLevel);
    return builder.toString();
  }

  /**
   * Constructs url for directory search
   *
   * @return StringBuilder contains built url
   */
  public StringBuilder getDirectorySearchUrl(String term,
                                             String sortColumns,
                                             boolean shouldSearchNumbers,
                                             DirectoryType directoryType,
                                             boolean hasFullNameSearch,
                                             boolean includesWildcard)
  {
    StringBuilder builder;
    // Only enterprise searches choose between full-name and first/last search. sortColumns and
    // shouldSearchNumbers take effect only on the full-name path.
    switch (directoryType)
    {
      case ENTERPRISE:
        if (hasFullNameSearch)
        {
          builder = buildEnterpriseNameSearchUrl(term, sortColumns, shouldSearchNumbers, includesWildcard);
        } else
        {
          builder = buildEnterpriseFirstLastSearchUrl(term, includesWildcard);
        }
        break;
      default:
        builder = buildDirectoryUrl(term, directoryType, includesWildcard);
    }

    return builder;
  }

  /**
   * Constructs url for call log list
   *
   * @return String complete url
   */
  public String getCallLogUrlForType(int logType)
  {
    StringBuilder builder = buildBaseUrl(getReceivedSegment());

    // Any other logType returns the bare received-segment url with no type appended.
    if (64 == logType)
    {
      builder.append("received");
    }
    else if (32 == logType)
    {
      builder.append("missed");
    }
    else if (128 == logType)
    {
      builder.append("placed");
    }

    return builder.toString();
  }

  public String getCallLogListUrl()
  {
    StringBuilder builder = buildBaseUrl(getReceivedSegment());

    return builder.toString();
  }

  /**
   * Constructs url for enterprise impId search
   *
   * @return StringBuilder contains built url
   */
  public StringBuilder getImpIdSearchUrl(String impId)
  {
    StringBuilder builder = buildBaseUrl(getDirectorySegment()).
        append(DirectoryType.ENTERPRISE.getPath()).
        append("?impId=").
        append(urlEncode(impId)).
        append("/i");

    return builder;
  }

  /**
   * Constructs url for enterprise userId search
   *
   * @return StringBuilder contains built url
   */
  public StringBuilder getUserIdSearchUrl(String userId)
  {
    // The userId search carries no "/i" suffix, unlike the impId search.
    StringBuilder builder = buildBaseUrl(getDirectorySegment()).
        append(DirectoryType.ENTERPRISE.getPath()).
        append("?userId=").
        append(urlEncode(userId));

    return builder;
  }

  /**
   * Builds the base url of the user, followed by the given path
   *
   * @return StringBuilder
   */
  private StringBuilder buildBaseUrl(String path)
  {
    // Every user url is serverUrl, then the root segment, then the encoded username, then the
    // path, appended verbatim. Each segment therefore supplies its own separators. A null username
    // throws NullPointerException from URLEncoder.
    return new StringBuilder().
        append(serverUrl).
        append(getRootSegment()).
        append(urlEncode(username)).
        append(path);
  }

  /**
   * Constructs url to make a call request
   *
   * @return String complete url
   */
  public String getCallRequestUrl(String localNumber, String destNumber, String conferenceId, String pin, boolean isUvs)
  {
    // Conference parameters follow the same rules as getCallAddressUrl.
    StringBuilder builder = buildBaseUrl(getCallSegment());
    builder.append("?callingPartyAddress=");
    builder.append(urlEncode(localNumber));
    builder.append("&calledPartyAddress=");
    builder.append(urlEncode(destNumber));
    if (!TextUtils.isEmpty(conferenceId))
    {
      if (isUvs)
      {
        builder.append("&roomId=");
        builder.append(urlEncode(conferenceId));
      }
      else
      {
        builder.append("&conferenceId=");
        builder.append(urlEncode(conferenceId));
        if (!TextUtils.isEmpty(pin))
        {
          builder.append("&pin=");
          builder.append(urlEncode(pin));
        }
      }
    }

    return builder.toString();
  }

  /**
   * URL-encodes a string as UTF-8
   *
   * @param string String to encode
   * @return String encoded, or an empty string if encoding fails
   */
  private String urlEncode(String string)
  {
    // If encoding fails, the parameter is sent with an empty value. The Java platform is required
    // to support UTF-8.
    String encodedParam = "";

    try
    {
      encodedParam = URLEncoder.encode(string, "UTF-8");
    }
    catch (UnsupportedEncodingException unsupportedEncodingException)
    {
      Logger2.errorWithCause(logTag, "", unsupportedEncodingException);
    }
    return encodedParam;
  }

  /**
   * Encode the search term and add wildcards (if necessary).
   *
   * @param searchTerm       Search term (e.g. '*user*', 'user*', 'user')
   * @param includesWildcard if true, the term is encoded as is, without adding wildcards.
   * @return String encoded search term.
   */
  private String encodeSearchTerm(String searchTerm, boolean includesWildcard)
  {
    String encodedSearchTerm;
    // Without includesWildcard, asterisks the user typed are removed before wrapping. "a*b"
    // becomes "*ab*" and an empty term becomes "**". URLEncoder leaves "*" unescaped.
    if (includesWildcard)
    {
      encodedSearchTerm = urlEncode(searchTerm);
    }
    else
    {
      // append a * at start and end of search term
      encodedSearchTerm = "*" + searchTerm.replace("*", "") + "*";
      encodedSearchTerm = urlEncode(encodedSearchTerm);
    }
    return encodedSearchTerm;
  }
}
