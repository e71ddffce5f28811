package com.cisco.uc;

import java.util.Date;

/**
 * The presence of a contact; the state is one of the PresenceState... values of {@link PresenceManager}.
 */
public interface Presence {

    String getContactId();

    int getPresenceState();

    Date getLastActiveTime();

    Date getExpiresTime();
}
