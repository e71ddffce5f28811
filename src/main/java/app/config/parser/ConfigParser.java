/*
 * Turns an XML configuration document into a ServiceSettings2 object. parseConfig parses the text,
 * requires a config element and a name element, and builds the settings from the first protocols
 * element (SIP, XMPP, XSI, voice mail and UMS HTTP). It then fills in more fields from the first
 * services and settings elements. The only state shared across these steps is the settings object
 * each helper writes into, and later helpers can overwrite values that earlier ones set. Lookups
 * use DOM descendant search, so each one picks the first matching element at any depth below the
 * given node, in document order.
 */
package app.config.parser;

import app.util.UserAgentUtils;
import app.util.XmlUtils;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.log.Logger2;

/**
 * Every member is static, and the only field is a constant log tag. Nothing carries over between
 * parseConfig calls, so each call builds its settings object from scratch.
 */
public class ConfigParser {
    private static final String logTag = Logger2.ccTagFor(ConfigParser.class);

    /**
     * Collects codec names from every codec element at any depth under the given audio or video
     * node. It returns null when the node is null, has no children, or contains no codec elements,
     * and callers then keep their existing codec list. If codec elements exist but all are
     * filtered out, it returns an empty non-null list, and that empty list still replaces the
     * stored one. The settings argument is not read here.
     */
    private static ArrayList<String> parseCodecs(ServiceSettings2 settings, Node videoNode) {
        if (videoNode != null && videoNode.hasChildNodes()) {
            Element videoElement = (Element) videoNode;
            NodeList codecsNodes = videoElement.getElementsByTagName("codec");
            if (codecsNodes != null && codecsNodes.getLength() != 0) {
                ArrayList<String> codecsList = new ArrayList<>();
                for (int i = 0; i < codecsNodes.getLength(); i++) {
                    Node codecNode = codecsNodes.item(i);
                    String codecName = getStringAttribute(codecNode, "name", null);
                    // A codec is skipped when its name attribute is missing or empty, or when the
                    // name contains the substring G72 or AMR anywhere. The check is
                    // case-sensitive. Accepted names are kept in document order, and duplicates
                    // are kept.
                    if (!TextUtils.isEmpty(codecName) && !codecName.contains("G72") && !codecName.contains("AMR")) {
                        codecsList.add(codecName);
                    }
                }
                return codecsList;
            }
        }
        return null;
    }

    /**
     * Sets the tab position from the integer in the position attribute. When the attribute is
     * missing, empty or not a number, the exception is swallowed and the tab keeps whatever
     * position ServiceTab gave it at construction.
     */
    private static void applyTabPosition(ServiceTab aTab, Node tabNode) {
        String positionIndex = getStringAttribute(tabNode, "position", null);
        if (!TextUtils.isEmpty(positionIndex)) {
            try {
                aTab.setPosition(Integer.parseInt(positionIndex));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes the parameter name, the equals sign and the opening delimiter from the front of a
     * feature-tag value, and removes a trailing delimiter. The offset is counted from index 0, so
     * the name is expected at the very start. indexOf only decides whether the name part is
     * skipped. Example with source +g.3gpp.icsi-ref="abc": the name is 16 characters, plus 1 for
     * '=', plus 1 for the quote gives offset 18. The source ends with a quote, so the result is
     * substring(18, length - 1), which is abc.
     */
    private static String extractParamValue(String source, String paramName, String delimiter) {
        if (source == null) {
            return null;
        }
        int fromInd = 0;
        int cutOff = source.indexOf(paramName);
        if (cutOff >= 0) {
            // The extra 1 skips the single '=' after the name. No check is made that the character
            // there is actually '='.
            fromInd += paramName.length() + 1; // '='
            if (delimiter != null) fromInd += delimiter.length();
        } else {
            if (delimiter != null)
                fromInd += delimiter.length();
        }
        // The closing delimiter is removed only when the whole string ends with it. A value with
        // an opening quote but no closing one keeps its tail unchanged.
        if (!TextUtils.isEmpty(delimiter)) {
            if (source.endsWith(delimiter))
                return source.substring(fromInd, source.length() - delimiter.length());
        }
        return source.substring(fromInd);
    }

    /**
     * Walks the path one name at a time. At each step it descends into the first element with that
     * name found anywhere below the current element, not only among direct children. For
     * {"credentials", "username"} it finds the first credentials element, then the first username
     * inside it. It returns null as soon as a step finds nothing. The path must hold at least one
     * name, because the last entry is read by index.
     */
    private static Node findNodeByPath(Element me, String[] path) {
        Element node = me;
        // All entries except the last pick container elements. The last entry is looked up
        // separately below, so a one-element path skips the loop and searches directly under the
        // starting element.
        if (path.length > 1) {
            for (int i = 0; i < path.length - 1; i++) {
                NodeList nodes = node.getElementsByTagName(path[i]);
                if (nodes != null && nodes.getLength() > 0) {
                    node = (Element) nodes.item(0);
                    continue;
                }
                return null;
            }
        }
        // The final lookup returns a generic Node. Intermediate steps are cast to Element, which
        // is safe because getElementsByTagName only returns elements.
        NodeList nodes = node.getElementsByTagName(path[path.length - 1]);
        if (nodes != null && nodes.getLength() > 0) {
            return nodes.item(0);
        }
        return null;
    }

    /**
     * Returns the combined text of the node found by the path, including text of any nested
     * elements. It returns null when any step is missing. An element that exists but is empty
     * gives an empty string, not null.
     */
    private static String getTextByPath(Element me, String[] path) {
        Node node = findNodeByPath(me, path);
        if (node != null) {
            return node.getTextContent();
        }
        return null;
    }

    /**
     * Returns null when the document has no config element or no name element. The result is also
     * null when the first protocols element is missing or is not an Element, and services and
     * settings are then never read. A non-numeric value in the XML fields read with an unguarded
     * Integer.parseInt throws NumberFormatException out of this method.
     */
    public static ServiceSettings2 parseConfig(String xmlDoc) throws IOException {

        NodeList list;

        ServiceSettings2 config = null;

        Document doc = XmlUtils.parseXml(xmlDoc, false);

        // The config element only has to exist somewhere in the document. It is not used as the
        // root for the later lookups, which all search the whole document.
        list = doc.getElementsByTagName("config");
        if (list == null || list.getLength() == 0) {
            return null;
        }

        // The config name is the text of the first element named name anywhere in the document, in
        // document order, wherever that element sits.
        list = doc.getElementsByTagName("name");
        if (list == null || list.getLength() == 0) {
            return null;
        }
        String configName = list.item(0).getTextContent();

        // Only the first protocols element is used. The settings object is created inside
        // buildConfig, so the name can only be attached after it returns.
        list = doc.getElementsByTagName("protocols");
        if (list != null && list.getLength() > 0) {
            Node item1 = list.item(0);
            if (item1 instanceof Element) {
                Element protocolsElement = (Element) item1;
                config = buildConfig(protocolsElement);
                if (config != null) {
                    config.setConfigName(configName);
                }
            }
        }

        // Services are parsed only after protocols produced a settings object, because
        // parseServices writes into that same object.
        if (config != null) {
            list = doc.getElementsByTagName("services");
            if (list != null && list.getLength() > 0) {
                Node item1 = list.item(0);
                if (item1 instanceof Element) {
                    Element servicesElement = (Element) item1;
                    parseServices(servicesElement, config);
                }
            }
        }

        // Settings run last, so any field both sections set keeps the value from settings.
        if (config != null) {
            list = doc.getElementsByTagName("settings");
            if (list != null && list.getLength() > 0) {
                Node item1 = list.item(0);
                if (item1 instanceof Element) {
                    Element settingsElement = (Element) item1;
                    parseSettings(settingsElement, config);
                }
            }
        }

        return config;
    }

    /**
     * Returns the default only when the attribute is absent or empty. Any other text goes through
     * Boolean.parseBoolean, so enabled="TRUE" gives true but enabled="yes" or enabled="1" gives
     * false, even when the default is true. The node must carry an attribute map; getAttributes
     * returns null for non-element nodes.
     */
    private static boolean getBooleanAttribute(Node tag, String key, boolean defaultValue) {
        Node aTag = tag.getAttributes().getNamedItem(key);
        if (aTag != null) {
            String stringValue = aTag.getNodeValue();
            if (!TextUtils.isEmpty(stringValue)) {
                // Boolean.parseBoolean accepts only "true", ignoring case, as true. Everything
                // else yields false.
                return Boolean.parseBoolean(stringValue);
            }
        }
        return defaultValue;
    }

    /**
     * An attribute that is present but empty is treated as missing and returns the default.
     * Callers that pass null as the default therefore never receive an empty string.
     */
    private static String getStringAttribute(Node tag, String key, String defaultValue) {
        Node aTag = tag.getAttributes().getNamedItem(key);
        if (aTag != null) {
            String stringValue = aTag.getNodeValue();
            if (!TextUtils.isEmpty(stringValue)) {
                return stringValue;
            }
        }
        return defaultValue;
    }

    /**
     * Each protocol section reads only the first matching element at any depth under protocols.
     * The sections run in a fixed order: SIP, XMPP, XSI, voice mail, then UMS HTTP. The blocks
     * write mostly to different fields, so this order only matters if two of them ever set the
     * same field.
     */
    private static void parseProtocols(Element protocolsElement, ServiceSettings2 config) {
        NodeList sipNodes = protocolsElement.getElementsByTagName("sip");
        if (sipNodes != null && sipNodes.getLength() > 0) {
            parseSip(sipNodes, config);
        }

        NodeList xmppNodes = protocolsElement.getElementsByTagName("xmpp");
        if (xmppNodes != null && xmppNodes.getLength() > 0) {
            parseXmpp(xmppNodes, config);
        }

        NodeList xsiNodes = protocolsElement.getElementsByTagName("xsi");
        if (xsiNodes != null && xsiNodes.getLength() > 0) {
            parseXsi(xsiNodes, config);
        }

        NodeList voicemailNodes = protocolsElement.getElementsByTagName("voice-mail");
        if (voicemailNodes != null && voicemailNodes.getLength() > 0) {
            parseVoiceMail(voicemailNodes, config);
        }

        // Every UMS HTTP field has a default. A missing srv, domain or ssl child gives empty
        // strings, and SSL is on unless ssl enabled is a non-empty value other than "true".
        NodeList httpNodes = protocolsElement.getElementsByTagName("ums-http");
        if (httpNodes != null && httpNodes.getLength() > 0) {
            Node httpNode = httpNodes.item(0);
            if (httpNode != null) {
                config.setUmsHttpSrvName(getChildAttribute(httpNode, "srv", "name", ""));
                config.setUmsHttpDomainAddress(getChildAttribute(httpNode, "domain", "address", ""));
                // The default of true applies only when the ssl child or its enabled attribute is
                // missing or empty.
                config.setUmsHttpHostUseSsl(getBooleanChild(httpNode, "ssl", "enabled", true));
                config.setUmsHttpSslPeerVerifyName(getChildAttribute(httpNode, "ssl", "peer-verify-name", ""));
            }
        }
    }

    /**
     * Always returns a new, non-null settings object, even when protocols holds none of the known
     * sections.
     */
    private static ServiceSettings2 buildConfig(Element protocolsElement) {
        ServiceSettings2 config = new ServiceSettings2();
        parseProtocols(protocolsElement, config);
        return config;
    }

    /**
     * Reads the first sip element. Several values are set unconditionally with fixed defaults,
     * such as the register and proxy ports of 5060. Others are set only when their element exists.
     * It relies on CallController.getInstance() having a context at parse time for the user agent.
     */
    private static void parseSip(NodeList sipNodes, ServiceSettings2 config) {
        Element sipElement = (Element) sipNodes.item(0);
        NodeList list;

        list = sipElement.getElementsByTagName("domain");
        if (list != null && list.getLength() > 0) {
            config.setDomain(list.item(0).getTextContent());
        }

        // The realm copies the domain as it stands. When no domain element exists, both stay at
        // whatever ServiceSettings2 holds by default.
        config.setRealm(config.getDomain());

        // The register port is always 5060. No XML element changes it.
        config.setRegisterPort(5060);
        // The registrar host falls back to the domain
        config.setRegisterHost(getChildAttribute(sipElement, "registrar", "uri", config.getDomain()));

        // A preferred-port that is not a number falls back to 5060. When the element is absent,
        // the local port is not set at all.
        list = sipElement.getElementsByTagName("preferred-port");
        if (list != null && list.getLength() > 0) {
            int localPort;
            try {
                localPort = Integer.parseInt(list.item(0).getTextContent());
            } catch (Exception e) {
                localPort = 5060;
            }
            config.setLocalPort(localPort);
        }

        // Each credential is the text of the first element under the first credentials element. A
        // missing element stores null, overwriting any earlier value.
        config.setSipUserName(getTextByPath(sipElement, new String[]{"credentials", "username"}));
        config.setSipPassword(getTextByPath(sipElement, new String[]{"credentials", "password"}));
        config.setPhoneNumber(getTextByPath(sipElement, new String[]{"credentials", "phone-number"}));

        // The port starts at 5060 and is replaced only by a non-empty port attribute on the first
        // proxy element. A non-numeric port throws NumberFormatException out of parseConfig.
        config.setProxyPort(5060);
        list = sipElement.getElementsByTagName("proxy");
        if (list != null && list.getLength() > 0) {
            Node item1 = list.item(0);
            config.setProxyHost(getStringAttribute(item1, "address", null));
            String stringValue = getStringAttribute(item1, "port", null);
            if (!TextUtils.isEmpty(stringValue)) {
                config.setProxyPort(Integer.parseInt(stringValue));
            }
        }

        // The DNS flag is written only when a proxy-discovery element exists. Without one, the
        // settings keep their previous value.
        boolean dnsEnabled = false;
        list = sipElement.getElementsByTagName("proxy-discovery");
        if (list != null && list.getLength() > 0) {
            // The record-name and domain-override children are examined only when discovery is
            // enabled.
            dnsEnabled = getBooleanAttribute(list.item(0), "enabled", false);
            if (dnsEnabled) {
                Element aDNS = (Element) list.item(0);
                NodeList diffNodes;
                diffNodes = aDNS.getElementsByTagName("record-name");
                if (diffNodes != null && diffNodes.getLength() > 0) {
                    String stringValue = diffNodes.item(0).getTextContent();
                    Logger2.verbose(logTag, "recordName:" + stringValue);
                    config.setRecordName(stringValue);
                }
                // The domain-override text is only written to the verbose log. No settings field
                // receives it.
                diffNodes = aDNS.getElementsByTagName("domain-override");
                if (diffNodes != null && diffNodes.getLength() > 0) {
                    String stringValue = diffNodes.item(0).getTextContent();
                    Logger2.verbose(logTag, "domain-override" + stringValue);
                }
            }
            config.setDnsEnabled(dnsEnabled);
        }

        // The user agent comes from the application context, not from the XML.
        config.setSipUserAgent(UserAgentUtils.getUserAgent(CallController.getInstance().getContext()));

        // The q-value is read first because it is appended after all feature tags. It is used only
        // when a feature-tags element with child nodes exists.
        String stringValue = null;
        list = sipElement.getElementsByTagName("q-value");
        if (list != null && list.getLength() > 0) {
            stringValue = list.item(0).getTextContent();
        }
        list = sipElement.getElementsByTagName("feature-tags");
        if (list != null && list.getLength() > 0) {
            Node item1 = list.item(0);
            NodeList tagNodes = item1.getChildNodes();
            if (tagNodes != null && tagNodes.getLength() > 0) {
                String tagName;
                String tagValue;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < tagNodes.getLength(); i++) {
                    Node tagNode = tagNodes.item(i);
                    tagName = tagNode.getNodeName();
                    tagValue = tagNode.getTextContent();
                    // Do not add text
                    if (tagName.length() > 0 && tagName.charAt(0) == '#') continue;
                    if (tagValue != null) {
                        // The voice and imageshare tags are stored separately through
                        // extractParamValue and are not added to the joined string. All other
                        // element tags are joined with ';' in document order. Example: children
                        // <a>x</a><b>y</b> with q-value 0.5 give x;y;q=0.5.
                        if (tagName.equals("voice")) {
                            config.setIcsiRef(extractParamValue(tagValue, "+g.3gpp.icsi-ref", "\""));
                        } else if (tagName.equals("imageshare")) {
                            config.setIariRef(extractParamValue(tagValue, "+g.3gpp.iari-ref", "\""));
                        } else {
                            if (sb.length() > 0) {
                                sb.append(';');
                            }
                            sb.append(tagValue);
                        }
                    }
                }
                // The q-value goes last, after a ';' if any tag came before it.
                if (stringValue != null) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    // A value already written as q=0.5 is appended unchanged. A bare 0.5 gets the
                    // q= prefix.
                    if (!stringValue.startsWith("q=")) {
                        sb.append("q=");
                    }
                    sb.append(stringValue);
                }
                if (sb.length() > 0) {
                    config.setTags(sb.toString());
                }
            }
        }

        config.setRcsTelUri(getBooleanChild(sipElement, "use-alternative-idendities", "enabled", false));

        // Only the exact lowercase strings udp and tcp change the connect type. Any other value,
        // or no transports element, leaves it unchanged.
        String transportType = getChildAttribute(sipElement, "transports", "type", null);
        if (!TextUtils.isEmpty(transportType)) {
            if (transportType.equals("udp")) {
                config.setConnectType("udp");
            } else if (transportType.equals("tcp")) {
                config.setConnectType("tcp");
            }
        }

    }

    /**
     * Reads service flags from the services element. Most lookups search all descendants of
     * services, while some are scoped to the first calls element. Everything after the rooms
     * section, including emergency numbers, contacts and supplementary services, runs only when a
     * calls element exists.
     */
    private static void parseServices(Element servicesElement, ServiceSettings2 config) {

        NodeList list;

        // The three call-history flags are read only when the element has at least one attribute.
        // This includes the add-to-buddies child value, so a bare <call-history> leaves all three
        // untouched.
        list = servicesElement.getElementsByTagName("call-history");
        if (list != null && list.getLength() != 0) {
            Node item = list.item(0);
            // When enabled is missing but another attribute exists, the voicemail flag defaults to
            // true.
            if (item != null && item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                config.setVoicemailEnabled(getBooleanAttribute(item, "enabled", true));
                config.setFeatureEnabled(getBooleanAttribute(item, "enhanced", false));
                config.setPresenceEnabled(getBooleanChild(item, "add-to-buddies", "enabled", false));
            }
        }

        list = servicesElement.getElementsByTagName("call-center-agent");
        if (list != null && list.getLength() > 0) {
            config.setCallCenterEnabled(getBooleanAttribute(list.item(0), "enabled", false));
        }

        // The chat type is read only when the chat element has attributes. The retention days
        // below are read from chat's descendants either way.
        list = servicesElement.getElementsByTagName("chat");
        if (list != null && list.getLength() != 0) {
            Node item = list.item(0);
            Node topItem = item;
            if (item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                config.setConnectionEnabled(getBooleanAttribute(item, "enabled", true));
                String stringValue;
                stringValue = getStringAttribute(item, "type", null);
                if (!TextUtils.isEmpty(stringValue)) {
                    config.setChatType(stringValue);
                }
            }
            // is-composing is searched anywhere under services, not only inside chat.
            list = servicesElement.getElementsByTagName("is-composing");
            if (list != null && list.getLength() != 0) {
                item = list.item(0);
                config.setSecureEnabled(getBooleanChild(item, "chat", "enabled", false));
            }

            // Retention defaults to 7 days and is clamped to the range 1 to 4000. For example, 0
            // becomes 1, 5000 becomes 4000, and a non-numeric value makes the catch store 7.
            try {
                String daysValue = getChildText(topItem, "message-retention-time-days");
                int days = 7;
                if (!TextUtils.isEmpty(daysValue)) {
                    days = Integer.parseInt(daysValue);
                }
                // The clamp runs on both parsed and default values, so negative numbers also end
                // up as 1.
                if (days < 1) {
                    days = 1;
                } else if (days > 4000) {
                    days = 4000;
                }
                config.setRetentionDays(days);
            } catch (Exception e) {
                config.setRetentionDays(7);
            }
        }

        // Both presence flags default to false when their child or its enabled attribute is
        // missing.
        list = servicesElement.getElementsByTagName("presence");
        if (list != null && list.getLength() != 0) {
            Node item = list.item(0);
            config.setCustomPresenceRulesEnabled(getBooleanChild(item, "presence-rules", "enabled", false));
            config.setPresenceAggregationEnabled(getBooleanChild(item, "server-presence-aggregation", "enabled", false));
        }

        // Rooms default to enabled once the rooms element exists. Its children are searched only
        // inside the first rooms element.
        list = servicesElement.getElementsByTagName("rooms");
        if (list != null && list.getLength() != 0) {
            Node item = list.item(0);
            NodeList sublist;
            config.setRoomsEnabled(getBooleanAttribute(item, "enabled", true));
            Element rooms = (Element) item;
            sublist = rooms.getElementsByTagName("default-room-history-size");
            if (sublist != null && sublist.getLength() > 0) {
                item = sublist.item(0);
                if (item != null) {
                    String stringValue = item.getTextContent();
                    if (!TextUtils.isEmpty(stringValue)) {
                        // A non-numeric history size is not caught and throws
                        // NumberFormatException out of parseConfig.
                        config.setSizeLimit(Integer.parseInt(stringValue));
                    }
                }
            }
            list = rooms.getElementsByTagName("myroom");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                config.setMyRoomEnabled(getBooleanAttribute(item, "enabled", true));

                Element myRoom = (Element) item;
                sublist = myRoom.getElementsByTagName("guest-client-support");
                if (sublist != null && sublist.getLength() > 0) {
                    item = sublist.item(0);
                    config.setGuestClientSupportEnabled(getBooleanAttribute(item, "enabled", false));
                    Element guestClient = (Element) item;
                    sublist = guestClient.getElementsByTagName("guest-client-domain");
                    if (sublist != null && sublist.getLength() > 0) {
                        String stringValue = sublist.item(0).getTextContent();
                        if (!TextUtils.isEmpty(stringValue)) {
                            config.setGuestClientDomain(stringValue);
                        }
                    }
                    // The guest URL depends on the flag stored two lines above, so it is read only
                    // when guest-client-support enabled is "true". The guest domain is read
                    // regardless.
                    if (config.isGuestClientSupportEnabled()) {
                        sublist = guestClient.getElementsByTagName("guest-client-url");
                        if (sublist != null && sublist.getLength() > 0) {
                            String stringValue = sublist.item(0).getTextContent();
                            if (!TextUtils.isEmpty(stringValue)) {
                                config.setGuestClientUri(stringValue);
                            }
                        }
                    }
                }
            }
            list = rooms.getElementsByTagName("projectrooms");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                config.setProjectRoomsEnabled(getBooleanAttribute(item, "enabled", false));
                config.setCreateProjectRooms(getBooleanAttribute(item, "create", true));
            }
            list = rooms.getElementsByTagName("conference-bridge");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                // The bridge attributes are read only when the element has at least one attribute.
                // Empty attribute values leave the existing fields unchanged.
                if (item != null && item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                    config.setAutodetectMeetmeConference(getBooleanAttribute(item, "autodetect", false));
                    String stringValue = getStringAttribute(item, "media", null);
                    if (!TextUtils.isEmpty(stringValue)) {
                        config.setMyRoomMediaType(stringValue);
                    }
                    stringValue = getStringAttribute(item, "type", null);
                    if (!TextUtils.isEmpty(stringValue)) {
                        config.setMyRoomType(stringValue);
                    }
                    stringValue = getStringAttribute(item, "title", null);
                    if (!TextUtils.isEmpty(stringValue)) {
                        config.setMyRoomConferenceTitle(stringValue);
                    }
                    stringValue = getStringAttribute(item, "default-bridge", null);
                    if (!TextUtils.isEmpty(stringValue)) {
                        config.setDefaultMyRoomBridge(stringValue);
                    }
                }
            }

        }

        Node item;

        // Only the first calls element is used. From here to the end of the method, every section
        // depends on its presence, even those that search the whole services element.
        list = servicesElement.getElementsByTagName("calls");
        if (list != null && list.getLength() != 0) {
            item = list.item(0);

            config.setVoipModeEnabled(getBooleanChild(item, "voip-mode", "enabled", false));

            config.setOneTimeVoipEnabled(getBooleanChild(item, "one-time-voip", "enabled", false));
            config.setOneTimeVoipRegister(getBooleanChild(item, "one-time-voip", "register", false));

            config.setSingleAlertEnabled(getBooleanChild(item, "single-alerting", "enabled", true));

            // The cellular VoIP state defaults to always-on when the child or its state attribute
            // is missing or empty.
            config.setVoipOverCellularState(getChildAttribute(item, "cellular-data-voip-calls", "state", "always-on"));

            // The reject mode defaults to decline_false when the child or its mode attribute is
            // missing or empty.
            config.setRejectWithXsiMode(getChildAttribute(item, "reject-with-xsi", "mode", "decline_false"));
            String reason = getChildAttribute(item, "reject-with-xsi", "declineReason", "busy");
            // Only a declineReason other than busy changes the stored reason, to 2. A missing
            // attribute counts as busy, so nothing is set.
            if (!"busy".equals(reason)) {
                config.setRejectReason(2);
            }

            // From here on, the calls element scopes the lookups for extended call control, video,
            // audio, call-pull, transfer, call-park and conference.
            Element itemToSearchIn = (Element) item;
            list = itemToSearchIn.getElementsByTagName("extended-call-control");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null && item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                    config.setExtendedCallControlEnabled(getBooleanAttribute(item, "enabled", true));
                    config.setExtendedCallControlWindowEnabled(getBooleanAttribute(item, "call-control-window", false));
                }
            }

            // The enabled flag is read only when the video element has attributes. Codecs are
            // taken from it either way.
            list = itemToSearchIn.getElementsByTagName("video");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    if (item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                        config.setAccountEnabled(getBooleanAttribute(item, "enabled", true));
                    }

                    // A null result keeps the previously stored video codecs. An empty list clears
                    // them.
                    ArrayList<String> codecsList = parseCodecs(config, item);
                    if (codecsList != null) {
                        config.setVideoCodecs(codecsList);
                    }
                }
            }

            list = itemToSearchIn.getElementsByTagName("audio");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    if (item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                        config.setSipEnabled(getBooleanAttribute(item, "enabled", true));
                    }

                    ArrayList<String> codecsList = parseCodecs(config, item);
                    if (codecsList != null) {
                        config.setAudioCodecs(codecsList);
                    }
                }
            }

            // Call-pull is searched inside calls, but calls-circuit-switched on the next line is
            // searched anywhere under services.
            config.setEnabledState(getBooleanChild(itemToSearchIn, "call-pull", "enabled", true));

            config.setCallsCircuitSwitchedEnabled(getBooleanChild(servicesElement, "calls-circuit-switched", "enabled", true));

            // The deployment type must be stored before isMnoScaDeployment is asked, because the
            // device-type children are read only when that check, made after the type is set,
            // passes. The type defaults to ott.
            list = servicesElement.getElementsByTagName("deployment");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    config.setExtendedCallControlDeploymentType(getStringAttribute(item, "type", "ott"));
                    // Device types that are absent give null from getChildText, and null is
                    // stored.
                    if (config.isMnoScaDeployment()) {
                        config.setExtendedCallDeviceTypeIncomingCalls(getChildText(item, "deviceTypeIncomingCalls"));
                        config.setExtendedCallDeviceTypeOutgoingCalls(getChildText(item, "deviceTypeOutgoingCalls"));
                    }
                }
            }

            // Numbers collect from two sources: every emergency-number element under services, and
            // the element children of numbers, which are added only when emergency dialing has
            // children. Duplicates are kept, in that order.
            ArrayList<String> emergNumbersArray = new ArrayList<>();
            String theNumber;
            list = servicesElement.getElementsByTagName("emergency-number");
            if (list != null && list.getLength() > 0) {
                for (int i = 0; i < list.getLength(); i++) {
                    theNumber = list.item(i).getTextContent();
                    if (!TextUtils.isEmpty(theNumber)) {
                        emergNumbersArray.add(theNumber);
                    }
                }
            }
            boolean toUpdateAru = false;
            // Emergency dialing counts as on when its first element has any child node, including
            // whitespace text.
            list = servicesElement.getElementsByTagName("emergency-dialing");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                NodeList nodes = item.getChildNodes();
                if (nodes != null && nodes.getLength() > 0) {
                    // Emergency Dialing on
                    list = servicesElement.getElementsByTagName("update-emergency-location");
                    if (list != null && list.getLength() > 0) {
                        item = list.item(0);
                        // The stored location flag also decides below whether the non-phones
                        // warning settings are read.
                        toUpdateAru = getBooleanAttribute(item, "enabled", false);
                        config.setUpdateEmergencyLocationEnabled(toUpdateAru);
                        if (toUpdateAru) {
                            Element emergencyLocation = (Element) item;
                            list = emergencyLocation.getElementsByTagName("url");
                            if (list != null && list.getLength() > 0) {
                                item = list.item(0);
                                // The timeout defaults to 900 when the attribute is missing or
                                // empty. A non-numeric value throws NumberFormatException out of
                                // parseConfig.
                                config.setUpdateEmergencyLocationVerificationTimeout(Integer.parseInt(
                                        getStringAttribute(item, "verification-timeout", "900")));

                                config.setBasicAuthEnabled(getBooleanAttribute(item, "use-basic-auth", false));

                                config.setUpdateEmergencyLocationUrl(item.getTextContent());
                            }
                            list = emergencyLocation.getElementsByTagName("update-location-at-login");
                            if (list != null && list.getLength() > 0) {
                                item = list.item(0);
                                config.setUpdateEmergencyLocationAtLogin(getBooleanAttribute(item, "enabled", false));
                                config.setUpdateEmergencyLocationRequired(getBooleanAttribute(item, "required", false));
                                config.setUpdateEmergencyLocationRecurring(getStringAttribute(item, "recurring", "always"));
                            }
                            config.setUpdateLocationAtWill(getBooleanChild(emergencyLocation, "update-location-at-will", "enabled", false));
                        }
                    }

                    // The dial-sequence mode is stored as null when the child or its mode
                    // attribute is missing or empty.
                    config.setEmergencyDialSequence(getChildAttribute(servicesElement, "dial-sequence", "mode", null));

                    // Warning dialog and dialing behavior are read only when location update is
                    // off. Both are searched anywhere under services, once non-phones has
                    // children.
                    if (!toUpdateAru) {
                        list = servicesElement.getElementsByTagName("non-phones");
                        if (list != null && list.getLength() > 0) {
                            item = list.item(0);
                            nodes = item.getChildNodes();
                            if (nodes != null && nodes.getLength() > 0) {
                                list = servicesElement.getElementsByTagName("show-warning-dialog");
                                if (list != null && list.getLength() > 0) {
                                    item = list.item(0);

                                    theNumber = item.getTextContent();
                                    if (!TextUtils.isEmpty(theNumber)) {
                                        config.setShowDialog(theNumber);
                                    }

                                }
                                list = servicesElement.getElementsByTagName("dialing-behavior");
                                if (list != null && list.getLength() > 0) {
                                    item = list.item(0);

                                    theNumber = item.getTextContent();
                                    if (!TextUtils.isEmpty(theNumber)) {
                                        config.setDialingBehavior(theNumber);
                                    }

                                }
                            }

                        }
                    }

                    // Only element children of the first numbers element are counted, so
                    // whitespace text between them is skipped. Their full text content becomes
                    // each number.
                    list = servicesElement.getElementsByTagName("numbers");
                    if (list != null && list.getLength() > 0) {
                        item = list.item(0);
                        config.setCheckDeviceEmergencyNumbers(getBooleanAttribute(item, "check-device-emergency-numbers", true));

                        nodes = item.getChildNodes();
                        if (nodes != null && nodes.getLength() > 0) {
                            for (int i = 0; i < nodes.getLength(); i++) {
                                // Comments and text nodes are not elements, so they never become
                                // numbers.
                                if (!(nodes.item(i) instanceof Element)) continue;
                                item = nodes.item(i);

                                theNumber = item.getTextContent();
                                if (!TextUtils.isEmpty(theNumber)) {
                                    emergNumbersArray.add(theNumber);
                                }

                            }
                        }
                    }
                }
            }
            // An empty list leaves any previously stored emergency numbers unchanged.
            if (!emergNumbersArray.isEmpty()) {
                config.setEmergencyNumbers(emergNumbersArray);
            }

            // Transfer defaults to enabled once the element exists. The type is stored only when
            // non-empty.
            list = itemToSearchIn.getElementsByTagName("transfer-call");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    config.setTransferEnabled(getBooleanAttribute(item, "enabled", true));
                    config.setXsiTransferCallEnabled(getBooleanAttribute(item, "xsi-enabled", false));
                    String stringValue = getStringAttribute(item, "type", null);
                    if (!TextUtils.isEmpty(stringValue)) {
                        config.setTransferType(stringValue);
                    }
                }
            }

            config.setCircuitSwitchEnabled(getBooleanChild(itemToSearchIn, "transfer-to-circuit-switch", "enabled", false));

            config.setCallParkEnabled(getBooleanChild(itemToSearchIn, "call-park", "enabled", false));

            config.setSecurityClassificationEnabled(getBooleanChild(servicesElement, "security-classification", "enabled", false));

            config.setCallsRecordingEnabled(getBooleanChild(servicesElement, "record", "enabled", false));

            config.setPnEnabled(getBooleanChild(servicesElement, "push-notifications-for-calls", "enabled", false));

            config.setPnForChatEnabled(getBooleanChild(servicesElement, "push-notifications-for-chat", "enabled", false));

            config.setMwiEnabled(getBooleanChild(servicesElement, "mwi", "enabled", true));

            // Conference settings require at least one attribute. The service URI is read only
            // when enabled is absent, empty or "true", while xsi-enabled is stored either way.
            list = itemToSearchIn.getElementsByTagName("conference");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item.getAttributes() != null && item.getAttributes().getLength() > 0) {
                    boolean enabled = getBooleanAttribute(item, "enabled", true);
                    config.setXsiConferenceCallEnabled(getBooleanAttribute(item, "xsi-enabled", false));
                    if (enabled) {
                        Element itemToSearchIn1 = (Element) item;
                        list = itemToSearchIn1.getElementsByTagName("service-uri");
                        if (list != null && list.getLength() > 0) {
                            item = list.item(0);
                            if (item != null) {
                                config.setConferenceServiceUri(item.getTextContent());
                            }
                        }
                    }
                }
            }

            list = servicesElement.getElementsByTagName("service-settings");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                Element itemToSearchIn2 = (Element) item;
                list = itemToSearchIn2.getElementsByTagName("help-url");
                if (list != null && list.getLength() > 0) {
                    item = list.item(0);
                    String theStringValue = item.getTextContent();
                    if (!TextUtils.isEmpty(theStringValue)) {
                        config.setHelpUrl(theStringValue);
                    }
                }
            }

            // Contact display flags and the XSI and sort-order settings below are read only when a
            // contacts element exists. The vcard-expiration timeout is in minutes and becomes
            // milliseconds in int arithmetic: 5 gives 300000, and values above 35791 overflow. A
            // non-numeric timeout throws NumberFormatException.
            list = servicesElement.getElementsByTagName("contacts");
            if (list != null && list.getLength() != 0) {
                Node contactNode = list.item(0);
                config.setContactCardSyncFrom(getChildAttribute(contactNode, "contact-card", "sync-from", "automatic"));

                // elapsed time before the cache may be used
                String vCardTimeout = getChildAttribute(contactNode, "vcard-expiration", "timeout", "0");
                config.setHiraganaNamesEnabled(getBooleanChild(contactNode, "hiragana-names", "enabled", false));
                config.setContactTitleEnabled(getBooleanChild(contactNode, "title", "enabled", false));
                config.setContactDepartmentEnabled(getBooleanChild(contactNode, "department", "enabled", false));
                config.setGroupIdEnabled(getBooleanChild(contactNode, "group_id", "enabled", false));


                // VCardInterval is stored in milliseconds, the unit in XML is minutes
                config.setVCardInterval(Integer.parseInt(vCardTimeout) * 60 * 1000);

                // This takes the first xsi element anywhere under services in document order. It
                // may not be a child of contacts.
                list = servicesElement.getElementsByTagName("xsi");
                if (list != null && list.getLength() != 0) {
                    Node xsiNode = list.item(0);

                    config.setXsiCacheEnabled(getBooleanAttribute(xsiNode, "enabled", false));

                    // The search-source defaults differ: enterprise is on unless stated, and the
                    // others are off.
                    list = servicesElement.getElementsByTagName("search-sources");
                    if (list != null && list.getLength() != 0) {
                        Node searchNode = list.item(0);

                        config.setEnterpriseSourceEnabled(getBooleanChild(searchNode, "enterprise", "enabled", true));
                        config.setEnterpriseCommonSourceEnabled(getBooleanChild(searchNode, "enterprise-common", "enabled", false));
                        config.setPersonalSourceEnabled(getBooleanChild(searchNode, "personal", "enabled", false));
                        config.setGroupCommonSourceEnabled(getBooleanChild(searchNode, "group-common", "enabled", false));
                    }

                    // The defer-period and min-size values are stored only when present and
                    // non-empty. Non-numeric text throws NumberFormatException.
                    String deferPeriod = getChildText(xsiNode, "defer-period");
                    if (!TextUtils.isEmpty(deferPeriod)) {
                        config.setXsiSearchDelay(Integer.parseInt(deferPeriod));
                    }

                    String minSize = getChildText(xsiNode, "min-size");
                    if (!TextUtils.isEmpty(minSize)) {
                        config.setXsiMinimalSearchStringLength(Integer.parseInt(minSize));
                    }
                }

                // Each ordering element sets both its visibility and its default. The defaults are
                // first, first and fullname when the attribute is missing.
                list = servicesElement.getElementsByTagName("contacts-sort-order");
                if (list != null && list.getLength() != 0) {
                    Node item1 = list.item(0);
                    config.setShowSortOrder(getBooleanAttribute(item1, "visible", false));
                    config.setSortOrder(getStringAttribute(item1, "default", "first"));
                }
                list = servicesElement.getElementsByTagName("contacts-display-name-order");
                if (list != null && list.getLength() != 0) {
                    Node item1 = list.item(0);
                    config.setShowDisplayOrder(getBooleanAttribute(item1, "visible", false));
                    config.setDisplayOrder(getStringAttribute(item1, "default", "first"));
                }
                list = servicesElement.getElementsByTagName("contacts-short-names");
                if (list != null && list.getLength() != 0) {
                    Node item1 = list.item(0);
                    config.setShowShortNames(getBooleanAttribute(item1, "visible", false));
                    config.setNameFormat(getStringAttribute(item1, "default", "fullname"));
                }

            }

            // Only the first xsi element inside supplementary-services is used by the three helper
            // parsers and by the visibility flags below. Most flags default to shown, while
            // call-waiting and personal-assistant default to hidden.
            list = servicesElement.getElementsByTagName("supplementary-services");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    Element ssElement = (Element) item;
                    list = ssElement.getElementsByTagName("xsi");
                    if (list != null && list.getLength() > 0) {
                        item = list.item(0);
                        parseBroadworksAnywhere(item, config);
                        parseBroadworksMobility(item, config);
                        parseDefaultCallType(item, config);
                    }
                    // This repeats the length check on the same xsi list, so item points again to
                    // the same element used by the helpers above.
                    if (list != null && list.getLength() > 0) {
                        item = list.item(0);
                        config.setPreventDuplicationEnabled(getBooleanChild(item, "prevent-phone-number-duplication", "enabled", false));
                        config.setRemoteOfficeShown(getBooleanChild(item, "remote-office", "enabled", true));
                        config.setCallForwardingAlwaysShown(getBooleanChild(item, "call-forwarding-always", "enabled", true));
                        config.setCallForwardingBusyESShown(getBooleanChild(item, "call-forwarding-busy", "enabled", true));
                        config.setCallForwardingNotReachableEShown(getBooleanChild(item, "call-forwarding-not-reachable", "enabled", true));
                        config.setCallForwardingNoAnswerShown(getBooleanChild(item, "call-forwarding-no-answer", "enabled", true));
                        config.setCallingLineIdDeliveryBlockingShown(getBooleanChild(item, "calling-line-id-delivery-blocking", "enabled", true));
                        config.setDoNotDisturbShown(getBooleanChild(item, "do-not-disturb", "enabled", true));
                        config.setSimultaneousRingPersonalShown(getBooleanChild(item, "simultaneous-ring-personal", "enabled", true));
                        config.setConnectedLineIdentificationPresentationShown(getBooleanChild(item, "connected-line-identification-presentation", "enabled", true));
                        config.setConnectedLineIdentificationRestrictionShown(getBooleanChild(item, "connected-line-identification-restriction", "enabled", true));
                        config.setCallWaitingShown(getBooleanChild(item, "call-waiting", "enabled", false));
                        config.setPersonalAssistantShown(getBooleanChild(item, "personal-assistant", "enabled", false));
                        config.setMyTelephoneNumberShown2(getBooleanChild(item, "my-telephone-number", "enabled", true));
                    }
                }
            }

            // Test services are read only when test-services enabled is exactly "true", ignoring
            // case. A missing attribute disables them.
            list = servicesElement.getElementsByTagName("test-services");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null && getBooleanAttribute(item, "enabled", false)) {
                    Element tsElement = (Element) item;
                    list = tsElement.getElementsByTagName("test-calls");
                    if (list != null && list.getLength() > 0) {
                        item = list.item(0);
                        if (item != null) {
                            config.setTestCallsEnabled(getBooleanAttribute(item, "enabled", false));
                            config.setTestCallsAddRemoveVideoEnabled(getBooleanAttribute(item, "enable-add-remove-video", false));
                        }
                    }
                    list = tsElement.getElementsByTagName("test-number");
                    if (list != null && list.getLength() > 0) {
                        String language;
                        String number;
                        // Every test-number element is added, in order, when it has both language
                        // and number. Entries missing either are skipped silently.
                        for (int i = 0; i < list.getLength(); i++) {
                            item = list.item(i);
                            language = getStringAttribute(item, "language", null);
                            number = getStringAttribute(item, "number", null);
                            if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(number)) {
                                config.addTestNumber(new TestNumber(number, language));
                            }
                        }
                    }
                }
            }

            // Both directory flags default to true once the element exists.
            list = servicesElement.getElementsByTagName("directory-integration");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    config.setDirectoryIntegrationEnabled(getBooleanAttribute(item, "enabled", true));
                    config.setDirectorySearchEnabled(getBooleanAttribute(item, "search-enabled", true));
                }
            }

            // The screen-sharing address is stored as null when the attribute is missing or empty.
            list = servicesElement.getElementsByTagName("webcollab");
            if (list != null && list.getLength() > 0) {
                item = list.item(0);
                if (item != null) {
                    config.setScreenSharingEnabled(getBooleanAttribute(item, "enabled", false));
                    config.setScreenSharingAddress(getStringAttribute(item, "uss-address", null));
                }
            }

        }
    }

    /**
     * Reads general UI settings. The welcome dialog flag and the external link are always written,
     * with defaults false and an empty string when missing.
     */
    private static void parseSettings(Element settingsElement, ServiceSettings2 config) {

        config.setWelcomeDialogEnabled(getBooleanChild(settingsElement, "show-welcome-dialog", "enabled", false));

        config.setExternalLink(getChildAttribute(settingsElement, "external-link", "url", ""));

        NodeList list;

        // The dialog flags are read only when the element has at least one attribute.
        list = settingsElement.getElementsByTagName("login-informational-dialog");
        if (list != null && list.getLength() != 0) {
            Node dialogNode = list.item(0);
            if (dialogNode != null && dialogNode.getAttributes() != null && dialogNode.getAttributes().getLength() > 0) {
                config.setWelcomeDialogActive(getBooleanAttribute(dialogNode, "enabled", false));
                config.setConfirmationDialogRecurring(getBooleanAttribute(dialogNode, "recurring", false));
            }
        }

        // The selected tab is stored when set, whether or not reordering is enabled.
        list = settingsElement.getElementsByTagName("tabs");
        if (list != null && list.getLength() != 0) {
            Node tabsNode = list.item(0);
            if (tabsNode != null) {
                String selectedTab = getStringAttribute(tabsNode, "selected-tab", null);
                if (!TextUtils.isEmpty(selectedTab)) {
                    config.setTabSelectedOnLogin(selectedTab);
                }
                // The tab list and the default sub-tab are built only when reordering-enabled is
                // "true".
                if (getBooleanAttribute(tabsNode, "reordering-enabled", false)) {
                    ArrayList tabs = new ArrayList<>();
                    Element tabsElement = (Element) tabsNode;

                    // Each tab type adds at most one tab, from its first element, so the list
                    // holds between 0 and 5 entries.
                    list = tabsElement.getElementsByTagName("contacts-tab");
                    if (list != null && list.getLength() != 0) {
                        ServiceTab tab = new ServiceTab("contacts");
                        Node tabNode = list.item(0);
                        applyTabPosition(tab, tabNode);
                        // The default sub-tab comes only from contacts-tab, and only on the
                        // reordering path.
                        String defaultSubtab = getStringAttribute(tabNode, "default-subtab", null);
                        if (!TextUtils.isEmpty(defaultSubtab)) {
                            config.setDefaultSubTab(defaultSubtab);
                        }
                        tabs.add(tab);
                    }

                    list = tabsElement.getElementsByTagName("call-tab");
                    if (list != null && list.getLength() != 0) {
                        ServiceTab tab = new ServiceTab("call");
                        applyTabPosition(tab, list.item(0));
                        tabs.add(tab);
                    }

                    list = tabsElement.getElementsByTagName("im-tab");
                    if (list != null && list.getLength() != 0) {
                        ServiceTab tab = new ServiceTab("im");
                        applyTabPosition(tab, list.item(0));
                        tabs.add(tab);
                    }

                    list = tabsElement.getElementsByTagName("history-tab");
                    if (list != null && list.getLength() != 0) {
                        ServiceTab tab = new ServiceTab("history");
                        applyTabPosition(tab, list.item(0));
                        tabs.add(tab);
                    }

                    list = tabsElement.getElementsByTagName("myroom-tab");
                    if (list != null && list.getLength() != 0) {
                        ServiceTab tab = new ServiceTab("rooms");
                        applyTabPosition(tab, list.item(0));
                        tabs.add(tab);
                    }

                    // Reordering only applies when all five tabs are configured
                    if (tabs.size() == 5) {
                        // Sorting uses ServiceTab's natural ordering through a raw list, so
                        // ServiceTab must implement Comparable. Without an ordered list, the
                        // settings keep their existing tab order.
                        Collections.sort(tabs);
                        config.setOrderedTabsList(tabs);
                    }
                }
            }
        }
    }

    /**
     * Reads the first matching element inside the supplementary-services xsi element. The shown
     * flags default to true. The default values come from each child's text: only "true", ignoring
     * case, gives true, and a missing child gives false.
     */
    private static void parseBroadworksAnywhere(Node xsiNode, ServiceSettings2 config) {
        NodeList list = ((Element) xsiNode).getElementsByTagName("broadworks-anywhere");
        if (list != null && list.getLength() > 0) {
            Node item = list.item(0);
            if (item != null) {
                config.setBroadworksAnywhereShown(getBooleanAttribute(item, "enabled", true));
                String stringValue = getStringAttribute(item, "type", null);
                if (!TextUtils.isEmpty(stringValue)) {
                    // Mandatory is set only when the type attribute is non-empty. Any value other
                    // than mandatory, ignoring case, stores false.
                    config.setBroadworksAnywhereMandatory(stringValue.equalsIgnoreCase("mandatory"));
                }
                config.setBroadworksAnywhereDescriptionShown(getBooleanChild(item, "description", "enabled", true));
                config.setBroadworksAnywhereCallControlShown(getBooleanChild(item, "call-control", "enabled", true));
                // The default comes from the element text, while the shown flag on the line above
                // comes from its enabled attribute.
                config.setBroadworksAnywhereCallControlDefault(Boolean.parseBoolean(getChildText(item, "call-control")));
                config.setBroadworksAnywhereDiversionInhibitorShown(getBooleanChild(item, "diversion-inhibitor", "enabled", true));
                config.setBroadworksAnywhereDiversionInhibitorDefault(Boolean.parseBoolean(getChildText(item, "diversion-inhibitor")));
                config.setBroadworksAnywhereAnswerConfirmationShown(getBooleanChild(item, "answer-confirmation", "enabled", true));
                config.setBroadworksAnywhereAnswerConfirmationDefault(Boolean.parseBoolean(getChildText(item, "answer-confirmation")));
            }
        }
    }

    /**
     * Every mobility flag defaults to true, except persona management and call anchoring, which
     * default to false.
     */
    private static void parseBroadworksMobility(Node xsiNode, ServiceSettings2 config) {
        NodeList list = ((Element) xsiNode).getElementsByTagName("broadworks-mobility");
        if (list != null && list.getLength() > 0) {
            Node item = list.item(0);
            if (item != null) {
                config.setBroadworksMobilityShown(getBooleanAttribute(item, "enabled", true));
                config.setBroadworksMobilityCallControlShown(getBooleanChild(item, "call-control", "enabled", true));
                config.setBroadworksMobilityDiversionInhibitorShown(getBooleanChild(item, "diversion-inhibitor", "enabled", true));
                config.setBroadworksMobilityAnswerConfirmationShown(getBooleanChild(item, "answer-confirmation", "enabled", true));
                config.setBroadworksMobilityGroupPagingCallsShown(getBooleanChild(item, "group-paging-calls", "enabled", true));
                config.setBroadworksMobilityClickToDialCallsShown(getBooleanChild(item, "click-to-dial-calls", "enabled", true));
                config.setBroadworksMobilityPhonesToRingShown(getBooleanChild(item, "phones-to-ring", "enabled", true));
                config.setBroadworksMobilityPersonaManagementEnabled(getBooleanChild(item, "persona-management", "enabled", false));
                config.setBroadworksMobilityCallAnchoringShown(getBooleanChild(item, "call-anchoring", "enabled", false));
            }
        }
    }

    /**
     * Maps the type attribute to an outgoing-call option and pushes it into the CallSettings
     * singleton, not into config. The singleton is updated only when the type is non-empty.
     */
    private static void parseDefaultCallType(Node xsiNode, ServiceSettings2 config) {
        NodeList list = ((Element) xsiNode).getElementsByTagName("default-call-type");
        if (list != null && list.getLength() > 0) {
            // The value 0 is kept for call-through. Any other unlisted type, including always-ask,
            // falls to 4.
            int callType = 0;
            Node item = list.item(0);
            if (item != null) {
                config.setDefaultCallTypeShown(getBooleanAttribute(item, "enabled", true));
                String type = getStringAttribute(item, "type", null);
                if (!TextUtils.isEmpty(type)) {
                    // Matches ignore case: mobile-call gives 2, call-back gives 1, sip-call gives
                    // 3.
                    if (type.equalsIgnoreCase("mobile-call")) {
                        callType = 2;
                    } else if (type.equalsIgnoreCase("call-back")) {
                        callType = 1;
                    } else if (type.equalsIgnoreCase("sip-call")) {
                        callType = 3;
                    } else if (!type.equalsIgnoreCase("call-through")) {
                        type.equalsIgnoreCase("always-ask");
                        callType = 4;
                    }
                    // This writes into shared application state as a side effect of parsing.
                    CallSettings.getInstance().setOutgoingCallOptionDefault(callType);
                }
                // The option visibility flags are read even when type is missing, and each
                // defaults to shown.
                config.setMobileShown(getBooleanChild(item, "mobile-call", "enabled", true));
                config.setVoipShown(getBooleanChild(item, "sip-call", "enabled", true));
                config.setCallBackShown(getBooleanChild(item, "call-back", "enabled", true));
                config.setCallThroughShown(getBooleanChild(item, "call-through", "enabled", true));
                config.setAlwaysAskShown(getBooleanChild(item, "always-ask", "enabled", true));
            }
        }
    }

    /**
     * Finds the first descendant with the tag and reads its boolean attribute. It returns the
     * default when there is no such descendant. The node must be an Element, or the cast throws
     * ClassCastException.
     */
    private static boolean getBooleanChild(Node node, String tagName, String key, boolean defaultValue) {
        NodeList list = ((Element) node).getElementsByTagName(tagName);
        if (list != null && list.getLength() > 0) {
            Node item = list.item(0);
            if (item != null) {
                return getBooleanAttribute(item, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Returns the full text of the first matching descendant, or null when none exists. Callers
     * check for empty text before parsing it.
     */
    private static String getChildText(Node node, String tagName) {
        NodeList list = ((Element) node).getElementsByTagName(tagName);
        if (list != null && list.getLength() > 0) {
            Node item = list.item(0);
            if (item != null) {
                return item.getTextContent();
            }
        }
        return null;
    }

    /**
     * Like getBooleanChild, but returns the attribute text. The default is used for a missing
     * child, a missing attribute or an empty attribute.
     */
    private static String getChildAttribute(Node node, String tagName, String key, String defaultValue) {
        NodeList list = ((Element) node).getElementsByTagName(tagName);
        if (list != null && list.getLength() > 0) {
            Node item = list.item(0);
            if (item != null) {
                return getStringAttribute(item, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Stores the text of the first center-number element under the first voice-mail element.
     * Nothing is stored when it is absent.
     */
    private static void parseVoiceMail(NodeList voicemailNodes, ServiceSettings2 config) {
        NodeList list = ((Element) voicemailNodes.item(0)).getElementsByTagName("center-number");
        if (list != null && list.getLength() > 0) {
            config.setVoicemailCenterNumber(list.item(0).getTextContent());
        }
    }

    /**
     * Reads the first xmpp element. Credentials are looked up by direct DOM searches, and the XMPP
     * resource comes from the application context, not the XML.
     */
    private static void parseXmpp(NodeList xmppNodes, ServiceSettings2 config) {
        Element xmppElement = (Element) xmppNodes.item(0);
        NodeList list;

        list = xmppElement.getElementsByTagName("credentials");
        if (list != null && list.getLength() > 0) {
            Element credentials = (Element) list.item(0);
            NodeList sublist;
            sublist = credentials.getElementsByTagName("username");
            if (sublist != null && sublist.getLength() > 0) {
                config.setXmppUserName(sublist.item(0).getTextContent());
            }
            sublist = credentials.getElementsByTagName("password");
            if (sublist != null && sublist.getLength() > 0) {
                config.setXmppPassword(sublist.item(0).getTextContent());
            }
        }

        // The domain text goes into the SIP-domain field. SRV defaults to on and SSL-validation
        // use defaults to off.
        list = xmppElement.getElementsByTagName("domain");
        if (list != null && list.getLength() > 0) {
            config.setSipDomain(list.item(0).getTextContent());
            config.setSrvEnabled(getBooleanAttribute(list.item(0), "srv-enabled", true));
            config.setUseDomainForSslValidation(getBooleanAttribute(list.item(0), "use-for-ssl-verification", false));
        }

        list = xmppElement.getElementsByTagName("security-classification");
        if (list != null && list.getLength() > 0) {
            config.setXmppSecurityClassificationEnabled(getBooleanAttribute(list.item(0), "enabled", false));
            config.setXmppSecurityLevel(list.item(0).getTextContent());
        }

        config.setChatRecordingEnabled(getBooleanChild(xmppElement, "chat-recording", "enabled", false));

        // SSL defaults to enabled and self-signed certificates default to disallowed once an ssl
        // element exists.
        list = xmppElement.getElementsByTagName("ssl");
        if (list != null && list.getLength() > 0) {
            config.setXmppSslEnabled(getBooleanAttribute(list.item(0), "enabled", true));
            config.setSelfSignedCertificateEnabled(getBooleanAttribute(list.item(0), "allow-self-signed-certificates", false));
        }

        config.setSaslEnabled(getBooleanChild(xmppElement, "sasl", "enabled", true));
        config.setAutoSubscribeEnabled(getBooleanChild(xmppElement, "auto-subscribe", "enabled", false));

        // A non-numeric keep-alive interval throws NumberFormatException out of parseConfig.
        list = xmppElement.getElementsByTagName("keep-alive-interval-sec");
        if (list != null && list.getLength() > 0) {
            String stringValue = list.item(0).getTextContent();
            if (!TextUtils.isEmpty(stringValue)) {
                config.setKeepAliveIntervalSec(Integer.parseInt(stringValue));
            }
        }

        // The resource value is set unconditionally, so the CallController instance must have a
        // context at parse time.
        config.setResource(UserAgentUtils.getXmppResource(CallController.getInstance().getContext()));
    }

    /**
     * Reads XSI server settings from the first xsi element under protocols. Paths are stored only
     * when non-empty, and the heartbeat is parsed as an integer.
     */
    private static void parseXsi(NodeList xsiNodes, ServiceSettings2 config) {
        Element xsiElement = (Element) xsiNodes.item(0);
        NodeList list;

        // This takes the first root element anywhere under xsi. If a paths/root element comes
        // first in document order, that one is used.
        list = xsiElement.getElementsByTagName("root");
        if (list != null && list.getLength() > 0) {
            config.setXsiServerRoot(list.item(0).getTextContent());
        }

        list = xsiElement.getElementsByTagName("paths");
        if (list != null && list.getLength() > 0) {
            // Each path is read from the first paths element. Empty or missing values leave the
            // existing path unchanged.
            String rootPath = getChildText(list.item(0), "root");
            if (!TextUtils.isEmpty(rootPath)) {
                config.setXsiRoot(rootPath);
            }
            String actionsPath = getChildText(list.item(0), "actions");
            if (!TextUtils.isEmpty(actionsPath)) {
                config.setXsiActionsPath(actionsPath);
            }
            String eventsPath = getChildText(list.item(0), "events");
            if (!TextUtils.isEmpty(eventsPath)) {
                config.setXsiEventsPath(eventsPath);
            }
        }

        list = xsiElement.getElementsByTagName("event-channel");
        if (list != null && list.getLength() > 0) {
            String heartbeat = getChildText(list.item(0), "heartbeat");
            if (!TextUtils.isEmpty(heartbeat)) {
                // A non-numeric heartbeat throws NumberFormatException out of parseConfig.
                config.setXsiChannelHeartbeat(Integer.parseInt(heartbeat));
            }
        }
    }
}
