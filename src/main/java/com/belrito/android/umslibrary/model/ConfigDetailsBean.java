/*
 * Holds client configuration read either from XML through Simple XML annotations or from JSON
 * through the nested Gson deserializer, with most values kept as the raw strings they arrived as.
 * Getters turn those strings into booleans, integers or fallback text on each call through
 * getBooleanValue and parseIntegerValue, so a missing or unreadable value falls back to a default
 * chosen per getter. Nested static classes carry the grouped sections for hub, message gateway,
 * attachments server, voicemail and version control. Two beans are combined by calling
 * mergeConfigDetailBeans on the UCaaS bean with the bwks bean, which fills only the values this
 * bean lacks.
 */
package com.belrito.android.umslibrary.model;

import android.text.TextUtils;

import app.log.Logger2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Simple XML maps the root element named config. With strict set to false, elements and attributes
 * that have no matching field are ignored instead of failing the parse. Every mapping below is
 * optional, so an absent entry leaves its field null.
 */
@Root(name = "config", strict = false)
public class ConfigDetailsBean {

    /**
     * Log tag used when a numeric value cannot be parsed, and by the JSON deserializer when it
     * reports whether a hub section exists.
     */
    private static final String TAG = "ConfigDetailsBean";

    // attachments-server
    @Element(name = "attachments-server", required = false)
    private AttachmentsServerConfigDetail attachmentConfigDetail;

    // bworks anywhere
    @Attribute(name = "default", required = false) @Path("settings/broadworks-anywhere/alert-all-locations")
    private String alertalllocations;

    /**
     * Like alertalllocations, this reads the default attribute of a child of
     * settings/broadworks-anywhere. hasAnswerConfirmation treats any text other than true,
     * ignoring case, as false.
     */
    @Attribute(name = "default", required = false) @Path("settings/broadworks-anywhere/answer-confirmation")
    private String answerConfirmation;

    /**
     * Voicemail section nested under protocols. A separate top-level voice-mail element fills
     * uCaaSVMConfigDetail, so the same element name lands in one of two fields depending on where
     * it sits in the document.
     */
    @Element(name = "voice-mail", required = false) @Path("protocols")
    private VoicemailConfigDetail bkwsVMConfigDetail;

    /**
     * One of two XSI switches. isXSIEnabled reads this one, taken from
     * services/calls/extended-call-control, only when the xsi/xsi-call-control value is empty.
     */
    @Attribute(name = "enabled", required = false) @Path("services/calls/extended-call-control")
    private String bwksXSIEnabled;

    // xsi
    @Attribute(name = "enable_widget", required = false) @Path("services/calls/extended-call-control")
    private String bwksXSIWidgetEnabled;

    /**
     * Read by hasCallControl, where a missing value counts as enabled.
     */
    @Attribute(name = "default", required = false) @Path("settings/broadworks-anywhere/call-control")
    private String callControl;

    /**
     * Call pull switch. isCallPullEnabled counts it as on unless the text is false.
     */
    @Attribute(name = "enabled", required = false) @Path("services/calls/call-pull")
    private String isCallPullEnabled;

    /**
     * Deployment type read from services. It is separate from xsiDeploymentType, which comes from
     * xsi/xsi-call-control/deployment.
     */
    @Attribute(name = "type", required = false) @Path("services/deployment")
    private String deploymentType;

    /**
     * Rooms switch, on by default in isRoomsEnabled. The rooms/myroom element below carries
     * further myroom switches.
     */
    @Attribute(name = "enabled", required = false) @Path("services/rooms")
    private String roomsEnabled;

    /**
     * Top-level deployment-model element mapped to DeploymentModel. Merging copies the other
     * bean's object only when this one is null.
     */
    @Element(name = "deployment-model", required = false)
    private DeploymentModel deploymentModel;

    @Attribute(name = "enabled", required = false) @Path("services/call-history")
    private String callHistoryEnabled;

    /**
     * The three call-history values share one element and differ only by attribute. enabled
     * defaults to true in isBasicCallHistoryEnabled, while enhanced and show-directory-search
     * default to false.
     */
    @Attribute(name = "enhanced", required = false) @Path("services/call-history")
    private String enhancedCallHistoryEnabled;

    @Attribute(name = "show-directory-search", required = false) @Path("services/call-history")
    private String showDirectorySearch;

    /**
     * The visible attributes decide whether each contact setting is offered, and the paired
     * default attributes further down give the preselected choice. All three visible flags default
     * to false.
     */
    @Attribute(name = "visible", required = false) @Path("services/contacts/contacts-sort-order")
    private String contactSortOrderEnabled;

    @Attribute(name = "visible", required = false) @Path("services/contacts/contacts-display-name-order")
    private String contactDisplayNameOrderEnabled;

    @Attribute(name = "visible", required = false) @Path("services/contacts/contacts-short-names")
    private String contactShortNamesEnabled;

    /**
     * When absent, getContactSortOrderDefaultValue returns first instead of null. The display-name
     * order getter does the same, and the short-names getter returns fullname.
     */
    @Attribute(name = "default", required = false) @Path("services/contacts/contacts-sort-order")
    private String contactSortOrderDefaultValue;

    @Attribute(name = "default", required = false) @Path("services/contacts/contacts-display-name-order")
    private String contactDisplayNameOrderDefaultValue;

    @Attribute(name = "default", required = false) @Path("services/contacts/contacts-short-names")
    private String contactShortNamesDefaultValue;

    /**
     * Both cache-control attributes stay unparsed strings. Callers get them through plain getters
     * that supply no default.
     */
    @Attribute(name = "cacheLimit", required = false) @Path("services/contacts/cache-control")
    private String savedContactCachedLimit;
    @Attribute(name = "cacheInterval", required = false) @Path("services/contacts/cache-control")
    private String savedContactCacheInterval;

    /**
     * Deployment type under the xsi element. It is merged like the other strings and returned
     * unparsed.
     */
    @Attribute(name = "type", required = false) @Path("xsi/xsi-call-control/deployment")
    private String xsiDeploymentType;

    /**
     * Takes precedence over bwksXSIEnabled in isXSIEnabled whenever it is non-empty, and is then
     * read with Boolean.parseBoolean.
     */
    @Attribute(name = "enabled", required = false) @Path("xsi/xsi-call-control")
    private String ucaasXSIEnabled;

    @Attribute(name = "enable_widget", required = false) @Path("xsi/xsi-call-control")
    private String ucaasXSIWidgetEnabled;

    /**
     * The three XSI paths are element text, not attributes, under protocols/xsi/paths. Their
     * getters return them unchanged.
     */
    @Element(name = "actions", required = false) @Path("protocols/xsi/paths")
    private String xsiActionPath;

    @Element(name = "events", required = false) @Path("protocols/xsi/paths")
    private String xsiEventsPath;

    @Element(name = "root", required = false) @Path("protocols/xsi/paths")
    private String xsiRoot;

    /**
     * Ring-count bounds are kept as strings. Their getters return them raw, so any numeric parsing
     * is up to the caller.
     */
    @Attribute(name = "min", required = false) @Path("services/number-of-rings-range")
    private String minimumNumberOfRings;

    @Attribute(name = "max", required = false) @Path("services/number-of-rings-range")
    private String maximumNumberOfRings;

    /**
     * Boxed so that an absent attribute stays null. getVersion maps null to 0, and merging treats
     * null as missing.
     */
    @Attribute(name = "version", required = false)
    private Integer version;

    /**
     * The dialpad enabled flag and the preview flag are child elements of
     * services/dialing/dialpad. Dialpad display defaults to true and the preview flag to false.
     */
    @Element(name = "enabled", required = false) @Path("services/dialing/dialpad")
    private String dialpadDisplayEnabled;

    @Element(name = "previewUrlSchemeNumberToDialInDialPad", required = false) @Path("services/dialing/dialpad")
    private String previewUrlSchemeNumberToDialInDialPad;

    // DUAL persona setting
    @Attribute(name = "enabled", required = false) @Path("services/dialing/persona-management")
    private String dualPersonaEnabled;

    /**
     * Top-level name element. The JSON deserializer reads the same value from config.name.
     */
    @Element(name = "name", required = false)
    private String name;

    // Message Gateway config detail.
    @Element(name = "message-gateway", required = false)
    private MessageGatewayConfigDetail messageGateway;

    // Link button(Web button).
    @Element(name = "web-button", required = false) @Path("services/side-menu")
    private LinkBean linkBean;

    // native settings
    @Element(name = "native", required = false) @Path("services/dialing")
    private String nativeCallingEnabled;

    @Element(name = "callthrough", required = false) @Path("services/dialing")
    private String callThroughEnabled;

    @Element(name = "callback", required = false) @Path("services/dialing")
    private String callBackEnabled;

    /**
     * defaultCallingService is passed through unparsed. defaultUseVoip feeds both
     * isDefaultUseVoipEnabled and forceVOIPOnly.
     */
    @Element(name = "default", required = false) @Path("services/dialing")
    private String defaultCallingService;

    @Element(name = "defaultUseVoip", required = false) @Path("services/dialing")
    private String defaultUseVoip;

    /**
     * VoIP mode switch, on by default. When native, callthrough and callback are all explicitly
     * false, this switch makes isOnlyVoIPCallingModeSupported true.
     */
    @Attribute(name = "enabled", required = false) @Path("services/calls/voip-mode")
    private String callVoipEnabled;

    // Call setting one time voip enable disable
    @Attribute(name = "enabled", required = false) @Path("services/calls/one-time-voip")
    private String oneTimeVoipEnabled;

    /**
     * Presence switch, read by isScfPresenceEnabled with a false default.
     */
    @Attribute(name = "enabled", required = false) @Path("services/presence/webex")
    private String scfPresenceEnabled;

    /**
     * SIP user name taken from the credentials element under protocols/sip and returned as is.
     */
    @Element(name = "username", required = false) @Path("protocols/sip/credentials")
    private String sipUsername;

    /**
     * Attribute on the broadworks-anywhere element itself. Advanced options default to enabled.
     */
    @Attribute(name = "enable-advanced-options", required = false) @Path("settings/broadworks-anywhere")
    private String broadWorksAnywhereAdvancedOptions;

    /**
     * Kept as a plain string. The JSON deserializer also reads it from services.dialing.
     */
    @Element(name = "broadWorksAnywherePortalPhoneNumber", required = false) @Path("services/dialing")
    private String broadWorksAnywherePortalPhoneNumber;

    // Hub settings.
    @Element(name = "uchub", required = false)
    private HubConfigDetail hubConfigDetail;

    /**
     * List of service-settings elements under web-call-settings. It stays null when absent, and
     * only in that case does merging take the other bean's list, by reference.
     */
    @ElementList(name = "service-settings", required = false) @Path("services/web-call-settings")
    private List<ServiceSettings> services;

    @ElementList(name = "request-parameters", required = false) @Path("services/web-call-settings")
    private List<CallSettingParameter> parameters;

    /**
     * version-control element under services. Merging copies the other bean's object when this one
     * is null.
     */
    @Element(name = "version-control", required = false) @Path("services")
    private VersionControl versionControl;

    /**
     * Top-level voice-mail element, exposed by getuCaaSVMConfigDetail. The protocols/voice-mail
     * section goes to bkwsVMConfigDetail instead.
     */
    @Element(name = "voice-mail", required = false)
    private VoicemailConfigDetail uCaaSVMConfigDetail;

    // Password Configuration
    @Element(name = "warn-before-days", required = false) @Path("services/password-update")
    private String passwordExpiryWarnBeforeDays;

    /**
     * Password update switch, on by default. The warn-before-days element beside it is parsed only
     * when asked for, with a default supplied by the caller.
     */
    @Attribute(name = "enabled", required = false) @Path("services/password-update")
    private String updatePasswordEnabled;

    // Token Configuration
    @Element(name = "tokenExpiryWarnBeforeDays", required = false) @Path("settings")
    private String tokenExpiryWarnBeforeDays;

    /**
     * Read only through the private getPhoneNumberEnabled, which turns an empty value into true.
     */
    @Attribute(name = "enabled", required = false) @Path("services/my-telephone-number")
    private String phoneNumberEnabled;

    @Attribute(name = "enabled", required = false) @Path("services/personal-assistant-presence/alert-me-first")
    private String alertMeFirstEnabled;

    @Attribute(name = "enabled", required = false) @Path("services/personal-assistant-presence/silent-alert")
    private String silentAlertEnabled;

    /**
     * web-call-settings carries the enabled and url elements as well as the two lists declared
     * above. The enabled flag defaults to false.
     */
    @Element(name = "enabled", required = false) @Path("services/web-call-settings")
    private String webCallSettingsEnabled;

    @Element(name = "url", required = false) @Path("services/web-call-settings")
    private String webCallSettingsUrl;

    @Attribute(name = "enabled", required = false) @Path("services/personal-assistant-presence")
    private String personalAssistantEnabled;

    /**
     * Single alerting switch, on by default in isSingleAlertEnabled.
     */
    @Attribute(name = "enabled", required = false) @Path("services/calls/single-alerting")
    private String singleAlertnabled;

    @Attribute(name = "enabled", required = false) @Path("settings/auto-configure-anywhere")
    private String autoConfigureAnywhereEnabled;

    // Conference call auto join pause.
    @Attribute(name = "pause", required = false) @Path("services/calls/conference/auto-join")
    private String conferencePause;

    // My Rooms
    @Attribute(name = "enabled", required = false) @Path("services/rooms/myroom")
    private String myRoomEnabled;

    /**
     * Dialer keyboard mode. getDialerKeyboardMode returns digits when the attribute is missing, so
     * merging always receives a non-null value from the other bean.
     */
    @Attribute(name = "keyboard-mode", required = false) @Path("settings/dialer")
    private String dialerKeyboardMode;

    /**
     * Element text under rooms/myroom, on by default.
     */
    @Element(name = "include-btbc-link-to-email-invitation", required = false) @Path("services/rooms/myroom")
    private String isIncludeInvitationLinkEnabled;

    // Guest client for my Room
    @Attribute(name = "enabled", required = false) @Path("services/rooms/myroom/guest-client-support")
    private String isGuestClientEnabled;

    /**
     * Guest client URL element beside the enabled attribute above. Both are merged from the bwks
     * bean when empty.
     */
    @Element(name = "guest-client-url", required = false) @Path("services/rooms/myroom/guest-client-support")
    private String guestClientUrl;

    /**
     * The four search-source switches. Enterprise defaults to true; enterprise-common, personal
     * and group-common default to false.
     */
    @Attribute(name = "enabled", required = false) @Path("services/contacts/xsi/search-sources/enterprise")
    private String isEnterpriseSourceEnabled;

    @Attribute(name = "enabled", required = false) @Path("services/contacts/xsi/search-sources/enterprise-common")
    private String isEnterpriseCommonSourceEnabled;

    @Attribute(name = "enabled", required = false) @Path("services/contacts/xsi/search-sources/personal")
    private String isPersonalSourceEnabled;

    @Attribute(name = "enabled", required = false) @Path("services/contacts/xsi/search-sources/group-common")
    private String isGroupCommonSourceEnabled;

    /**
     * Minimum size under contacts/xsi. getMinSize parses it with 1 as the fallback.
     */
    @Element(name = "min-size", required = false) @Path("services/contacts/xsi")
    private String minSize;

    @Attribute(name = "enabled", required = false) @Path("services/rooms/webex-meetings-cross-launch")
    private String webexCrossLaunch;

    /**
     * Login informational dialog. Both enabled and recurring default to false.
     */
    @Attribute(name = "enabled", required = false) @Path("settings/login-informational-dialog")
    private String confirmationDialogEnabled;

    @Attribute(name = "recurring", required = false) @Path("settings/login-informational-dialog")
    private String confirmationDialogRecurring;

    /**
     * show attribute on the same rooms/myroom element that carries enabled. Both default to true.
     */
    @Attribute(name = "show", required = false)
    @Path("services/rooms/myroom")
    private String isMyRoomShowEnabled;

    /**
     * Both side-menu visible elements default to true, so each entry shows unless its text is
     * false.
     */
    @Element(name = "visible", required = false)
    @Path("services/side-menu/do-not-disturb")
    private String showDnd;

    @Element(name = "visible", required = false)
    @Path("services/side-menu/call-forwarding")
    private String showCallForwarding;

    /**
     * This field has no Simple XML annotation, so parsing leaves the fixed default in place. Only
     * setCompanyName replaces it.
     */
    private String companyName = "ExampleCorp";

    /**
     * Returns the opposite of defaultValue only when key matches the text of that opposite,
     * ignoring case. Anything else, including null, empty or unrelated text, yields defaultValue.
     * With default true, FALSE gives false while no, 0 or null give true. With default false, only
     * true in any letter case gives true.
     */
    public static boolean getBooleanValue(String key, boolean defaultValue) {
        boolean value;
        // String.valueOf turns the flipped default into the text true or false. Calling
        // equalsIgnoreCase on that non-null string accepts a null key and simply returns false for
        // it.
        if (String.valueOf(!defaultValue).equalsIgnoreCase(key))
            value = !defaultValue;
        else
            value = defaultValue;

        return value;
    }


    /**
     * Parses value as a decimal int, falling back to defaultValue when the value is null, empty or
     * not a valid int. For example, 5060 gives 5060. The text 50x0, or 99999999999 because it
     * exceeds int range, is logged and gives the default.
     */
    public static int parseIntegerValue(String value, int defaultValue) {
        if (!TextUtils.isEmpty(value)) {
            try {
                // Integer.parseInt rejects surrounding spaces and out-of-range values with
                // NumberFormatException, so such text also ends at the default.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                Logger2.errorWithCause(TAG, "Not able to parse " + value, e);
            }
        } // else use the default value is its not present in config
        return defaultValue;
    }

    /**
     * Hub config detail.
     */
    public static class HubConfigDetail {
        /**
         * enabled is a direct child element. isEnabled counts it as off unless it reads true.
         */
        @Element(name = "enabled", required = false)
        private String enabled;

        /**
         * All four URL fields map an element named url. Each Path picks the child it comes from:
         * login, settings, contextual-gadget or heartbeat.
         */
        @Element(name = "url", required = false)
        @Path("login")
        private String loginUrl;

        @Element(name = "url", required = false)
        @Path("settings")
        private String settingsUrl;

        @Element(name = "url", required = false)
        @Path("contextual-gadget")
        private String contextualGadgetUrl;

        @Element(name = "url", required = false)
        @Path("heartbeat")
        private String heartbeatUrl;

        /**
         * The metrics element holds enabled and three id elements. Metrics count as on in
         * isMetricsEnabled unless the text is false.
         */
        @Element(name = "enabled", required = false)
        @Path("metrics")
        private String metricsEnabled ;


        @Element(name = "serviceProviderId", required = false)
        @Path("metrics")
        private String serviceProviderId;

        @Element(name = "resellerId", required = false)
        @Path("metrics")
        private String resellerId;

        @Element(name = "companyId", required = false)
        @Path("metrics")
        private String companyId;

        public boolean isMetricsEnabled() {
            return getBooleanValue(metricsEnabled, true);
        }

        public String getServiceProviderId() {
            return serviceProviderId;
        }

        public String getResellerId() {
            return resellerId;
        }

        public String getCompanyId() {
            return companyId;
        }

        public boolean isEnabled() {
            return getBooleanValue(enabled, false);
        }

        public String getHeartbeatUrl() {
            return heartbeatUrl;
        }

        public void setHeartbeatUrl(String heartbeatUrl) {
            this.heartbeatUrl = heartbeatUrl;
        }

        public String getContextualGadgetUrl() {
            return contextualGadgetUrl;
        }

        public void setContextualGadgetUrl(String contextualGadgetUrl) {
            this.contextualGadgetUrl = contextualGadgetUrl;
        }

        public String getSettingsUrl() {
            return settingsUrl;
        }

        /**
         * Writes settingsUrl, the value that getSettingsUrl returns.
         */
        public void setSettingsUrl(String hubButtonUrl) {
            this.settingsUrl = hubButtonUrl;
        }

        /**
         * @return url that points to UCHUB login page.
         */
        public String getLoginUrl() {
            return loginUrl;
        }

        public void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        public void setEnabled(String uchubEnabled) {
            this.enabled = uchubEnabled;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public void setResellerId(String resellerId) {
            this.resellerId = resellerId;
        }

        public void setMetricsEnabled(String metricsEnabled) {
            this.metricsEnabled = metricsEnabled;
        }

        public void setServiceProviderId(String serviceProviderId) {
            this.serviceProviderId = serviceProviderId;
        }
    }

    /**
     * Message Gateway  config details
     */
    public static class MessageGatewayConfigDetail {
        /**
         * Gateway switch. The outer bean's isMessageGatewayEnabled also requires the section
         * itself to exist.
         */
        @Element(name = "enabled", required = false)
        private String enabled;

        /**
         * Credentials come from a nested credentials element. In the outer bean,
         * validateMessageGatewayParam requires username, password and domain name to be non-empty.
         */
        @Element(name = "username", required = false) @Path("credentials")
        private String username;

        @Element(name = "password", required = false) @Path("credentials")
        private String password;

        @Element(name = "name", required = false) @Path("domain")
        private String domainName;

        @Element(name = "dns-method", required = false) @Path("domain")
        private String domainDNSMethod;

        /**
         * The port stays a string until getDomainPort parses it.
         */
        @Element(name = "port", required = false) @Path("domain")
        private String domainPort;

        /**
         * srv-svc-name element, exposed as the service type.
         */
        @Element(name = "srv-svc-name", required = false) @Path("domain")
        private String serviceType;

        @Element(name = "secure", required = false)
        private String secure;

        @Element(name = "context", required = false)
        private String context;

        @Element(name = "smsDomain", required = false)
        private String smsDomain;

        public boolean isEnabled() {
            return getBooleanValue(enabled, false);
        }

        public void setEnabled(String messageGatewayEnabled) {
            this.enabled = messageGatewayEnabled;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDomainName() {
            return domainName;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        public String getDomainDNSMethod() {
            return domainDNSMethod;
        }

        public void setDomainDNSMethod(String domainDNSMethod) {
            this.domainDNSMethod = domainDNSMethod;
        }

        /**
         * Parsed on each call with 0 as the fallback, so a missing or malformed port reads as 0.
         */
        public int getDomainPort() {
            return parseIntegerValue(domainPort, 0);
        }

        public void setDomainPort(String domainPort) {
            this.domainPort = domainPort;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        /**
         * Only the text true, ignoring case, turns secure on.
         */
        public boolean isSecure() {
            return getBooleanValue(secure, false);
        }

        public void setSecure(String secure) {
            this.secure = secure;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getSmsDomain() {
            return smsDomain;
        }

        public void setSmsDomain(String smsDomain) {
            this.smsDomain = smsDomain;
        }
    }

    /**
     * Holds the attachments-server section. It exposes only setters, which the JSON deserializer
     * reaches through getAttachmentDetail.
     */
    public static class AttachmentsServerConfigDetail {
        @Element(name = "enabled", required = false)
        private String enabled;

        @Element(name = "name", required = false) @Path("domain")
        private String domainName;

        @Element(name = "dns-method", required = false) @Path("domain")
        private String domainDNSMethod;

        @Element(name = "port", required = false) @Path("domain")
        private String domainPort;

        @Element(name = "secure", required = false)
        private String secure;

        @Element(name = "context", required = false)
        private String context;

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        public void setDomainDNSMethod(String domainDNSMethod) {
            this.domainDNSMethod = domainDNSMethod;
        }

        public void setDomainPort(String domainPort) {
            this.domainPort = domainPort;
        }

        public void setSecure(String secure) {
            this.secure = secure;
        }

        public void setContext(String context) {
            this.context = context;
        }
    }

    /**
     * Voicemail  config details.
     */
    public static class VoicemailConfigDetail {
        /**
         * enabled is an attribute of the voice-mail element and counts as on unless it reads
         * false.
         */
        @Attribute(name = "enabled", required = false)
        private String vmEnabled;

        @Element(name = "center-number", required = false)
        private String vmCenterNumber;

        /**
         * visual-voicemail may arrive either as a child element or as an attribute. The two fields
         * keep the forms apart, and isVisualVMEnabled accepts either one.
         */
        @Element(name = "visual-voicemail", required = false)
        private String attrVisualVMEnabled;

        @Attribute(name = "visual-voicemail", required = false)
        private String visualVMEnabled;

        public String getVmCenterNumber() {
            return vmCenterNumber;
        }

        public void setVmCenterNumber(String vmCenterNumber) {
            this.vmCenterNumber = vmCenterNumber;
        }

        public boolean isVmEnabled() {
            return getBooleanValue(vmEnabled, true);
        }

        public void setVmEnabled(String vmEnabled) {
            this.vmEnabled = vmEnabled;
        }

        public boolean isVisualVMEnabled() {
            // True when either form reads true. When both are absent, the result is false.
            return getBooleanValue(visualVMEnabled, false) || getBooleanValue(attrVisualVMEnabled, false);
        }

        /**
         * Sets only the attribute form; the element form keeps whatever parsing stored.
         */
        public void setVisualVMEnabled(String visualVisualVMEnabled) {
            this.visualVMEnabled = visualVisualVMEnabled;
        }
    }

    /**
     * Version control..
     */
    public static class  VersionControl {
        /**
         * Upgrade values are read from upgrade/android under version-control and returned
         * unparsed.
         */
        @Element(name = "recommended", required = false) @Path("upgrade/android")
        private String recommendedAppVersion;

        @Element(name = "must", required = false) @Path("upgrade/android")
        private String mandatoryAppVersion;

        @Element(name = "download", required = false) @Path("upgrade/android")
        private String downloadLink;

        /**
         * enabled attribute on version-control. Automatic update counts as on unless it reads
         * false.
         */
        @Attribute(name = "enabled", required = false)
        private String automaticUpdateEnabled;

        public String getDownloadLink() {
            return downloadLink;
        }

        public String getMandatoryAppVersion() {
            return mandatoryAppVersion;
        }

        public String getRecommendedAppVersion() {
            return recommendedAppVersion;
        }

        public boolean isAutomaticUpdateEnabled() {
            return getBooleanValue(automaticUpdateEnabled, true);
        }

    }

    /**
     * Used by isPhoneNumberEnabled and, during merging, on the other bean. An empty value there
     * therefore becomes true before it reaches this bean.
     */
    private String getPhoneNumberEnabled() {
        return TextUtils.isEmpty(phoneNumberEnabled) ? "true" : phoneNumberEnabled;
    }

    /*
     * Getters
     */
    public Boolean isSilentAlertEnabled() {
        // The primitive from getBooleanValue is autoboxed into the Boolean result, so this never
        // returns null.
        return getBooleanValue(silentAlertEnabled, true);
    }

    /**
     * Parsed on each call. The caller's default covers a missing or malformed value.
     */
    public int getPasswordExpiryWarnBeforeDays(int defaultValue) {
        return  parseIntegerValue(passwordExpiryWarnBeforeDays, defaultValue);
    }

    public int getTokenExpiryWarnBeforeDays(int defaultValue) {
        return parseIntegerValue(tokenExpiryWarnBeforeDays, defaultValue);
    }

    public boolean isUpdatePasswordEnabled() {
        return getBooleanValue(updatePasswordEnabled, true);
    }

    public boolean isNativeCallingEnabled() {
        return getBooleanValue(nativeCallingEnabled, true);
    }

    public boolean isCallBackEnabled() {
        return getBooleanValue(callBackEnabled, true);
    }

    public boolean isCallThroughEnabled() {
        return getBooleanValue(callThroughEnabled, true);
    }

    public boolean isDialpadDisplayEnabled() {
        return getBooleanValue(dialpadDisplayEnabled, true);
    }

    /**
     * Default false, so only the text true turns the preview on.
     */
    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return getBooleanValue(previewUrlSchemeNumberToDialInDialPad, false);
    }

    public boolean isOneTimeVoipEnabled() {
        return getBooleanValue(oneTimeVoipEnabled, false);
    }

    public boolean isSingleAlertEnabled() {
        // Reads singleAlertnabled, the field spelled that way above.
        return getBooleanValue(singleAlertnabled, true);
    }

    public boolean isCallVoipEnabled() {
        return getBooleanValue(callVoipEnabled, true);
    }

    public Boolean isDualPersonaEnabled() {
        return getBooleanValue(dualPersonaEnabled, true);
    }

    public String getConferencePause() {
        return conferencePause;
    }

    public String getDefaultCallingService() {
        return defaultCallingService;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getMinimumNumberOfRings() {
        return minimumNumberOfRings;
    }

    public String getMaximumNumberOfRings() {
        return maximumNumberOfRings;
    }

    public Boolean getPersonalSourceEnabled() {
        return getBooleanValue(isPersonalSourceEnabled, false);
    }

    public Boolean getEnterpriseCommonSourceEnabled() {
        return getBooleanValue(isEnterpriseCommonSourceEnabled, false);
    }

    public Boolean getEnterpriseSourceEnabled() {
        return getBooleanValue(isEnterpriseSourceEnabled, true);
    }

    public Boolean getGroupCommonSourceEnabled() {
        return getBooleanValue(isGroupCommonSourceEnabled, false);
    }

    public String getContactSortOrderDefaultValue() {
        // Returns first when the value was never set. Merging reads this getter on the other bean.
        return contactSortOrderDefaultValue != null ? contactSortOrderDefaultValue : "first";
    }

    public String getContactShortNamesDefaultValue() {
        return contactShortNamesDefaultValue != null ? contactShortNamesDefaultValue : "fullname";
    }

    public String getContactDisplayNameOrderDefaultValue() {
        return contactDisplayNameOrderDefaultValue != null ? contactDisplayNameOrderDefaultValue : "first";
    }

    public Boolean getContactSortOrderEnabled() {
        return getBooleanValue(contactSortOrderEnabled, false);
    }

    public Boolean getContactDisplayNameOrderEnabled() {
        return getBooleanValue(contactDisplayNameOrderEnabled, false);
    }

    public Boolean getContactShortNamesEnabled() {
        return getBooleanValue(contactShortNamesEnabled, false);
    }

    /**
     * The xsi/xsi-call-control attribute wins whenever it is non-empty and is read strictly: true
     * in any case gives true, anything else gives false. Only when it is empty does the
     * services/calls/extended-call-control attribute decide, with false as the default.
     */
    public boolean isXSIEnabled() {
        if (!TextUtils.isEmpty(ucaasXSIEnabled)) {
            return Boolean.parseBoolean(ucaasXSIEnabled);
        } else {
            return getBooleanValue(bwksXSIEnabled, false);
        }
    }

    public boolean isWebCallSettingsEnabled() {
        return getBooleanValue(webCallSettingsEnabled, false);
    }

    public boolean isShowDnd() {
        return getBooleanValue(showDnd, true);
    }

    public boolean isShowCallForwarding() {
        return getBooleanValue(showCallForwarding, true);
    }

    public boolean isXSIWidgetEnabled() {
        // The widget first requires XSI to be enabled. Then the same precedence as in isXSIEnabled
        // picks between the two enable_widget attributes. For example, ucaas enabled true, an
        // empty ucaas widget value and a bwks widget value of true give true.
        return isXSIEnabled() && (!TextUtils.isEmpty(ucaasXSIWidgetEnabled) ?
                Boolean.parseBoolean(ucaasXSIWidgetEnabled) : getBooleanValue(bwksXSIWidgetEnabled, false));
    }

    public Boolean isDefaultUseVoipEnabled() {
        // True when the config asks for VoIP by default, or when VoIP is the only mode left. With
        // native, callthrough and callback all false and VoIP on, this returns true even if
        // defaultUseVoip is absent.
        return getBooleanValue(defaultUseVoip, false) || isOnlyVoIPCallingModeSupported();
    }

    public boolean isMessageGatewayEnabled() {
        // Checks the section for null first, so a config without a message-gateway section counts
        // as disabled.
        return messageGateway != null && messageGateway.isEnabled();
    }

    public boolean isAutoConfigureAnywhereEnabled() {
        return getBooleanValue(autoConfigureAnywhereEnabled, true);
    }

    public boolean isRoomsEnabled() {
        return getBooleanValue(roomsEnabled, true);
    }

    public boolean isPhoneNumberEnabled() {
        // Boolean.parseBoolean is stricter than getBooleanValue. An empty value becomes true
        // through getPhoneNumberEnabled, but any other text besides true, such as yes, gives
        // false.
        return Boolean.parseBoolean(getPhoneNumberEnabled());
    }

    public boolean isMyRoomShowEnabled() {
        return getBooleanValue(isMyRoomShowEnabled, true);
    }

    public boolean isMyRoomEnabled() {
        return getBooleanValue(myRoomEnabled, true);
    }

    public boolean isbroadWorksAnywhereAdvancedOptionsEnabled() {
        return getBooleanValue(broadWorksAnywhereAdvancedOptions, true);
    }

    public boolean isIncludeInvitationLinkEnabled() {
        return getBooleanValue(isIncludeInvitationLinkEnabled, true);
    }

    public boolean isGuestClientEnabled() {
        return getBooleanValue(isGuestClientEnabled, false);
    }

    public boolean isPersonalAssistantEnabled() {
        return getBooleanValue(personalAssistantEnabled, false);
    }

    public boolean isConfirmationDialogEnabled() {
        return getBooleanValue(confirmationDialogEnabled, false);
    }

    public boolean isConfirmationDialogRecurring() {
        return getBooleanValue(confirmationDialogRecurring, false);
    }

    private Integer validateInteger(final Integer lUCaaSValue, final Integer lBwksValue) {
        // Prefers the first value and falls back to the second only when the first is null.
        // Merging uses it for version.
        return lUCaaSValue == null ? lBwksValue : lUCaaSValue;
    }

    private String validateString(final String lUCaaSValue, final String lBwksValue) {
        // An empty value counts as missing just like null, so an empty string in this bean is
        // replaced by the bwks value, which may itself be null.
        return TextUtils.isEmpty(lUCaaSValue) ? lBwksValue : lUCaaSValue;
    }

    public String getName() {
        return name;
    }

    public String getCompanyName() {
        return companyName;
    }

    public Boolean isAlertMeFirstEnabled() {
        return getBooleanValue(alertMeFirstEnabled, true);
    }

    public Boolean isBasicCallHistoryEnabled() {
        return getBooleanValue(callHistoryEnabled, true);
    }

    public Boolean isEnhancedCallHistoryEnabled() {
        return getBooleanValue(enhancedCallHistoryEnabled, false);
    }

    public Boolean showDirectorySearch() {
        return getBooleanValue(showDirectorySearch, false);
    }

    public int getVersion() {
        // Unboxes the version, using 0 when none is set.
        return version != null ? version : 0;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public boolean isScfPresenceEnabled() {
        return getBooleanValue(scfPresenceEnabled, false);
    }

    public String getDialerKeyboardMode() {
        // Returns digits when no keyboard mode was configured.
        return dialerKeyboardMode != null ? dialerKeyboardMode : "digits";
    }

    public MessageGatewayConfigDetail getMessageGateway() {
        return messageGateway;
    }

    public void setMessageGateway(MessageGatewayConfigDetail messageGateway) {
        this.messageGateway = messageGateway;
    }

    public int getMinSize() {
        // Falls back to 1 when minSize is missing or not an integer.
        return parseIntegerValue(minSize, 1);
    }

    public Boolean getWebexCrossLaunch() {
        return getBooleanValue(webexCrossLaunch, false);
    }

    public String getXsiRoot() {
        return xsiRoot;
    }

    public String  getXsiActionPath() {
        return xsiActionPath;
    }

    public String getXsiEventsPath() {
        return xsiEventsPath;
    }

    /**
     * These delegating getters return null, 0 or false when no message-gateway section was parsed,
     * so callers need not check getMessageGateway first.
     */
    public String getDomainName() {
        return messageGateway == null ? null : messageGateway.getDomainName();
    }

    public String getContext() {
        return messageGateway == null ? null : messageGateway.getContext();
    }

    public String getDomainDNSMethod() {
        return messageGateway == null ? null : messageGateway.getDomainDNSMethod();
    }

    public int getDomainPort() {
        return messageGateway == null ? 0 : messageGateway.getDomainPort();
    }

    public String getServiceType() {
        return messageGateway == null ? null : messageGateway.getServiceType();
    }

    public boolean isSecure() {
        return messageGateway != null && messageGateway.isSecure();
    }

    public String getSavedContactCachedLimit() {
        return savedContactCachedLimit;
    }

    public String getSavedContactCacheInterval() {
        return savedContactCacheInterval;
    }

    public String getUsername() {
        return messageGateway == null ? null : messageGateway.getUsername();
    }

    public String getPassword() {
        return messageGateway == null ? null : messageGateway.getPassword();
    }

    public String getSmsDomain() {
        return messageGateway == null ? null : messageGateway.getSmsDomain();
    }

    public boolean forceVOIPOnly() {
        // True when VoIP mode is off but defaultUseVoip reads true. Unlike
        // isDefaultUseVoipEnabled, it does not consider the only-VoIP case.
        return !isCallVoipEnabled() && getBooleanValue(defaultUseVoip, false);
    }

    /**
     * Creates an empty section on first need, so later calls can set values on it without a null
     * check.
     */
    public void checkAndCreateAttachmentDetail() {
        if (attachmentConfigDetail == null) {
            attachmentConfigDetail = new AttachmentsServerConfigDetail();
        }
    }

    public AttachmentsServerConfigDetail getAttachmentDetail() {
        // The field is non-null after the call above, so this getter never returns null.
        checkAndCreateAttachmentDetail();
        return attachmentConfigDetail;
    }


    public void checkAndCreateHubConfigDetail() {
        if (hubConfigDetail == null) {
            hubConfigDetail = new HubConfigDetail();
        }
    }

    public boolean validateMessageGatewayParam() {
        // Username, password and domain name must all be non-empty. Each is null when there is no
        // message-gateway section, which makes the result false.
        return !TextUtils.isEmpty(getUsername())
                && !TextUtils.isEmpty(getPassword())
                && !TextUtils.isEmpty(getDomainName());
    }

    public HubConfigDetail getHubConfigDetail() {
        // Creates an empty hub section on first access. The JSON deserializer calls this
        // repeatedly and relies on every call returning the same object.
        checkAndCreateHubConfigDetail();
        return hubConfigDetail;
    }

    public void setHubConfigDetail(HubConfigDetail hubConfigDetail) {
        this.hubConfigDetail = hubConfigDetail;
    }

    public boolean isOnlyVoIPCallingModeSupported() {
        // Native, callthrough and callback default to true, so all three must be explicitly false
        // for this to be true. VoIP mode must also not be explicitly false.
        return !isCallBackEnabled() && !isCallThroughEnabled() && !isNativeCallingEnabled() && isCallVoipEnabled();
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public List<ServiceSettings> getServices() {
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    public String getGuestClientUrl() {
        return guestClientUrl;
    }

    public String getXsiDeploymentType() {
        return xsiDeploymentType;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public boolean useDiversionInhibitor() {
        // Off unless the diversion-inhibitor default attribute reads true.
        return getBooleanValue(useDiversionInhibitor, false);
    }

    /**
     * Declared after its getter, but mapped like the other broadworks-anywhere attributes.
     */
    @Attribute(name = "default", required = false) @Path("settings/broadworks-anywhere/diversion-inhibitor")
    private String useDiversionInhibitor;

    public void setCallThroughEnabled(String enabled) {
        this.callThroughEnabled = enabled;
    }

    public void setNativeCallingEnabled(String enabled) {
        this.nativeCallingEnabled = enabled;
    }

    public void setCallBackEnabled(String enabled) {
        this.callBackEnabled = enabled;
    }

    public void setDefaultCallingService(String defaultCallingService) {
        this.defaultCallingService = defaultCallingService;
    }

    public void setDefaultUseVoip(String enabled) {
        this.defaultUseVoip = enabled;
    }

    public void setDialpadDisplayEnabled(String dialpadDisplayEnabled) {
        this.dialpadDisplayEnabled = dialpadDisplayEnabled;
    }

    public void setLinkBean(LinkBean linkBean) {
        this.linkBean = linkBean;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBroadWorksAnywherePortalPhoneNumber(String broadWorksAnywherePortalPhoneNumber) {
        this.broadWorksAnywherePortalPhoneNumber = broadWorksAnywherePortalPhoneNumber;
    }

    public String getBroadWorksAnywherePortalPhoneNumber() {
        return broadWorksAnywherePortalPhoneNumber;
    }

    public void setDualPersonaEnabled(String dualPersonaEnabled) {
        this.dualPersonaEnabled = dualPersonaEnabled;
    }

    public void setDeploymentModel(DeploymentModel deploymentModel) {
        this.deploymentModel = deploymentModel;
    }

    /**
     * Fills each value this bean lacks from bwksConfigDetailsBean. For strings an empty value
     * counts as lacking; for section objects and lists only null does. The argument must be
     * non-null, because its fields are read directly. Objects and lists are assigned by reference,
     * so afterwards both beans share them. Example: this callBackEnabled is empty and the other
     * bean's is false, so the merged value is false and isCallBackEnabled reads false.
     */
    public void mergeConfigDetailBeans(ConfigDetailsBean bwksConfigDetailsBean) {
        // merge only if UCaaS value is not present
        phoneNumberEnabled = validateString(phoneNumberEnabled, bwksConfigDetailsBean.getPhoneNumberEnabled());
        nativeCallingEnabled = validateString(nativeCallingEnabled, bwksConfigDetailsBean.nativeCallingEnabled);
        callBackEnabled = validateString(callBackEnabled, bwksConfigDetailsBean.callBackEnabled);
        callThroughEnabled = validateString(callThroughEnabled, bwksConfigDetailsBean.callThroughEnabled);
        dialpadDisplayEnabled = validateString(dialpadDisplayEnabled, bwksConfigDetailsBean.dialpadDisplayEnabled);
        callVoipEnabled = validateString(callVoipEnabled, bwksConfigDetailsBean.callVoipEnabled);
        conferencePause = validateString(conferencePause, bwksConfigDetailsBean.getConferencePause());
        defaultCallingService = validateString(defaultCallingService, bwksConfigDetailsBean.getDefaultCallingService());
        defaultUseVoip = validateString(defaultUseVoip, bwksConfigDetailsBean.defaultUseVoip);
        sipUsername =  validateString(sipUsername, bwksConfigDetailsBean.getSipUsername());
        deploymentType = validateString(deploymentType, bwksConfigDetailsBean.getDeploymentType());
        xsiDeploymentType = validateString(xsiDeploymentType, bwksConfigDetailsBean.getXsiDeploymentType());
        bwksXSIEnabled = validateString(bwksXSIEnabled, bwksConfigDetailsBean.bwksXSIEnabled);
        bwksXSIWidgetEnabled = validateString(bwksXSIWidgetEnabled, bwksConfigDetailsBean.bwksXSIWidgetEnabled);
        updatePasswordEnabled = validateString(updatePasswordEnabled, bwksConfigDetailsBean.updatePasswordEnabled);
        callHistoryEnabled = validateString(callHistoryEnabled, bwksConfigDetailsBean.callHistoryEnabled);
        enhancedCallHistoryEnabled = validateString(enhancedCallHistoryEnabled, bwksConfigDetailsBean.enhancedCallHistoryEnabled);
        showDirectorySearch = validateString(showDirectorySearch, bwksConfigDetailsBean.showDirectorySearch);
        contactSortOrderEnabled = validateString(contactSortOrderEnabled, bwksConfigDetailsBean.contactSortOrderEnabled);
        contactDisplayNameOrderEnabled = validateString(contactDisplayNameOrderEnabled, bwksConfigDetailsBean.contactDisplayNameOrderEnabled);
        contactShortNamesEnabled = validateString(contactShortNamesEnabled, bwksConfigDetailsBean.contactShortNamesEnabled);
        // These three arrive through getters whose fallbacks are first, first and fullname, so the
        // merged fields always end up non-null.
        contactSortOrderDefaultValue = validateString(contactSortOrderDefaultValue, bwksConfigDetailsBean.getContactSortOrderDefaultValue());
        contactDisplayNameOrderDefaultValue = validateString(contactDisplayNameOrderDefaultValue, bwksConfigDetailsBean.getContactDisplayNameOrderDefaultValue());
        contactShortNamesDefaultValue = validateString(contactShortNamesDefaultValue, bwksConfigDetailsBean.getContactShortNamesDefaultValue());
        silentAlertEnabled = validateString(silentAlertEnabled, bwksConfigDetailsBean.silentAlertEnabled);
        alertMeFirstEnabled = validateString(alertMeFirstEnabled, bwksConfigDetailsBean.alertMeFirstEnabled);
        savedContactCachedLimit = validateString(savedContactCachedLimit,
                bwksConfigDetailsBean.getSavedContactCachedLimit());
        savedContactCacheInterval = validateString(savedContactCacheInterval, bwksConfigDetailsBean.getSavedContactCacheInterval());
        oneTimeVoipEnabled = validateString(oneTimeVoipEnabled, bwksConfigDetailsBean.oneTimeVoipEnabled);
        singleAlertnabled = validateString(singleAlertnabled, bwksConfigDetailsBean.singleAlertnabled);
        // getDialerKeyboardMode supplies digits when the other bean has none, so the field is
        // non-null afterwards.
        dialerKeyboardMode = validateString(dialerKeyboardMode, bwksConfigDetailsBean.getDialerKeyboardMode());
        // Section objects are taken whole when this bean has none; their fields are not merged one
        // by one.
        if (versionControl == null)
            versionControl = bwksConfigDetailsBean.versionControl;
        dualPersonaEnabled = validateString(dualPersonaEnabled, bwksConfigDetailsBean.dualPersonaEnabled);
        passwordExpiryWarnBeforeDays = validateString(passwordExpiryWarnBeforeDays, bwksConfigDetailsBean.passwordExpiryWarnBeforeDays);
        broadWorksAnywherePortalPhoneNumber = validateString(broadWorksAnywherePortalPhoneNumber, bwksConfigDetailsBean.getBroadWorksAnywherePortalPhoneNumber());
        xsiRoot = validateString(xsiRoot, bwksConfigDetailsBean.getXsiRoot());
        xsiActionPath = validateString(xsiActionPath, bwksConfigDetailsBean.getXsiActionPath());

        // getVersion on the other bean returns 0 when it has no version, so a null version here
        // becomes 0 rather than staying null.
        version = validateInteger(version, bwksConfigDetailsBean.getVersion());
        name = validateString(name, bwksConfigDetailsBean.getName());

        // The other bean's message gateway object is shared, not copied.
        if (messageGateway == null)
            messageGateway =  bwksConfigDetailsBean.getMessageGateway();
        if (linkBean == null)
            linkBean = bwksConfigDetailsBean.getLinkBean();
        showCallForwarding =  validateString(showCallForwarding, bwksConfigDetailsBean.showCallForwarding);
        showDnd =  validateString(showDnd, bwksConfigDetailsBean.showDnd);
        webCallSettingsEnabled =  validateString(webCallSettingsEnabled, bwksConfigDetailsBean.webCallSettingsEnabled);
        webCallSettingsUrl =  validateString(webCallSettingsUrl, bwksConfigDetailsBean.getWebCallSettingsUrl());
        personalAssistantEnabled =  validateString(personalAssistantEnabled, bwksConfigDetailsBean.personalAssistantEnabled);
        autoConfigureAnywhereEnabled =  validateString(autoConfigureAnywhereEnabled, bwksConfigDetailsBean.autoConfigureAnywhereEnabled);
        guestClientUrl =  validateString(guestClientUrl, bwksConfigDetailsBean.getGuestClientUrl());
        isGuestClientEnabled =  validateString(isGuestClientEnabled, bwksConfigDetailsBean.isGuestClientEnabled);

        isEnterpriseSourceEnabled =  validateString(isEnterpriseSourceEnabled, bwksConfigDetailsBean.isEnterpriseSourceEnabled);
        isEnterpriseCommonSourceEnabled =  validateString(isEnterpriseCommonSourceEnabled, bwksConfigDetailsBean.isEnterpriseCommonSourceEnabled);
        isPersonalSourceEnabled =  validateString(isPersonalSourceEnabled, bwksConfigDetailsBean.isPersonalSourceEnabled);
        isGroupCommonSourceEnabled =  validateString(isGroupCommonSourceEnabled, bwksConfigDetailsBean.isGroupCommonSourceEnabled);
        previewUrlSchemeNumberToDialInDialPad =  validateString(previewUrlSchemeNumberToDialInDialPad,
                bwksConfigDetailsBean.previewUrlSchemeNumberToDialInDialPad);
        webexCrossLaunch =  validateString(webexCrossLaunch, bwksConfigDetailsBean.webexCrossLaunch);
        isIncludeInvitationLinkEnabled =  validateString(isIncludeInvitationLinkEnabled,
                bwksConfigDetailsBean.isIncludeInvitationLinkEnabled);
        minimumNumberOfRings =  validateString(minimumNumberOfRings, bwksConfigDetailsBean.minimumNumberOfRings);
        maximumNumberOfRings =  validateString(maximumNumberOfRings, bwksConfigDetailsBean.maximumNumberOfRings);
        scfPresenceEnabled =  validateString(scfPresenceEnabled, bwksConfigDetailsBean.scfPresenceEnabled);

        if (services == null) {
            services = bwksConfigDetailsBean.getServices();
        }

        if (parameters == null) {
            parameters = bwksConfigDetailsBean.getParameters();
        }

        // getHubConfigDetail on the other bean creates an empty section there if needed. After
        // merging, this field is therefore always non-null and shared with the other bean.
        if (hubConfigDetail == null) {
            hubConfigDetail = bwksConfigDetailsBean.getHubConfigDetail();
        }

        // getAttachmentDetail works the same way, so the attachment section is always non-null
        // after merging and shared with the other bean.
        if (attachmentConfigDetail == null) {
            attachmentConfigDetail = bwksConfigDetailsBean.getAttachmentDetail();
        }

        myRoomEnabled =  validateString(myRoomEnabled, bwksConfigDetailsBean.myRoomEnabled);
        roomsEnabled =  validateString(roomsEnabled, bwksConfigDetailsBean.roomsEnabled);
        isMyRoomShowEnabled =  validateString(isMyRoomShowEnabled, bwksConfigDetailsBean.isMyRoomShowEnabled);
        // Takes the protocols voicemail section only when this bean has none and the other bean
        // has one.
        if (bkwsVMConfigDetail == null && bwksConfigDetailsBean.getBkwsVMConfigDetail() != null) {
            this.bkwsVMConfigDetail = bwksConfigDetailsBean.getBkwsVMConfigDetail();
        }
        if (deploymentModel == null) {
            deploymentModel = bwksConfigDetailsBean.getDeploymentModel();
        }
        isCallPullEnabled =  validateString(isCallPullEnabled, bwksConfigDetailsBean.isCallPullEnabled);

        confirmationDialogEnabled = validateString(confirmationDialogEnabled, bwksConfigDetailsBean.confirmationDialogEnabled);
        confirmationDialogRecurring = validateString(confirmationDialogRecurring, bwksConfigDetailsBean.confirmationDialogRecurring);

        broadWorksAnywhereAdvancedOptions = validateString(broadWorksAnywhereAdvancedOptions, bwksConfigDetailsBean.broadWorksAnywhereAdvancedOptions);
        callControl = validateString(callControl, bwksConfigDetailsBean.callControl);
        useDiversionInhibitor = validateString(useDiversionInhibitor, bwksConfigDetailsBean.useDiversionInhibitor);
        answerConfirmation = validateString(answerConfirmation, bwksConfigDetailsBean.answerConfirmation);
        alertalllocations = validateString(alertalllocations, bwksConfigDetailsBean.alertalllocations);
        // minSize stays a string here; getMinSize parses the merged text.
        minSize =  validateString(minSize, bwksConfigDetailsBean.minSize);
        tokenExpiryWarnBeforeDays = validateString(tokenExpiryWarnBeforeDays, bwksConfigDetailsBean.tokenExpiryWarnBeforeDays);
    }

    public VersionControl getVersionControl() {
        return versionControl;
    }

    /**
     * Returns the top-level voice-mail section, which is null when the document had none.
     */
    public VoicemailConfigDetail getuCaaSVMConfigDetail() {
        return uCaaSVMConfigDetail;
    }


    /**
     * Off unless the answer-confirmation default reads true.
     */
    public boolean hasAnswerConfirmation() {
        return getBooleanValue(answerConfirmation, false);
    }
    public boolean hasCallControl() {
        // On unless the call-control default reads false.
        return getBooleanValue(callControl, true);
    }

    public boolean shouldAlertAllLocations() {
        return getBooleanValue(alertalllocations, false);
    }

    public VoicemailConfigDetail getBkwsVMConfigDetail() {
        return bkwsVMConfigDetail;
    }

    public boolean isCallPullEnabled() {
        return getBooleanValue(isCallPullEnabled, true);
    }

    /**
     * Gson deserializer for the JSON form of the config, whose fields are nested
     * inside a "config" object.
     */
    public static class ConfigDetailsBeanDeserializer implements JsonDeserializer<ConfigDetailsBean> {
        /**
         * Builds a bean from JSON by hand. Under the config object it reads only version, name,
         * message-gateway, services.dialing, uchub and attachments-server; every other setting
         * keeps its null default. Apart from version, values are stored as strings through the
         * setters, so the getters interpret them exactly as they do values parsed from XML.
         */
        @Override
        public ConfigDetailsBean deserialize(final JsonElement jsonElement, final Type typeOfT, final JsonDeserializationContext ctx)
                throws JsonParseException {
            // A null element yields a null bean rather than an exception.
            if (jsonElement == null) {
                return null;
            }

            ConfigDetailsBean bean = new ConfigDetailsBean();

            // getAsJsonObject throws IllegalStateException when the root is not a JSON object. The
            // config member is then looked up inside that object.
            JsonObject rootJsonObject = jsonElement.getAsJsonObject();
            JsonObject configJsonObject = rootJsonObject.getAsJsonObject("config");

            JsonElement version = configJsonObject.get("version");
            if (version != null) {
                // getAsInt accepts a number or numeric string. The value goes through setVersion,
                // so an absent key leaves version null and getVersion reports 0.
                bean.setVersion(version.getAsInt());
            }

            JsonElement name = configJsonObject.get("name");

            if (name != null) {
                bean.setName(name.getAsString());
            }

            JsonObject messageGatewayObject = configJsonObject.getAsJsonObject("message-gateway");
            // The gateway section is built fully and attached once at the end. The hub and
            // attachment sections, by contrast, are filled in place through objects created on
            // first use.
            if (messageGatewayObject != null) {
                MessageGatewayConfigDetail messageGatewayConfigDetail = new MessageGatewayConfigDetail();
                JsonElement enabled = messageGatewayObject.get("enabled");
                if (enabled != null) {
                    messageGatewayConfigDetail.setEnabled(enabled.getAsString());
                }
                JsonObject credObject = messageGatewayObject.getAsJsonObject("credentials");
                if (credObject != null) {
                    JsonElement username = credObject.get("username");
                    if (username != null) {
                        messageGatewayConfigDetail.setUsername(username.getAsString());
                    }
                    JsonElement password = credObject.get("password");
                    if (password != null) {
                        messageGatewayConfigDetail.setPassword(password.getAsString());
                    }
                }
                JsonObject domainObject = messageGatewayObject.getAsJsonObject("domain");
                if (domainObject != null) {
                    JsonElement domainName = domainObject.get("name");
                    if (domainName != null) {
                        messageGatewayConfigDetail.setDomainName(domainName.getAsString());
                    }
                    JsonElement dnsMethod = domainObject.get("dns-method");
                    if (dnsMethod != null) {
                        messageGatewayConfigDetail.setDomainDNSMethod(dnsMethod.getAsString());
                    }
                    JsonElement port = domainObject.get("port");
                    if (port != null) {
                        // The port is kept as text. getAsString also turns a JSON number such as
                        // 5061 into the string 5061, which getDomainPort parses later.
                        messageGatewayConfigDetail.setDomainPort(port.getAsString());
                    }
                    JsonElement sSvcName = domainObject.get("srv-svc-name");
                    if (sSvcName != null) {
                        messageGatewayConfigDetail.setServiceType(sSvcName.getAsString());
                    }
                }
                JsonElement secure = messageGatewayObject.get("secure");
                if (secure != null) {
                    messageGatewayConfigDetail.setSecure(secure.getAsString());
                }
                JsonElement context = messageGatewayObject.get("context");
                if (context != null) {
                    messageGatewayConfigDetail.setContext(context.getAsString());
                }
                JsonElement smsDomain = messageGatewayObject.get("smsDomain");
                if (smsDomain != null) {
                    messageGatewayConfigDetail.setSmsDomain(smsDomain.getAsString());
                }
                bean.setMessageGateway(messageGatewayConfigDetail);
            }

            JsonObject servicesJsonObject = configJsonObject.getAsJsonObject("services");
            if (servicesJsonObject != null) {
                // Only the dialing block under services is read; other service settings have no
                // JSON mapping here.
                JsonObject dialingServiceJsonObject = servicesJsonObject.getAsJsonObject("dialing");
                if (dialingServiceJsonObject != null) {
                    JsonElement nativecall = dialingServiceJsonObject.get("native");
                    if (nativecall != null) {
                        bean.setNativeCallingEnabled(nativecall.getAsString());
                    }
                    JsonElement callthrough = dialingServiceJsonObject.get("callthrough");
                    if (callthrough != null) {
                        bean.setCallThroughEnabled(callthrough.getAsString());
                    }
                    JsonElement callback = dialingServiceJsonObject.get("callback");
                    if (callback != null) {
                        bean.setCallBackEnabled(callback.getAsString());
                    }
                    JsonElement defaultService = dialingServiceJsonObject.get("default");
                    if (defaultService != null) {
                        bean.setDefaultCallingService(defaultService.getAsString());
                    }
                    JsonElement defaultUseVoip = dialingServiceJsonObject.get("defaultUseVoip");
                    if (defaultUseVoip != null) {
                        bean.setDefaultUseVoip(defaultUseVoip.getAsString());
                    }
                    JsonElement broadWorksAnywherePortalPhoneNumber = dialingServiceJsonObject.get("broadWorksAnywherePortalPhoneNumber");
                    if (broadWorksAnywherePortalPhoneNumber != null) {
                        bean.setBroadWorksAnywherePortalPhoneNumber(broadWorksAnywherePortalPhoneNumber.getAsString());
                    }

                    // persona-management is read as a plain value under dialing and stored as the
                    // dual persona switch.
                    JsonElement personaManagement = dialingServiceJsonObject.get("persona-management");
                    if (personaManagement != null) {
                        bean.setDualPersonaEnabled(personaManagement.getAsString());
                    }
                }
            }

            JsonObject hubJsonObject = configJsonObject.getAsJsonObject("uchub");
            if (hubJsonObject != null) {
                Logger2.debug(TAG, "Parsing Config. Hub config found : " + hubJsonObject.toString());
                JsonElement hubEnabled = hubJsonObject.get("enabled");
                if (hubEnabled != null) {
                    // getHubConfigDetail creates the hub object on first use, so every setter call
                    // in this block lands on the same instance.
                    bean.getHubConfigDetail().setEnabled(hubEnabled.getAsString());
                }
                JsonObject loginObject = hubJsonObject.getAsJsonObject("login");
                if (loginObject != null) {
                    JsonElement loginUrl = loginObject.get("url");
                    if (loginUrl != null) {
                        bean.getHubConfigDetail().setLoginUrl(loginUrl.getAsString());
                    }
                }
                JsonObject settingsObject = hubJsonObject.getAsJsonObject("settings");
                if (settingsObject != null) {
                    JsonElement settingsUrl = settingsObject.get("url");
                    if (settingsUrl != null) {
                        bean.getHubConfigDetail().setSettingsUrl(settingsUrl.getAsString());
                    }
                }
                JsonObject contexualGadgetObject = hubJsonObject.getAsJsonObject("contextual-gadget");
                if (contexualGadgetObject != null) {
                    JsonElement contexualGadgetSettingsUrl = contexualGadgetObject.get("url");
                    if (contexualGadgetSettingsUrl != null) {
                        bean.getHubConfigDetail().setContextualGadgetUrl(contexualGadgetSettingsUrl.getAsString());
                    }
                }
                JsonObject heartBeatObject = hubJsonObject.getAsJsonObject("heartbeat");
                if (heartBeatObject != null) {
                    JsonElement heartBeatUrl = heartBeatObject.get("url");
                    if (heartBeatUrl != null) {
                        bean.getHubConfigDetail().setHeartbeatUrl(heartBeatUrl.getAsString());
                    }
                }
                JsonObject metricsObject = hubJsonObject.getAsJsonObject("metrics");
                if (metricsObject != null) {
                    JsonElement metricsEnabled = metricsObject.get("enabled");
                    if (metricsEnabled != null) {
                        bean.getHubConfigDetail().setMetricsEnabled(metricsEnabled.getAsString());
                    }
                    JsonElement serviceProviderId = metricsObject.get("serviceProviderId");
                    if (serviceProviderId != null) {
                        bean.getHubConfigDetail().setServiceProviderId(serviceProviderId.getAsString());
                    }
                    JsonElement resellerId = metricsObject.get("resellerId");
                    if (resellerId != null) {
                        bean.getHubConfigDetail().setResellerId(resellerId.getAsString());
                    }
                    JsonElement companyId = metricsObject.get("companyId");
                    if (companyId != null) {
                        bean.getHubConfigDetail().setCompanyId(companyId.getAsString());
                    }
                }
            } else {
                // Without a uchub key, the hub field stays null until something calls
                // getHubConfigDetail.
                Logger2.debug(TAG, "Parsing Config. Hub config not found");
            }

            JsonObject attachmentDetailsJsonObject = configJsonObject.getAsJsonObject("attachments-server");
            if (attachmentDetailsJsonObject != null) {
                JsonElement attachmentsEnabled = attachmentDetailsJsonObject.get("enabled");
                if (attachmentsEnabled != null) {
                    // getAttachmentDetail likewise creates the attachment section on first use.
                    bean.getAttachmentDetail().setEnabled(attachmentsEnabled.getAsString());
                }
                JsonObject domainObject = attachmentDetailsJsonObject.getAsJsonObject("domain");
                if (domainObject != null) {
                    JsonElement domainName = domainObject.get("name");
                    if (domainName != null) {
                        bean.getAttachmentDetail().setDomainName(domainName.getAsString());
                    }
                    JsonElement dnsMethod = domainObject.get("dns-method");
                    if (dnsMethod != null) {
                        bean.getAttachmentDetail().setDomainDNSMethod(dnsMethod.getAsString());
                    }
                    JsonElement port = domainObject.get("port");
                    if (port != null) {
                        bean.getAttachmentDetail().setDomainPort(port.getAsString());
                    }
                }
                JsonElement secure = attachmentDetailsJsonObject.get("secure");
                if (secure != null) {
                    bean.getAttachmentDetail().setSecure(secure.getAsString());
                }
                JsonElement context = attachmentDetailsJsonObject.get("context");
                if (context != null) {
                    bean.getAttachmentDetail().setContext(context.getAsString());
                }
            }
            // The bean holds only what the JSON supplied; combining it with another bean is left
            // to mergeConfigDetailBeans.
            return bean;
        }
    }
}
