package com.belrito.stubs.voip;

import com.belrito.xsicore.XsiSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the natives of BSVoIPConfig (the VoIP engine's configuration): parses the device configuration XML
 * for what the engine uses, the SIP settings of protocols/sip (domain, registrar, proxy, credentials) and whether
 * calls come through push notifications.
 */
@Implements(className = "com.belrito.voipclient.BSVoIPConfig")
public class ShadowBSVoIPConfig {

    XsiSettings xsiSettings;

    String domain;
    String registrar;
    String proxyAddress;
    String username;
    String password;
    boolean pushNotificationsForCalls;

    @Implementation
    protected boolean initWithConfigData(String xml, String userAgent, String deviceLinePort, XsiSettings xsiConfig,
                                         String uniqueID) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return false;
        }
        this.xsiSettings = xsiConfig;

        Element sip = first(document.getDocumentElement(), "sip");
        if (sip != null) {
            domain = text(sip, "domain");
            Element registrarElement = first(sip, "registrar");
            registrar = registrarElement != null && !registrarElement.getAttribute("uri").isEmpty()
                    ? registrarElement.getAttribute("uri") : domain;
            Element proxy = first(sip, "proxy");
            if (proxy != null) {
                proxyAddress = proxy.getAttribute("address").isEmpty() ? null : proxy.getAttribute("address");
            }
            Element credentials = first(sip, "credentials");
            if (credentials != null) {
                username = text(credentials, "username");
                password = text(credentials, "password");
            }
        }
        Element push = first(document.getDocumentElement(), "push-notifications-for-calls");
        pushNotificationsForCalls = push != null && Boolean.parseBoolean(push.getAttribute("enabled"));
        return true;
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        String text = element != null ? element.getTextContent().trim() : "";
        return text.isEmpty() ? null : text;
    }

    /** The host the engine sends its requests to: the proxy, else the registrar, else the domain */
    String sipHost() {
        return proxyAddress != null ? proxyAddress : registrar;
    }

    @Implementation
    protected boolean isVoIPPushNotificationsEnabled() {
        return pushNotificationsForCalls;
    }
}
