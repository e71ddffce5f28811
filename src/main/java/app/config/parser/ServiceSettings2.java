/*
 * Holds one parsed service configuration as a flat set of mutable fields that a parser fills
 * through setters and the rest of the client reads through getters and derived predicates. Most
 * fields have initializers, so a setting missing from the input keeps its default. List fields and
 * string fields without an initializer stay null until set. A few setters reshape their input: the
 * XMPP user name is lowercased, the room type is mapped to one of three labels, and retention days
 * are stored one lower. setSipDomain reads the XMPP user name, so that name should be set first.
 * Predicates such as isEmergencyNumber, isConferenceAvailable and the transfer checks combine
 * several fields when called, so they reflect whatever was set last.
 */
package app.config.parser;

import app.util.TextScriptUtils;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;

import java.util.ArrayList;

/**
 * No constructor is declared, so the implicit no-argument one runs, the field initializers below
 * supply the defaults, and every configured value arrives through a setter call.
 */
public class ServiceSettings2 {

    /**
     * The codec lists, emergencyNumbers and orderedTabsList have no initializer and stay null
     * until their setters run. Those setters keep the caller's list object rather than a copy, so
     * later changes the caller makes to that list show through here.
     */
    private ArrayList<String> audioCodecs;
    private ArrayList<String> videoCodecs;
    private String defaultSubTab;
    private String icsiRef;
    private String xmppUserName;
    private String iariRef;
    private String screenSharingAddress;
    private String xmppPassword;
    private String tags;
    private String sipUserName;
    private String sipDomain;
    private String sipPassword;
    private String phoneNumber;
    private String xsiServerRoot;
    private String xmppSecurityLevel;
    private String xsiRoot;
    private String xsiActionsPath;
    private String xsiEventsPath;
    private String conferenceServiceUri;
    /**
     * Numeric fields without an initializer, such as this one and the proxy, register and local
     * port fields, read as 0 until their setters run.
     */
    private int keepAliveIntervalSec;
    private String showDialog;
    private String dialingBehavior;
    private boolean customPresenceRulesEnabled;
    private String displayName;
    private String voicemailCenterNumber;
    private boolean presenceAggregationEnabled;
    private String proxyHost;
    private String recordName;
    private String configName;
    private long vCardInterval;
    private String tabSelectedOnLogin;
    private ArrayList<ServiceTab> orderedTabsList;
    private String registerHost;
    private int proxyPort;
    private ArrayList<String> emergencyNumbers;
    private int registerPort;
    private int localPort;
    private String domain;
    private String updateEmergencyLocationUrl;
    private String guestClientUri;
    private String guestClientDomain;
    private String sipUserAgent;
    private String emergencyDialSequence;
    private String realm;
    private boolean callCenterEnabled;
    /**
     * From here on fields carry explicit initializers. These are the values callers see whenever
     * the configuration source never calls the matching setter.
     */
    private boolean dnsEnabled = false;
    private boolean welcomeDialogEnabled = false;
    private boolean welcomeDialogActive = false;
    private boolean confirmationDialogRecurring = false;
    private boolean voipModeEnabled = false;
    private boolean oneTimeVoipEnabled = false;
    private boolean oneTimeVoipRegister = false;
    /**
     * Returned unchanged by getVoipOverCellularState until setVoipOverCellularState stores
     * something else, null included.
     */
    private String voipOverCellularState = "always-on";
    private boolean singleAlertEnabled = true;
    private String connectType = "udp";
    private boolean rcsTelUri = false;
    private boolean customEnabled = false;
    private boolean sipEnabled = true;
    private boolean accountEnabled = true;
    private boolean connectionEnabled = true;
    private String chatType = "xmpp";
    private boolean secureEnabled = false;
    private boolean voicemailEnabled = true;
    private boolean featureEnabled = false;
    private boolean presenceEnabled = false;
    private boolean enabledState = true;
    private boolean conferenceEnabled = true;
    private boolean transferEnabled = true;
    /**
     * Read ignoring case by the two transfer predicates. The default "full" satisfies both of them
     * as long as transferEnabled stays true.
     */
    private String transferType = "full";
    private boolean circuitSwitchEnabled = false;
    private boolean callParkEnabled = false;
    private boolean securityClassificationEnabled = false;
    private boolean callsRecordingEnabled = false;
    private boolean xsiCacheEnabled = false;
    private boolean enterpriseSourceEnabled = true;
    private boolean enterpriseCommonSourceEnabled = false;
    private boolean personalSourceEnabled = false;
    private boolean groupCommonSourceEnabled = false;
    /**
     * The two XSI search values default to 1500 and 3. Their setters store what they are given
     * with no range check.
     */
    private int xsiSearchDelay = 1500;
    private int xsiMinimalSearchStringLength = 3;
    private boolean showSortOrder = false;
    private String sortOrder = "first";
    private boolean showDisplayOrder = false;
    private String displayOrder = "first";
    private boolean showShortNames = false;
    private String nameFormat = "fullname";
    private String contactCardSyncFrom = "automatic";
    /**
     * When true, isEmergencyNumber falls back to the device's own emergency list after the
     * configured list fails to match. When false, a non-empty configured list is the only source
     * consulted.
     */
    private boolean checkDeviceEmergencyNumbers = true;
    private boolean updateEmergencyLocationEnabled = false;
    /**
     * The default of 900 is kept until setUpdateEmergencyLocationVerificationTimeout replaces it,
     * and that setter applies no bounds.
     */
    private int updateEmergencyLocationVerificationTimeout = 900;
    private boolean updateEmergencyLocationAtLogin = false;
    private boolean updateEmergencyLocationRequired = false;
    private String updateEmergencyLocationRecurring = "always";
    private boolean updateLocationAtWill = false;
    /**
     * String fields initialized to "" start non-null, unlike the string fields declared earlier
     * without a value. Their getters therefore return "" rather than null until a setter stores
     * something else.
     */
    private String externalLink = "";
    private boolean testCallsEnabled = false;
    private boolean testCallsAddRemoveVideoEnabled = false;
    /**
     * Starts as an empty list, so addTestNumber can append without a null check. getTestNumbers
     * hands out this same list object.
     */
    private ArrayList<TestNumber> testNumbers = new ArrayList<>();
    private boolean directoryIntegrationEnabled = true;
    private boolean directorySearchEnabled = true;
    private boolean preventDuplicationEnabled = false;
    private boolean screenSharingEnabled = false;
    /**
     * The many ...Shown flags from here on are plain visibility switches, stored and returned
     * unchanged. Most default to true, so a feature stays visible unless the configuration turns
     * it off. A few, such as callWaitingShown and personalAssistantShown, start false.
     */
    private boolean broadworksAnywhereShown = true;
    private boolean broadworksAnywhereMandatory = false;
    private boolean broadworksAnywhereDescriptionShown = true;
    private boolean broadworksAnywhereCallControlShown = true;
    private boolean broadworksAnywhereDiversionInhibitorShown = true;
    private boolean broadworksAnywhereAnswerConfirmationShown = true;
    private boolean broadworksMobilityShown = true;
    private boolean broadworksMobilityCallControlShown = true;
    private boolean broadworksMobilityDiversionInhibitorShown = true;
    private boolean broadworksMobilityAnswerConfirmationShown = true;
    private boolean broadworksMobilityGroupPagingCallsShown = true;
    private boolean broadworksMobilityClickToDialCallsShown = true;
    private boolean broadworksMobilityPhonesToRingShown = true;
    private boolean broadworksMobilityPersonaManagementEnabled = false;
    private boolean broadworksMobilityCallAnchoringShown = false;
    private boolean callWaitingShown = false;
    private boolean remoteOfficeShown = true;
    private boolean callForwardingAlwaysShown = true;
    private boolean callForwardingBusyESShown = true;
    private boolean callForwardingNotReachableEShown = true;
    private boolean callForwardingNoAnswerShown = true;
    private boolean callingLineIdDeliveryBlockingShown = true;
    private boolean doNotDisturbShown = true;
    private boolean simultaneousRingPersonalShown = true;
    private boolean connectedLineIdentificationPresentationShown = true;
    private boolean connectedLineIdentificationRestrictionShown = true;
    private boolean personalAssistantShown = false;
    private boolean myTelephoneNumberShown = true;
    private boolean callsCircuitSwitchedEnabled = true;
    private boolean defaultCallTypeShown = true;
    private boolean mobileShown = true;
    private boolean voipShown = true;
    private boolean callBackShown = true;
    private boolean callThroughShown = true;
    private boolean alwaysAskShown = true;
    /**
     * The three BroadWorks Anywhere ...Default flags start false and are set independently of the
     * matching ...Shown flags. Setting one never changes the other.
     */
    private boolean broadworksAnywhereDiversionInhibitorDefault = false;
    private boolean broadworksAnywhereAnswerConfirmationDefault = false;
    private boolean broadworksAnywhereCallControlDefault = false;
    private boolean extendedCallControlEnabled = true;
    private boolean extendedCallControlWindowEnabled = false;
    /**
     * Defaults to "ott", so isOttDeployment is true and isMnoScaDeployment false on a fresh
     * instance.
     */
    private String extendedCallControlDeploymentType = "ott";
    private String extendedCallDeviceTypeIncomingCalls = "";
    private String extendedCallDeviceTypeOutgoingCalls = "";
    /**
     * The default of 10000 is returned as-is by getXsiChannelHeartbeat until
     * setXsiChannelHeartbeat replaces it.
     */
    private int xsiChannelHeartbeat = 10000;
    private boolean xsiTransferCallEnabled = false;
    private boolean xsiConferenceCallEnabled = false;
    private boolean pnEnabled = false;
    private boolean mwiEnabled = true;
    private String rejectWithXsiMode = "decline_false";
    private int rejectReason = 1;
    /**
     * 5222 is the conventional XMPP client port and is used unless the configuration supplies
     * another.
     */
    private int xmppPort = 5222;
    private String resource = "";
    private boolean autoSubscribeEnabled = false;
    private boolean chatRecordingEnabled = false;
    private boolean srvEnabled = true;
    private boolean xmppSslEnabled = true;
    private boolean saslEnabled = true;
    private boolean selfSignedCertificateEnabled = false;
    private boolean useDomainForSslValidation = false;
    private boolean xmppSecurityClassificationEnabled = false;
    private boolean pnForChatEnabled = false;
    /**
     * The UMS HTTP strings default to empty rather than null, and umsHttpHostUseSsl defaults to
     * true.
     */
    private String umsHttpSrvName = "";
    private String umsHttpDomainAddress = "";
    private String umsHttpSslPeerVerifyName = "";
    private boolean umsHttpHostUseSsl = true;
    /**
     * The default of 7 is stored directly, whereas setRetentionDays subtracts one from its
     * argument. A configured 7 therefore ends up as 6, while an instance that never received the
     * setting keeps 7.
     */
    private int historyRetentionDays = 7;
    private int sizeLimit = 10;
    private boolean roomsEnabled = true;
    private boolean myRoomEnabled = true;
    private boolean projectRoomsEnabled = false;
    private boolean createProjectRooms = true;
    private boolean autodetectMeetmeConference = false;
    private boolean guestClientSupportEnabled = false;
    private boolean muteEnabled = false;
    /**
     * Compared case-sensitively by isAudioMyRoomMedia, so the default "audio" makes that check
     * true.
     */
    private String myRoomMediaType = "audio";
    /**
     * Starts as the raw string "meetme", not the normalized "Meet-me" that setMyRoomType would
     * store. getMyRoomType returns "meetme" until that setter runs; isMyRoomTypeUvs is false
     * either way.
     */
    private String myRoomType = "meetme";
    private String defaultMyRoomBridge = "";
    private String myRoomConferenceTitle = "MyRoom";
    private boolean pushPresenceEnabled = false;
    private boolean locationsEnabled = false;
    /**
     * Both retry bounds default to 1.
     */
    private int minRetries = 1;
    private int maxRetries = 1;
    private boolean basicAuthEnabled = false;
    private boolean hiraganaNamesEnabled = false;
    private boolean contactTitleEnabled = false;
    private boolean contactDepartmentEnabled = false;
    private boolean groupIdEnabled = false;
    private boolean callHistoryEnabled = false;
    private String helpUrl = "";


    public String getXsiRoot() {
        return xsiRoot;
    }


    public void setBasicAuthEnabled(boolean isBasicAuthEnabled) {
        this.basicAuthEnabled = isBasicAuthEnabled;
    }


    public void setDisplayOrder(String displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public void setVoipShown(boolean isVoipShown) {
        this.voipShown = isVoipShown;
    }

    public boolean hasSipCredentials() {
        // TextUtils.isEmpty treats null and "" alike. Credentials count as present only when both
        // the user name and the password are non-null and non-empty, so a name without a password
        // returns false.
        return !TextUtils.isEmpty(sipUserName) && !TextUtils.isEmpty(sipPassword);
    }

    public void setBroadworksAnywhereCallControlDefault(boolean defaultValue) {
        this.broadworksAnywhereCallControlDefault = defaultValue;
    }

    public void setDnsEnabled(boolean isDnsEnabled) {
        this.dnsEnabled = isDnsEnabled;
    }


    public void setRegisterHost(String registerHost) {
        this.registerHost = registerHost;
    }

    public void setWelcomeDialogEnabled(boolean welcomeDialogEnabled) {
        this.welcomeDialogEnabled = welcomeDialogEnabled;
    }
            
    public boolean isSipEnabled() {
        return sipEnabled;
    }

    public void setBroadworksAnywhereAnswerConfirmationShown(boolean isBroadworksAnywhereAnswerConfirmationShown) {
        this.broadworksAnywhereAnswerConfirmationShown = isBroadworksAnywhereAnswerConfirmationShown;
    }

 
    public void setDoNotDisturbShown(boolean isDoNotDisturbShown) {
        this.doNotDisturbShown = isDoNotDisturbShown;
    }

    public void setRegisterPort(int registerPort) {
        this.registerPort = registerPort;
    }
 
    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public boolean isBasicAuthEnabled() {
        return basicAuthEnabled;
    }

    public void setBroadworksAnywhereDiversionInhibitorDefault(boolean defaultValue) {
        this.broadworksAnywhereDiversionInhibitorDefault = defaultValue;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setRejectReason(int rejectReason) {
        this.rejectReason = rejectReason;
    }

    public void setXmppUserName(String xmppUserName) {
        if (!TextUtils.isEmpty(xmppUserName)) {
            this.xmppUserName = xmppUserName.toLowerCase();
        }
    }
    
    public boolean isBlindOrFullTransferEnabled() {
        // True only while transfer is enabled and the type is "blind" or "full", in any case.
        // "talk-first" or a null type gives false. "full" satisfies both this check and
        // isTalkOrFullTransferEnabled.
        return transferEnabled &&
               ("blind".equalsIgnoreCase(transferType) ||
                "full".equalsIgnoreCase(transferType));
    }

    public void setBroadworksAnywhereCallControlShown(boolean isBroadworksAnywhereCallControlShown) {
        this.broadworksAnywhereCallControlShown = isBroadworksAnywhereCallControlShown;
    }
  
    public void setEmergencyDialSequence(String emergencyDialSequence) {
        // Stored as given. The dial-sequence predicates compare it ignoring case, so "CS-First"
        // already counts as cs-first.
        this.emergencyDialSequence = emergencyDialSequence;
    }

    public void setRejectWithXsiMode(String rejectWithXSIMode) {
        rejectWithXsiMode = rejectWithXSIMode;
    }

    public void setChatRecordingEnabled(boolean enabled) {
        this.chatRecordingEnabled = enabled;
        
    }

    public boolean isBroadworksMobilityPersonaManagementEnabled() {
        return broadworksMobilityPersonaManagementEnabled;
    }

    public void setBroadworksAnywhereDescriptionShown(boolean isBroadworksAnywhereDescriptionShown) {
        this.broadworksAnywhereDescriptionShown = isBroadworksAnywhereDescriptionShown;
    }

    public void setEmergencyNumbers(ArrayList<String> emergencyNumbersArray) {
        // A null or empty list here makes isEmergencyNumber skip the configured check and rely
        // wholly on the device. Entries are compared exactly as stored, so to match a stripped
        // number they must not contain separators themselves.
        this.emergencyNumbers = emergencyNumbersArray;
    }
    
    public void setRemoteOfficeShown(boolean isRemoteOfficeShown) {
        this.remoteOfficeShown = isRemoteOfficeShown;
    }

   
    
    public void setSipDomain(String domain) {
        this.sipDomain = domain;
        // Uses the current xmppUserName, so if setXmppUserName is called after this setter the two
        // values are not reconciled. The order in which the parser calls these two setters
        // matters.
        String jidNode = TextScriptUtils.getJidNode(xmppUserName);
        String jidDomain = TextScriptUtils.getJidDomain(xmppUserName);
        if (!TextUtils.isEmpty(domain)) {
            // append the domain to the XMPP user name
            if (TextUtils.isEmpty(jidNode)) {
                // The rebuilt name is not lowercased again, so the domain keeps its case here even
                // though setXmppUserName lowercases its own input.
                xmppUserName = jidDomain + "@" + domain;
            }
        } else if (!TextUtils.isEmpty(jidNode)) {
            // no domain given: take it from the XMPP user name
            sipDomain = jidDomain;
        }
    }

    public boolean isCallBackShown() {
        return callBackShown;
    }
    

    public void setBroadworksAnywhereAnswerConfirmationDefault(boolean defaultValue) {
        this.broadworksAnywhereAnswerConfirmationDefault = defaultValue;
    }

    public void setUpdateEmergencyLocationAtLogin(boolean enableUpdateEmergencyLocationAtLogin) {
        this.updateEmergencyLocationAtLogin = enableUpdateEmergencyLocationAtLogin;
    }
    
    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setXmppSecurityLevel(String xmppSecurityLevel) {
        this.xmppSecurityLevel = xmppSecurityLevel;
    }

    public boolean isCallParkEnabled() {
        return callParkEnabled;
    }

    public void setBroadworksAnywhereDiversionInhibitorShown(boolean isBroadworksAnywhereDiversionInhibitorShown) {
        this.broadworksAnywhereDiversionInhibitorShown = isBroadworksAnywhereDiversionInhibitorShown;
    }
  
    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }

    // stored one lower than the configured number of days
    public void setRetentionDays(int retentionDays) {
        // Subtracts one with no lower bound: 7 becomes 6, 1 becomes 0 and 0 becomes -1.
        this.historyRetentionDays = retentionDays - 1;
    }
    
    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }
    
    public boolean isEnabledState() {
        return enabledState;
    }

    public void setBroadworksAnywhereMandatory(boolean isBroadworksAnywhereMandatory) {
        this.broadworksAnywhereMandatory = isBroadworksAnywhereMandatory;
    }

    public void setEnterpriseCommonSourceEnabled(boolean isEnterpriseCommonSourceEnabled) {
        this.enterpriseCommonSourceEnabled = isEnterpriseCommonSourceEnabled;
    }

    public void setSizeLimit(int size) {
        // Stored as given; the default of 10 applies only when this setter is never called.
        sizeLimit = size;
    }


    public void setXsiCacheEnabled(boolean isXsiCacheEnabled) {
        this.xsiCacheEnabled = isXsiCacheEnabled;
    }

    public boolean isCallsRecordingEnabled() {
        return callsRecordingEnabled;
    }

    public void setBroadworksAnywhereShown(boolean isBroadworksAnywhereShown) {
        this.broadworksAnywhereShown = isBroadworksAnywhereShown;
    }

    public void setEnterpriseSourceEnabled(boolean isEnterpriseSourceEnabled) {
        this.enterpriseSourceEnabled = isEnterpriseSourceEnabled;
    }

    public void setRoomsEnabled(boolean areRoomsEnabled) {
        this.roomsEnabled = areRoomsEnabled;
    }


    public void setXsiChannelHeartbeat(int xsiChannelHeartbeat) {
        this.xsiChannelHeartbeat = xsiChannelHeartbeat;
    }

    public boolean isCallThroughShown() {
        return callThroughShown;
    }

    public void setBroadworksMobilityAnswerConfirmationShown(boolean isBroadworksMobilityAnswerConfirmationShown) {
        this.broadworksMobilityAnswerConfirmationShown = isBroadworksMobilityAnswerConfirmationShown;
    }


    public void setExtendedCallControlDeploymentType(String extendedCallControlDeploymentType) {
        // Stored without case normalization, and the deployment predicates compare exactly. A
        // configured "OTT" would therefore make isOttDeployment false.
        this.extendedCallControlDeploymentType = extendedCallControlDeploymentType;
    }

    public void setXmppSslEnabled(boolean enabled) {
        this.xmppSslEnabled = enabled;
        
    }

    public void setXsiConferenceCallEnabled(boolean xsiConferenceCallEnabled) {
        this.xsiConferenceCallEnabled = xsiConferenceCallEnabled;
    }

    public boolean isCallingLineIdDeliveryBlockingShown() {
        return callingLineIdDeliveryBlockingShown;
    }

    public void setBroadworksMobilityCallAnchoringShown(boolean isBroadworksMobilityCallAnchoringShown) {
        this.broadworksMobilityCallAnchoringShown = isBroadworksMobilityCallAnchoringShown;
    }

    public void setExtendedCallDeviceTypeIncomingCalls(String extendedCallDeviceTypeIncomingCalls) {
        this.extendedCallDeviceTypeIncomingCalls = extendedCallDeviceTypeIncomingCalls;
    }

    public void setSrvEnabled(boolean enabled) {
        this.srvEnabled = enabled;
        
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public boolean isCallsCircuitSwitchedEnabled() {
        return callsCircuitSwitchedEnabled;
    }

    public void setBroadworksMobilityCallControlShown(boolean isBroadworksMobilityCallControlShown) {
        this.broadworksMobilityCallControlShown = isBroadworksMobilityCallControlShown;
    }

    public void setExtendedCallDeviceTypeOutgoingCalls(String extendedCallDeviceTypeOutgoingCalls) {
        this.extendedCallDeviceTypeOutgoingCalls = extendedCallDeviceTypeOutgoingCalls;
    }


    public void setScreenSharingAddress(String screenSharingAddress) {
        this.screenSharingAddress = screenSharingAddress;
    }

    public void setXsiMinimalSearchStringLength(int xsiMininalSearchStringLength) {
        this.xsiMinimalSearchStringLength = xsiMininalSearchStringLength;
    }

    public boolean isConferenceAvailable() {
        return conferenceEnabled && (isMyRoomTypeUvs() ||
            (!TextUtils.isEmpty(conferenceServiceUri) && !"sip:".equalsIgnoreCase(conferenceServiceUri)));
    }

    public void setBroadworksMobilityClickToDialCallsShown(boolean isBroadworksMobilityClickToDialCallsShown) {
        this.broadworksMobilityClickToDialCallsShown = isBroadworksMobilityClickToDialCallsShown;
    }

    public void setExtendedCallControlEnabled(boolean isExtendedCallControlEnabled) {
        this.extendedCallControlEnabled = isExtendedCallControlEnabled;
    }

    public void setScreenSharingEnabled(boolean isScreenSharingEnabled) {
        this.screenSharingEnabled = isScreenSharingEnabled;
    }

    public void setXsiRoot(String xsiRoot) {
        this.xsiRoot = xsiRoot;
    }


    public boolean isMyRoomTypeUvs() {
        // Case-insensitive, so it holds for the "UVS" that setMyRoomType stores and for any raw
        // value that differs only in case.
        return "UVS".equalsIgnoreCase(myRoomType);
    }

    public void setBroadworksMobilityDiversionInhibitorShown(boolean isBroadworksMobilityDiversionInhibitorShown) {
        this.broadworksMobilityDiversionInhibitorShown = isBroadworksMobilityDiversionInhibitorShown;
    }


    public void setExtendedCallControlWindowEnabled(boolean isExtendedCallControlWindowEnabled) {
        this.extendedCallControlWindowEnabled = isExtendedCallControlWindowEnabled;
    }

    public void setSecurityClassificationEnabled(boolean isSecurityClassificationEnabled) {
        this.securityClassificationEnabled = isSecurityClassificationEnabled;
    }

    public void setXsiSearchDelay(int xsiSearchDelay) {
        this.xsiSearchDelay = xsiSearchDelay;
    }

    public boolean isDefaultCallTypeShown() {
        return defaultCallTypeShown;
    }

    public void setBroadworksMobilityGroupPagingCallsShown(boolean isBroadworksMobilityGroupPagingCallsShown) {
        this.broadworksMobilityGroupPagingCallsShown = isBroadworksMobilityGroupPagingCallsShown;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public void setAutoSubscribeEnabled(boolean enabled) {
        this.autoSubscribeEnabled = enabled;
    }

    public void setXsiTransferCallEnabled(boolean xsiTransferCallEnabled) {
        this.xsiTransferCallEnabled = xsiTransferCallEnabled;
    }
    
    public boolean isCsFirstEmergencyCall() {
        // Each of the three emergency-dial checks matches one literal value of
        // emergencyDialSequence, ignoring case: "cs-first" here, "packet-only" in
        // isEmergencyVoipOnly and "voip-only" in isVoipOnly. A null or unrecognized sequence makes
        // all three false. That is the state until setEmergencyDialSequence runs, since the field
        // has no default.
        return "cs-first".equalsIgnoreCase(emergencyDialSequence);
    }

    public boolean isEmergencyVoipOnly() {
        return "packet-only".equalsIgnoreCase(emergencyDialSequence);
    }
    
    public void setBroadworksMobilityPersonaManagementEnabled(boolean isBroadworksMobilityPersonaManagementEnabled) {
        this.broadworksMobilityPersonaManagementEnabled = isBroadworksMobilityPersonaManagementEnabled;
    }

    public void setGroupCommonSourceEnabled(boolean isGroupCommonSourceEnabled) {
        this.groupCommonSourceEnabled = isGroupCommonSourceEnabled;
    }

    public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) {
        this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
    }

    public void setVCardInterval(long vCardInterval) {
        this.vCardInterval = vCardInterval;
    }
    
  
    public boolean isVoipOnly() {
        return "voip-only".equalsIgnoreCase(emergencyDialSequence);
    }

    public void setBroadworksMobilityPhonesToRingShown(boolean isBroadworksMobilityPhonesToRingShown) {
        this.broadworksMobilityPhonesToRingShown = isBroadworksMobilityPhonesToRingShown;
    }

   

    public void setGroupIdEnabled(boolean isGroupIdEnabled) {
        this.groupIdEnabled = isGroupIdEnabled;
    }

    public void setNameFormat(String shortNames) {
        // Writes nameFormat, whose default is "fullname", despite the parameter's name.
        this.nameFormat = shortNames;
    }

    public boolean isAutodetectMeetmeConference() {
        return autodetectMeetmeConference;
    }

    public boolean isEmergencyNumber(String number) {
        // With no number to test, or with no configured list, the answer comes straight from the
        // platform's PhoneNumberUtils.isEmergencyNumber. In that case checkDeviceEmergencyNumbers
        // is not consulted.
        if (TextUtils.isEmpty(number) || emergencyNumbers == null || emergencyNumbers.isEmpty()) {
            return PhoneNumberUtils.isEmergencyNumber(number);
        }
        // Separators are stripped before comparing, so "11-2" or "1 1 2" matches a configured
        // "112". The configured entries themselves are not stripped.
        String strippedNumber = PhoneNumberUtils.stripSeparators(number);
        for (String num : emergencyNumbers) {
            if (strippedNumber.equalsIgnoreCase(num)) {
                return true;
            }
        }
        // Reached only when no configured entry matched. The device list is then checked only if
        // checkDeviceEmergencyNumbers is true; otherwise the result is false. The raw number, not
        // the stripped one, is what goes to the platform check.
        return checkDeviceEmergencyNumbers && PhoneNumberUtils.isEmergencyNumber(number);
    }

   

    public void setBroadworksMobilityShown(boolean isBroadworksMobilityShown) {
        this.broadworksMobilityShown = isBroadworksMobilityShown;
    }

    public void setGuestClientDomain(String guestClientDomain) {
        this.guestClientDomain = guestClientDomain;
    }

    public void setShowDisplayOrder(boolean showDisplayOrder) {
        this.showDisplayOrder = showDisplayOrder;
    }

    public boolean isUpdateEmergencyLocationAtLogin() {
        return updateEmergencyLocationAtLogin;
    }

    public void setCallBackShown(boolean isCallBackShown) {
        this.callBackShown = isCallBackShown;
    }



    public void setGuestClientSupportEnabled(boolean isGuestClientSupportEnabled) {
        this.guestClientSupportEnabled = isGuestClientSupportEnabled;
    }


    public void setShowShortNames(boolean showShortNames) {
        this.showShortNames = showShortNames;
    }

    public boolean isExtendedCallControlEnabled() {
        return extendedCallControlEnabled;
    }

    public void setCallCenterEnabled(boolean isCallCenterEnabled) {
        this.callCenterEnabled = isCallCenterEnabled;
    }


    public void setGuestClientUri(String guestClientUri) {
        this.guestClientUri = guestClientUri;
    }



    public void setShowSortOrder(boolean showSortOrder) {
        this.showSortOrder = showSortOrder;
    }

    public boolean isExtendedCallControlWindowEnabled() {
        return extendedCallControlWindowEnabled;
    }

    public void setCallForwardingAlwaysShown(boolean isCallForwardingAlwaysSShown) {
        this.callForwardingAlwaysShown = isCallForwardingAlwaysSShown;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public void setShowDialog(String showDialog) {
        this.showDialog = showDialog;
    }

    public boolean isOttDeployment() {
        // Exact, case-sensitive match on "ott". isMnoScaDeployment does the same for "mno_sca", so
        // at most one of the two is true, and both are false for any other value, including null.
        return "ott".equals(extendedCallControlDeploymentType);
    }


    public void setCallForwardingBusyESShown(boolean isCallForwardingBusyESShown) {
        this.callForwardingBusyESShown = isCallForwardingBusyESShown;
    }

    public void setHiraganaNamesEnabled(boolean areHiraganaNamesEnabled) {
        this.hiraganaNamesEnabled = areHiraganaNamesEnabled;
    }

    public void setSimultaneousRingPersonalShown(boolean isSimultaneousRingPersonalShown) {
        this.simultaneousRingPersonalShown = isSimultaneousRingPersonalShown;
    }

    public boolean isMnoScaDeployment() {
        return "mno_sca".equals(extendedCallControlDeploymentType);
    }

    public void setCallForwardingNoAnswerShown(boolean isCallForwardingNoAnswerShown) {
        this.callForwardingNoAnswerShown = isCallForwardingNoAnswerShown;
    }
    
    
    public void setIariRef(String iariRef) {
        this.iariRef = iariRef;
    }
 
  
    public void setSingleAlertEnabled(boolean isSingleAlertEnabled) {
        this.singleAlertEnabled = isSingleAlertEnabled;
    }

    public boolean isGuestClientSupportEnabled() {
        return guestClientSupportEnabled;
    }


    
    
    public void setCallForwardingNotReachableEShown(boolean isCallForwardingNotReachableEShown) {
        this.callForwardingNotReachableEShown = isCallForwardingNotReachableEShown;
    }

    public void setIcsiRef(String icsiRef) {
        this.icsiRef = icsiRef;
    }


    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }
    

    public boolean isMobileShown() {
        return mobileShown;
    }


    public void setVoicemailEnabled(boolean enabled) {
        this.voicemailEnabled = enabled;
        
    }
    
  
    public void setKeepAliveIntervalSec(int keep_alive_interval_sec) {
        // Stored without bounds; zero and negative values are kept exactly as passed.
        keepAliveIntervalSec = keep_alive_interval_sec;
    }

    public void setSipUserAgent(String sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    public void addTestNumber(TestNumber testNumber) {
        // Appends without checking for null or duplicates, so adding the same entry twice makes it
        // appear twice in getTestNumbers.
        this.testNumbers.add(testNumber);
    }


    public boolean isAudioMyRoomMedia() {
        return "audio".equals(myRoomMediaType);
    }

    public void setCallParkEnabled(boolean isCallParkEnabled) {
        this.callParkEnabled = isCallParkEnabled;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

   public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public boolean isMwiEnabled() {
        return mwiEnabled;
    }

    public boolean isMyTelephoneNumberShown() {
        return myTelephoneNumberShown;
    }

    public void setEnabledState(boolean enabled) {
        this.enabledState = enabled;
        
    }
   public void setMwiEnabled(boolean areMWIEnabled) {
        this.mwiEnabled = areMWIEnabled;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
    
    public boolean isPnEnabled() {
        return pnEnabled;
    }


    public boolean isOneTimeVoipEnabled() {
        return oneTimeVoipEnabled;
    }

    public void setCallsRecordingEnabled(boolean isCallsRecordingEnabled) {
        this.callsRecordingEnabled = isCallsRecordingEnabled;
    }

    public void setMobileShown(boolean isMobileShown) {
        this.mobileShown = isMobileShown;
    }

    public void setSaslEnabled(boolean enabled) {
        this.saslEnabled = enabled;
        
    }
    
    public boolean isRoomsEnabled() {
        return roomsEnabled;
    }


    public boolean isOneTimeVoipRegisterDisabled() {
        // Returns the inverse of oneTimeVoipRegister. With the field's default of false this
        // reports true until setOneTimeVoipRegister(true) is called.
        return !oneTimeVoipRegister;
    }

    public void setCallThroughShown(boolean isCallThroughShown) {
        this.callThroughShown = isCallThroughShown;
    }

    public void setMyRoomConferenceTitle(String myRoomConferenceTitle) {
        this.myRoomConferenceTitle = myRoomConferenceTitle;
    }
    
    public void setTabSelectedOnLogin(String tabSelectedOnLogin) {
        // Lowercases with the default locale before storing, e.g. "Calls" becomes "calls". A null
        // argument throws NullPointerException here, whereas setXmppUserName skips null input.
        this.tabSelectedOnLogin = tabSelectedOnLogin.toLowerCase();
    }

    public String getDialingBehavior() {
        return dialingBehavior;
    }
    
  

    public boolean isShowDisplayOrder() {
        return showDisplayOrder;
    }

    public void setCallWaitingShown(boolean isCallWaitingShown) {
        this.callWaitingShown = isCallWaitingShown;
    }

    public void setDefaultMyRoomBridge(String defaultMyRoomBridge) {
        this.defaultMyRoomBridge = defaultMyRoomBridge;
    }


    public void setTags(String tags) {
        this.tags = tags;
    }


    public String getDisplayOrder() {
        return displayOrder;
    }

    public boolean isSingleAlertEnabled() {
        return singleAlertEnabled;
    }
    
    public void setCallingLineIdDeliveryBlockingShown(boolean isCallingLineIdDeliveryBlockingShown) {
        this.callingLineIdDeliveryBlockingShown = isCallingLineIdDeliveryBlockingShown;
    }

    public void setMyRoomEnabled(boolean isMyRoomEnabled) {
        this.myRoomEnabled = isMyRoomEnabled;
    }

    public void setTestCallsAddRemoveVideoEnabled(boolean isTestCallsAddRemoveVideoEnabled) {
        this.testCallsAddRemoveVideoEnabled = isTestCallsAddRemoveVideoEnabled;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public boolean isTalkOrFullTransferEnabled() {
        // Counterpart of isBlindOrFullTransferEnabled: true for "talk-first" or "full" in any
        // case, and only while transferEnabled is set. "blind" gives false here.
        return transferEnabled &&
               ("talk-first".equalsIgnoreCase(transferType) ||
                "full".equalsIgnoreCase(transferType));
    }


    public void setCallsCircuitSwitchedEnabled(boolean isCallsCircuitSwitchedEnabled) {
        this.callsCircuitSwitchedEnabled = isCallsCircuitSwitchedEnabled;
    }

    public void setMyRoomMediaType(String myRoomMediaType) {
        // Stored as given; isAudioMyRoomMedia matches only the exact lowercase "audio".
        this.myRoomMediaType = myRoomMediaType;
    }

    public void setTestCallsEnabled(boolean isTestCallsEnabled) {
        this.testCallsEnabled = isTestCallsEnabled;
    }

    public String getExtendedCallDeviceTypeIncomingCalls() {
        return extendedCallDeviceTypeIncomingCalls;
    }
     
    public boolean isTestCallsWithVideoEnabled() {
        // Both flags must be set; enabling add/remove video without test calls still gives false.
        // isTestCallsAddRemoveVideoEnabled reads the video flag on its own.
        return testCallsEnabled && testCallsAddRemoveVideoEnabled;
    }

   public void setConnectionEnabled(boolean enabled) {
        this.connectionEnabled = enabled;
        
    }

    // normalizes the configured type to "UVS", "Meet-me" or "Other"
    public void setMyRoomType(String myRoomType) {
        // Matching ignores case, so "uvs" and "MeetMe" are both recognized. Anything else,
        // including null, becomes "Other", which makes isMyRoomTypeUvs false.
        if ("UVS".equalsIgnoreCase(myRoomType)) {
            this.myRoomType = "UVS";
        }
        else if ("meetme".equalsIgnoreCase(myRoomType)) {
            this.myRoomType = "Meet-me";   
        } else {
            this.myRoomType = "Other";
        }
    }
    
    public void setTransferEnabled(boolean isTransferEnabled) {
        // Turning this off makes both transfer predicates false whatever the type is.
        // isTransferEnabled returns this flag on its own.
        this.transferEnabled = isTransferEnabled;
    }

    public String getExtendedCallDeviceTypeOutgoingCalls() {
        return extendedCallDeviceTypeOutgoingCalls;
    }

    public boolean isTransferEnabled() {
        return transferEnabled;
    }

    public void setChatType(String chattype) {
        this.chatType = chattype;
    }
    
    public void setMyTelephoneNumberShown2(boolean isMyTelephoneNumberShown) {
        this.myTelephoneNumberShown = isMyTelephoneNumberShown;
        // Besides setting this object's field, the value is pushed into the shared CallSettings
        // instance, so both hold the same flag after the call. Among this class's setters, this is
        // the only one that writes anywhere besides its own fields.
        CallSettings.getInstance().setMyTelephoneNumberShown(isMyTelephoneNumberShown);
    }

    public void setCircuitSwitchEnabled(boolean isCircuitSwitchEnabled) {
        this.circuitSwitchEnabled = isCircuitSwitchEnabled;
    }

    public String getGuestClientUri() {
        return guestClientUri;
    }



    public boolean isCircuitSwitchEnabled() {
        return circuitSwitchEnabled;
    }


    public void setSecureEnabled(boolean enabled) {
        this.secureEnabled = enabled;
        
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setTransferType(String type) {
        // Accepts any string, including null. Only "blind", "talk-first" and "full", in any case,
        // turn on a transfer predicate.
        transferType = type;
    }

    public String getMyRoomConferenceTitle() {
        return myRoomConferenceTitle;
    }

    public boolean isUpdateEmergencyLocationEnabled() {
        return updateEmergencyLocationEnabled;
    }

    public void setCheckDeviceEmergencyNumbers(boolean checkDeviceEmergencyNumbers) {
        this.checkDeviceEmergencyNumbers = checkDeviceEmergencyNumbers;
    }

    public void setXsiServerRoot(String xsiRoot) {
        // Writes xsiServerRoot despite the parameter's name. xsiRoot is a separate field, set by
        // setXsiRoot and read by getXsiRoot; getXsiServerRoot returns this one.
        xsiServerRoot = xsiRoot;
    }
    
    public void setUmsHttpDomainAddress(String umsHttpDomainAddress) {
        this.umsHttpDomainAddress = umsHttpDomainAddress;
    }

    public String getDefaultMyRoomBridge() {
        return defaultMyRoomBridge;
    }

    public boolean isUpdateEmergencyLocationRequired() {  
        return updateEmergencyLocationRequired;
    }
    
    /**
     * Stored verbatim. isConferenceAvailable later rejects null, empty and bare "sip:" values, but
     * this setter accepts them.
     */
    public void setConferenceServiceUri(String conferenceServiceUri) {
        this.conferenceServiceUri = conferenceServiceUri;
    }

    public void setOneTimeVoipEnabled(boolean isOneTimeVoipEnabled) {
        this.oneTimeVoipEnabled = isOneTimeVoipEnabled;
    }

    public void setUmsHttpHostUseSsl(boolean umsHttpHostUseSsl) {
        this.umsHttpHostUseSsl = umsHttpHostUseSsl;
    }

    public String getMyRoomType() {
        return myRoomType;
    }

    public boolean isUpdateLocationAtWill() {
        return updateLocationAtWill;
    }

    public void setWelcomeDialogActive(boolean welcomeDialogEnabled) {
        // Writes welcomeDialogActive, which is separate from the welcomeDialogEnabled flag set by
        // setWelcomeDialogEnabled, even though the parameter carries the other field's name.
        this.welcomeDialogActive = welcomeDialogEnabled;
    }

    public void setOneTimeVoipRegister(boolean oneTimeVoipRegister) {
        // Read only through isOneTimeVoipRegisterDisabled, which reports the inverse of this
        // value.
        this.oneTimeVoipRegister = oneTimeVoipRegister;
    }

    public void setUmsHttpSrvName(String umsHttpSRVName) {
        umsHttpSrvName = umsHttpSRVName;
    }
    
    public String getXsiServerRoot() {
        return xsiServerRoot;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }



    public void setConfirmationDialogRecurring(boolean confirmationDialogRecurring) {
        this.confirmationDialogRecurring = confirmationDialogRecurring;
    }

    public void setOrderedTabsList(ArrayList<ServiceTab> orderedTabsList) {
        // Keeps the caller's list reference; no copy is made and null is accepted.
        this.orderedTabsList = orderedTabsList;
    }

    public void setUmsHttpSslPeerVerifyName(String umsHttpSslPeerVerifyName) {
        this.umsHttpSslPeerVerifyName = umsHttpSslPeerVerifyName;
    }



    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isCallHistoryEnabled() {
        return callHistoryEnabled;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }



    public void setPnEnabled(boolean arePNEnabled) {
        this.pnEnabled = arePNEnabled;
    }

    public void setUpdateEmergencyLocationEnabled(boolean isUpdateEmergencyLocationEnabled) {
        this.updateEmergencyLocationEnabled = isUpdateEmergencyLocationEnabled;
    }

    public String getNameFormat() {
        return nameFormat;
    }



    public boolean isVoipModeEnabled() {
        return voipModeEnabled;
    }
    
    public void setConnectedLineIdentificationPresentationShown(boolean isConnectedLineIdentificationPresentationShown) {
        this.connectedLineIdentificationPresentationShown = isConnectedLineIdentificationPresentationShown;
    }

    public void setPnForChatEnabled(boolean arePNforChatEnabled) {
        this.pnForChatEnabled = arePNforChatEnabled;
    }

 
   

    public void setUpdateEmergencyLocationRecurring(String updateEmergencyLocationRecurring) {
        this.updateEmergencyLocationRecurring = updateEmergencyLocationRecurring;
    }

    public String getSipUserAgent() {
        return sipUserAgent;
    }



    public boolean isVoipShown() {
        return voipShown;
    }
    


    
    public void setConnectedLineIdentificationRestrictionShown(boolean isConnectedLineIdentificationRestrictionShown) {
        this.connectedLineIdentificationRestrictionShown = isConnectedLineIdentificationRestrictionShown;
    }

    public void setPersonalAssistantShown(boolean isPersonalAssistantShown) {
        this.personalAssistantShown = isPersonalAssistantShown;
    }

 
    public void setUpdateEmergencyLocationRequired(boolean updateEmergencyLocationRequired) {
        this.updateEmergencyLocationRequired = updateEmergencyLocationRequired;
    }

    
    public ArrayList<TestNumber> getTestNumbers() {
        // Returns the live list rather than a copy, so additions made through it or through
        // addTestNumber are visible to every holder.
        return testNumbers;
    }
    
    public boolean isXsiConferenceCallEnabled() {
        return xsiConferenceCallEnabled;
    }

    public void setContactCardSyncFrom(String contactCardSyncFrom) {
        this.contactCardSyncFrom = contactCardSyncFrom;
    }

    public void setPersonalSourceEnabled(boolean isPersonalSourceEnabled) {
        this.personalSourceEnabled = isPersonalSourceEnabled;
    }


    public void setUpdateEmergencyLocationUrl(String updateEmergencyLocationURL) {
        updateEmergencyLocationUrl = updateEmergencyLocationURL;
    }
    
    public String getUpdateEmergencyLocationRecurring() {
        return updateEmergencyLocationRecurring;
    }
    
    public boolean isXsiTransferCallEnabled() {
        return xsiTransferCallEnabled;
    }

    public void setContactDepartmentEnabled(boolean isContactDepartmentEnabled) {
        this.contactDepartmentEnabled = isContactDepartmentEnabled;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    

    public void setUpdateEmergencyLocationVerificationTimeout(int updateEmergencyLocationVerificationTimeout) {
        this.updateEmergencyLocationVerificationTimeout = updateEmergencyLocationVerificationTimeout;
    }

    public String getUpdateEmergencyLocationUrl() {
        return updateEmergencyLocationUrl;
    }



    public void setPresenceEnabled(boolean enabled) {
        this.presenceEnabled = enabled;
        
    }

    public void setContactTitleEnabled(boolean isContactTitleEnabled) {
        this.contactTitleEnabled = isContactTitleEnabled;
    }

    public void setPresenceAggregationEnabled(boolean isPresenceAggregationEnabled) {
        this.presenceAggregationEnabled = isPresenceAggregationEnabled;
    }

    public void setUpdateLocationAtWill(boolean isUpdateLocationAtWill) {
        this.updateLocationAtWill = isUpdateLocationAtWill;
    }

    
    public int getUpdateEmergencyLocationVerificationTimeout() {
        return updateEmergencyLocationVerificationTimeout;
    }

  
    public void setAlwaysAskShown(boolean isAlwaysAskShown) {
        this.alwaysAskShown = isAlwaysAskShown;
    }

  
    public void setCreateProjectRooms(boolean createProjectRooms) {
        this.createProjectRooms = createProjectRooms;
    }

    public void setPreventDuplicationEnabled(boolean isPreventDuplicationEnabled) {
        this.preventDuplicationEnabled = isPreventDuplicationEnabled;
    }


    public void setUseDomainForSslValidation(boolean useDomainForSSLValidation) {
        useDomainForSslValidation = useDomainForSSLValidation;
    }

    public String getVoicemailCenterNumber() {
        return voicemailCenterNumber;
    }


    public void setCustomPresenceRulesEnabled(boolean areCustomPresenceRulesEnabled) {
        this.customPresenceRulesEnabled = areCustomPresenceRulesEnabled;
    }
    
    public void setDefaultCallTypeShown(boolean isDefaultCallTypeShown) {
        this.defaultCallTypeShown = isDefaultCallTypeShown;
    }
 
    public void setProjectRoomsEnabled(boolean areProjectRoomsEnabled) {
        this.projectRoomsEnabled = areProjectRoomsEnabled;
    }


    public void setVideoCodecs(ArrayList<String> codecsArray) {
        videoCodecs = codecsArray;
    }

    public String getVoipOverCellularState() {
        return voipOverCellularState ;
    }
   

    public void setAudioCodecs(ArrayList<String> codecsArray) {
        this.audioCodecs = codecsArray;
    }

    public void setDefaultSubTab(String defaultSubTab) {
        this.defaultSubTab = defaultSubTab;
        
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setAccountEnabled(boolean enabled) {
        this.accountEnabled = enabled;
        
    }


    public String getXsiActionsPath() {
        return xsiActionsPath;
    }


    public void setSipEnabled(boolean enabled) {
        this.sipEnabled = enabled;
        
    }

    public void setDialingBehavior(String dialingBehavior) {
        this.dialingBehavior = dialingBehavior;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
    

    public void setVoicemailCenterNumber(String voicemailCenterNumber) {
        this.voicemailCenterNumber = voicemailCenterNumber;
    }
    
    public int getXsiChannelHeartbeat() {
        return xsiChannelHeartbeat;
    }



    public void setXmppSecurityClassificationEnabled(boolean enabled) {
        this.xmppSecurityClassificationEnabled = enabled;
        
    }

    public void setDirectoryIntegrationEnabled(boolean isDirectoryIntegrationEnabled) {
        this.directoryIntegrationEnabled = isDirectoryIntegrationEnabled;
    }

    public void setRcsTelUri(boolean rcsTelUri) {
        this.rcsTelUri = rcsTelUri;
    }

 
 

    public void setVoipModeEnabled(boolean isVoipModeEnabled) {
        this.voipModeEnabled = isVoipModeEnabled;
    }


 
    public String getXsiEventsPath() {
        return xsiEventsPath;
    }

    public void setAutodetectMeetmeConference(boolean autodetectMeetmeConference) {
        this.autodetectMeetmeConference = autodetectMeetmeConference;
    }


    public void setDirectorySearchEnabled(boolean isDirectorySearchEnabled) {
        this.directorySearchEnabled = isDirectorySearchEnabled;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setVoipOverCellularState(String voipOverCellularState) {
        // Replaces the "always-on" default verbatim, and null is stored and later returned as
        // null.
        this.voipOverCellularState = voipOverCellularState;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public boolean isTestCallsAddRemoveVideoEnabled() {
        return testCallsAddRemoveVideoEnabled;
    }

    public boolean isVoicemailEnabled() {
        return voicemailEnabled;
    }

    public String getEmergencyDialMode() {
        // Returns the raw emergencyDialSequence string that the three dial-sequence predicates
        // test, without normalizing it; it is null until set.
        return emergencyDialSequence;
    }

    public boolean isCallFeatureSyncEnabled() {
        // Reads preventDuplicationEnabled, so this check and the value stored by
        // setPreventDuplicationEnabled are one flag under two names. Its default is false.
        return preventDuplicationEnabled;
    }

    public boolean isBroadworksMobilityShown() {
        return broadworksMobilityShown;
    }
}
