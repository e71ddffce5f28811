package com.belrito.voipclient;

/**
 * A SIP/SIPS/tel URI, optionally given with a display name ("Name" &lt;sip:user@host&gt;).
 */
class URI implements IUri {

    private final String m_uriString;
    private final String m_displayName;
    private final String m_userName;
    private final String m_domain;

    URI(String uri) {
        // A null argument is treated as an empty string, which yields an empty URI string and null
        // for the name, user and domain.
        String text = uri == null ? "" : uri.trim();
        String displayName = null;

        int open = text.indexOf('<');
        int close = text.lastIndexOf('>');
        // Brackets are handled only when a '<' appears before the last '>'; otherwise the whole
        // text is taken as the URI.
        if (open >= 0 && close > open) {
            displayName = text.substring(0, open).trim();
            // Removes one pair of surrounding quotes; the length check keeps a lone quote
            // character from being cut away.
            if (displayName.length() >= 2 && displayName.startsWith("\"") && displayName.endsWith("\"")) {
                displayName = displayName.substring(1, displayName.length() - 1);
            }
            if (displayName.isEmpty()) {
                displayName = null;
            }
            text = text.substring(open + 1, close).trim();
        }

        m_uriString = text;
        m_displayName = displayName;

        String rest = text;
        int colon = rest.indexOf(':');
        // Strips the scheme only for sip, sips or tel, in any case; any other prefix stays in the
        // user part.
        if (colon > 0 && rest.substring(0, colon).matches("(?i)sips?|tel")) {
            rest = rest.substring(colon + 1);
        }
        // parameters and headers are not part of the user or host
        int end = rest.length();
        // Cuts at whichever of ';' or '?' comes first, so parameters and headers are left out of
        // the user and host.
        for (char c : new char[] {';', '?'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        rest = rest.substring(0, end);

        // Uses the last '@', so any earlier '@' stays in the user part; "@host" gives a null user.
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            m_userName = at > 0 ? rest.substring(0, at) : null;
            String host = rest.substring(at + 1);
            int port = host.lastIndexOf(':');
            // Removes a trailing port unless the host ends with ']'. This keeps "[::1]" whole but
            // reduces "[::1]:5060" to "[::1]".
            if (port > 0 && !host.endsWith("]")) {
                host = host.substring(0, port);
            }
            m_domain = host.isEmpty() ? null : host;
        } else {
            // With no '@', the whole remainder is the user: "tel:+123" gives user +123 and a null
            // domain.
            m_userName = rest.isEmpty() ? null : rest;
            m_domain = null;
        }
    }

    @Override
    public String getUriString() {
        return m_uriString;
    }

    @Override
    public String getUserName() {
        return m_userName;
    }

    @Override
    public String getDomain() {
        return m_domain;
    }

    @Override
    public String getDisplayName() {
        return m_displayName;
    }

    @Override
    public String toString() {
        // Rebuilds the quoted form only when a display name was parsed; otherwise it returns the
        // bare URI.
        return m_displayName != null ? "\"" + m_displayName + "\" <" + m_uriString + ">" : m_uriString;
    }
}
