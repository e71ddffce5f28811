package com.belrito.voipclient;

/**
 * A SIP (or tel) URI as the VoIP client reports it: the remote party of a call, a conference participant,
 * a transfer target.
 */
public interface IUri {

    /**
     * @return the whole URI as a string, e.g. "sip:2002@domain"
     */
    String getUriString();

    /**
     * @return the user part of the URI (the number or user name), or null if there is none
     */
    String getUserName();

    /**
     * @return the host part of the URI, or null if there is none
     */
    String getDomain();

    /**
     * @return the display name given with the URI, or null if there is none
     */
    String getDisplayName();
}
